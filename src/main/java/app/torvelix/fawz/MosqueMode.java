/*
 * Keeps prayer-time windows in shared preferences, arms exact alarms at each window's edges, and
 * switches Do Not Disturb to the chosen level while the current time falls inside a window. Before
 * changing anything it commits a session snapshot of the previous interruption filter and ringer
 * mode under "active". restore uses that snapshot to put them back, but only if the user has not
 * changed them in the meantime. replace saves a new list and then calls refresh, which decides
 * whether a session starts, continues or ends, and which is re-entered from MosqueModeReceiver
 * broadcasts and MainActivity.onResume. endNow ends the current session through skipUntil, and
 * cancelAll ends it by emptying the list.
 */
package app.torvelix.fawz;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists Mosque mode windows, sets the Do Not Disturb policy while one is
 * active, keeps their alarms armed and restores the previous sound setting.
 */
public final class MosqueMode {
    private static final String PREFS = "fawz.mosquemode.v1";
    private static final String CHANNEL = "fawz-mosque-mode";
    private static final int NOTICE = 864231;
    /**
     * Milliseconds in 24 hours; replace rejects any window ending more than eight of these after
     * now.
     */
    private static final long DAY = 86400000L;
    static final String END_NOW = "app.torvelix.fawz.MOSQUE_END_NOW";
    /**
     * Action on every window alarm; MosqueModeReceiver treats it like any non-END_NOW,
     * non-filter-change broadcast and calls refresh.
     */
    private static final String TICK = "app.torvelix.fawz.MOSQUE_TICK";

