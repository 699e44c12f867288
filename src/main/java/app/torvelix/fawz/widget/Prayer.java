package app.torvelix.fawz.widget;

import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Prayer-time math and Hijri/Gregorian formatting, all on the device.
 *
 * <p>Times are computed with {@link FawzAdhan}, unless official times were supplied for the date.
 * Dates, month names and weekdays come from the platform's ICU; Hijri dates use the
 * {@code islamic-umalqura} calendar.
 */
final class Prayer {

    static final String[] AR = {"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};
    static final String[] EN = {"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};

    /**
     * English Hijri month names. The month is read as a number from a Western-digit
     * {@code islamic-umalqura} date and mapped to its English name here.
     */
    static final String[] HIJRI_EN = {"Muharram", "Safar", "Rabi al-Awwal", "Rabi al-Thani",
            "Jumada al-Awwal", "Jumada al-Thani", "Rajab", "Shaban", "Ramadan", "Shawwal",
            "Dhu al-Qadah", "Dhu al-Hijjah"};

    private Prayer() {}

    /** Prayer name by index, in Arabic or English. */
    static String name(int i, boolean ar) {
        return ar ? AR[i] : EN[i];
    }

    /** Engine times (epoch ms) for one Gregorian date, or null if out of range. */
    static double[] day(WData.Settings s, int y, int m, int d) {
        // The user's official values, when supplied for this date.
        String k = String.format(Locale.US, "%04d-%02d-%02d", y, m, d);
        double[] off = s.official.get(k);
        // Only a full six-value entry overrides the engine. The clone stops callers from altering
        // the stored values.
        if (off != null && off.length == 6) return off.clone();

        FawzAdhan.Params p = FawzAdhan.method(s.method);
        p.hanafi = "hanafi".equals(s.madhab);
        p.highLatitudeRule = "auto".equals(s.highLat) ? FawzAdhan.recommendedRule(s.lat) : s.highLat;
        // User offsets are added on top of whatever adjustments the method already carries.
        for (int i = 0; i < 6; i++) p.adjustments[i] += s.adjust[i];
        FawzAdhan.Times t = FawzAdhan.compute(s.lat, s.lng, y, m, d, p);
        double[] out = new double[6];
        for (int i = 0; i < 6; i++) {
            out[i] = t.get(i);
            // A single unresolved time discards the whole day, and moment() then returns null.
            if (Double.isNaN(out[i])) return null; // unresolved (far north) — store nothing rather than garbage
        }
        return out;
    }

    /** Engine times for a calendar date {@code dayOffset} from {@code now}'s date (0 = today). */
    static double[] dayOf(WData.Settings s, long now, int dayOffset) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        // Adding calendar days rolls correctly over month and year ends.
        c.add(Calendar.DATE, dayOffset);
        return day(s, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
    }

    /**
     * The prayer times that matter around {@code now}, across three days (yesterday, today, tomorrow)
     * so that after-Isha and before-Fajr are both still "next" tonight.
     */
    static final class Moment {
        long adhanAt;   // the next prayer's Adhan instant, before any Jumu'ah substitution
        long prevAt;    // the previous prayer's Adhan instant
        double[] today; // today's times
        int iqIndex = -1; // a prayer whose IQAMA is the live countdown, 0..5, or -1
        long iqAt;      // that prayer's iqama instant (epoch ms)
        long iqAdhan;   // its Adhan instant
        int nextIndex;  // sub-prayer index of the next Adhan, 0..5
        long nextAt;    // its Adhan instant, or the Jumu'ah time on a Friday's Dhuhr
        boolean jumua;  // the time being counted to is Jumu'ah (the Dhuhr reclassified for Friday)
        long nextIqAt = -1L; // the NEXT prayer's iqama (-1 when none / Jumu'ah)

        /** The instant the widget counts down to. */
        long target() { return iqIndex >= 0 ? iqAt : nextAt; }
    }

    /** True when {@code ms} falls on a Friday. */
    static boolean friday(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
    }

    /** The Jumu'ah instant for the Friday whose Dhuhr this is, honouring the mosque time, or -1. */
    static long jumuaAt(WData.Settings s, long dhuhrToday) {
        if (s.jumua < 0 || !friday(dhuhrToday)) return -1;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dhuhrToday);
        // s.jumua is minutes after local midnight, e.g. 750 → 12:30. Negative means no Jumu'ah
        // time.
        c.set(Calendar.HOUR_OF_DAY, s.jumua / 60);
        c.set(Calendar.MINUTE, s.jumua % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The iqama instant for prayer {@code i} at its {@code adhan}, or -1 when there is none. */
    static long iqamaAt(WData.Settings s, int i, long adhan) {
        // Sunrise (1) never has one. On Friday Dhuhr is Jumu'ah and has none either.
        if (!s.iqOn || i == 1 || s.iqama[i] <= 0) return -1;
        if (i == 2 && friday(adhan)) return -1;
        // s.iqama is in minutes, e.g. 15 → adhan + 900,000 ms.
        return adhan + s.iqama[i] * 60_000L;
    }

    static Moment moment(WData.Settings s, long now) {
        // Yesterday, today and tomorrow laid end to end, so the next prayer is always found.
        double[] yest = dayOf(s, now, -1), tod = dayOf(s, now, 0), tmr = dayOf(s, now, 1);
        if (yest == null || tod == null || tmr == null) return null;
        double[] all = new double[18];
        System.arraycopy(yest, 0, all, 0, 6);
        System.arraycopy(tod, 0, all, 6, 6);
        System.arraycopy(tmr, 0, all, 12, 6);
        // Starting at 1 guarantees idx - 1 is valid for prevAt.
        for (int idx = 1; idx < 18; idx++) {              // skip idx 0 (yesterday's Fajr = state base)
            // The slot within the day, e.g. idx 8 → today's Dhuhr (2).
            int si = idx % 6;
            long at = (long) all[idx];
            boolean jumua = false;
            if (si == 2) {                                // a Friday Dhuhr is Jumu'ah, not Dhuhr
                long j = jumuaAt(s, at);
                // Jumu'ah replaces Dhuhr only when it is later than the Dhuhr Adhan. An earlier or
                // absent time leaves Dhuhr as it is.
                if (j > at) { at = j; jumua = true; }
            }
            // Strictly after now, so a time equal to now is treated as passed.
            if (at > now) {
                Moment m = new Moment();
                m.today = tod;
                m.nextIndex = si;
                m.nextAt = at;
                m.adhanAt = (long) all[idx];
                m.jumua = jumua;
                m.prevAt = (long) all[idx - 1];
                // The previous prayer's iqama is still pending, so its window is live. A previous
                // Sunrise yields -1.
                long iq = iqamaAt(s, (idx - 1) % 6, m.prevAt);
                if (iq > now) { m.iqIndex = (idx - 1) % 6; m.iqAt = iq; m.iqAdhan = m.prevAt; }
                // The next prayer's own iqama, shown under its Adhan; never for Jumu'ah.
                m.nextIqAt = jumua ? -1 : iqamaAt(s, si, m.adhanAt);
                return m;
            }
        }
        // Reached only when all 17 times are at or before now.
        return null;
    }

    /** The next instant to count to — the iqama while in its window, else the Adhan. */
    static long nextPrayerAt(WData.Settings s, long now) {
        Moment m = moment(s, now);
        if (m == null) return -1;
        // target() returns iqAt alone, while this takes whichever comes first.
        if (m.iqIndex >= 0) return Math.min(m.iqAt, m.nextAt); // soonest — the next wave beats a late iqama
        return m.nextAt;
    }

    /** A prayer's name at its own instant: Dhuhr on Friday is Jumu'ah. */
    static String pname(int i, long at, boolean ar) {
        if (i == 2 && friday(at)) return ar ? "الجمعة" : "Jumuah";
        return name(i, ar);
    }

    /** The prayer a moment is about, for a headline: the iqama's own name, else the Adhan's. */
    static String title(Moment m, boolean ar) {
        return m.iqIndex >= 0 ? pname(m.iqIndex, m.iqAdhan, ar) : pname(m.nextIndex, m.adhanAt, ar);
    }

    /** The large heading / hero label for a moment. */
    static String headline(Moment m, boolean ar) {
        if (m.iqIndex >= 0) return ar ? "الإقامة بعد" : "Iqama in";
        if (m.jumua) return ar ? "خطبة الجمعة بعد" : "Jumuah khutbah in";
        return ar ? "الصلاة القادمة" : "Next prayer";
    }

    /** The inline countdown phrase: "العصر بعد" / "إقامة العصر بعد" / "خطبة الجمعة بعد". */
    static String inLabel(Moment m, boolean ar) {
        if (m.iqIndex >= 0) {
            return ar ? ("إقامة " + title(m, true) + " بعد ")
                      : (title(m, false) + " iqama in ");
        }
        if (m.jumua) return ar ? "خطبة الجمعة بعد " : "Jumuah khutbah in ";
        String n = title(m, ar);
        return ar ? (n + " بعد ") : (n + " in ");
    }

    /** The second line: the iqama instant, the khutbah, or the next Adhan time. */
    static String subline(Context c, Look k, Moment m, boolean wantIqama) {
        if (m.iqIndex >= 0) return (k.arabic ? "الإقامة " : "Iqama ") + time(c, k, m.iqAt);
        if (m.jumua) return (k.arabic ? "الخطبة " : "Khutbah ") + time(c, k, m.nextAt);
        String adhan = time(c, k, m.nextAt);
        // When asked for, the next prayer's iqama follows its Adhan time.
        if (wantIqama && m.nextIqAt > 0)
            return adhan + " · " + (k.arabic ? "الإقامة " : "Iqama ") + shortTime(c, k, m.nextIqAt);
        return adhan;
    }

    // ── formatting ───────────────────────────────────────────────────────

    static ULocale locale(Look k) {
        // The numbers keyword selects Arabic-Indic or Western digits for every ICU-formatted
        // field.
        return new ULocale((k.arabic ? "ar" : "en") + "@numbers=" + (k.arabicDigits ? "arab" : "latn"));
    }

    static boolean uses24h(Context c, WData.Settings s) {
        if ("24".equals(s.clock)) return true;
        if ("12".equals(s.clock)) return false;
        return DateFormat.is24HourFormat(c);
    }

    static String fmt(String skeleton, ULocale loc, long ms) {
        SimpleDateFormat f = new SimpleDateFormat(skeleton, loc);
        // Format in the device's default time zone.
        f.setTimeZone(TimeZone.getDefault());
        return f.format(new Date(ms));
    }

    /** Clock time, with the AM/PM marker on a 12-hour clock. */
    static String time(Context c, Look k, long ms) {
        return fmt(uses24h(c, k.settings) ? "HH:mm" : "h:mm a", locale(k), ms);
    }

    /** Clock time without the AM/PM marker. */
    static String shortTime(Context c, Look k, long ms) {
        return fmt(uses24h(c, k.settings) ? "HH:mm" : "h:mm", locale(k), ms);
    }

    static String weekday(Look k, long ms) { return fmt("EEEE", locale(k), ms); }

    static String gregorian(Look k, long ms) { return fmt("d MMMM y", locale(k), ms); }

    /** Hijri date parts {day, month, year} in the target language/digits (Umm al-Qura). */
    static String[] hijri(Look k, long ms) {
        ULocale loc = new ULocale((k.arabic ? "ar" : "en")
                + "@calendar=islamic-umalqura;numbers=" + (k.arabicDigits ? "arab" : "latn"));
        String y = fmt("y", loc, ms);
        String mo;
        if (k.arabic) {
            mo = fmt("MMMM", loc, ms); // real Arabic Hijri month name
        } else {
            // Month NUMBER from a Western-digit Umm al-Qura date, mapped to its English name.
            ULocale en = new ULocale("en@calendar=islamic-umalqura;numbers=latn");
            // Non-digits are stripped before parsing, and the index is clamped to 0–11 so an odd
            // value cannot overrun HIJRI_EN.
            int mi = Integer.parseInt(fmt("M", en, ms).replaceAll("[^0-9]", ""));
            mo = HIJRI_EN[Math.max(0, Math.min(11, mi - 1))];
        }
        String d = fmt("d", loc, ms);
        return new String[] {d, mo, y + (k.arabic ? " هـ" : " AH")};
    }

    /** The Hijri date on one line, e.g. "4 Safar 1448 AH". */
    static String hijriLine(Look k, long ms) {
        String[] h = hijri(k, ms);
        return h[0] + " " + h[1] + " " + h[2];
    }

    /** The number in Arabic-Indic digits when those are chosen, else as is. */
    static String num(long n, Look k) {
        String s = String.valueOf(n);
        if (!k.arabicDigits) return s;
        StringBuilder sb = new StringBuilder();
        // The Arabic-Indic digits are contiguous from '٠', so the offset maps each ASCII digit. A
        // minus sign passes through unchanged.
        for (char c : s.toCharArray()) sb.append(c >= '0' && c <= '9' ? (char) ('٠' + (c - '0')) : c);
        return sb.toString();
    }
}
