package vn.tb.th.touchtolock;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin whose force-lock policy lets Utils.lockDevice lock the screen.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