    private MosqueMode() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
    private static NotificationManager nm(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    private static AudioManager audio(Context c) {
        return (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
    }
    private static AlarmManager alarm(Context c) {
        return (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Notification policy access is what allows setInterruptionFilter to be called at all.
     */
    static boolean access(Context c) {
        return nm(c) != null && nm(c).isNotificationPolicyAccessGranted();
    }

    /**
     * Below API 31 exact alarms need no grant; from 31 the system grant is checked.
     */
    static boolean exact(Context c) {
        return alarm(c) != null && (Build.VERSION.SDK_INT < 31 || alarm(c).canScheduleExactAlarms());
    }

    /**
     * From API 33 the runtime POST_NOTIFICATIONS grant is required in addition to notifications
     * being enabled for the app.
     */
    static boolean notifications(Context c) {
        return (Build.VERSION.SDK_INT < 33 ||
            c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
            nm(c) != null && nm(c).areNotificationsEnabled();
    }

    /**
     * A scoped session is ended in restore by setting FILTER_ALL directly instead of comparing
     * against the filter it set.
     */
    private static boolean scoped(Context c) {
        return Build.VERSION.SDK_INT >= 35 &&
            c.getApplicationInfo().targetSdkVersion >= 35;
    }

    /**
     * A missing or unparseable list reads as empty, so callers get an array rather than null.
     */
    private static JSONArray windows(Context c) {
        try { return new JSONArray(prefs(c).getString("windows", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Null stands for "no session"; a missing or unparseable value both give it.
     */
    private static JSONObject active(Context c) {
        try { return new JSONObject(prefs(c).getString("active", "")); }
        catch (Exception e) { return null; }
    }

    /**
     * commit writes synchronously, so the updated session is stored before the caller continues.
     */
    private static void keep(Context c, JSONObject active) {
        prefs(c).edit().putString("active", active.toString()).commit();
    }

    /**
     * For fields where a failed put can be ignored; it keeps the JSONException out of callers.
     */
    private static void put(JSONObject o, String k, Object v) {
        try { o.put(k, v); } catch (Exception ignored) {}
    }

    /**
     * Checks every entry before storing anything, so one bad entry throws and leaves the stored
     * windows as they were. Permission checks apply only to a non-empty list, so an empty list can
     * be saved to clear the schedule. Returns how many windows were kept.
     */
    static synchronized int replace(Context c, JSONArray input, String level, String lang) throws Exception {
        if (input.length() > 100) throw new IllegalArgumentException("Too many Mosque mode windows");
        if (input.length() > 0 && !access(c)) throw new SecurityException("DND_ACCESS");
        if (input.length() > 0 && !exact(c)) throw new SecurityException("EXACT_ALARMS");
        if (input.length() > 0 && !notifications(c)) throw new SecurityException("NOTIFICATIONS_DISABLED");
        long now = System.currentTimeMillis();
        ArrayList<JSONObject> clean = new ArrayList<>();
        for (int i = 0; i < input.length(); i++) {
            JSONObject w = input.getJSONObject(i);
            String id = w.optString("id"), prayer = w.optString("prayer");
            long start = w.optLong("start"), end = w.optLong("end");
            // Ids are 1 to 100 lowercase letters, digits or hyphens. A window may last at most 90
            // minutes (5400000 ms): start 1000 with end 5401000 passes, and end 5401001 throws.
            if (!id.matches("[a-z0-9-]{1,100}") || !prayer.matches("fajr|dhuhr|asr|maghrib|isha|jumuah") ||
                start <= 0 || end <= start || end - start > 5400000L || end > now + 8 * DAY)
                throw new IllegalArgumentException("Invalid Mosque mode window");
            // Windows that already ended pass validation but are dropped instead of stored.
            if (end > now) {
                JSONObject slot = new JSONObject();
                slot.put("id", id);
                slot.put("prayer", prayer);
                slot.put("start", start);
                slot.put("end", end);
                clean.add(slot);
            }
        }
        clean.sort(Comparator.comparingLong(o -> o.optLong("start")));
        JSONArray out = new JSONArray();
        for (JSONObject o : clean) out.put(o);
        // The old list is read before it is overwritten so its alarms can be cancelled. Level and
        // language are reduced to two values each, and anything unknown becomes priority or ar.
        JSONArray old = windows(c);
        if (!prefs(c).edit().putString("windows", out.toString())
            .putString("level", "total".equals(level) ? "total" : "priority")
            .putString("lang", "en".equals(lang) ? "en" : "ar")
            .commit()) throw new IllegalStateException("Could not save Mosque mode windows");
        // Cancelled after the save and before refresh. An id present in both the old and new lists
        // loses its alarms here and gets them back when refresh re-arms the new list.
        cancelAlarms(c, old);
        refresh(c);
        return out.length();
    }

    private static PendingIntent pi(Context c, JSONObject o, String edge) {
        String id = o.optString("id");
        Intent i = new Intent(c, MosqueModeReceiver.class).setAction(TICK)
            .setData(Uri.parse("fawz-mosque://" + edge + "/" + id));
        return PendingIntent.getBroadcast(c, (edge + id).hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Cancels all three edges of every listed window, including alarms that have already fired.
     */
    private static void cancelAlarms(Context c, JSONArray list) {
        AlarmManager am = alarm(c);
        if (am == null) return;
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null) continue;
            for (String edge : new String[] { "start", "end", "backup" })
                am.cancel(pi(c, o, edge));
        }
    }

    /**
     * Returns false without exact-alarm access or when AlarmManager throws. refresh then restores
     * instead of holding Do Not Disturb with no end alarm armed. Windows that have ended are
     * skipped, and a start alarm is set only for a future start.
     */
    private static boolean arm(Context c, JSONArray list) {
        if (!exact(c)) return false;
        AlarmManager am = alarm(c);
        long now = System.currentTimeMillis();
        try {
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                if (o == null || o.optLong("end") <= now) continue;
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, o.optLong("end"), pi(c, o, "end"));
                // Inexact backup tick one minute after the end.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, o.optLong("end") + 60000, pi(c, o, "backup"));
                if (o.optLong("start") > now)
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, o.optLong("start"), pi(c, o, "start"));
            }
            return true;
        } catch (RuntimeException e) { return false; }
    }

    /**
     * Merges every window that covers now into a copy of the first one, keeping its id, prayer and
     * start and taking the latest end. For example, windows 12:00–12:30 and 12:20–13:00 at 12:25
     * give 12:00–13:00. Windows starting before skipUntil are ignored.
     */
    private static JSONObject current(Context c, long now) {
        JSONArray list = windows(c);
        JSONObject merged = null;
        long skip = prefs(c).getLong("skipUntil", 0);
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null || o.optLong("start") > now || o.optLong("end") <= now ||
                o.optLong("start") < skip) continue;
            if (merged == null) try { merged = new JSONObject(o.toString()); } catch (Exception ignored) {}
            else put(merged, "end", Math.max(merged.optLong("end"), o.optLong("end")));
        }
        return merged;
    }

    /**
     * Re-arms every alarm on each call, then either restores, starts a new session, or updates the
     * running one.
     */
    static synchronized void refresh(Context c) {
        if (c == null) return;
        JSONArray list = windows(c);
        boolean armed = arm(c, list);
        long now = System.currentTimeMillis();
        JSONObject window = current(c, now);
        JSONObject session = active(c);
        // Any missing prerequisite ends the session; restore only acts while Do Not Disturb access
        // is still held.
        if (window == null || !armed || !access(c) || !notifications(c)) { restore(c, session); return; }
        // The stored session has ended and a separate, later window now applies, so the old
        // snapshot is restored first. If restore kept it because access was lost, stop here
        // instead of snapshotting a state that Mosque mode already altered.
        if (session != null && session.optLong("end") <= now && window.optLong("start") > session.optLong("end")) {
            restore(c, session);
            session = active(c);
            if (session != null) return;
        }
        if (session == null) {
            // requested comes from the stored level: total maps to FILTER_NONE and anything else
            // to FILTER_PRIORITY.
            int previous = nm(c).getCurrentInterruptionFilter(), requested;
            requested = "total".equals(prefs(c).getString("level", "priority"))
                ? NotificationManager.INTERRUPTION_FILTER_NONE : NotificationManager.INTERRUPTION_FILTER_PRIORITY;
            if (!scoped(c) && (previous == NotificationManager.INTERRUPTION_FILTER_ALARMS ||
                previous == NotificationManager.INTERRUPTION_FILTER_NONE))
                requested = previous; // Never relax a stricter user/OEM mode.
            session = new JSONObject();
            put(session, "savedFilter", previous);
            put(session, "savedRinger", audio(c).getRingerMode());
            put(session, "setFilter", requested);
            put(session, "scoped", scoped(c));
            put(session, "window", window);
            put(session, "end", window.optLong("end"));
            // Commit the rollback snapshot before mutating anything.
            if (!prefs(c).edit().putString("active", session.toString()).commit()) return;
            // If setting the filter throws, restore runs with the snapshot just committed, which
            // ends the session.
            try {
                nm(c).setInterruptionFilter(requested);
                // Read after the filter change, so it records whatever ringer mode the device
                // holds under Mosque mode. restore compares against it to tell whether the user
                // touched the ringer.
                put(session, "setRinger", audio(c).getRingerMode());
                keep(c, session);
            } catch (RuntimeException e) { restore(c, session); return; }
        } else {
            put(session, "end", window.optLong("end"));
            put(session, "window", window);
            keep(c, session);
            if (!session.optBoolean("scoped") &&
                nm(c).getCurrentInterruptionFilter() != session.optInt("setFilter")) {
                // Once overridden, restore leaves the user's filter and ringer mode as they are.
                put(session, "overridden", true);
                keep(c, session);
            }
        }
        show(c, session);
    }

    /**
     * Runs on filter-change broadcasts and only marks the session overridden; the session itself
     * does not end. Scoped sessions are not marked.
     */
    static synchronized void noticeUserChange(Context c) {
        JSONObject state = active(c);
        if (state == null) return;
        if (!state.optBoolean("scoped") &&
            nm(c).getCurrentInterruptionFilter() != state.optInt("setFilter")) {
            put(state, "overridden", true);
            keep(c, state);
        }
    }

    /**
     * Without access the snapshot stays stored so a later refresh can retry. For example, with
     * savedRinger normal and setRinger silent, a ringer still silent is set back to normal, while
     * one the user changed to vibrate is left alone.
     */
    private static void restore(Context c, JSONObject state) {
        if (state == null) {
            if (nm(c) != null) nm(c).cancel(NOTICE);
            return;
        }
        try {
            if (!access(c)) return; // Keep the snapshot rather than guessing.
            if (state.optBoolean("scoped")) {
                nm(c).setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
            } else if (!state.optBoolean("overridden") &&
                nm(c).getCurrentInterruptionFilter() == state.optInt("setFilter")) {
                // Read before the filter is reset, so the comparison uses the mode held during the
                // session.
                int ringer = audio(c).getRingerMode();
                nm(c).setInterruptionFilter(state.optInt("savedFilter",
                    NotificationManager.INTERRUPTION_FILTER_ALL));
                if (ringer == state.optInt("setRinger", -1) &&
                    ringer != state.optInt("savedRinger")) audio(c).setRingerMode(state.optInt("savedRinger"));
            }
            // Removed even when the filter was left unchanged, so the session ends in every branch
            // that gets here.
            prefs(c).edit().remove("active").commit();
            nm(c).cancel(NOTICE);
        } catch (RuntimeException e) {}
    }

    /**
     * skip starts at now and grows to the latest end among windows covering now. For example, at
     * 12:10 with 12:00–12:30 stored, skipUntil becomes 12:30, so current ignores that window and
     * any starting before 12:30. Later windows still apply through their armed alarms.
     */
    static synchronized void endNow(Context c) {
        long skip = System.currentTimeMillis();
        JSONArray list = windows(c);
        for (int i = 0; i < list.length(); i++) {
            JSONObject win = list.optJSONObject(i);
            if (win != null && win.optLong("start") <= skip &&
                win.optLong("end") > skip) {
                skip = Math.max(skip, win.optLong("end"));
            }
        }
        prefs(c).edit()
            .putLong("skipUntil", skip)
            .commit();
        restore(c, active(c));
    }

    /**
     * Alarms are cancelled while the list still holds the ids that pi needs. skipUntil is reset so
     * future windows are not skipped.
     */
    static synchronized void cancelAll(Context c) {
        cancelAlarms(c, windows(c));
        prefs(c).edit().putString("windows", "[]").putLong("skipUntil", 0).commit();
        restore(c, active(c));
    }

    /**
     * active reports the merged window stored in the session, and next reports the earliest window
     * starting after now.
     */
    static synchronized JSONObject status(Context c) {
        JSONObject out = new JSONObject();
        JSONObject active = active(c), next = null;
        JSONArray list = windows(c);
        long now = System.currentTimeMillis();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && o.optLong("start") > now &&
                (next == null || o.optLong("start") < next.optLong("start"))) next = o;
        }
        put(out, "active", active == null ? JSONObject.NULL : active.optJSONObject("window"));
        put(out, "next", next == null ? JSONObject.NULL : next);
        put(out, "overridden", active != null && active.optBoolean("overridden"));
        return out;
    }

    /**
     * Shows the session end time in the chosen language. Any runtime failure is swallowed so
     * refresh still completes; creating the channel again with the same id on each call is
     * allowed.
     */
    private static void show(Context c, JSONObject active) {
        try {
            boolean en = "en".equals(prefs(c).getString("lang", "ar"));
            String time = DateFormat.getTimeInstance(DateFormat.SHORT,
                en ? Locale.US : Locale.forLanguageTag("ar-u-nu-arab")).format(new Date(active.optLong("end")));
            // Force Arabic-Indic digits in the Arabic text.
            if (!en)
                for (int d = 0; d < 10; d++)
                    time = time.replace((char) ('0' + d), "٠١٢٣٤٥٦٧٨٩".charAt(d));
            // Ongoing notification: what Fawz set, until when, and the
            // action that restores the previous sound setting.
            String title = en
                ? "Mosque mode until " + time + " · End now"
                : "وضع المسجد حتى " + time + " · إنهاء الآن";
            NotificationManager nm = nm(c);
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel ch = new NotificationChannel(CHANNEL,
                    en ? "Mosque mode" : "وضع المسجد", NotificationManager.IMPORTANCE_LOW);
                ch.setSound(null, null);
                ch.enableVibration(false);
                nm.createNotificationChannel(ch);
            }
            // This shares request code NOTICE with the tap intent below, but a broadcast and an
            // activity PendingIntent do not replace each other.
            PendingIntent end = PendingIntent.getBroadcast(c, NOTICE,
                new Intent(c, MosqueModeReceiver.class).setAction(END_NOW),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent open = PendingIntent.getActivity(c, NOTICE,
                new Intent(c, MainActivity.class).putExtra("mosqueMode", true),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, CHANNEL)
                : new Notification.Builder(c);
            b.setSmallIcon(R.drawable.ic_stat_fawz)
                .setContentTitle(title)
                .setContentText(en
                    ? "Tap End now to restore your previous sound setting."
                    : "اضغط إنهاء الآن لاستعادة إعداد الصوت السابق.")
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .addAction(new Notification.Action.Builder((Icon) null,
                    en ? "End now" : "إنهاء الآن", end).build());
            nm.notify(NOTICE, b.build());
        } catch (RuntimeException ignored) {}
    }
}
