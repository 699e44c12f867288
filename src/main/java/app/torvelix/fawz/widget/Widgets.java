/*
 * Keeps every placed home-screen widget painted and refreshed. Each provider subclass of Base only
 * supplies a kind string, and draw turns a kind plus widget id into views with Render.build, using
 * the widget's size options and its stored per-id JSON config, then marks the id as drawn in
 * preferences. Repaints come from system widget callbacks, from tasbih and dhikr broadcasts that
 * change state and repaint that kind, and from the Tick receiver, which runs updateAll on a worker
 * thread. updateAll ends in schedule, which re-arms a prayer-time alarm and an inexact tick, so
 * the chain keeps itself going while anything is placed or the lock-screen notice is on.
 */
package app.torvelix.fawz.widget;

import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.torvelix.fawz.R;

/**
 * App Widgets: the refresh engine. One shared {@link Render} drawer serves every widget
 * type; each type is a thin provider that names its kind. Placed widgets are repainted
 * just after midnight, on 15- or 30-minute boundaries where a widget needs it, and at the
 * next prayer for prayer-time widgets. {@link #updateAll} repaints everything on demand.
 */
public final class Widgets {
    private Widgets() {
    }

    /** Prefs key prefix marking a widget that has been drawn at least once. */
    static final String DRAWN = "drawn_";

    /**
     * Returns false for an id already marked drawn. Otherwise it draws the id once right away and
     * re-arms the alarms. The kind comes from the id's provider class, or stays "next" when the
     * provider info is missing. It returns true even when something inside threw, because failures
     * are only logged.
     */
    static boolean addedNow(Context context, int id) {
        if (WData.sp(context).getBoolean(DRAWN + id, false)) {
            return false;
        }
        try {
            android.appwidget.AppWidgetManager manager = android.appwidget.AppWidgetManager.getInstance(context);
            String kind = "next";
            android.appwidget.AppWidgetProviderInfo info = manager.getAppWidgetInfo(id);
            if (info != null && info.provider != null) {
                // Class.forName can throw for an unknown class name, which the catch below
                // absorbs. A class outside kindOf's switch resolves to "next".
                kind = kindOf(Class.forName(info.provider.getClassName()));
            }
            draw(context, manager, kind, id);
            schedule(context);
        } catch (Throwable e) {
            android.util.Log.w("FawzWidgets", "instant add failed", e);
        }
        return true;
    }

    /**
     * Writes the flag only when it is absent, so repeated draws of the same id don't queue a
     * preference write each time.
     */
    static void markDrawn(Context context, int id) {
        if (!WData.sp(context).getBoolean(DRAWN + id, false)) {
            WData.sp(context).edit().putBoolean(DRAWN + id, true).apply();
        }
    }

    /**
     * Both alarm intents carry this action. Tick repaints on any broadcast it receives and does
     * not check the action.
     */
    static final String ACTION_TICK = "app.torvelix.fawz.widget.TICK";

    // Interactive actions handled by the providers.
    static final String ACTION_TASBIH_TAP = "app.torvelix.fawz.widget.TASBIH_TAP";
    static final String ACTION_TASBIH_NEXT = "app.torvelix.fawz.widget.TASBIH_NEXT";
    static final String ACTION_DHIKR_NEXT = "app.torvelix.fawz.widget.DHIKR_NEXT";
    /** Steps the dhikr widget to a given card, or opens the dhikr screen when
     *  {@link #EXTRA_DHIKR_OPEN} is set. */
    static final String ACTION_DHIKR_GO = "app.torvelix.fawz.widget.DHIKR_GO";
    /** When set, {@link #ACTION_DHIKR_GO} opens the app's dhikr screen instead of stepping. */
    static final String EXTRA_DHIKR_OPEN = "fawzDhikrOpen";
    /**
     * Carries the target card index. A missing or negative value makes the step handler do
     * nothing.
     */
    static final String EXTRA_DHIKR_GO = "fawzDhikrGo";

