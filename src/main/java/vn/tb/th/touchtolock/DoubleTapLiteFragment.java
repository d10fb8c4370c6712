/*
 * Preference screen that shows and edits the lock settings stored through Utils, and routes taps
 * on its entries to Utils helpers or to the host activity. onAttach stores the host as
 * DoubleTapLiteActivity, onCreate inflates the preference XML and binds listeners by key, and
 * onResume reloads enabled state, switch state and lock type every time the screen comes back.
 * Choosing lock type 0 without write-settings permission sends the user to the system permission
 * screen; onActivityResult then stores type 0 if permission was granted, or 1 if not.
 */
package vn.tb.th.touchtolock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ListView;

public class DoubleTapLiteFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    private DoubleTapLiteActivity mContext;
    private PreferenceScreen home_button;
    private SwitchPreference lock_screen;
    private PreferenceScreen double_tap;
    private ListPreference lock_screen_type;
    private PreferenceScreen uninstall;
    private PreferenceScreen review;
    private PreferenceScreen about;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = (DoubleTapLiteActivity) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = (DoubleTapLiteActivity) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every key below must exist in the XML with the type it is cast to; a missing key returns
        // null, and the listener call that follows throws NullPointerException.
        addPreferencesFromResource(R.xml.double_tap_lite_fragment);
        lock_screen = (SwitchPreference) findPreference("lock_screen");
        lock_screen.setOnPreferenceClickListener(this);
        double_tap = (PreferenceScreen) findPreference("double_tap");
        double_tap.setOnPreferenceClickListener(this);
        home_button = (PreferenceScreen) findPreference("home_button");
        home_button.setOnPreferenceClickListener(this);
        uninstall = (PreferenceScreen) findPreference("uninstall");
        uninstall.setOnPreferenceClickListener(this);
        review = (PreferenceScreen) findPreference("review");
        review.setOnPreferenceClickListener(this);
        about = (PreferenceScreen) findPreference("about");
        about.setOnPreferenceClickListener(this);
        lock_screen_type = (ListPreference) findPreference("lock_screen_type");
        lock_screen_type.setOnPreferenceClickListener(this);
        // Only lock_screen_type gets a change listener, so onPreferenceChange only ever sees its
        // string values.
        lock_screen_type.setOnPreferenceChangeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // android.R.id.list is the list a PreferenceFragment uses; the null check covers a layout
        // that lacks it.
        ListView listView = view.findViewById(android.R.id.list);
        if (listView != null) {
            listView.setVerticalScrollBarEnabled(false);
            listView.setDivider(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, including from accessibility settings or the
        // write-settings screen, so changes made there show up. The banner shows only while the
        // service is off, and the two lock controls stay disabled until it runs.
        boolean serviceRunning = Utils.isServiceRunning(mContext);
        mContext.showRequestActive(!serviceRunning);
        lock_screen.setEnabled(serviceRunning);
        lock_screen_type.setEnabled(serviceRunning);
        lock_screen.setChecked(Utils.isLockScreen(mContext));
        // The stored lock type is used as an index into both arrays, so listValues and listEntries
        // must be in the same order and have more entries than the largest type. For example, type
        // 1 picks the second value and the second label.
        lock_screen_type.setValue(mContext.getResources().getStringArray(R.array.listValues)[Utils.getLockType(mContext)]);
        lock_screen_type.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[Utils.getLockType(mContext)]);
    }

    /**
     * Request code that onActivityResult uses to spot the return from the write-settings screen.
     */
    private static final int WRITE_PERMISSION_REQUEST = 5000;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked; permission is read again with Utils.canWrite. If granted,
        // type 0 is stored; otherwise type 1 is stored, and onResume then shows it.
        if (requestCode == WRITE_PERMISSION_REQUEST) {
            if (Utils.canWrite(getActivity())) {
                Utils.setInt(mContext, Utils.LOCK_SCREEN_TYPE, 0);
            } else {
                Utils.setInt(mContext, Utils.LOCK_SCREEN_TYPE, 1);
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference p, Object newValue) {
        // Returns false, rejecting the change, while no host is attached.
        if (mContext == null) {
            return false;
        }
        // ListPreference values are strings; parseInt throws NumberFormatException if listValues
        // has an entry that is not an integer.
        int value = Integer.parseInt(newValue.toString());
        if (p == lock_screen_type) {
            if (value == 0) {
                // Without permission nothing is stored here; onActivityResult decides the stored
                // type once the user comes back.
                if (!Utils.canWrite(mContext)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                    startActivityForResult(intent, WRITE_PERMISSION_REQUEST);
                } else {
                    Utils.setInt(mContext, Utils.LOCK_SCREEN_TYPE, value);
                }
            } else {
                Utils.setInt(mContext, Utils.LOCK_SCREEN_TYPE, value);
            }
            lock_screen_type.setValue(mContext.getResources().getStringArray(R.array.listValues)[Utils.getLockType(mContext)]);
            // The summary comes from the stored type, not from newValue. When permission is
            // missing, it still names the type stored before this choice until onResume refreshes
            // it.
            lock_screen_type.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[Utils.getLockType(mContext)]);
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        if (p == lock_screen) {
            // Flips the stored LOCK_SCREEN value between 1 and 0 based on its current value;
            // onResume later sets the switch's checked state from what was stored.
            if (Utils.isLockScreen(mContext)) {
                Utils.setInt(mContext, Utils.LOCK_SCREEN, 0);
            } else {
                Utils.setInt(mContext, Utils.LOCK_SCREEN, 1);
            }
        } else if (p == home_button) {
            Utils.launchHomeButton(mContext);
        } else if (p == double_tap) {
            Utils.launchDoubleTap(mContext);
        } else if (p == uninstall) {
            Utils.uninstall(mContext);
        } else if (p == review) {
            Utils.launchMarket(mContext);
        } else if (p == about) {
            // The host activity builds the about dialog, which is why mContext must be that
            // activity type.
            mContext.showAlertDialog();
        }
        return true;
    }
}
