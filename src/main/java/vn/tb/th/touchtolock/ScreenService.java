/*
 * Covers the screen with a full-screen, zero-brightness window that shows the time. It is the lock
 * route for type 0 and stays up until the screen turns off, the home key closes system dialogs, or
 * an incoming call is detected. onCreate saves the screen-off timeout and writes 0, attaches the
 * window, registers a receiver for those two broadcasts, and starts a check that runs every 500
 * ms; all three exit paths call stopSelf. onDestroy undoes these steps: it unregisters the
 * receiver, stops the check, writes back the saved timeout and detaches the window.
 */
package vn.tb.th.touchtolock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ScreenService extends Service {
    /**
     * Extra key and value carried by the close-system-dialogs broadcast when the home key causes
     * it.
     */
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final int CHECK_CALL = 4;
    /**
     * Call check interval in milliseconds.
     */
    private static final int CHECK_CALL_TIME = 500;
    private Context mContext;
    private WindowManager mWindowManager;
    private RelativeLayout mScreenView;
    private boolean mIsFloatingViewAttached = false;
    /**
     * Screen-off timeout saved before this service overrides it; stays 30000 ms if reading fails.
     */
    private int timeout = 30000;
    /**
     * Each check either stops the service or schedules the next one, so at most one CHECK_CALL
     * message is waiting at a time.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == CHECK_CALL) {
                if (Utils.isIncomingCall(mContext)) {
                    stopSelf();
                } else {
                    sendEmptyMessageDelayed(CHECK_CALL, CHECK_CALL_TIME);
                }
            }
        }
    };
    private BroadcastReceiver dismissReceiver;
    private boolean isRegistered = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.RGB_565);
        // Zero brightness darkens the display while the window is up, and RGB_565 makes the window
        // opaque.
        mParams.screenBrightness = 0f;
        mParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        return mParams;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        try {
            // The value is read before 0 is written, so the original can be restored later: for
            // example, 60000 is saved, 0 is written, and 60000 is put back in onDestroy. Without
            // write permission putInt throws, and the exception is only logged.
            timeout = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT, 30000);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
        } catch (Exception e) {
            Utils.log("e = " + e);
        }
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mScreenView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.service_screen, null);
        TextView tv = mScreenView.findViewById(R.id.time);
        tv.setText(Utils.getTime());
        // Immersive sticky flags hide the status and navigation bars over the window.
        mScreenView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        addView();
        dismissReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (context == null || intent == null || intent.getAction() == null) {
                    return;
                }
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    stopSelf();
                } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    // A broadcast with no reason is ignored; only the home-key reason removes the
                    // overlay.
                    if (reason == null) {
                        return;
                    }
                    if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                        stopSelf();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        if (dismissReceiver != null && filter != null) {
            registerReceiver(dismissReceiver, filter);
            isRegistered = true;
        }
        if (mHandler != null) {
            // Clears any waiting check before scheduling the first, so only one check cycle runs.
            if (mHandler.hasMessages(CHECK_CALL)) {
                mHandler.removeMessages(CHECK_CALL);
            }
            mHandler.sendEmptyMessageDelayed(CHECK_CALL, CHECK_CALL_TIME);
        }
    }

    private void addView() {
        if (!mIsFloatingViewAttached && mScreenView != null && mWindowManager != null) {
            mWindowManager.addView(mScreenView, createLayoutParams());
            mIsFloatingViewAttached = true;
        }
    }

    private void removeView() {
        if (mIsFloatingViewAttached && mScreenView != null && mWindowManager != null) {
            mWindowManager.removeView(mScreenView);
            mIsFloatingViewAttached = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dismissReceiver != null && isRegistered) {
            unregisterReceiver(dismissReceiver);
            isRegistered = false;
        }
        if (mHandler != null) {
            if (mHandler.hasMessages(CHECK_CALL)) {
                mHandler.removeMessages(CHECK_CALL);
            }
            mHandler = null;
        }
        if (timeout == 0) {
            // A saved 0 is replaced with 30000, so the restore never writes back the 0 this
            // service set.
            timeout = 30000;
        }
        try {
            // A failed write is ignored, and the window is still removed afterwards.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
        } catch (Exception e) {

        }
        removeView();
    }
}
