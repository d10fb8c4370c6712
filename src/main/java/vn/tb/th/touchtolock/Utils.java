/*
 * Static helpers used across the app: they find the default launcher and check running services,
 * read and write integer and string settings through AppPreferences, and wrap the device-admin
 * calls that lock the screen or drop admin rights before an uninstall. Lock behaviour rests on two
 * settings keys, LOCK_SCREEN and LOCK_SCREEN_TYPE, which are read back through getInt.
 * DevicePolicyManager.lockNow throws a SecurityException unless AdminReceiver is an active admin,
 * and isRegisterAdmin reports whether it is. The remaining methods start activities such as store
 * pages, share and email choosers and the uninstall screen, and most of them swallow failures, so
 * a missing handler just shows nothing.
 */
package vn.tb.th.touchtolock;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.grandcentrix.tray.AppPreferences;

public class Utils {
    private static final String TAG = "DT-LITE";
    /**
     * Settings key holding the chosen lock type as an int; getLockType returns 0 when it was never
     * stored.
     */
    public static final String LOCK_SCREEN_TYPE = "LOCK_SCREEN_TYPE";
    /**
     * Settings key for the lock-screen switch; isLockScreen treats only the stored value 1 as on.
     */
    public static final String LOCK_SCREEN = "LOCK_SCREEN";

    /**
     * Resolves the default handler for the HOME intent and compares its package. When no default
     * launcher is chosen, the system may resolve to its chooser activity, so the result is false
     * even if the given package is a launcher. Any exception, such as a null result, also gives
     * false.
     */
    public static boolean isHomeScreen(Context context, String packageName) {
        boolean check = false;
        try {
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            check = resolveInfo.activityInfo.packageName.equals(packageName);
        } catch (Exception ex) {
        }
        return check;
    }

    /**
     * Same HOME lookup as isHomeScreen, but it returns the package name, or an empty string if the
     * lookup fails.
     */
    public static String getHomePackage(Context context) {
        String mPackage = "";
        try {
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            mPackage = resolveInfo.activityInfo.packageName;
        } catch (Exception ex) {
        }
        return mPackage;
    }

    public static void log(String msg) {
    }

