/*
 * Keeps the alarm list as one JSON array string in private preferences and arms AlarmManager
 * broadcasts to AlarmReceiver. scheduleAll first cancels every PendingIntent recorded under
 * KEY_CODES by its previous run. It then arms each enabled alarm's next ring from nextRing, plus
 * any future snooze, and stores the new set of codes. Each code has the form "requestCode:id": the
 * number recreates the PendingIntent so it can be cancelled, and the id becomes the ring intent's
 * extra. snooze and clearSnooze edit the single snooze slot that scheduleAll reads, and find
 * serves the ring path, including the separately stored test alert.
 */
package app.torvelix.fawz;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** All real-alarm scheduling: next-ring computation, AlarmClock scheduling,
 *  and the stored alert copies the ring path reads. */
final class AlarmScheduler {
    static final String PREFS = "fawz_alarms";
    static final String KEY_ALARMS = "alarms";
    /**
     * A string set of the codes armed by the last scheduleAll. It is the only record of which
     * PendingIntents to cancel.
     */
    static final String KEY_CODES = "codes";
    static final String ACTION_RING = "app.torvelix.fawz.ALARM_RING";

    private AlarmScheduler() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Overwrites the whole list. apply() writes asynchronously, but later reads in this process
     * see the new value.
     */
    static void save(Context context, JSONArray alarms) {
        prefs(context).edit().putString(KEY_ALARMS, alarms.toString()).apply();
    }

    /**
     * Returns an empty array when the key is missing or unparsable, never null.
     */
    static JSONArray load(Context context) {
        try { return new JSONArray(prefs(context).getString(KEY_ALARMS, "[]")); }
        catch (Exception error) { return new JSONArray(); }
    }

