package app.torvelix.fawz.widget;

import android.content.Context;
import android.content.Intent;

import app.torvelix.fawz.quick.AdhkarPeriod;

import java.util.Calendar;

/**
 * Quick-access routes into the host app: the intent that opens a screen, and the adhkar
 * period to open.
 */
public final class QuickRoutes {

    private QuickRoutes() {}

    /** The intent that opens a shortcut's screen inside the host app. */
    public static Intent open(Context context, String route) {
        return Render.openIntent(context, route);
    }

    /**
     * The adhkar period for {@code now}, chosen by {@link AdhkarPeriod} from the hour and the locally
     * computed prayer times of yesterday and today. The times are left out when no settings are cached.
     */
    public static String adhkar(Context context, long now) {
        Calendar clock = Calendar.getInstance();
        clock.setTimeInMillis(now);
        double[] yesterday = null, today = null;
        try {
            // Settings are read only when a cached settings entry exists. Otherwise both arrays
            // stay null.
            if (WData.json(context, WData.K_SETTINGS).length() > 0) {
                WData.Settings s = WData.settings(context);
                yesterday = Prayer.dayOf(s, now, -1);      // yesterday's times
                // Either array can also be null when that day's times cannot be resolved.
                today = Prayer.dayOf(s, now, 0);   // today's times
            }
        } catch (RuntimeException ignored) {
            // An unreadable cache leaves the choice to the hour alone.
        }
        // The hour comes from the default time zone, matching the prayer times.
        return AdhkarPeriod.choose(now, clock.get(Calendar.HOUR_OF_DAY), yesterday, today);
    }
}
