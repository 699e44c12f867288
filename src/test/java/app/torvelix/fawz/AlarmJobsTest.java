/*
 * Drives the alarm plugin through Host the way the web page does and checks the results on
 * Robolectric's shadows: armed AlarmManager entries, the foreground service and its notification,
 * media players, started activities and services, and bridge events. The helpers chain together.
 * page() sends a plugin call, armed() and fire() deliver an alarm so AlarmService starts with the
 * receiver's intent, and ringScreen() and button() reach the ring screen's controls. The later
 * tests call AlarmScheduler and AlarmService directly to check the scheduling, snooze and quiet
 * rules. Static state such as AlarmService.ringingId outlives a test, so reset() clears it after
 * each one.
 */
package app.torvelix.fawz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

/** Alarms and adhan from the page, AlarmManager, the ring screens and boot; then their rules. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    /**
     * The fields belong to each test instance, so every test measures its trigger times from its
     * own now, taken once at construction.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Filled by the create listener in setUp, in creation order, so the last entry is the player
     * the most recent ring made.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        // Every data source reports a 60,000 ms duration and no preparation delay, so a player
        // prepares at once and its end falls exactly 60 s into playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Granted up front so the service can post its notifications, which the assertions then
        // read back.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void reset() throws Exception {
        // The relay only answers while this property is set, so a later test in the same JVM sees
        // it as unreachable.
        System.clearProperty("fawz.test.relay");
        AlarmService.ringingId = null;
        // The plugin keeps its instance in a static field, so it is reset by reflection to an
        // empty reference and the next test cannot reach an earlier test's plugin.
        Field current = TorvelixAlarmPlugin.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, new WeakReference<TorvelixAlarmPlugin>(null));
    }

    private static JSONObject page(String method, String options) throws Exception {
        return Host.data("TorvelixAlarm", method, options);
    }

    /**
     * The extra text is spliced in just before the closing brace, so it must start with a comma.
     * The alarm is due one hour (3,600,000 ms) after now.
     */
    private String wake(String more) {
        return "{\"id\":\"wake\",\"enabled\":true,\"nextAt\":" + (now + 3_600_000L) + more + "}";
    }

    private JSONObject setAlarms(String alarm) throws Exception {
        return page("setAlarms", "{\"alarms\":[" + alarm + "]}");
    }

    private List<ShadowAlarmManager.ScheduledAlarm> armed() {
        return shadowOf(am).getScheduledAlarms();
    }

    /** Fires an armed alarm as AlarmManager does, and starts the service AlarmReceiver asked for. */
    private AlarmService fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Sending the alarm's PendingIntent only queues the broadcast, so the main looper is idled
        // to let the receiver run and ask for the service. That intent is then used to create the
        // service and deliver start id 1.
        shadowOf(am).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1).get();
    }

    private ShadowAlarmManager.ScheduledAlarm snooze() {
        // The snooze alarm's request code is the id's hash XOR 0x5a5a, while the regular alarm
        // uses the bare hash, so the two stay separate PendingIntents for the same id. Returns
        // null when no snooze is armed.
        for (ShadowAlarmManager.ScheduledAlarm a : armed())
            if (shadowOf(a.operation).getRequestCode() == ("wake".hashCode() ^ 0x5a5a)) return a;
        return null;
    }

    /** The data of every event the bridge sent to one addListener call. */
    private static List<JSONObject> events(JSONObject listener) {
        List<JSONObject> out = new ArrayList<>();
        // Goes through every message the bridge has sent so far and keeps those whose callbackId
        // matches the one the addListener call returned.
        for (String js : Host.snapshot()) {
            JSONObject m = Host.message(js);
            if (m != null && listener.optString("callbackId").equals(m.optString("callbackId"))) out.add(m.optJSONObject("data"));
        }
        return out;
    }

    private DataSource sound(int raw) {
        // Wraps the raw resource's android.resource URI as a DataSource, so it can be compared
        // directly with a shadow player's data source.
        return DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + raw));
    }

    private static Button button(View v, String label) {
        // A depth-first search that returns the first Button whose text starts with the label, or
        // null when none does. The tests use a null result to show that a control is absent.
        if (v instanceof Button && ((Button) v).getText().toString().startsWith(label)) return (Button) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), label);
            if (b != null) return b;
        }
        return null;
    }

    /** The ring screen, as the system opens the notification's full-screen intent. Robolectric grants
     *  no full-screen intents (as after the user revokes them), so the service does not open it itself. */
    private View ringScreen(AlarmService svc) {
        // The saved intent of the notification's full-screen PendingIntent is what the system
        // would launch; the activity is built with it and its decor view is returned for
        // searching.
        Intent open = shadowOf(shadowOf(svc).getLastForegroundNotification().fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(AlarmActivity.class, open).setup().get().getWindow().getDecorView();
    }

    private static List<String> actions() throws Exception {
        JSONArray a = page("pendingActions", null).getJSONArray("actions");
        List<String> out = new ArrayList<>();
        // Each pending action is flattened to kind followed by count, so a third snooze reads as
        // snooze3 and a stop as stop0.
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i).getString("kind") + a.getJSONObject(i).getInt("count"));
        return out;
    }

    @Test
    public void setAlarmsArmsExactOrInexactRingsAndCancelsRemovedOnes() throws Exception {
        // With exact alarms allowed, the alarm is armed as an alarm clock whose show intent opens
        // MainActivity.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Host.launch();
        JSONObject r = setAlarms(wake(""));
        assertEquals("1 true true", r.get("scheduled") + " " + r.get("exact") + " " + r.get("granted"));
        ShadowAlarmManager.ScheduledAlarm a = armed().get(0);
        assertEquals(now + 3_600_000L, a.getTriggerAtMs());
        assertEquals(MainActivity.class.getName(),
            shadowOf(a.getAlarmClockInfo().getShowIntent()).getSavedIntent().getComponent().getClassName());
        // The operation's request code is the id's hash; snooze() relies on this to tell the
        // regular alarm apart from the snooze alarm.
        assertEquals("wake".hashCode(), shadowOf(a.operation).getRequestCode()); // fire() below shows where it leads
        // Arming alarms also creates the per-prayer adhan channels; the isha channel stands in for
        // them here.
        assertNotNull(nm.getNotificationChannel("fawz_adhan_isha"));

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(page("canScheduleExact", null).getBoolean("exact"));
        assertFalse(setAlarms(wake("")).getBoolean("exact"));
        a = armed().get(0);
        // With exact alarms denied, rescheduling replaces the earlier entry rather than adding
        // one. The new entry is an inexact RTC_WAKEUP that may fire while idle and has no alarm
        // clock info.
        assertTrue(armed().size() == 1 && a.getAlarmClockInfo() == null && a.isAllowWhileIdle() && a.getType() == AlarmManager.RTC_WAKEUP);

        assertTrue(page("testAlert", "{\"seconds\":20}").getBoolean("scheduled"));
        // Disabling the only page alarm removes its entry, which leaves just the 20-second test
        // alert, seen by its request code and its adhan-test id.
        setAlarms(wake(",\"enabled\":false"));
        assertEquals(1, armed().size());
        assertEquals(7319, shadowOf(armed().get(0).operation).getRequestCode());
        assertEquals("adhan-test", shadowOf(armed().get(0).operation).getSavedIntent().getStringExtra("fawzAlarm"));
    }

    @Test
    public void armedAlarmRingsInTheForegroundWithItsSoundScreenAndEvent() throws Exception {
        Host.launch();
        setAlarms(wake(",\"snoozeMinutes\":9,\"sound\":{\"kind\":\"birds\"}"));
        // The alarm snoozes after 9 minutes and plays the birds sound. Firing it puts the service
        // in the foreground with notification 7301, stop as the first action and snooze as the
        // second.
        AlarmService svc = fire(armed().get(0));
        assertEquals("wake", AlarmService.ringingId);
        assertEquals(7301, shadowOf(svc).getLastForegroundNotificationId());
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("fawz_alarm", n.getChannelId());
        assertEquals(AlarmService.ACTION_STOP, shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals(AlarmService.ACTION_SNOOZE, shadowOf(n.actions[1].actionIntent).getSavedIntent().getAction());
        MediaPlayer p = players.get(players.size() - 1);
        assertEquals(sound(R.raw.fawz_birds), shadowOf(p).getDataSource());
        assertTrue(p.isPlaying());
        assertNotNull(button(ringScreen(svc), "إيقاف"));
        // The listener is added after the ring has already happened, yet it still receives a ring
        // event.
        JSONObject listener = Host.call("TorvelixAlarm", "addListener", "{\"eventName\":\"alarmAction\"}");
        assertEquals("ring", events(listener).get(0).getString("kind"));

        // A full-screen adhan opens the adhan card and tells the page it rings.
        page("setFullScreenAdhan", "{\"enabled\":true}");
        // Overlay permission is granted as well as the full-screen adhan setting before this adhan
        // fires. It then starts AdhanActivity directly, besides posting on its prayer's own
        // channel.
        ShadowSettings.setCanDrawOverlays(true);
        setAlarms("{\"id\":\"adhan-fajr\",\"enabled\":true,\"nextAt\":" + (now + 600_000L)
            + ",\"sound\":{\"kind\":\"adhan\",\"voice\":\"madinah\"}}");
        n = shadowOf(fire(armed().get(0))).getLastForegroundNotification();
        assertEquals("fawz_adhan_fajr", n.getChannelId());
        assertEquals(Notification.CATEGORY_ALARM, n.category);
        assertEquals(sound(R.raw.fawz_adhan_madinah), shadowOf(players.get(players.size() - 1)).getDataSource());
        Intent card = shadowOf(app).getNextStartedActivity();
        assertEquals(AdhanActivity.class.getName(), card.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(AdhanActivity.class, card).setup().get().isFinishing());
        listener = Host.call("TorvelixAlarm", "addListener", "{\"eventName\":\"alarmRing\"}");
        assertEquals("adhan-fajr", events(listener).get(0).getString("id"));
    }

    @Test
    public void quranAlarmFallsBackToRainWhenTheStreamCannotBeReached() throws Exception {
        // No relay property is set here, so the Quran stream cannot be reached and the service has
        // to fall back to a bundled sound.
        AlarmScheduler.save(app, new JSONArray("[" + wake(",\"sound\":{\"kind\":\"quran\",\"surah\":1}") + "]"));
        Robolectric.buildService(AlarmService.class, new Intent().putExtra("fawzAlarm", "wake")).create().startCommand(0, 1);
        // Loading happens off the main thread, so the loop waits up to 30 s of real time. Every 50
        // ms it idles the main looper to run the callbacks posted back, until a player exists.
        for (long end = System.currentTimeMillis() + 30_000L; players.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(sound(R.raw.fawz_rain), shadowOf(players.get(0)).getDataSource());
        assertTrue(players.get(0).isPlaying());
    }

    /** Answers the alarm's timings requests as its relay would: one verse a sūrah, ending 300 ms before the
     *  end of sūrah 1's 60-s file (the stop point's poll comes first) and 50 ms before the others' (the file's
     *  end comes first). Other hosts, and the relay after the test, are unreachable, as here. URL takes a
     *  handler factory once a JVM, so the relay is on while a system property says so. */
    private static void relay() {
        // The factory is installed once per JVM, so whether the relay answers is switched by this
        // property, not by installing and removing the handler.
        System.setProperty("fawz.test.relay", "on");
        try {
            // Only https gets the fake handler; any other protocol returns null, which leaves it
            // with the default handler.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws UnknownHostException {
                    if (System.getProperty("fawz.test.relay") == null
                            || !u.getHost().equals(Uri.parse(AlarmService.REMOTE).getHost())) throw new UnknownHostException(u.getHost());
                    return new HttpURLConnection(u) {
                        @Override public void connect() {}
                        @Override public void disconnect() {}
                        @Override public boolean usingProxy() { return false; }
                        @Override public InputStream getInputStream() {
                            // Sūrah 1 ends at 59,700 ms and the others at 59,950 ms. Against each
                            // 60,000 ms file, that puts the stop point 300 ms and 50 ms before the
                            // file's end.
                            String end = u.getPath().endsWith("/001.json") ? "59700" : "59950";
                            return new ByteArrayInputStream(("{\"timings\":[[0," + end + "]]}").getBytes());
                        }
                    };
                }
            });
        } catch (Error alreadySet) { /* an earlier sandbox of this JVM set it */ }
    }

    @Test
    public void quranAlarmPlaysEachPartOnceWhetherItsStopPointOrTheFileEndComesFirst() throws Exception {
        relay();
        AlarmScheduler.save(app, new JSONArray("[" + wake(",\"sound\":{\"kind\":\"quran\",\"reciter\":7,"
            + "\"parts\":[{\"surah\":1},{\"surah\":2},{\"surah\":3}]}") + "]"));
        Robolectric.buildService(AlarmService.class, new Intent().putExtra("fawzAlarm", "wake")).create().startCommand(0, 1);
        for (int part = 1; part <= 3; part++) {
            // For each part, this waits up to 10 s of real time until that part's player exists
            // and is playing.
            for (long end = System.currentTimeMillis() + 10_000L; System.currentTimeMillis() < end
                    && (players.size() < part || !players.get(part - 1).isPlaying()); ) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // After the pause, the player count must still equal the part number. A stop point and
            // a file end that both started the next part would show up here as an extra player.
            Thread.sleep(300); // time for a second load, had one started
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(part, players.size());
            // The stream URL joins the reciter and the three-digit sūrah number, for example
            // 7/002.mp3 for the second part.
            assertEquals(DataSource.toDataSource(AlarmService.REMOTE + "/quran/audio/7/00" + part + ".mp3"),
                shadowOf(players.get(part - 1)).getDataSource());
            assertTrue(players.get(part - 1).isPlaying());
            // Sixty seconds of looper time passes both the stop point and the end of the 60 s
            // file, so this part must hand over to the next exactly once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        }
    }

    @Test
    public void stopFromTheRingScreenTheNotificationAndThePage() throws Exception {
        Host.launch();
        setAlarms(wake(""));
        AlarmService svc = fire(armed().get(0));
        button(ringScreen(svc), "إيقاف").performClick();
        // The ring screen's stop button does not stop the ring itself. It starts a service intent
        // naming the ringing alarm, which the test then delivers to the running service.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("wake", stop.getStringExtra("fawzAlarm"));
        svc.onStartCommand(stop, 0, 2);
        assertNull(AlarmService.ringingId);
        assertTrue(shadowOf(svc).isStoppedBySelf());
        assertTrue(shadowOf(svc).isForegroundStopped());

        svc = fire(armed().get(0));
        Notification n = shadowOf(svc).getLastForegroundNotification();
        svc.onStartCommand(shadowOf(n.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertNull(AlarmService.ringingId);

        svc = fire(armed().get(0));
        assertEquals("wake", page("getRinging", null).getString("id"));
        // A stop for an id that is not ringing is ignored and starts no service.
        page("stopRinging", "{\"id\":\"other\"}");
        assertNull(shadowOf(app).getNextStartedService());
        page("stopRinging", null);
        svc.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertFalse(page("getRinging", null).has("id"));
        // Each of the three rings and stops is recorded once; stops and rings carry a count of 0.
        assertEquals(List.of("ring0", "stop0", "ring0", "stop0", "ring0", "stop0"), actions());
    }

    @Test
    public void snoozeFromTheRingScreenTheNotificationAndThePageRearmsAtMostThreeTimes() throws Exception {
        Host.launch();
        // Nine minutes of snooze is 540,000 ms, so the snooze alarm must fall 540,000 ms after
        // some moment between now and the check.
        setAlarms(wake(",\"snoozeMinutes\":9"));
        AlarmService svc = fire(armed().get(0));
        button(ringScreen(svc), "غفوة").performClick();
        svc.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertNull(AlarmService.ringingId);
        long at = snooze().getTriggerAtMs();
        assertTrue(at >= now + 540_000L && at <= System.currentTimeMillis() + 540_000L);

        svc = fire(snooze());
        assertEquals("wake", AlarmService.ringingId);
        Notification n = shadowOf(svc).getLastForegroundNotification();
        // The notification's second action is snooze. It re-arms the snooze alarm through the same
        // path as the ring screen button.
        svc.onStartCommand(shadowOf(n.actions[1].actionIntent).getSavedIntent(), 0, 2);

        svc = fire(snooze());
        // Snoozing from the page reports the time it re-armed for.
        assertTrue(page("snooze", null).getLong("at") >= now + 540_000L);
        svc.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);

        // The fourth ring offers no snooze anywhere, and a stale snooze action leaves it ringing.
        svc = fire(snooze());
        // After three snoozes, the notification keeps only its stop action.
        assertEquals(1, shadowOf(svc).getLastForegroundNotification().actions.length);
        assertNull(button(ringScreen(svc), "غفوة"));
        page("snooze", null);
        assertNull(shadowOf(app).getNextStartedService());
        // A snooze intent delivered directly, as an old notification action would be, leaves the
        // alarm ringing.
        svc.onStartCommand(new Intent(app, AlarmService.class).setAction(AlarmService.ACTION_SNOOZE), 0, 3);
        assertEquals("wake", AlarmService.ringingId);
        assertEquals(List.of("ring0", "stop0", "snooze1", "ring0", "stop0", "snooze2", "ring0", "stop0", "snooze3",
            "ring0"), actions());

        // A snooze taken over half an hour ago no longer counts.
        AlarmScheduler.prefs(app).edit().putLong("snoozeAt", System.currentTimeMillis() - 31 * 60_000L).commit();
        assertEquals(2, shadowOf(fire(armed().get(0))).getLastForegroundNotification().actions.length);
    }

    @Test
    public void bootRearmsAlarmsRefreshesMosqueModeAndRestoresTheChargeScreenSaver() throws Exception {
        AlarmScheduler.save(app, new JSONArray("[" + wake("") + "]"));
        // The stored mosque-mode window for asr began a minute ago and ends in 30 minutes, so boot
        // finds it active and switches do-not-disturb to priority.
        app.getSharedPreferences("fawz.mosquemode.v1", 0).edit().putString("windows", "[{\"id\":\"asr\",\"prayer\":\"asr\","
            + "\"start\":" + (now - 60_000L) + ",\"end\":" + (now + 1_800_000L) + "}]").commit();
        app.getSharedPreferences("fawz_dream", 0).edit().putBoolean("dreamFallback", true).commit();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Access to the notification policy is granted, so the interruption filter can be changed
        // at boot.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        boolean rearmed = false;
        // Boot re-arms from the saved alarms alone; any armed entry carrying the wake id counts.
        for (ShadowAlarmManager.ScheduledAlarm a : armed())
            rearmed |= "wake".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("fawzAlarm"));
        assertTrue(rearmed);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
        // The saved dreamFallback flag brings back notification 864231 and job 64002, which waits
        // for charging.
        assertNotNull(shadowOf(nm).getNotification(864231));
        assertTrue(app.getSystemService(JobScheduler.class).getPendingJob(64002).isRequireCharging());
    }

    @Test
    public void alertSettingsHelpersOpenTheirScreens() throws Exception {
        Host.launch();
        String[][] table = {
            {"openExactAlarmSettings", null, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM},
            {"openPermission", "{\"which\":\"exact\"}", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM},
            {"openFullScreenSettings", null, Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT},
            {"openPermission", "{\"which\":\"fullScreen\"}", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT},
            {"openNotificationSettings", null, Settings.ACTION_APP_NOTIFICATION_SETTINGS},
            {"openPermission", "{\"which\":\"notifications\"}", Settings.ACTION_APP_NOTIFICATION_SETTINGS},
            {"openAppSettings", null, Settings.ACTION_APP_NOTIFICATION_SETTINGS},
            {"openChannelSettings", "{\"prayer\":\"asr\"}", Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS},
            {"openBatterySettings", null, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS},
            {"openPermission", "{\"which\":\"battery\"}", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS},
            {"requestBatteryExemption", null, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS},
            {"openOverlaySettings", null, Settings.ACTION_MANAGE_OVERLAY_PERMISSION},
            {"openXiaomiPopupSettings", null, "miui.intent.action.APP_PERM_EDITOR"},
            {"openAutostartSettings", null, Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
            {"openDreamSettings", null, Settings.ACTION_DREAM_SETTINGS},
        };
        // Each row names a plugin method, its options and the settings action the started activity
        // must carry. The method's name is the message for any failed assertion.
        for (String[] row : table) {
            JSONObject r = page(row[0], row[1]);
            Intent i = shadowOf(app).getNextStartedActivity();
            assertEquals(row[0], row[2], i.getAction());
            // An opened flag defaults to true when the reply leaves it out, so only an explicit
            // false fails.
            assertTrue(row[0], r.optBoolean("opened", true));
            // The package comes from the data URI's scheme-specific part, such as package:name, or
            // else from the app-package extra. Screens that carry neither pass.
            String pkg = i.getData() != null ? i.getData().getSchemeSpecificPart() : i.getStringExtra(Settings.EXTRA_APP_PACKAGE);
            assertTrue(row[0], pkg == null || pkg.equals(app.getPackageName()));
        }
    }

    @Test
    public void alertStatusReportsEachGrant() throws Exception {
        Host.launch();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The app is already exempt from battery optimizations, which is why
        // requestBatteryExemption below opens nothing and reports granted.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(nm).setNotificationsEnabled(false);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        JSONObject p = page("permissionsStatus", null);
        // permissionsStatus reports notifications off, exact alarms allowed, full-screen intents
        // refused (Robolectric grants none) and battery exempt, with SDK level 35.
        assertEquals("false true false true 35", p.get("notifications") + " " + p.get("exact") + " " + p.get("fullScreen") + " " + p.get("battery") + " " + p.get("sdk"));
        JSONObject s = page("getAlertStatus", null);
        // getAlertStatus reports the same grants under other keys, with the manufacturer
        // lowercased as brand.
        assertEquals("false true true false xiaomi", s.get("notifications") + " " + s.get("exactAlarms") + " "
            + s.get("batteryUnrestricted") + " " + s.get("fullScreen") + " " + s.get("brand"));
        assertFalse(page("fullScreenStatus", null).getBoolean("allowed"));
        assertTrue(page("getOverlayStatus", null).getBoolean("granted"));
        assertEquals("{\"opened\":false,\"granted\":true}", page("requestBatteryExemption", null).toString());
        // The install source set above is reported as fromPlay; the UI mode type set to television
        // makes isTv true.
        assertTrue(page("installSource", null).getBoolean("fromPlay"));
        assertTrue(page("isTv", null).getBoolean("isTv"));
        assertTrue(page("gentle", null).getBoolean("gentle") && page("quiet", null).getBoolean("quiet"));
        assertFalse(page("getFullScreenAdhan", null).getBoolean("enabled"));
        page("setFullScreenAdhan", "{\"enabled\":true}");
        assertTrue(page("getFullScreenAdhan", null).getBoolean("enabled"));
    }

    @Test
    public void screenSaverAndCarSwitchesFollowThePage() throws Exception {
        Host.launch();
        PackageManager pm = app.getPackageManager();
        // The car service is named as a plain ComponentName, so this test only checks its enabled
        // state and that it gets stopped.
        ComponentName car = new ComponentName(app, "app.torvelix.fawz.auto.QuranLibraryService");
        assertFalse(page("getDreamStatus", null).getBoolean("enabled"));
        assertTrue(page("setDreamEnabled", "{\"enabled\":true}").getBoolean("enabled"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            pm.getComponentEnabledSetting(new ComponentName(app, "app.torvelix.fawz.dream.FawzDream")));
        assertFalse(page("setDreamEnabled", "{\"enabled\":false}").getBoolean("enabled"));
        assertEquals("latin", page("getDreamDigits", null).getString("digits"));
        assertEquals("arabic", page("setDreamDigits", "{\"digits\":\"arabic\"}").getString("digits"));

        // With forced fallback on, enabling the fallback reports force as true and enables the
        // power-connection receiver component.
        page("setDreamForceFallback", "{\"enabled\":true}");
        assertTrue(page("setDreamFallbackEnabled", "{\"enabled\":true}").getBoolean("force"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            pm.getComponentEnabledSetting(new ComponentName(app, "app.torvelix.fawz.dream.PowerConnectionReceiver")));
        assertTrue(page("getDreamFallbackStatus", null).getBoolean("enabled"));
        assertTrue(page("openDreamFallbackOptions", null).getBoolean("opened"));
        assertEquals("app.torvelix.fawz.dream.DreamSettingsActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page("testDreamFallback", null).getBoolean("opened"));
        // The fallback test opens its activity with the preview extra set to true.
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("preview", false));

        assertFalse(page("getAutoStatus", null).getBoolean("enabled"));
        assertTrue(page("setAutoEnabled", "{\"enabled\":true}").getBoolean("enabled"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(car));
        assertFalse(page("setAutoEnabled", "{\"enabled\":false}").getBoolean("enabled"));
        // Turning the car switch off also stops the running car service.
        assertEquals(car, shadowOf(app).getNextStoppedService().getComponent());
    }

    @Test
    public void nextRingTakesDaysAndTimeThenUpcomingThenNextAtAndARescheduleKeepsAnArmedRingSecondsAway() throws Exception {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time's seconds and milliseconds, so each set() below gives an
        // exact minute.
        c.clear();
        c.set(2030, Calendar.JANUARY, 7, 8, 0); // a Monday
        long monday8 = c.getTimeInMillis();
        c.set(2030, Calendar.JANUARY, 9, 7, 30);
        long wednesday730 = c.getTimeInMillis();
        c.set(2030, Calendar.JANUARY, 14, 7, 30);
        long nextMonday730 = c.getTimeInMillis();
        JSONObject days = new JSONObject("{\"days\":[1,3],\"time\":\"7:30\",\"nextAt\":1}");
        // Days 1 and 3 are Monday and Wednesday. From Monday 8:00, the Monday 7:30 ring has
        // passed, so the next is Wednesday 7:30. The nextAt of 1 is not used while days and time
        // are set.
        assertEquals(wednesday730, AlarmScheduler.nextRing(days, monday8));
        // A ring exactly at the from time is not returned, so from Wednesday 7:30 the next is the
        // following Monday.
        assertEquals(nextMonday730, AlarmScheduler.nextRing(days, wednesday730));
        // A day number outside the week gives no ring, and nextRing returns 0.
        assertEquals(0, AlarmScheduler.nextRing(days.put("days", new JSONArray("[9]")), monday8));
        JSONObject list = new JSONObject().put("prayer", "fajr").put("days", new JSONArray("[1]")).put("time", "7:30")
            .put("upcoming", new JSONArray().put(monday8 - 1).put(monday8).put(wednesday730)).put("nextAt", nextMonday730);
        // With a prayer and an upcoming list, the upcoming times win over days and time. From
        // Monday 8:00, the entries one millisecond before and exactly at that time are skipped, so
        // the result is Wednesday 7:30.
        assertEquals(wednesday730, AlarmScheduler.nextRing(list, monday8));
        // No upcoming entry is later than Wednesday 7:30, so nextAt gives the following Monday.
        // Once that time is reached too, the result is 0.
        assertEquals(nextMonday730, AlarmScheduler.nextRing(list, wednesday730));
        assertEquals(0, AlarmScheduler.nextRing(list, nextMonday730));

        // The alarm is due only 20 s away. Snoozing an unrelated id must reschedule without
        // dropping it.
        AlarmScheduler.save(app, new JSONArray().put(new JSONObject("{\"id\":\"soon\",\"enabled\":true}").put("nextAt", now + 20_000L)));
        assertEquals(1, AlarmScheduler.scheduleAll(app));
        AlarmScheduler.snooze(app, "other", 9);
        boolean kept = false;
        for (ShadowAlarmManager.ScheduledAlarm a : armed()) kept |= a.getTriggerAtMs() == now + 20_000L;
        assertTrue(kept);
    }

    /** Rings an adhan with these quiet settings; true when it left only the silent notice. */
    private boolean silenced(String quiet) throws Exception {
        // The saved adhan has only an id and quiet settings; the test starts the service for it
        // directly.
        AlarmScheduler.save(app, new JSONArray("[{\"id\":\"adhan-asr\",\"quiet\":" + quiet + "}]"));
        AlarmService svc = Robolectric.buildService(AlarmService.class, new Intent().putExtra("fawzAlarm", "adhan-asr"))
            .create().startCommand(0, 1).get();
        // A silenced adhan never sets ringingId. It stops itself and leaves notification 7301
        // without the ongoing flag.
        boolean silent = AlarmService.ringingId == null;
        assertEquals(silent, shadowOf(svc).isStoppedBySelf());
        assertEquals(silent, (shadowOf(nm).getNotification(7301).flags & Notification.FLAG_ONGOING_EVENT) == 0);
        // Cleared so the next call starts from no ring.
        AlarmService.ringingId = null;
        return silent;
    }

    @Test
    public void adhanGoesQuietWhenAskedMutedUnderDndOrAtAMosque() throws Exception {
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A GPS fix with 20 m accuracy, taken now, gives the mosque rule a current position.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(21.4225);
        here.setLongitude(39.8262);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        assertFalse(silenced("{}"));
        assertTrue(silenced("{\"manual\":true}"));
        // A quiet-until time one minute ahead silences the adhan; one that passed a second ago
        // does not.
        assertTrue(silenced("{\"until\":" + (now + 60_000L) + "}"));
        assertFalse(silenced("{\"until\":" + (now - 1_000L) + "}"));
        // A mosque 0.0005° of latitude away, about 56 m, counts as being at the mosque. One
        // 0.0075° away, about 830 m, does not.
        assertTrue(silenced("{\"mosque\":true,\"mosques\":[[21.4230,39.8262]]}"));
        assertFalse(silenced("{\"mosque\":true,\"mosques\":[[21.4300,39.8262]]}"));
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertTrue(silenced("{}"));
        // The ringer is set back to normal, so only the priority interruption filter can silence
        // the last ring.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        assertTrue(silenced("{}"));
    }
}