    public static boolean isGrantActivity(String packageName) {
        // True only from API 23, when runtime permissions exist, and only for a package name that
        // contains the package installer's id, whose activity shows permission prompts.
        return Utils.getApiLevel() >= Build.VERSION_CODES.M && !TextUtils.isEmpty(packageName) && packageName.contains("com.google.android.packageinstaller");
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToastLong(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static String getTime() {
        // HH is the 24-hour clock, so 9:07 pm gives "21:07".
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return dateFormat.format(new Date());
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 1000 entries. From API 26 this call returns only the caller's own
        // services, which still covers this app's service.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(1000);
        for (ActivityManager.RunningServiceInfo service : services) {
            // Substring match, so "vn.tb.th.touchtolock.DoubleTapLiteService" matches its own
            // class name, and any longer name that contains it also matches.
            if (service.service.getClassName().contains(serviceClass.getName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isServiceRunning(Context context){
        return isServiceRunning(context, DoubleTapLiteService.class);
    }

    public static int getInt(Context context, String name, int defaultValue) {
        // Builds a new AppPreferences on every call. A key that was never stored returns
        // defaultValue.
        AppPreferences appPreferences = new AppPreferences(context);
        return appPreferences.getInt(name, defaultValue);
    }

    public static void setInt(Context context, String name, int value) {
        AppPreferences appPreferences = new AppPreferences(context);
        appPreferences.put(name, value);
    }

    public static void setData(Context context, String name, String value) {
        AppPreferences appPreferences = new AppPreferences(context);
        appPreferences.put(name, value);
    }

    public static String getData(Context context, String name, String defaultValue) {
        AppPreferences appPreferences = new AppPreferences(context);
        return appPreferences.getString(name, defaultValue);
    }

    public static boolean isLockScreen(Context context) {
        // A stored 1 means on. The default 0, or any other value such as 2, means off.
        return getInt(context, LOCK_SCREEN, 0) == 1;
    }

    public static boolean isIncomingCall(Context context) {
        AudioManager audioMngr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Infers call state from the audio mode: MODE_RINGTONE while ringing, MODE_IN_CALL during
        // a call. Other modes, such as VoIP, return false.
        return audioMngr.getMode() == AudioManager.MODE_IN_CALL || audioMngr.getMode() == AudioManager.MODE_RINGTONE;
    }

    public static int getLockType(Context context){
        return getInt(context, LOCK_SCREEN_TYPE, 0);
    }

    public static int getWidth(Context context){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The pixel width for the current orientation, so it changes when the device rotates.
        return displayMetrics.widthPixels;
    }

    /**
     * True only when AdminReceiver is an active device admin. A null context or a missing policy
     * service gives false.
     */
    public static boolean isRegisterAdmin(Context context) {
        boolean active = false;
        if (context != null) {
            DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (mDevicePolicyManager != null) {
                ComponentName mComponentName = new ComponentName(context, AdminReceiver.class);
                if (mComponentName != null) {
                    active = mDevicePolicyManager.isAdminActive(mComponentName);
                }
            }
        }
        return active;
    }

    public static void lockDevice(Context context) {
        if (context != null) {
            DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (mDevicePolicyManager != null) {
                ComponentName mComponentName = new ComponentName(context, AdminReceiver.class);
                if (mComponentName != null) {
                    // Locks at once. The admin must be active, so callers check isRegisterAdmin
                    // first, or the system throws.
                    mDevicePolicyManager.lockNow();
                }
            }
        }
    }

    private static void removeAdmin(Context context) {
        if (context != null) {
            //Remove Admin
            DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName mComponentName = new ComponentName(context, AdminReceiver.class);
            // Only removes the admin when it is active, so calling it twice is harmless.
            if (mDevicePolicyManager.isAdminActive(mComponentName)) {
                mDevicePolicyManager.removeActiveAdmin(mComponentName);
            }
        }
    }

    public static void uninstall(Context context) {
        // Must come before the uninstall request, because the system refuses to uninstall a
        // package that is still an active device admin.
        removeAdmin(context);
        try {
            String stringUri = "package:" + context.getApplicationContext().getPackageName();
            Uri uri = Uri.parse(stringUri);
            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri);
            // NEW_TASK is needed because the context may not be an activity, for example a
            // service.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public static void launchMarket(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void launchDoubleTap(Context context) {
        // Same pattern as launchMarket, but for another package's listing.
        Uri uri = Uri.parse("market://details?id=vn.tb.th.doubletappro");
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void launchHomeButton(Context context) {
        // Same pattern again, for a further package's listing.
        Uri uri = Uri.parse("market://details?id=vn.tb.th.virtualhome");
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void shareApp(Context context) {
        try {
            // labelRes is 0 when the label is a literal string instead of a resource. getString
            // then fails, and the catch below silently drops the share.
            int applicationNameId = context.getApplicationInfo().labelRes;
            final String appPackageName = context.getPackageName();
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, context.getString(applicationNameId));
            String text = context.getString(R.string.app_name);
            String link = "https://play.google.com/store/apps/details?id=" + appPackageName;
            // The body is the app name, a space, then the web store link built from this package
            // name.
            i.putExtra(Intent.EXTRA_TEXT, text + " " + link);
            context.startActivity(Intent.createChooser(i, "Share link : "));
        } catch (Exception ex) {
        }
    }

    public static void sendEmail(Context context) {
        Intent Email = new Intent(Intent.ACTION_SENDTO);
        // A bare mailto: URI limits the chooser to email apps. The recipient goes in EXTRA_EMAIL
        // rather than in the URI.
        Email.setData(Uri.parse("mailto:"));
        String[] to = {"support@mail.example"};
        Email.putExtra(Intent.EXTRA_EMAIL, to);
        Email.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        try {
            context.startActivity(Intent.createChooser(Email, "Send mail..."));
        } catch (Exception ex) {
        }
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean canWrite(Context context) {
        boolean isCanWrite = false;

        // Below API 23 the write-settings permission is granted at install time, so it is reported
        // as granted. From API 23 the user must allow it in system settings, and
        // Settings.System.canWrite reports whether they did.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            isCanWrite = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isCanWrite = Settings.System.canWrite(context);
        }

        return isCanWrite;
    }
}
