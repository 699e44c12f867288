/*
 * Exercises FallbackLauncher and FallbackDreamActivity, the screen saver shown while charging.
 * plugged() sets the sticky battery state and power() adds the connect or disconnect broadcast.
 * run() executes a pending ChargeJobService job, and started() returns the next launched activity,
 * which must be the fallback screen. Each test begins with the screen off, overlay permission
 * granted and no charger, with static observers cleared before and after. Tests follow the
 * charging-session flag, the retry and screen-off paths, and the maker-specific settings screens.
 */
package app.torvelix.fawz.dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.WindowManager;

import app.torvelix.fawz.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The charge-time screen saver, once per charging session, and the maker's settings screens. */
@RunWith(RobolectricTestRunner.class)
public class FallbackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("fawz_dream", 0);
    private final JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    @Before
    @After
    public void reset() {
        // These static fields hold registrations that would otherwise carry over from one test
        // into the next. Nulling them before and after gives each test a fresh launcher.
        for (String f : new String[] {"unplugObserver", "screenObserver", "screenRetry"})
            ReflectionHelpers.setStaticField(FallbackLauncher.class, f, null);
    }

    @Before
    public void screenOffWithOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        plugged(false);
    }

    private void plugged(boolean on) {
        // Sent sticky, so code that reads ACTION_BATTERY_CHANGED with a null receiver sees the
        // latest plug state; 0 means unplugged.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_PLUGGED, on ? BatteryManager.BATTERY_PLUGGED_AC : 0));
    }

    /** The charger is connected or pulled: the battery state changes and the system broadcasts it. */
    private void power(boolean on) {
        plugged(on);
        // The sticky state is set first, so a receiver of this broadcast already reads the new
        // plug state.
        app.sendBroadcast(new Intent(on ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
        DreamTest.idle(Duration.ZERO);
    }

    /** The system runs a pending one-shot job of ChargeJobService, which then leaves the pending list. */
    private void run(int id) {
        assertNotNull("pending job " + id, jobs.getPendingJob(id));
        // Cancelled before running because the system drops a one-shot job once it runs. Any job
        // found pending afterwards was therefore scheduled again by the service.
        jobs.cancel(id);
        // Only the job id is filled in; the other parameters are null, zero or false.
        Robolectric.buildService(ChargeJobService.class).create().get().onStartJob(
            new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null));
        DreamTest.idle(Duration.ZERO);
    }

    private Intent started() {
        Intent i = shadowOf(app).getNextStartedActivity();
        // Any launch must be the fallback screen; null means nothing was started.
        if (i != null) assertEquals(FallbackDreamActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void powerConnectedStartsTheChargingScreenThatShowsThePanelAndLeavesOnTouch() throws Exception {
        Host.launch();
        // Enabling through the page bridge answers with the stored enabled flag.
        assertTrue(Host.data("TorvelixAlarm", "setDreamFallbackEnabled", "{\"enabled\":true}").getBoolean("enabled"));
        power(true);
        Intent intent = started();
        // FLAG_ACTIVITY_NEW_TASK is required because the launch comes from a broadcast rather than
        // from an activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The session is marked consumed as soon as the screen is launched, so it cannot start
        // twice on one charge.
        assertTrue(prefs.getBoolean("chargeConsumed", false));

        FallbackDreamActivity a = Robolectric.buildActivity(FallbackDreamActivity.class, intent).setup().get();
        DreamTest.idle(Duration.ZERO);
        assertFalse(a.isFinishing());
        DreamPanel panel = DreamTest.panel(a.getWindow().getDecorView());
        assertTrue(DreamTest.row(panel, 1).getText().toString().matches("\\d\\d:\\d\\d.*"));
        WindowManager.LayoutParams window = a.getWindow().getAttributes();
        // The screen is held at 10% brightness and kept on.
        assertEquals(0.10f, window.screenBrightness, 0);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // A single tap, down then up, closes the screen.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, 100, 0));
        DreamTest.idle(Duration.ZERO);
        assertTrue(a.isFinishing());
    }

    @Test
    public void startsOncePerChargingSessionAndLeavesWhenPowerIsLost() {
        FallbackLauncher.setEnabled(app, true);
        // Enabling schedules a persisted job that waits for charging.
        JobInfo charging = jobs.getPendingJob(64002);
        assertTrue(charging.isRequireCharging() && charging.isPersisted());
        // Run while the sticky state still says unplugged, the job starts nothing.
        run(64002);
        assertNull(started());
        plugged(true);
        run(64002);
        Intent intent = started();
        assertNotNull(intent);
        // A launch also schedules the job that later polls for the charger being pulled.
        assertNotNull(jobs.getPendingJob(64003));
        power(true);
        // A second connect in the same session launches nothing, and the poll job stays pending.
        run(64003);
        assertNull(started());
        assertNotNull(jobs.getPendingJob(64003));

        ActivityController<FallbackDreamActivity> screen = Robolectric.buildActivity(FallbackDreamActivity.class, intent).setup();
        // Pulling the charger closes the open screen, clears the session flag and cancels the
        // poll. The next connect therefore starts a new session and a new launch.
        power(false);
        assertTrue(screen.get().isFinishing());
        assertFalse(prefs.getBoolean("chargeConsumed", true));
        assertNull(jobs.getPendingJob(64003));
        power(true);
        assertNotNull(started());
        // A launch that arrives after the charger is pulled shows nothing; the unplug poll ends the session.
        plugged(false);
        // Here the charger is gone without a broadcast. The screen finishes at once and the flag
        // stays set; only the next poll run clears it and schedules the charging job again.
        assertTrue(Robolectric.buildActivity(FallbackDreamActivity.class, intent).setup().get().isFinishing());
        assertTrue(prefs.getBoolean("chargeConsumed", false));
        run(64003);
        assertFalse(prefs.getBoolean("chargeConsumed", true));
        assertNotNull(jobs.getPendingJob(64002));
    }

    @Test
    public void waitsForTheScreenToGoOffAndDefersToTheSystemDreamUnlessForced() {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // With the screen on, nothing launches; instead a retry job is scheduled that waits at
        // least 120 s.
        shadowOf(power).setIsInteractive(true);
        FallbackLauncher.setEnabled(app, true);
        power(true);
        assertNull(started());
        assertTrue(jobs.getPendingJob(64004).getMinLatencyMillis() >= 120_000);
        // Running the retry while the screen is still on counts one try and reschedules the job.
        run(64004);
        assertNull(started());
        assertEquals(1, prefs.getInt("chargeRetryTries", 0));
        assertNotNull(jobs.getPendingJob(64004));
        shadowOf(power).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // After screen off the launch waits 1500 ms: nothing at 1499 ms, the launch at 1500 ms,
        // and the retry job is then cancelled.
        DreamTest.idle(Duration.ofMillis(1499));
        assertNull(started());
        DreamTest.idle(Duration.ofMillis(1));
        assertNotNull(started());
        assertNull(jobs.getPendingJob(64004));

        // Unplugging ends the session, so the next connect may launch again.
        power(false);
        // Once the system dream settings screen resolves, the system dream counts as available and
        // the fallback stays quiet. forceFallback overrides that.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_DREAM_SETTINGS), settings("DreamSettings"));
        power(true);
        assertNull(started());
        prefs.edit().putBoolean("forceFallback", true).commit();
        power(true);
        assertNotNull(started());
    }

    /**
     * A resolve entry for a settings activity with the given class name suffix, enough to make an
     * intent resolve.
     */
    private static ResolveInfo settings(String name) {
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new ActivityInfo();
        r.activityInfo.packageName = "com.android.settings";
        r.activityInfo.name = "com.android.settings." + name;
        return r;
    }

    @Test
    public void makerSettingsScreenOpensWhereItExistsElseTheAppDetails() throws Exception {
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // app details intent is registered to resolve.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + app.getPackageName())), settings("AppDetails"));
        // The brand comes back lowercased. With no dream settings screen registered, the system
        // dream is reported unavailable.
        ShadowBuild.setManufacturer("Xiaomi");
        Host.launch();
        JSONObject status = Host.data("TorvelixAlarm", "getDreamFallbackStatus", null);
        assertEquals("xiaomi", status.getString("brand"));
        assertFalse(status.getBoolean("systemDreamAvailable"));
        ComponentName autostart = new ComponentName("com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // Once the maker's autostart screen is registered, opening it launches that exact
        // component.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autostart);
        assertTrue(Host.data("TorvelixAlarm", "openAutostartSettings", null).getBoolean("opened"));
        assertEquals(autostart, shadowOf(app).getNextStartedActivity().getComponent());

        // For a maker with no known screen, the request falls back to this app's details page with
        // a package URI.
        ShadowBuild.setManufacturer("samsung");
        assertTrue(Host.data("TorvelixAlarm", "openAutostartSettings", null).getBoolean("opened"));
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:app.torvelix.fawz", details.getDataString());
    }
}
