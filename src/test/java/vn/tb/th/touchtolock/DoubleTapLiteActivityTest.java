/*
 * Robolectric tests that drive the settings activity and its preference fragment through the UI,
 * as a user would. Each test calls launch to build the activity, with the accessibility service
 * reported as running or not. It then clicks preference rows or dialog entries and checks the
 * values stored through Utils, the intents started, the toasts and the dialogs. The helpers share
 * the controller, activity and fragment fields, so launch must run before click, chooseLockType or
 * nextStarted, and a second launch replaces all three. Write-settings access is switched through
 * the app-ops shadow so that both branches of the lock-type flow can be reached.
 */
package vn.tb.th.touchtolock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DoubleTapLiteActivityTest {
    /**
     * Application context used for system-service shadows and for reading Utils storage; unlike
     * the activity fields it stays the same across launches in one test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<DoubleTapLiteActivity> controller;
    private DoubleTapLiteActivity activity;
    private DoubleTapLiteFragment fragment;

    /**
     * Sets the running-services list before the activity is built, because the activity reads it
     * during setup to decide the banner's visibility and whether lock_screen is enabled.
     * setServices replaces the earlier list, so launch(true) after launch(false) flips the state.
     */
    private void launch(boolean serviceRunning) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, DoubleTapLiteService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(serviceRunning ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
        // setup() carries the activity through create, start and resume, so the fragment is
        // attached and its list view exists before findFragmentById and click use them.
        controller = Robolectric.buildActivity(DoubleTapLiteActivity.class).setup();
        activity = controller.get();
        fragment = (DoubleTapLiteFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
    }

    /** Clicks the preference's row in the fragment's list, as a tap on it does. */
    private Preference click(String key) {
        Preference preference = fragment.findPreference(key);
        // Clicking the list row goes through the preference screen's own click handling, so change
        // listeners and dialogs fire as they would for a real tap, not as with a direct
        // setChecked.
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        // Finds the row by identity in the root adapter; a key that has no row gets no click, but
        // its preference is still returned.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        // Runs posted work such as dialog showing and listener callbacks, so the caller's
        // assertions see the result.
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    /** Picks the entry at index in the lock_screen_type list dialog. */
    private void chooseLockType(int index) {
        click("lock_screen_type");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setCanWrite(boolean allowed) {
        // MODE_ERRORED makes the activity's write-settings check fail and MODE_ALLOWED makes it
        // pass.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Intent nextStarted() {
        // Each call consumes one started intent, so repeated calls walk through them in order and
        // return null once none remain.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherOpensSettingsScreen() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(DoubleTapLiteActivity.class.getName(), launcher.getComponent().getClassName());
        launch(false);
        for (String key : new String[]{"lock_screen", "lock_screen_type", "double_tap", "home_button", "uninstall", "review", "about"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
        // The count of 7 equals the keys above, so the screen holds no other top-level
        // preferences.
        assertEquals(7, fragment.getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void bannerAsksForAccessibilityWhileServiceIsOff() {
        launch(false);
        View active = activity.findViewById(R.id.active);
        assertEquals(View.VISIBLE, active.getVisibility());
        // While the service is off, tapping the banner both shows the request toast and opens the
        // accessibility settings.
        active.performClick();
        assertEquals(activity.getString(R.string.request_accessibility), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());

        launch(true);
        assertEquals(View.GONE, activity.findViewById(R.id.active).getVisibility());
    }

    @Test
    public void lockSwitchFlipsStoredFlag() {
        launch(false);
        // With the service off the switch is disabled, so the click changes nothing and the stored
        // flag stays off.
        assertFalse(click("lock_screen").isEnabled());
        assertFalse(Utils.isLockScreen(app));

        launch(true);
        SwitchPreference lockScreen = (SwitchPreference) click("lock_screen");
        // The default of -1 separates "never stored" from a stored 0.
        assertEquals(1, Utils.getInt(app, Utils.LOCK_SCREEN, -1));
        click("lock_screen");
        assertEquals(0, Utils.getInt(app, Utils.LOCK_SCREEN, -1));

        // Changes the flag behind the UI; the pause and resume show that the switch re-reads the
        // stored value on resume instead of keeping its own state.
        Utils.setInt(app, Utils.LOCK_SCREEN, 1);
        controller.pause().resume();
        assertTrue(lockScreen.isChecked());
    }

    @Test
    public void lockTypeIsStoredAndShown() {
        launch(true);
        ListPreference type = (ListPreference) fragment.findPreference("lock_screen_type");
        String[] entries = activity.getResources().getStringArray(R.array.listEntries);
        chooseLockType(1);
        assertEquals(1, Utils.getLockType(app));
        assertEquals(entries[1], type.getSummary());

        // Without write-settings access type 0 asks for it, and the result decides.
        setCanWrite(false);
        chooseLockType(0);
        assertEquals(1, Utils.getLockType(app));
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
        // The package URI names this app, so the settings screen opens on its own write-settings
        // entry.
        assertEquals("package:vn.tb.th.touchtolock", request.getDataString());
        // Both results use code 0, so the outcome depends on the access check made when the result
        // comes back. With access still denied, type stays 1; once access is granted, the same
        // result stores 0.
        shadowOf(activity).receiveResult(request, 0, null);
        assertEquals(1, Utils.getLockType(app));
        setCanWrite(true);
        shadowOf(activity).receiveResult(request, 0, null);
        assertEquals(0, Utils.getLockType(app));

        // With access already granted, choosing 0 stores it at once, and the summary follows the
        // chosen entry.
        chooseLockType(1);
        chooseLockType(0);
        assertEquals(0, Utils.getLockType(app));
        assertEquals(entries[0], type.getSummary());
    }

    @Test
    public void storePagesOpen() {
        launch(false);
        // Pairs each preference key with the store package id expected in its market URI.
        String[][] pages = {{"home_button", "vn.tb.th.virtualhome"}, {"double_tap", "vn.tb.th.doubletappro"},
                {"review", "vn.tb.th.touchtolock"}};
        for (String[] page : pages) {
            click(page[0]);
            Intent intent = nextStarted();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("market://details?id=" + page[1], intent.getDataString());
        }
    }

    @Test
    public void uninstallRemovesAdminFirst() {
        launch(false);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        // The admin is made active first, so the assertion shows that the click removes it before
        // the uninstall intent starts.
        shadowOf(dpm).setActiveAdmin(admin);
        click("uninstall");
        assertFalse(dpm.isAdminActive(admin));
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, intent.getAction());
        assertEquals("package:vn.tb.th.touchtolock", intent.getDataString());
    }

    @Test
    public void aboutShowsVersionAndDeveloper() {
        launch(false);
        click("about");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Each text view shows a label followed by its value; the positive button then dismisses
        // the dialog.
        assertEquals("Version: 2.3.1", ((TextView) dialog.findViewById(R.id.version)).getText().toString());
        assertEquals("Developer: Sample Studio", ((TextView) dialog.findViewById(R.id.dev)).getText().toString());
        assertEquals("Email: developer@mail.example", ((TextView) dialog.findViewById(R.id.email)).getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shareAndEmailOpenChoosers() {
        launch(false);
        Utils.shareApp(activity);
        // shareApp starts a chooser, and the send intent it wraps is carried in EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Double Tap Lite https://play.google.com/store/apps/details?id=vn.tb.th.touchtolock",
                share.getStringExtra(Intent.EXTRA_TEXT));
        Utils.sendEmail(activity);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        assertEquals("support@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Double Tap Lite", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the two choosers were started, so no other intent is left pending.
        assertNull(nextStarted());
    }
}