    /**
     * Maps by simple class name, so renaming a provider class silently turns it into "next". Each
     * entry must match that provider's kind(), because updateAll draws with kindOf while onUpdate
     * draws with kind(). NextPrayer has no case and relies on the default.
     */
    static String kindOf(Class<?> cls) {
        switch (cls.getSimpleName()) {
            case "Board": return "board";
            case "SkyPrayer": return "sky";
            case "SkyDunes": return "skyd";
            case "PrayerDay": return "day";
            case "HijriDate": return "date";
            case "Ayah": return "ayah";
            case "Hadith": return "hadith";
            case "Dhikr": return "dhikr";
            case "Tasbih": return "tasbih";
            case "Quran": return "quran";
            case "Streak": return "streak";
            case "MinimalDay": return "mday";
            case "MinimalNext": return "mnext";
            case "MinimalDate": return "mdate";
            case "Occasion": return "occasion";
            case "ShortcutsWidget": return "shortcuts";
            case "PrayerCalendar": return "prayercalendar";
            case "MonthCalendar": return "monthcalendar";
            case "Routine": return "routine";
            case "Wudu": return "wudu";
            case "Personal": return "personal";
            case "Names": return "names";
            case "Ramadan": return "ramadan";
            case "Fast": return "fast";
            case "ReadingGoal": return "readinggoal";
            case "Hifz": return "hifz";
            case "Clock": return "clock";
            default: return "next";
        }
    }

    /**
     * Registry of all 28 provider classes, walked by updateAll and classOf. A provider left out
     * here is never repainted by ticks, and classOf maps its kind to NextPrayer.
     */
    static final Class<?>[] ALL = {
            Board.class, NextPrayer.class, SkyPrayer.class, SkyDunes.class, PrayerDay.class, HijriDate.class,
            Ayah.class, Hadith.class, Dhikr.class, Tasbih.class, Quran.class, Streak.class,
            MinimalDay.class, MinimalNext.class, MinimalDate.class, Occasion.class,
            ShortcutsWidget.class, PrayerCalendar.class, MonthCalendar.class, Routine.class, Wudu.class,
            Personal.class, Names.class, Ramadan.class, Fast.class, ReadingGoal.class, Hifz.class, Clock.class
    };

    /** The provider class for a kind; unknown kinds fall back to the next-prayer widget. */
    static Class<?> classOf(String kind) {
        // Linear search through ALL. For example, classOf("mnext") returns MinimalNext, while
        // classOf("xyz") matches nothing and falls through to NextPrayer.
        for (Class<?> c : ALL) {
            if (kindOf(c).equals(kind)) {
                return c;
            }
        }
        return NextPrayer.class;
    }

    /**
     * Per-widget settings live under "cfg_" plus the id. onDeleted removes the same key.
     */
    static org.json.JSONObject config(Context context, int id) {
        return WData.json(context, "cfg_" + id);
    }

    /**
     * Each draw reads the current options bundle for sizing and stamps the current time. The id is
     * marked drawn only after updateAppWidget returns.
     */
    static void draw(Context context, android.appwidget.AppWidgetManager manager, String kind, int id) {
        try {
            Bundle opts = manager.getAppWidgetOptions(id);
            manager.updateAppWidget(id, Render.build(context, kind, id, opts, config(context, id), System.currentTimeMillis()));
            markDrawn(context, id);
            if ("dhikr".equals(kind)) {
                // The dhikr layout uses a collection view, so its item data must be told to reload
                // as well, or it keeps showing the old cards.
                manager.notifyAppWidgetViewDataChanged(id, R.id.w_stack);
            }
        } catch (Throwable e) {
            // A failed draw must never take the tick chain or the other widgets down.
            android.util.Log.w("FawzWidgets", "draw " + kind + " failed", e);
        }
    }

