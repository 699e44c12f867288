package app.torvelix.fawz.auto;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The driver's switches for the car surface: a master switch plus one
 * switch per section, stored in the phone app's preferences.
 */
public final class CarPrefs {

    /**
     * Changing this file name leaves settings already stored under the old name unread.
     */
    public static final String FILE = "fawz_car";

    private final SharedPreferences p;

    public CarPrefs(Context c) {
        p = c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** Whether the car surface is switched on at all. */
    public boolean on() {
        // The master switch defaults to off, so the car surface stays hidden until the driver
        // turns it on.
        return p.getBoolean("on", false);
    }

    /** A section shows only while the surface is on; a section that was
     *  never set counts as enabled. */
    public boolean has(String key) {
        return on() && p.getBoolean(key, true);
    }

    /** The driver's own name for the greeting; empty = none given. */
    public String name() {
        // A name of only spaces trims to empty, the same as none given.
        return p.getString("name", "").trim();
    }

    public SharedPreferences raw() { return p; }

    /** The keys this surface consults. */
    public static final String[] KEYS = {"on", "greet", "dua", "resume", "prayers", "voice"};
}
