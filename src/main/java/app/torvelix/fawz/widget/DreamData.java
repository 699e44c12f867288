/*
 * Holds prayer and date state for the dream display, using settings built from an empty config.
 * update finds the nearest past and upcoming times across three days. The other methods give
 * today's times, a date text, and a line that rotates between an ayah and a dhikr.
 */
package app.torvelix.fawz.widget;

import android.content.Context;

import org.json.JSONObject;

/** Prayer, calendar, and embedded-content state for the dream display. */
public final class DreamData {
    private final Context context;
    private final Look look;
    public final boolean arabic;
    public long previous, next;
    public String prayer = "";

    public DreamData(Context context) {
        this.context = context;
        this.look = new Look(context, new JSONObject());
        this.arabic = look.arabic;
    }

    public void update(long now) {
        previous = 0;
        next = 0;
        // Scans yesterday, today and tomorrow, skipping index 1. previous becomes the latest time
        // at or before now, next the earliest time after it, and prayer the name of next. Both
        // times reset to 0, and prayer changes only when an upcoming time is found.
        for (int offset = -1; offset <= 1; offset++) {
            double[] day = Prayer.dayOf(look.settings, now, offset);
            if (day == null) continue;
            for (int i = 0; i < 6; i++) {
                if (i == 1) continue;
                long at = (long) day[i];
                if (at <= now) previous = Math.max(previous, at);
                else if (next == 0 || at < next) {
                    next = at;
                    prayer = Prayer.name(i, arabic);
                }
            }
        }
    }

    public long[] today(long now) {
        double[] day = Prayer.dayOf(look.settings, now, 0);
        long[] out = new long[5];
        // Returns five times in timeline order; all stay 0 when the day has no times.
        int[] order = {0, 2, 3, 4, 5};
        if (day != null) {
            for (int i = 0; i < 5; i++) {
                out[i] = (long) day[order[i]];
            }
        }
        return out;
    }

    public String date(long now) {
        String hijri = Prayer.hijriLine(look, now);
        if (!arabic) {
            hijri = hijri.replace("Jumada al-Awwal", "Jumada al-Ula");
        }
        return hijri + "\n" + Prayer.gregorian(look, now);
    }

    public String line(long now, int phase) {
        // Even phases show the day's ayah in Arabic when one exists. Odd phases, or a missing
        // ayah, show the dhikr for the current slot offset by phase / 2, so phases 0–1 use offset
        // 0 and phases 2–3 use offset 1.
        if (phase % 2 == 0) {
            JSONObject ayah = Content.ayah(context, now);
            if (ayah != null) return ayah.optString("ar");
        }
        Object[] zikr = Content.dhikr(
                context, Content.setKey("auto", now), now, phase / 2);
        if (zikr == null || !(zikr[0] instanceof JSONObject)) return "";
        JSONObject item = (JSONObject) zikr[0];
        String translated = item.optString("en");
        return arabic || translated.isEmpty() ? LocalData.display(
                context, "dhikr", item.optString("t")) : translated;
    }
}