    /**
     * Returns the ids of every placed instance of that provider class. The array is empty when
     * none are placed.
     */
    static int[] ids(Context context, Class<?> cls) {
        return android.appwidget.AppWidgetManager.getInstance(context).getAppWidgetIds(new android.content.ComponentName(context, cls));
    }

    /** Repaint one kind everywhere it is placed (interactives that must refresh instantly). */
    static void updateKind(Context context, String kind) {
        // The class comes from classOf, but draw receives the original kind string. An unknown
        // kind therefore repaints NextPrayer widgets with that unknown kind.
        android.appwidget.AppWidgetManager manager = android.appwidget.AppWidgetManager.getInstance(context);
        for (int id : ids(context, classOf(kind))) {
            draw(context, manager, kind, id);
        }
    }

    /** Repaint every placed widget and re-arm the boundary + tick alarms. Safe to call often. */
    public static void updateAll(Context context) {
        // Walks every class in ALL and every placed id. It then refreshes the lock-screen notice
        // before scheduling, so the alarms are armed from the state just painted.
        android.appwidget.AppWidgetManager manager = android.appwidget.AppWidgetManager.getInstance(context);
        for (Class<?> cls : ALL) {
            for (int id : ids(context, cls)) {
                draw(context, manager, kindOf(cls), id);
            }
        }
        LockNotice.refresh(context);
        schedule(context);
    }

    /**
     * Stops at the first class that has a placed instance. With no classes given, it returns
     * false.
     */
    static boolean any(Context context, Class<?>... classes) {
        for (Class<?> cls : classes) {
            if (ids(context, cls).length > 0) {
                return true;
            }
        }
        return false;
    }

