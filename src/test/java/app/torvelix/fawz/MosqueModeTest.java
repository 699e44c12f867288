package app.torvelix.fawz;

import static android.app.NotificationManager.INTERRUPTION_FILTER_ALARMS;
import static android.app.NotificationManager.INTERRUPTION_FILTER_ALL;
import static android.app.NotificationManager.INTERRUPTION_FILTER_NONE;
import static android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Mosque mode from the page and from MosqueModeReceiver's ticks. */
@RunWith(RobolectricTestRunner.class)
public class MosqueModeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * The same preferences file the plugin writes; tests read skipUntil and active from it.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("fawz.mosquemode.v1", 0);
    /**
     * Fixed when the test instance is made, so every window in a test is built relative to one
     * moment.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void grant() {
        // With access granted up front, schedule and replace can change the filter; one test
        // withdraws it to see the refusal.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static String window(String id, long start, long end) {
        // prayer is always asr here; only id, start and end vary between windows.
        return "{\"id\":\"" + id + "\",\"prayer\":\"asr\",\"start\":" + start + ",\"end\":" + end + "}";
    }

    private static String windows(String... w) {
        return "{\"windows\":[" + String.join(",", w) + "]}";
    }

    /** Fires the armed tick for one edge of a window, as AlarmManager does. */
    private void tick(String edge, String id) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Each window edge has its own data URI, so the alarm is picked by its data string;
            // idling the main looper lets the receiver finish before the caller asserts.
            if (("fawz-mosque://" + edge + "/" + id).equals(i.getDataString())) {
                assertEquals(MosqueModeReceiver.class.getName(), i.getComponent().getClassName());
                shadowOf(am).fireAlarm(a);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reaching here means no armed alarm matches that edge and id.
        throw new AssertionError("no " + edge + " tick for " + id);
    }

    private static JSONObject page(String method, String options) throws Exception {
        return Host.data("FawzMosqueMode", method, options);
    }

    private int filter() {
        return nm.getCurrentInterruptionFilter();
    }

    @Test
    public void pageSchedulesAWindowThatSilencesThePhoneUntilEndNow() throws Exception {
        Host.launch();
        assertTrue(page("isSupported", null).getBoolean("supported"));
        // hasAccess reports all three grants made in grant(); openAccess must then open the
        // system's notification policy settings.
        assertEquals("{\"granted\":true,\"exact\":true,\"notifications\":true}",
            page("hasAccess", null).toString());
        page("openAccess", null);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // asr-1 began a minute ago and runs 30 more minutes, so it is under way at once; isha-1
        // starts two hours from now.
        String asr = window("asr-1", now - 60_000L, now + 1_800_000L);
        String isha = window("isha-1", now + 7_200_000L, now + 9_000_000L);
        assertEquals(2, page("schedule", windows(asr, isha)).getInt("count"));
        // asr-1 is already under way, so scheduling silences the phone at once with the priority
        // filter.
        assertEquals(INTERRUPTION_FILTER_PRIORITY, filter());
        Notification n = shadowOf(nm).getNotification(864231);
        // The notification's first action carries END_NOW, so the window can be ended from it.
        assertEquals(MosqueMode.END_NOW, shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals(5, shadowOf(am).getScheduledAlarms().size()); // end + backup, and start for the later one
        JSONObject status = page("status", null);
        assertEquals("asr-1", status.getJSONObject("active").getString("id"));
        assertEquals("isha-1", status.getJSONObject("next").getString("id"));

        // endNow restores the full filter, removes the notification and records skipUntil as
        // asr-1's end (now + 1,800,000).
        page("endNow", null);
        assertEquals(INTERRUPTION_FILTER_ALL, filter());
        assertNull(shadowOf(nm).getNotification(864231));
        assertEquals(now + 1_800_000L, prefs.getLong("skipUntil", 0));
        assertTrue(page("status", null).isNull("active"));
        // cancelAll removes every armed tick, isha-1's start included.
        page("cancelAll", null);
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    private static String error(String options) throws Exception {
        // Pulls the rejection message out of a failed schedule call.
        return Host.call("FawzMosqueMode", "schedule", options).getJSONObject("error").getString("message");
    }

    @Test
    public void scheduleRejectsBadWindowsAndMissingAccessAndDropsEndedOnes() throws Exception {
        Host.launch();
        // A window of 5,460,000 ms (91 minutes) is refused as invalid.
        assertEquals("Invalid Mosque mode window", error(windows(window("a", now, now + 5_460_000L))));
        String next = window("next", now + 600_000L, now + 1_200_000L);
        // The window that already ended is dropped, so only next is counted.
        assertEquals(1, page("schedule", windows(window("old", now - 600_000L, now - 1), next)).getInt("count"));
        shadowOf(nm).setNotificationPolicyAccessGranted(false);
        // With access withdrawn, schedule fails with DND_ACCESS for a real window.
        assertEquals("DND_ACCESS", error(windows(next)));
        // An empty list is still accepted with a count of zero, even without access.
        assertEquals(0, page("schedule", windows()).getInt("count"));
    }

    @Test
    public void startAndEndTicksSilenceAndRestoreTheUsersStricterFilter() throws Exception {
        // The user starts on alarms-only, which is stricter than the total mode asked for below.
        nm.setInterruptionFilter(INTERRUPTION_FILTER_ALARMS);
        // The window starts 2.5 s ahead, so replace only arms it and the start tick does the
        // silencing.
        long start = System.currentTimeMillis() + 2_500L, end = start + 1_000L;
        MosqueMode.replace(app, new JSONArray("[" + window("w", start, end) + "]"), "total", "en");
        // No notification yet, because the window has not begun.
        assertNull(shadowOf(nm).getNotification(864231));
        Thread.sleep(Math.max(0, start - System.currentTimeMillis()) + 50);
        tick("start", "w");
        // A stricter filter the user had is kept, not relaxed to "total".
        assertEquals(INTERRUPTION_FILTER_ALARMS, filter());
        assertTrue(shadowOf(nm).getNotification(864231).extras.getString(Notification.EXTRA_TITLE).startsWith("Mosque mode until"));
        Thread.sleep(Math.max(0, end - System.currentTimeMillis()) + 50);
        tick("end", "w");
        // Ending puts back the filter from before the window, still alarms-only, and clears the
        // active record.
        assertEquals(INTERRUPTION_FILTER_ALARMS, filter());
        assertNull(shadowOf(nm).getNotification(864231));
        assertFalse(prefs.contains("active"));

        nm.setInterruptionFilter(INTERRUPTION_FILTER_ALL);
        // With the user on the full filter, a total-mode window already under way silences with
        // NONE at once.
        MosqueMode.replace(app, new JSONArray("[" + window("t", now - 60_000L, now + 600_000L) + "]"), "total", "en");
        assertEquals(INTERRUPTION_FILTER_NONE, filter());
    }

    @Test
    public void aFilterTheUserChangesDuringTheWindowIsLeftAsTheUserSetIt() throws Exception {
        MosqueMode.replace(app, new JSONArray("[" + window("w", now - 60_000L, now + 600_000L) + "]"), "priority", "ar");
        assertEquals(INTERRUPTION_FILTER_PRIORITY, filter());
        // The user switches to NONE mid-window; the broadcast marks the state overridden, and
        // ending then leaves NONE in place.
        nm.setInterruptionFilter(INTERRUPTION_FILTER_NONE);
        app.sendBroadcast(new Intent(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MosqueMode.status(app).getBoolean("overridden"));
        new MosqueModeReceiver().onReceive(app, new Intent(MosqueMode.END_NOW));
        assertEquals(INTERRUPTION_FILTER_NONE, filter());
        assertFalse(prefs.contains("active"));
    }

    @Test
    public void endNowSkipsEveryWindowUnderwayUntilCancelAll() throws Exception {
        // a and b overlap now; b ends later, at now + 2,400,000.
        String a = window("a", now - 600_000L, now + 1_200_000L), b = window("b", now - 300_000L, now + 2_400_000L);
        MosqueMode.replace(app, new JSONArray("[" + a + "," + b + "]"), "priority", "ar");
        new MosqueModeReceiver().onReceive(app, new Intent(MosqueMode.END_NOW));
        // skipUntil takes the latest end among the windows under way, b's, not a's.
        assertEquals(now + 2_400_000L, prefs.getLong("skipUntil", 0));
        tick("end", "a");
        // Replacing with the same windows while skipUntil lies ahead leaves the phone unsilenced,
        // even after a's end tick.
        MosqueMode.replace(app, new JSONArray("[" + a + "," + b + "]"), "priority", "ar");
        assertEquals(INTERRUPTION_FILTER_ALL, filter());
        // cancelAll clears the skip, so a fresh replace silences again.
        MosqueMode.cancelAll(app);
        MosqueMode.replace(app, new JSONArray("[" + a + "]"), "priority", "ar");
        assertEquals(INTERRUPTION_FILTER_PRIORITY, filter());
    }
}
