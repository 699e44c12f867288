package app.torvelix.fawz.widget;

import android.icu.util.IslamicCalendar;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;

import java.util.Calendar;

/**
 * The widget's occasion countdowns, computed on the device from the Umm al-Qura Hijri calendar.
 * "Ramadan" is Hijri month 9, "the white days" are the 13th–15th of a Hijri month, and the Monday
 * and Thursday fasts are plain weekdays. All functions take an explicit {@code now} and keep no state.
 * An unknown key gets a blank name.
 */
final class Occasions {

    /** The choices a user can pick. {@code auto} means "any of the major occasions". */
    static final String[] KEYS = {
            "auto", "ramadan", "fitr", "arafah", "adha", "newYear", "ashura", "white", "monThu"
    };

    private Occasions() {}

    /** A dated occasion. */
    static final class Info {
        String name;     // display name
        long date;       // start-of-day epoch ms
        int days;        // whole days away: 0 = today, 1 = tomorrow
        int ramadanDay;  // day of Ramadan once it has begun, 0 otherwise
    }

    // ── localized names ──────────────────────────────────────────────────

    static String name(String key, int weekday, boolean ar) {
        switch (key) {
            case "ramadan": return ar ? "رمضان" : "Ramadan";
            case "fitr":    return ar ? "عيد الفطر" : "Eid al-Fitr";
            case "arafah":  return ar ? "يوم عرفة" : "Day of Arafah";
            case "adha":    return ar ? "عيد الأضحى" : "Eid al-Adha";
            case "newYear": return ar ? "رأس السنة الهجرية" : "Islamic New Year";
            case "ashura":  return ar ? "عاشوراء" : "Ashura";
            case "white":   return ar ? "الأيام البيض" : "White days";
            case "monThu":  return weekday == Calendar.THURSDAY
                    ? (ar ? "صيام الخميس" : "Thursday fast")
                    : (ar ? "صيام الاثنين" : "Monday fast");
            default:        return "";
        }
    }

    // ── occasion rules (Hijri month and day) ─────────────────────────────

    private static boolean matches(String key, int hm, int hd, int wd) {
        boolean dhulhijjah10to13 = hm == 12 && hd >= 10 && hd <= 13;
        // Days on which the voluntary fasts are not counted (Eid al-Fitr, Eid al-Adha and the days after it)
        boolean forbidden = (hm == 10 && hd == 1) || dhulhijjah10to13;
        switch (key) {
            case "ramadan": return hm == 9 && hd == 1;
            case "fitr":    return hm == 10 && hd == 1;
            case "arafah":  return hm == 12 && hd == 9;
            case "adha":    return hm == 12 && hd == 10;
            case "newYear": return hm == 1 && hd == 1;
            case "ashura":  return hm == 1 && hd == 10;
            // In month 12 the 13th falls inside the excluded span, so there the white days are
            // only the 14th and 15th.
            case "white":   return hd >= 13 && hd <= 15 && !forbidden;
            case "monThu":  return (wd == Calendar.MONDAY || wd == Calendar.THURSDAY)
                    && hm != 9 && !forbidden;
            default:        return false;
        }
    }

    /** Hijri (month, day) for an instant. */
    private static int[] hijri(IslamicCalendar c, long ms) {
        c.setTimeInMillis(ms);
        // ICU months are zero-based. The +1 gives 1–12, the numbering the rules above use.
        return new int[]{c.get(IslamicCalendar.MONTH) + 1, c.get(IslamicCalendar.DATE)};
    }