    /** One short haptic tick on a tasbih tap, where the device has a vibrator. */
    private static void buzz(Context context) {
        try {
            // The API 29 and later path plays the predefined tick, API 26 to 28 uses a 12 ms
            // one-shot, and older devices use the legacy 12 ms call. Any failure is dropped so the
            // repaint that follows still runs.
            android.os.Vibrator v = (android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) {
                return;
            }
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                v.vibrate(android.os.VibrationEffect.createPredefined(
                        android.os.VibrationEffect.EFFECT_TICK));
            } else if (android.os.Build.VERSION.SDK_INT >= 26) {
                v.vibrate(android.os.VibrationEffect.createOneShot(
                        12, android.os.VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(12);
            }
        } catch (Throwable ignored) {
        }
    }

    /** Arm the inexact refresh tick (just after midnight, or sooner on a 15/30-minute boundary
     *  when a placed widget needs it) and the alarm at the next prayer. Nothing placed and no
     *  lock-screen notice = no alarm. */
    @SuppressWarnings("deprecation")
    static void schedule(Context context) {
        android.app.AlarmManager alarm = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm == null) {
            return;
        }
        // The tick and the prayer alarm share the same intent but use different request codes
        // (7301 and 7302). That makes them two distinct PendingIntents that can be replaced or
        // cancelled independently. FLAG_UPDATE_CURRENT lets each call replace the previous alarm
        // instead of adding another one.
        android.app.PendingIntent tick = android.app.PendingIntent.getBroadcast(context, 7301,
                new Intent(context, Tick.class).setAction(ACTION_TICK),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);

        // These ten classes show content that turns over at prayer times, so they get the prayer
        // alarm and the 15-minute boundary.
        boolean prayerSensitive = any(context, Board.class, NextPrayer.class, SkyPrayer.class,
                SkyDunes.class, PrayerDay.class, HijriDate.class, MinimalDay.class, MinimalNext.class,
                PrayerCalendar.class, Fast.class);
        // Lock-screen notices follow the prayer schedule too.
        boolean needBoundary = prayerSensitive || LockNotice.on(context);
        // Together, the two lists cover every class in ALL. A new provider must join one of them,
        // or its placement alone won't keep the alarms running.
        boolean needAny = needBoundary || any(context, Ayah.class, Hadith.class, Dhikr.class,
                Tasbih.class, Quran.class, Streak.class, MinimalDate.class, Occasion.class,
                ShortcutsWidget.class, MonthCalendar.class, Routine.class, Wudu.class,
                Personal.class, Names.class, Ramadan.class, ReadingGoal.class,
                Hifz.class, Clock.class);
        android.app.PendingIntent boundary = android.app.PendingIntent.getBroadcast(context, 7302,
                new Intent(context, Tick.class).setAction(ACTION_TICK),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
        // With nothing placed and the lock-screen notice off, both alarms are cancelled, so the
        // refresh chain stops until a widget callback calls schedule again.
        if (!needAny) {
            alarm.cancel(tick);
            alarm.cancel(boundary);
            return;
        }

        // Prayer-sensitive content turns over at the next prayer, so arm an alarm for that
        // instant. Without an upcoming prayer time only the regular tick below remains.
        final long prayerAt = needBoundary
                ? Prayer.nextPrayerAt(WData.settings(context), System.currentTimeMillis())
                : -1L;
        // prayerAt is -1 when nothing needs it, and also when the computed time is not in the
        // future. In both cases the prayer alarm is cancelled below.
        boolean needPrayer = prayerAt > System.currentTimeMillis();
        if (needPrayer) {
            try {
                // Exact where allowed; otherwise the inexact idle-safe variant.
                if (android.os.Build.VERSION.SDK_INT >= 31 && !alarm.canScheduleExactAlarms()) {
                    alarm.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, prayerAt, boundary);
                } else {
                    alarm.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, prayerAt, boundary);
                }
            } catch (SecurityException denied) {
                // The exact-alarm permission can be revoked.
                alarm.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, prayerAt, boundary);
            }
        } else {
            // Clears any prayer alarm left from an earlier schedule call.
            alarm.cancel(boundary);
        }

        // The time is read again here, after the prayer-alarm calls.
        final long now = System.currentTimeMillis();
        java.util.Calendar next = java.util.Calendar.getInstance();
        next.setTimeInMillis(now);
        // Sets the target to tomorrow at 00:00:01 in the device time zone, and Calendar handles
        // month and year rollover. For example, at 23:50 on the 31st the target becomes 00:00:01
        // on the 1st of the next month.
        next.add(java.util.Calendar.DAY_OF_MONTH, 1);
        next.set(java.util.Calendar.HOUR_OF_DAY, 0);
        next.set(java.util.Calendar.MINUTE, 0);
        next.set(java.util.Calendar.SECOND, 1);
        next.set(java.util.Calendar.MILLISECOND, 0);
        long at = next.getTimeInMillis(); // +1s past midnight
        if (prayerSensitive) {
            // Epoch millis are rounded up to the next multiple of 900000. At 10:07:30 this gives
            // 10:15:00, and at exactly 10:15:00 it gives 10:30:00. The earlier of this and
            // midnight wins.
            long quarter = (now / 900_000L + 1) * 900_000L; // next 15-minute boundary
            if (quarter < at) {
                at = quarter;
            }
        }
        // Dhikr and clock widgets refresh at least every 30 minutes.
        if (any(context, Dhikr.class, Clock.class)) {
            // Also rounds up, to the next multiple of 1800000. At 10:07:30 this gives 10:30:00.
            // Because the boundaries are computed in UTC millis, a +05:45 zone sees these ticks at
            // :15 and :45 local time.
            long half = (now / 1_800_000L + 1) * 1_800_000L; // next 30-minute boundary
            if (half < at) {
                at = half;
            }
        }
        try {
            // The tick may fire anywhere from at to one minute later. If setWindow throws, the
            // plain inexact set is used instead.
            alarm.setWindow(android.app.AlarmManager.RTC, at, 60_000L, tick); // inexact: a widget can wait a minute
        } catch (Throwable ignored) {
            alarm.set(android.app.AlarmManager.RTC, at, tick);
        }
    }

    /** Alarm receiver: repaints every placed widget and re-arms the alarms. */
    public static final class Tick extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // goAsync keeps the broadcast alive past onReceive. The finally block calls finish
            // even if updateAll throws, so the broadcast is always released.
            final BroadcastReceiver.PendingResult pending = goAsync();
            // Drawing is not main-thread work; never block the alarm receiver.
            new Thread(() -> {
                try {
                    updateAll(context);
                } finally {
                    pending.finish();
                }
            }, "fawz-widgets").start();
        }
    }
    // Providers (each names its kind; the engine does the rest).

    public static final class Board extends Base {
        @Override
        String kind() {
            return "board";
        }
    }

    /**
     * "next" is also the fallback kind in kindOf and classOf, so unknown kinds render as this
     * widget.
     */
    public static final class NextPrayer extends Base {
        @Override
        String kind() {
            return "next";
        }
    }

    public static final class SkyPrayer extends Base {
        @Override
        String kind() {
            return "sky";
        }
    }

    public static final class SkyDunes extends Base {
        @Override
        String kind() {
            return "skyd";
        }
    }

    public static final class PrayerDay extends Base {
        @Override
        String kind() {
            return "day";
        }
    }

    public static final class HijriDate extends Base {
        @Override
        String kind() {
            return "date";
        }
    }

    public static final class Ayah extends Base {
        @Override
        String kind() {
            return "ayah";
        }
    }

    public static final class Hadith extends Base {
        @Override
        String kind() {
            return "hadith";
        }
    }

    /**
     * Dhikr widgets also force at least a 30-minute tick, and each draw notifies their stack view.
     */
    public static final class Dhikr extends Base {
        @Override
        String kind() {
            return "dhikr";
        }
    }

    /**
     * Taps reach Base.onReceive as ACTION_TASBIH_TAP or ACTION_TASBIH_NEXT, which update the count
     * and repaint every tasbih widget.
     */
    public static final class Tasbih extends Base {
        @Override
        String kind() {
            return "tasbih";
        }
    }

    public static final class Quran extends Base {
        @Override
        String kind() {
            return "quran";
        }
    }

    public static final class Streak extends Base {
        @Override
        String kind() {
            return "streak";
        }
    }

    public static final class MinimalDay extends Base {
        @Override
        String kind() {
            return "mday";
        }
    }

    public static final class MinimalNext extends Base {
        @Override
        String kind() {
            return "mnext";
        }
    }

    public static final class MinimalDate extends Base {
        @Override
        String kind() {
            return "mdate";
        }
    }

    public static final class Occasion extends Base {
        @Override
        String kind() {
            return "occasion";
        }
    }

    public static final class ShortcutsWidget extends Base {
        @Override
        String kind() {
            return "shortcuts";
        }
    }

    public static final class PrayerCalendar extends Base {
        @Override
        String kind() {
            return "prayercalendar";
        }
    }

    public static final class MonthCalendar extends Base {
        @Override
        String kind() {
            return "monthcalendar";
        }
    }

    public static final class Routine extends Base {
        @Override
        String kind() {
            return "routine";
        }
    }

    public static final class Wudu extends Base {
        @Override
        String kind() {
            return "wudu";
        }
    }

    public static final class Personal extends Base {
        @Override
        String kind() {
            return "personal";
        }
    }

    public static final class Names extends Base {
        @Override
        String kind() {
            return "names";
        }
    }

    public static final class Ramadan extends Base {
        @Override
        String kind() {
            return "ramadan";
        }
    }

    public static final class ReadingGoal extends Base {
        @Override
        String kind() {
            return "readinggoal";
        }
    }

    public static final class Hifz extends Base {
        @Override
        String kind() {
            return "hifz";
        }
    }

    /**
     * Clock widgets keep the tick at 30 minutes or sooner, even when no prayer widget is placed.
     */
    public static final class Clock extends Base {
        @Override
        String kind() {
            return "clock";
        }
    }

    /**
     * Fast is the only provider declared after Clock, and it is one of the prayer-sensitive
     * classes in schedule.
     */
    public static final class Fast extends Base {
        @Override
        String kind() {
            return "fast";
        }
    }

    /** Shared provider mechanics; the kind is the only per-widget fact. */
    public abstract static class Base extends AppWidgetProvider {
        /**
         * The value must equal kindOf for the same class, since repaints from updateAll use kindOf
         * instead of this.
         */
        abstract String kind();

        @Override
        public void onUpdate(Context context, android.appwidget.AppWidgetManager manager, int[] ids) {
            // Draws only the ids the system passes in, then re-arms the alarms, because a new
            // placement can change which boundaries are needed.
            for (int id : ids) {
                draw(context, manager, kind(), id);
            }
            schedule(context);
        }

        @Override
        public void onAppWidgetOptionsChanged(Context context, android.appwidget.AppWidgetManager manager,
                                              int id, Bundle options) {
            draw(context, manager, kind(), id); // redraw for the new size
        }

        @Override
        public void onDeleted(Context context, int[] ids) {
            for (int id : ids) {
                // Clears both the config and the drawn flag, so no per-id state is left behind for
                // a deleted widget.
                WData.sp(context).edit().remove("cfg_" + id).remove(DRAWN + id).apply();
            }
        }

        @Override
        public void onEnabled(Context context) {
            // Called when the first instance of this provider appears, so the alarms start before
            // any tick has run.
            schedule(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every provider class runs this, so a tasbih or dhikr broadcast delivered to any of
            // them acts the same way. Only unmatched actions reach the system dispatch that
            // triggers onUpdate and the other callbacks.
            String action = intent.getAction();
            if (ACTION_TASBIH_TAP.equals(action)) {
                WData.tasbihTap(context);
                buzz(context);
                updateKind(context, "tasbih");
            } else if (ACTION_TASBIH_NEXT.equals(action)) {
                WData.tasbihNext(context);
                updateKind(context, "tasbih");
            } else if (ACTION_DHIKR_GO.equals(action)
                    && intent.getBooleanExtra(EXTRA_DHIKR_OPEN, false)) {
                // Open the app's dhikr screen, pointing at the tapped card when it is valid.
                int ci = intent.getIntExtra("ci", -1);
                // Both indexes default to -1 when absent. They are appended to the screen only
                // when dhikrIdentity accepts the pair, otherwise the plain dhikr screen opens.
                int zi = intent.getIntExtra("zi", -1);
                String screen = ExtraRender.full("dhikr");
                if (ExtraRender.dhikrIdentity(context, ci, zi)) {
                    screen = screen + "&ci=" + ci + "&zi=" + zi;
                }
                context.startActivity(Render.openIntent(context, screen));
            } else if (ACTION_DHIKR_GO.equals(action)) {
                // Store the step relative to the current slot so the widget shows card «go».
                int go = intent.getIntExtra(EXTRA_DHIKR_GO, -1);
                if (go >= 0) {
                    // The step is stored relative to the time slot. For example, with the slot at
                    // 10 and go at 3, the value stored is -7.
                    WData.sp(context).edit()
                            .putInt(WData.K_DHIKR_STEP, go - Content.slot(System.currentTimeMillis()))
                            .apply();
                    updateKind(context, "dhikr");
                }
            } else if (ACTION_DHIKR_NEXT.equals(action)) {
                // A missing step reads as 0, so the first tap stores 1. Each tap then adds one.
                WData.sp(context).edit()
                        .putInt(WData.K_DHIKR_STEP, WData.sp(context).getInt(WData.K_DHIKR_STEP, 0) + 1).apply();
                updateKind(context, "dhikr");
            } else {
                // Standard widget broadcasts such as update, options change, delete and enable are
                // handed to AppWidgetProvider, which calls the overrides above.
                super.onReceive(context, intent);
            }
        }
    }
}
