/*
 * Opens the system screen that asks the user to enable this app's device-admin receiver, then
 * finishes itself at once. It is used to obtain admin rights when locking through device admin is
 * not yet possible.
 */
package vn.tb.th.touchtolock;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

public class LockActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        requestPermission();
        // Calling finish right after starting the request means the activity leaves the back stack
        // and the system screen takes over.
        finish();
    }

    private void requestPermission() {
        // Launch the activity to have the user enable our admin.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        ComponentName mComponentName = new ComponentName(this, AdminReceiver.class);
        if (mComponentName != null && intent != null) {
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    getResources().getString(R.string.request_lock_screen_permission));
            startActivity(intent);
        }
    }
}
