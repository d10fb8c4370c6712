/*
 * Robolectric tests for the service behind lock type 0. The service blanks the screen with a clock
 * overlay while the system screen-off timeout is forced to 0, and both are put back when it is
 * destroyed. start writes the timeout that should be restored before create runs. stopsOn starts a
 * fresh service, sends one broadcast and reports whether the service stopped itself.
 */
package vn.tb.th.touchtolock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ScreenServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ServiceController<ScreenService> start(int timeout) {
        // Written before create, since the service reads the current timeout when it starts and
        // restores it on destroy.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
        return Robolectric.buildService(ScreenService.class).create();
    }

    private List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private int timeout() {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    private boolean stopsOn(Intent broadcast) {
        ServiceController<ScreenService> controller = start(60000);
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        boolean stopped = shadowOf(controller.get()).isStoppedBySelf();
        controller.destroy();
        return stopped;
    }

    @Test
    public void blankScreenShowsTimeAndRestoresTimeout() {
        ServiceController<ScreenService> controller = start(60000);
        // While the service runs, the system timeout is 0 and its single overlay is shown.
        assertEquals(0, timeout());
        assertEquals(1, overlays().size());
        String time = ((TextView) overlays().get(0).findViewById(R.id.time)).getText().toString();
        // The clock text is two digits, a colon and two digits.
        assertTrue(time, time.matches("\\d\\d:\\d\\d"));
        controller.destroy();
        assertEquals(60000, timeout());
        assertEquals(0, overlays().size());

        // A saved timeout of 0 is restored as 30000, so destroying the service never leaves the
        // timeout at 0.
        start(0).destroy();
        assertEquals(30000, timeout());
    }

    @Test
    public void screenOffHomeKeyAndCallsStopIt() {
        assertTrue(stopsOn(new Intent(Intent.ACTION_SCREEN_OFF)));
        // Only the "homekey" reason stops the service; other reasons for closing system dialogs,
        // such as "recentapps", leave it running.
        assertTrue(stopsOn(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey")));
        assertFalse(stopsOn(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps")));

        ScreenService service = start(60000).get();
        // After 1000 ms with no event the service is still running. Setting the ringtone mode
        // stops it within the next 500 ms of clock time without any broadcast, so the stop comes
        // from the clock advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(shadowOf(service).isStoppedBySelf());
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_RINGTONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