    /** Midnight of the day containing {@code ms}. */
    static long startOfDay(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * The next occasion at or after today. {@code choice} is {@code auto} (any major occasion) or one
     * {@link #KEYS specific occasion}. Returns {@code null} when nothing matches within 400 days.
     *
     * <p>Once Ramadan has begun and {@code choice} is {@code auto} or {@code ramadan}, the result is
     * Eid al-Fitr's date under the name Ramadan, with the current day of Ramadan set.
     */
    static Info next(String choice, long now, boolean ar) {
        IslamicCalendar ic = new IslamicCalendar(TimeZone.getDefault(), ULocale.ENGLISH);
        // This is the same Umm al-Qura calculation Prayer.hijri formats with, so the countdown and
        // the displayed date agree.
        ic.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);

        long today = startOfDay(now);
        // Sampling at noon keeps the instant well inside the local civil day, so a shifted
        // midnight on a daylight-saving change cannot pull in the neighbouring Hijri date.
        int[] h = hijri(ic, today + 12L * 3600_000L);
        if (("ramadan".equals(choice) || "auto".equals(choice)) && h[0] == 9) {
            // Within Ramadan the countdown is to Eid al-Fitr — the *end* of the month.
            Info eid = next("fitr", now, ar);
            if (eid != null) {
                eid.name = name("ramadan", 0, ar);
                eid.ramadanDay = h[1];
                return eid;
            }
        }

        // "auto" searches only MAJORS, so white days and Monday/Thursday never appear under it.
        // MAJORS is read at call time, after class initialisation, so declaring it below is
        // harmless.
        String[] wanted = "auto".equals(choice) ? MAJORS : new String[]{choice};
        Calendar wc = Calendar.getInstance();
        wc.setTimeInMillis(today);
        // 400 days is more than one Hijri year of 354–355 days, so every yearly occasion is
        // reached. Null comes back only for a key that never matches.
        for (int i = 0; i < 400; i++) {
            long day = wc.getTimeInMillis();
            h = hijri(ic, day + 12L * 3600_000L);
            int wd = wc.get(Calendar.DAY_OF_WEEK);
            for (String k : wanted) {
                if (matches(k, h[0], h[1], wd)) {
                    Info o = new Info();
                    o.name = name(k, wd, ar);
                    o.date = day;
                    o.days = i;
                    return o;
                }
            }
            // Stepping by calendar date rather than adding 86,400,000 ms keeps each day at local
            // midnight across 23- and 25-hour days.
            wc.add(Calendar.DATE, 1);
        }
        return null;
    }

    /** The occasions {@code auto} searches for. */
    private static final String[] MAJORS = {
            "ramadan", "fitr", "arafah", "adha", "newYear", "ashura"
    };

    // ── "in …" in months and days ────────────────────────────────────────

    /** A number of months with its unit, in the face's language and digits. */
    static String months(int n, Look k) {
        if (!k.arabic) return Prayer.num(n, k) + (n == 1 ? " month" : " months");
        if (n == 1) return "شهر";
        if (n == 2) return "شهرين";
        // Arabic uses the plural for counts 3–10 and the accusative singular from 11 on.
        return Prayer.num(n, k) + (n <= 10 ? " أشهر" : " شهرًا");
    }

    static String days(int n, Look k) {
        if (!k.arabic) return Prayer.num(n, k) + (n == 1 ? " day" : " days");
        if (n == 1) return "يوم";
        if (n == 2) return "يومين";
        return Prayer.num(n, k) + (n <= 10 ? " أيام" : " يومًا");
    }

    /** The day unit word alone. */
    static String dayUnit(int n, boolean ar) {
        if (!ar) return n == 1 ? "day" : "days";
        // Arabic plural for 3–10, accusative singular otherwise.
        return n >= 3 && n <= 10 ? "أيام" : "يومًا";
    }

    /** Calendar-month-aware distance: whole months first, then the remaining days. */
    static String until(Info o, long now, Look k) {
        if (o.days == 0) return k.arabic ? "اليوم" : "Today";
        if (o.days == 1) return k.arabic ? "غدًا" : "Tomorrow";
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(startOfDay(now));
        int m = 0;
        // This finds the largest m with start + m months ≤ date. Each try adds months to the
        // original start, so day clamping never accumulates. For example, from 31 Jan to 5 Mar: +1
        // gives 28 Feb (≤), +2 gives 31 Mar (>), so m = 1.
        while (true) {
            Calendar b = (Calendar) a.clone();
            b.add(Calendar.MONTH, m + 1);
            if (b.getTimeInMillis() > o.date) break;
            m++;
        }
        Calendar anchor = (Calendar) a.clone();
        anchor.add(Calendar.MONTH, m);
        // Rounding absorbs the one-hour gap when a daylight-saving change lies in between.
        // Continuing the example above in a non-leap year, 28 Feb to 5 Mar gives d = 5.
        int d = (int) Math.round((o.date - anchor.getTimeInMillis()) / 86_400_000.0);
        StringBuilder sb = new StringBuilder(k.arabic ? "بعد " : "in ");
        if (m > 0) sb.append(months(m, k));
        // d is 0 when the date lands exactly on a month boundary, and then only the months are
        // shown.
        if (d > 0) {
            if (m > 0) sb.append(k.arabic ? " و" : " ");
            sb.append(days(d, k));
        }
        return sb.toString();
    }

    /** "Day 3 of Ramadan". */
    static String ramadanLine(int day, Look k) {
        return k.arabic
                ? "اليوم " + Prayer.num(day, k) + " من رمضان"
                : "Day " + Prayer.num(day, k) + " of Ramadan";
    }

    /** Date as Y/M/D, numbers in the chosen digits. */
    static String shortDate(long ms, Look k) {
        return Prayer.fmt("yyyy/MM/dd", Prayer.locale(k), ms);
    }
}
