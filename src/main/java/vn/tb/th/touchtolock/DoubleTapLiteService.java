package vn.tb.th.touchtolock;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * Accessibility service that keeps a 1x1 window attached through the window manager and uses the
 * touches reported outside it to detect a double tap on the home screen, then locks the device by
 * one of three routes. onCreate creates and attaches the window and publishes the instance in a
 * static field. onAccessibilityEvent follows the foreground package through window-state changes
 * and shows or hides the window based on the lock setting and that package. The touch listener
 * compares each outside touch with the time of the one before, and lockScreen picks a route from
 * the stored lock type and the admin state.
 */
public class DoubleTapLiteService extends AccessibilityService {
    /**
     * Stays null until onCreate has run; getInstance hands it to other code.
     */
    private static DoubleTapLiteService instance;
    private WindowManager mWindowManager;
    private Context mContext;
    private View mDoubleTapView;
    /**
     * Prevents adding the view twice or removing a view that is not attached; WindowManager throws
     * in either case.
     */
    private boolean mDoubleTapAttached = false;
    /**
     * Package of the activity last seen in front; empty until an event reports one.
     */
    private String currentPackage = "";
    /**
     * Time of the previous outside touch. Starting at 0 makes the gap for the first touch huge, so
     * that touch can never count as a second tap.
     */
    private long timeStart = 0;

    public static DoubleTapLiteService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        instance = this;
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        createViewDoubleTap();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (!Utils.isLockScreen(mContext)) {
            // With the lock setting off, the window is hidden and currentPackage is left
            // unchanged.
            mDoubleTapView.setVisibility(View.GONE);
        } else if (event != null && event.getPackageName() != null && event.getClassName() != null) {
            // The test reads currentPackage as earlier events left it, not this event's package,
            // together with this event's class name.
            if (!Utils.isGrantActivity(currentPackage)
                    && !(currentPackage.equals("com.android.phone") && event.getClassName().toString().equals(AlertDialog.class.getName()))) {
                mDoubleTapView.setVisibility(View.VISIBLE);
                // Only events whose component resolves to an activity update currentPackage.
                // Dialogs or panels from other classes therefore leave the previously recorded app
                // in place.
                if (isActivity(new ComponentName(event.getPackageName().toString(), event.getClassName().toString()))) {
                    currentPackage = event.getPackageName().toString();
                    Utils.log("currentPackage 1 = " + currentPackage);
                }
            } else {
                mDoubleTapView.setVisibility(View.GONE);
                // In this branch the package is recorded even when the class is not an activity.
                currentPackage = event.getPackageName().toString();
            }
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        mContext = this;
        AccessibilityServiceInfo config = new AccessibilityServiceInfo();
        // Asks only for window-state changes, the one event type that updates currentPackage.
        config.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        config.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        config.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        setServiceInfo(config);
    }

    @Override
    public void onInterrupt() {

    }

    public void addViewDoubleTap() {
        if (!mDoubleTapAttached && mDoubleTapView != null && mWindowManager != null) {
            mWindowManager.addView(mDoubleTapView, createLayoutParamsDoubleTap());
            mDoubleTapAttached = true;
        }
    }

    public void removeViewDoubleTap() {
        if (mDoubleTapAttached && mDoubleTapView != null && mWindowManager != null) {
            mWindowManager.removeView(mDoubleTapView);
            mDoubleTapAttached = false;
        }
    }

    private void lockScreen() {
        // Type 0 starts the ScreenService overlay. Any other type locks through device admin when
        // the admin is registered; otherwise it opens LockActivity, which asks for admin rights
        // and does not lock on this tap.
        if (Utils.getLockType(mContext) == 0) {
            Intent intent = new Intent(mContext, ScreenService.class);
            startService(intent);
        } else if (Utils.isRegisterAdmin(mContext)) {
            Utils.lockDevice(mContext);
        } else {
            startActivity(new Intent(this, LockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private boolean isActivity(ComponentName componentName) {
        try {
            // getActivityInfo throws for a component that is not an activity; the catch turns that
            // into false.
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(componentName, 0);
            return (activityInfo != null);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isLock() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardLocked();
    }

    private void createViewDoubleTap() {
        mDoubleTapView = new View(this);
        mDoubleTapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE && Utils.isLockScreen(mContext)) {
                    if (!isLock()) {
                        // For touches at 1000 and 1150 ms the gap is 150, under 200, so the
                        // home-screen check runs and may lock; for 1000 and 1300 the gap is 300
                        // and nothing happens. timeStart moves on after every outside touch while
                        // the keyguard is unlocked.
                        if (System.currentTimeMillis() - timeStart < 200) {
                            Utils.log("currentPackage = " + currentPackage);
                            if (Utils.isHomeScreen(mContext, currentPackage)) {
                                lockScreen();
                            }
                        }
                        timeStart = System.currentTimeMillis();
                    }
                }
                // Returns true for every touch, so all events are consumed here.
                return true;
            }
        });
        addViewDoubleTap();
    }

    // A 1x1 overlay that only receives touches happening outside of it
    private WindowManager.LayoutParams createLayoutParamsDoubleTap() {
        // TYPE_TOAST needs no extra permission. FLAG_NOT_FOCUSABLE leaves key input with the
        // window below, and FLAG_WATCH_OUTSIDE_TOUCH delivers the ACTION_OUTSIDE events the
        // listener relies on.
        WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(1, 1,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        mParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        return mParams;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the window; the attached flag makes this do nothing if it was never added.
        removeViewDoubleTap();
    }
}
