/*
 * Robolectric tests for the accessibility service that shows a touch overlay on the home screen
 * and locks after a double tap. setUp registers a launcher as the home resolver and starts the
 * service, which adds exactly one overlay view. The tests then send window-state events through
 * windowOf, advance the clock and dispatch outside touches through tapAfter. They check whether
 * the keyguard locked, or which service or activity was started. The lock flag and lock type are
 * written through Utils before the taps that depend on them.
 */
package vn.tb.th.touchtolock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that the service's System.currentTimeMillis follows Robolectric's clock.
@Config(instrumentedPackages = "vn.tb.th.touchtolock")
public class DoubleTapLiteServiceTest {
    /**
     * A window event from this package and class is what the service treats as the home screen.
     */
    private static final String HOME = "com.example.home";
    private final Application app = RuntimeEnvironment.getApplication();
    private DoubleTapLiteService service;
    private View overlay;

    @Before
    public void setUp() {
        ActivityInfo home = new ActivityInfo();
        home.packageName = HOME;
        home.name = HOME + ".Launcher";
        shadowOf(app.getPackageManager()).addOrUpdateActivity(home);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = home;
        // Resolves the MAIN/HOME intent to the launcher above, so the service can find out which
        // package is home.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), resolve);

        service = Robolectric.setupService(DoubleTapLiteService.class);
        // The service adds its overlay while it is set up, so exactly one view must be in the
        // window manager.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertEquals(1, views.size());
        overlay = views.get(0);
    }

    private void windowOf(String packageName, String className) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        service.onAccessibilityEvent(event);
    }

    /** An outside touch after the given pause. */
    private void tapAfter(long millis) {
        // The gap between taps is only the clock time passed here, because the instrumented
        // service reads Robolectric's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // ACTION_OUTSIDE reaches the overlay for a touch outside its window, which is how taps on
        // the home screen arrive.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
    }

    private boolean locked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    @Test
    public void doubleTapOnHomeScreenLocks() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        Utils.setInt(app, Utils.LOCK_SCREEN_TYPE, 1);
        // The admin is active and the type is set, but the flag is still off, so the overlay stays
        // hidden even on home.
        windowOf(HOME, HOME + ".Launcher");
        assertEquals(View.GONE, overlay.getVisibility());

        Utils.setInt(app, Utils.LOCK_SCREEN, 1);
        windowOf(HOME, HOME + ".Launcher");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // A tap after a 1000 ms pause starts a pair; a second tap 500 ms later is too late to
        // lock. A third tap 150 ms after that one is close enough, so the late tap counts as the
        // start of a new pair.
        tapAfter(1000);
        tapAfter(500);
        assertFalse(locked());
        tapAfter(150);
        assertTrue(locked());
    }

    @Test
    public void doubleTapOutsideHomeScreenDoesNotLock() {
        Utils.setInt(app, Utils.LOCK_SCREEN, 1);
        Utils.setInt(app, Utils.LOCK_SCREEN_TYPE, 1);
        // The overlay only acts on the home screen, so two taps 100 ms apart in another app start
        // nothing.
        windowOf("com.example.other", "com.example.other.Main");
        tapAfter(1000);
        tapAfter(100);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void lockUsesTheStoredType() {
        Utils.setInt(app, Utils.LOCK_SCREEN, 1);
        windowOf(HOME, HOME + ".Launcher");
        // The type is changed after the window event and still decides the lock, so it is read at
        // tap time.
        Utils.setInt(app, Utils.LOCK_SCREEN_TYPE, 0);
        tapAfter(1000);
        tapAfter(100);
        assertEquals(ScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Utils.setInt(app, Utils.LOCK_SCREEN_TYPE, 1);
        // The 1000 ms pause keeps this pair from joining the taps of the earlier pair.
        tapAfter(1000);
        tapAfter(100);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), intent.getComponent().getClassName());
        // NEW_TASK is set because the activity is started from a service context.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // No admin is active here, so taps with type 1 only start LockActivity and do not lock the
        // device themselves.
        assertFalse(locked());
    }

    @Test
    public void lockActivityAsksForDeviceAdmin() {
        // Without an active admin, LockActivity asks to add AdminReceiver, shows the request text
        // and finishes at once.
        LockActivity activity = Robolectric.setupActivity(LockActivity.class);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, intent.getAction());
        assertEquals(new ComponentName(app, AdminReceiver.class), intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(app.getString(R.string.request_lock_screen_permission),
                intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
        assertTrue(activity.isFinishing());
    }
}
