/*
 * Launches MainActivity through Host with different intents and checks what it sets up. A launcher
 * start must register the bridge's plugins and configure the WebView, and a tvPage extra must load
 * that page. For an alarm, the test checks the window flags, or the service or page the activity
 * turns to when it is opened for a ringing alarm. AlarmService.ringingId is static state: the
 * alarm tests set it before launch and reset clears it after each test.
 */
package app.torvelix.fawz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.getcapacitor.Bridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start and the launch intents. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void reset() {
        // Clearing the static id stops one test's ringing alarm from changing how the next launch
        // is handled.
        AlarmService.ringingId = null;
    }

    @Test
    public void launcherStartsTheBridgeWithEveryPluginAndTheWebViewSetUp() throws Exception {
        Bridge bridge = Host.launch().get().getBridge();
        for (String name : new String[] {"TorvelixAlarm", "FawzMosqueMode", "FawzIslam", "FawzOffline", "FawzMedia",
                "FawzAsr", "FawzCtc", "FawzIcon", "FawzBlocker", "FawzQuick", "FawzCar"}) {
            // The plugin name is the assertion message, so a failure says which plugin is missing.
            assertNotNull(name, bridge.getPlugin(name));
        }
        WebView web = bridge.getWebView();
        // Media may start without a user gesture, and text zoom is pinned at 100 percent.
        assertFalse(web.getSettings().getMediaPlaybackRequiresUserGesture());
        assertEquals(100, web.getSettings().getTextZoom());
        // A real round trip through the bridge: FawzCar.get must answer with supported true.
        assertTrue(Host.data("FawzCar", "get", null).getBoolean("supported"));
    }

    @Test
    public void tvPageIntentLoadsThatPage() {
        WebView web = Host.launch(new Intent().putExtra("tvPage", "adhkar")).get().getBridge().getWebView();
        // The tvPage value (adhkar) becomes the page's path segment under /islam/ on the local
        // host.
        assertEquals("https://localhost/islam/adhkar/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void missionAlarmKeepsTheLockScreenFlagsAfterAColdStart() {
        // Set before launch so the activity finds the alarm still ringing when it starts from
        // cold.
        AlarmService.ringingId = "wake";
        MainActivity a = Host.launch(new Intent().putExtra("fawzAlarm", "wake").putExtra("mission", true)).get();
        int flags = a.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
    }

    @Test
    public void adhanNotificationTapStopsTheAdhan() {
        AlarmService.ringingId = "adhan-fajr";
        Host.launch(new Intent().putExtra("fawzAlarm", "adhan-fajr"));
        Application app = RuntimeEnvironment.getApplication();
        // For an adhan id the activity answers the tap by starting the service with ACTION_STOP
        // and the same id.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.ACTION_STOP, stop.getAction());
        assertEquals("adhan-fajr", stop.getStringExtra("fawzAlarm"));
    }

    @Test
    public void ringingAlarmTapOpensTheRingPage() {
        AlarmService.ringingId = "wake";
        Host.launch(new Intent().putExtra("fawzAlarm", "wake"));
        // The ring page is opened through a script sent to the page, so the test searches every
        // script Host recorded.
        assertTrue(Host.snapshot().stream().anyMatch(js -> js.contains("/islam/alarm/?ring=")));
    }
}