    /**
     * Each call parses a fresh copy, so changes to the returned object last only if the list is
     * saved. The test id reads the "testAlert" key that testAlert writes. For any other id, id
     * must be non-null, and the first matching entry is returned.
     */
    static JSONObject find(Context context, String id) {
        if ("adhan-test".equals(id)) {
            try { return new JSONObject(prefs(context).getString("testAlert", "{}")); }
            catch (Exception error) { return null; }
        }
        JSONArray alarms = load(context);
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject alert = alarms.optJSONObject(i);
            if (alert != null && id.equals(alert.optString("id"))) return alert;
        }
        return null;
    }

    /** Cancels every alarm previously scheduled through AlarmManager and arms
     *  the freshly computed next rings, plus any pending snooze. Returns how
     *  many alarms were armed. */
    static int scheduleAll(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return 0;
        SharedPreferences preferences = prefs(context);
        // Only the request code and the intent's action and component decide whether a
        // PendingIntent matches, not its extras. Rebuilding from the stored number therefore
        // cancels the earlier one.
        for (String code : preferences.getStringSet(KEY_CODES, new HashSet<>())) {
            int separator = code.indexOf(':');
            int requestCode = Integer.parseInt(code.substring(0, separator));
            manager.cancel(ringIntent(context, code, requestCode));
        }
        Set<String> armed = new HashSet<>();
        JSONArray alarms = load(context);
        long now = System.currentTimeMillis();
        int armedCount = 0;
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject alert = alarms.optJSONObject(i);
            if (alert == null || !alert.optBoolean("enabled", false)) continue;
            String id = alert.optString("id", "");
            if (id.isEmpty()) continue;
            // The next ring after now. For example, rescheduling at 06:59:45 keeps today's 07:00
            // ring armed, and the re-arm after it rings moves on to the next listed day.
            long ring = nextRing(alert, now);
            // Zero means nextRing found no future ring, so the alarm stays unarmed.
            if (ring <= 0) continue;
            String code = id.hashCode() + ":" + id;
            setAlarm(context, manager, ring, ringIntent(context, code, id.hashCode()));
            armed.add(code);
            armedCount++;
        }
        String snoozeId = preferences.getString("snoozeId", null);
        long snoozeAt = preferences.getLong("snoozeAt", 0);
        // A snooze in the past is not armed, and it stays in preferences until overwritten or
        // cleared.
        if (snoozeId != null && snoozeAt > now) {
            // XOR with 0x5a5a gives a different request code from the alarm's own, so the snooze
            // and the regular ring for one id can both be armed. For example, a hash of 0 becomes
            // 23130.
            String code = (snoozeId.hashCode() ^ 0x5a5a) + ":" + snoozeId;
            setAlarm(context, manager, snoozeAt,
                ringIntent(context, code, snoozeId.hashCode() ^ 0x5a5a));
            armed.add(code);
        }
        preferences.edit().putStringSet(KEY_CODES, armed).apply();
        // The snooze is not included in this count.
        return armedCount;
    }

    /** One-off test adhan after the given number of seconds (clamped to
     *  1–300), ringing through the same path as a real alarm. */
    static boolean testAlert(Context context, int seconds) {
        try {
            // The delay is clamped to 1..300 s. For example, 0 rings after 1 s and 1000 after 300
            // s.
            long ring = System.currentTimeMillis() + Math.max(1, Math.min(seconds, 300)) * 1000L;
            JSONObject alert = new JSONObject()
                .put("id", "adhan-test")
                .put("title", "اختبار الأذان · Test adhan")
                .put("nextAt", ring)
                .put("sound", new JSONObject()
                    .put("kind", "adhan")
                    .put("length", "short"));
            // The alert is stored before arming, so find("adhan-test") can read it when it rings.
            prefs(context).edit().putString("testAlert", alert.toString()).apply();
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (manager == null) return false;
            // The fixed request code 7319 is never added to KEY_CODES, so scheduleAll neither
            // cancels nor re-arms it. A second test replaces the first because FLAG_UPDATE_CURRENT
            // reuses the same request code.
            setAlarm(context, manager, ring,
                ringIntent(context, "7319:adhan-test", 7319));
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * There is one snooze slot, so a new snooze replaces any earlier one, whatever its id. The
     * 60_000L makes the product a long.
     */
    static void snooze(Context context, String id, int minutes) {
        prefs(context).edit()
            .putString("snoozeId", id)
            .putLong("snoozeAt", System.currentTimeMillis() + minutes * 60_000L)
            .apply();
        scheduleAll(context);
    }

    /**
     * Clears the slot only when it belongs to id. It does not reschedule, so an armed snooze is
     * cancelled only by the next scheduleAll.
     */
    static void clearSnooze(Context context, String id) {
        SharedPreferences preferences = prefs(context);
        if (id.equals(preferences.getString("snoozeId", null)))
            preferences.edit().remove("snoozeId").remove("snoozeAt").apply();
    }

    /** Next ring strictly after @from, or 0 when there is none. Alarms with a
     *  time and weekdays (and no prayer) recur by calendar days locally;
     *  others use their upcoming list or nextAt. */
    static long nextRing(JSONObject alert, long from) {
        String prayer = alert.optString("prayer", "");
        JSONArray rawDays = alert.optJSONArray("days");
        String time = alert.optString("time", "");
        // optString gives the text "null" for a JSON null, so that value also counts as "no
        // prayer". The weekly path needs at least one day and a time of the form H:MM or HH:MM.
        if ((prayer.isEmpty() || "null".equals(prayer))
            && rawDays != null && rawDays.length() > 0
            && time.matches("\\d{1,2}:\\d{2}")) {
            int hour = Integer.parseInt(time.substring(0, time.indexOf(':')));
            int minute = Integer.parseInt(time.substring(time.indexOf(':') + 1));
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(from);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            // Eight offsets reach the same weekday next week. With from = Monday 08:00 and a 07:00
            // alarm on day 1, offset 0 is already past and offsets 1–6 are not listed, so offset 7
            // returns the next Monday at 07:00.
            for (int offset = 0; offset < 8; offset++) {
                Calendar candidate = (Calendar) day.clone();
                candidate.add(Calendar.DAY_OF_YEAR, offset);
                candidate.set(Calendar.HOUR_OF_DAY, hour);
                candidate.set(Calendar.MINUTE, minute);
                // Calendar's SUNDAY is 1, so listed days run from 0 = Sunday to 6 = Saturday.
                int weekday = candidate.get(Calendar.DAY_OF_WEEK) - 1;
                boolean listed = false;
                for (int i = 0; i < rawDays.length(); i++)
                    if (rawDays.optInt(i, -1) == weekday) listed = true;
                if (listed && candidate.getTimeInMillis() > from)
                    return candidate.getTimeInMillis();
            }
            return 0;
        }
        // Returns the first entry later than from, in list order.
        JSONArray upcoming = alert.optJSONArray("upcoming");
        if (upcoming != null) for (int i = 0; i < upcoming.length(); i++) {
            long ring = upcoming.optLong(i, 0);
            if (ring > from) return ring;
        }
        long ring = alert.optLong("nextAt", 0);
        return ring > from ? ring : 0;
    }

    /**
     * The extra holds the text after the first colon of the code. FLAG_UPDATE_CURRENT refreshes
     * the extras of an existing match.
     */
    private static PendingIntent ringIntent(Context context, String code, int requestCode) {
        Intent intent = new Intent(context, AlarmReceiver.class)
            .setAction(ACTION_RING);
        intent.putExtra(AlarmService.EXTRA_ID, code.substring(code.indexOf(':') + 1));
        return PendingIntent.getBroadcast(context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void setAlarm(Context context, AlarmManager manager, long ring,
                                 PendingIntent operation) {
        // Exact scheduling is used below API 31, or when the exact-alarm permission is granted.
        boolean exact = Build.VERSION.SDK_INT < 31 || manager.canScheduleExactAlarms();
        if (exact) {
            Intent show = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The system's alarm-clock info opens MainActivity. Every alarm shares request code 7
            // for this intent.
            PendingIntent showIntent = PendingIntent.getActivity(context, 7, show,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            manager.setAlarmClock(new AlarmManager.AlarmClockInfo(ring, showIntent),
                operation);
        } else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ring, operation);
    }
}
