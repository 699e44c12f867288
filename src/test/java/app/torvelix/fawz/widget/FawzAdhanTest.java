package app.torvelix.fawz.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** The prayer-time engine against times taken once from the npm {@code adhan} library 4.4.6. */
public class FawzAdhanTest {

    /**
     * lat lng date method rule UTC-offset(min), then Shafi fajr..isha and the Hanafi asr on the local
     * clock ("25:03" = 01:03 the next day, "--:--" = NaN). Rule "x" is unknown: it must not throw.
     */
    private static final String[] ADHAN_JS = {
            "21.4225 39.8262 2024-03-15 UmmAlQura middleofthenight 180 05:13 06:29 12:29 15:54 18:30 20:00 16:50",
            "30.0444 31.2357 2024-01-10 Egyptian middleofthenight 120 05:20 06:52 12:03 14:54 17:13 18:35 15:36",
            "25.2048 55.2708 2024-03-15 Dubai middleofthenight 240 05:11 06:25 12:31 15:56 18:31 19:45 16:50",
            "35.6892 51.389 2024-09-01 Tehran middleofthenight 210 04:09 05:37 12:04 15:42 18:50 19:39 16:40",
            "1.3521 103.8198 2024-05-05 Singapore middleofthenight 480 05:37 06:57 13:03 16:23 19:07 20:19 17:24",
            "51.5074 -0.1278 2024-06-21 MoonsightingCommittee x 60 02:43 04:43 13:07 17:25 21:25 22:42 18:40",
            "55.9533 -3.1883 2024-06-21 MoonsightingCommittee x 60 03:32 04:26 13:20 17:47 22:06 22:58 19:04",
            "51.5074 -0.1278 2024-06-21 MuslimWorldLeague middleofthenight 60 01:02 04:43 13:03 17:25 21:22 25:03 18:40",
            "51.5074 -0.1278 2024-06-21 MuslimWorldLeague seventhofthenight 60 03:40 04:43 13:03 17:25 21:22 22:25 18:40",
            "51.5074 -0.1278 2024-06-21 MuslimWorldLeague twilightangle 60 02:31 04:43 13:03 17:25 21:22 23:27 18:40",
            "69.6492 18.9553 2024-06-21 MuslimWorldLeague middleofthenight 120 --:-- --:-- 12:47 17:58 --:-- --:-- 19:30",
    };

    /** Local clock of an epoch-ms time, counted from the local midnight that starts the date. */
    private static String clock(double ms, int y, int m, int d, int offset) {
        if (Double.isNaN(ms)) return "--:--";
        long min = (long) Math.floor(ms / 60_000) + offset - FawzAdhan.epochDay(y, m, d) * 1440;
        return String.format("%02d:%02d", min / 60, min % 60);
    }

    private static String[] times(String row, boolean hanafi, String method) {
        String[] f = row.split(" ");
        int[] date = Arrays.stream(f[2].split("-")).mapToInt(Integer::parseInt).toArray();
        FawzAdhan.Params p = FawzAdhan.method(method != null ? method : f[3]);
        p.highLatitudeRule = f[4];
        p.hanafi = hanafi;
        FawzAdhan.Times t = FawzAdhan.compute(Double.parseDouble(f[0]), Double.parseDouble(f[1]),
                date[0], date[1], date[2], p);
        String[] out = new String[6];
        for (int i = 0; i < 6; i++) out[i] = clock(t.get(i), date[0], date[1], date[2], Integer.parseInt(f[5]));
        return out;
    }

    @Test
    public void matchesAdhanJsForEachMethodRuleAndMadhab() {
        for (String row : ADHAN_JS) {
            String[] f = row.split(" ");
            assertEquals(row, String.join(" ", Arrays.copyOfRange(f, 6, 12)), String.join(" ", times(row, false, null)));
            assertEquals(row, f[12], times(row, true, null)[3]);
            assertTrue(row, f[12].compareTo(f[9]) > 0); // Hanafi asr after Shafi
        }
        // An unknown method name computes as Dubai, the default.
        assertEquals(Arrays.asList(times(ADHAN_JS[2], false, null)), Arrays.asList(times(ADHAN_JS[2], false, "Nope")));
        assertEquals("seventhofthenight", FawzAdhan.recommendedRule(51.5));
        assertEquals("middleofthenight", FawzAdhan.recommendedRule(21.4));
    }

    @Test
    public void methodAndUserAdjustmentsAddUp() {
        // Kuwait carries no offsets; Dubai carries sunrise -3, dhuhr/asr/maghrib +3, here plus the user's.
        FawzAdhan.Params dubai = FawzAdhan.method("Dubai");
        dubai.adjustments[1] += 1;
        dubai.adjustments[2] += 2;
        FawzAdhan.Times d = FawzAdhan.compute(25.2, 55.3, 2024, 3, 15, dubai);
        FawzAdhan.Times k = FawzAdhan.compute(25.2, 55.3, 2024, 3, 15, FawzAdhan.method("Kuwait"));
        int[] minutes = {-2, 5, 3, 3};
        for (int i = 0; i < 4; i++) assertEquals(minutes[i] * 60_000.0, d.get(i + 1) - k.get(i + 1), 0);
    }

    @Test
    public void prayerDayAppliesStoredSettingsAndDropsPolarDays() {
        WData.Settings s = new WData.Settings();
        s.lat = 51.5074;
        s.lng = -0.1278;
        s.method = "MuslimWorldLeague";
        s.madhab = "hanafi";            // highLat stays "auto": a seventh of the night at 51.5°
        s.adjust[0] = 2;
        s.adjust[5] = -5;
        String utc = "02:42 03:43 12:03 17:40 20:22 21:20";
        for (int run = 0; run < 2; run++) { // the second run sees no offsets left over from the first
            double[] day = Prayer.day(s, 2024, 6, 21);
            String[] got = new String[6];
            for (int i = 0; i < 6; i++) got[i] = clock(day[i], 2024, 6, 21, 0);
            assertEquals(utc, String.join(" ", got));
        }
        s.lat = 69.6492; // Tromsø at midsummer: no sunset
        s.lng = 18.9553;
        assertNull(Prayer.day(s, 2024, 6, 21));
    }

    @Test
    public void epochDayCountsOnAcrossYearEndsAndNeverThrows() {
        assertEquals(0, FawzAdhan.epochDay(1970, 1, 1));
        assertEquals(20088, FawzAdhan.epochDay(2024, 12, 31));
        assertEquals(FawzAdhan.epochDay(2024, 2, 29) + 1, FawzAdhan.epochDay(2024, 3, 1));
        // A streak over the new year, keyed both padded and unpadded.
        HashSet<Long> days = new HashSet<>(Arrays.asList(WData.dayNumberOfKey("2024-12-30"),
                WData.dayNumberOfKey("2024-12-31"), WData.dayNumberOfKey("2025-1-1")));
        assertEquals(3, WData.streak(days, WData.dayNumberOfKey("2025-01-01")));
        // Nonsense dates roll over instead of throwing.
        assertEquals(FawzAdhan.epochDay(2025, 2, 9), WData.dayNumberOfKey("2024-13-40"));
        assertEquals(FawzAdhan.epochDay(-1, 11, 30), FawzAdhan.epochDay(0, 0, 0));
        FawzAdhan.epochDay(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }
}
