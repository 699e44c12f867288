package app.torvelix.fawz.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/**
 * The rules the prayer widgets and the notice rest on: which prayer is next around midnight and on a
 * Friday, and the iqama windows. The days are official rows, so the engine plays no part here.
 */
public class PrayerTest {
    /** Thu 14 .. Sat 16 March 2024 (15th is a Friday): fajr, sunrise, dhuhr, asr, maghrib, isha. */
    private static final int[][] DAY = {{4, 30}, {5, 50}, {12, 20}, {15, 40}, {18, 30}, {23, 50}};

    private static long at(int day, int h, int m) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, day, h, m);
        return c.getTimeInMillis();
    }

    /** Settings with the official rows for 13..16 March, as setPrayerSettings stores them (epoch minutes). */
    private static WData.Settings settings() {
        StringBuilder raw = new StringBuilder();
        for (int d = 13; d <= 16; d++) {
            raw.append(raw.length() == 0 ? "" : ";").append(String.format("2024-03-%02d:", d));
            for (int i = 0; i < 6; i++) raw.append(i == 0 ? "" : ",").append(at(d, DAY[i][0], DAY[i][1]) / 60_000);
        }
        WData.Settings s = new WData.Settings();
        WData.parseOfficial(raw.toString(), s.official);
        return s;
    }

    @Test
    public void ishaIqamaWindowRunsAcrossMidnightThenFajrIsNext() {
        WData.Settings s = settings();
        Prayer.Moment m = Prayer.moment(s, at(14, 23, 55));
        assertEquals(0, m.nextIndex);
        assertEquals(at(15, 4, 30), m.nextAt);
        assertEquals(5, m.iqIndex);
        assertEquals(at(15, 0, 10), m.target());                 // Isha 23:50 + 20 min
        assertEquals("Isha", Prayer.title(m, false));
        assertEquals(at(14, 4, 30), (long) m.today[0]);

        m = Prayer.moment(s, at(15, 0, 5));                      // after midnight: today is Friday
        assertEquals(5, m.iqIndex);
        assertEquals(at(15, 0, 10), Prayer.nextPrayerAt(s, at(15, 0, 5)));
        assertEquals(at(15, 4, 30), (long) m.today[0]);
        assertEquals(at(14, 23, 50), m.prevAt);

        m = Prayer.moment(s, at(15, 0, 15));
        assertEquals(-1, m.iqIndex);
        assertEquals(at(15, 4, 30), m.target());
    }

    @Test
    public void fridayDhuhrIsJumuahAtTheMosqueTimeWithNoIqama() {
        WData.Settings s = settings();                           // jumua 12:45 by default
        for (long now : new long[] {at(15, 10, 0), at(15, 12, 30)}) {
            Prayer.Moment m = Prayer.moment(s, now);
            assertEquals(2, m.nextIndex);
            assertTrue(m.jumua);
            assertEquals(at(15, 12, 45), m.nextAt);
            assertEquals(at(15, 12, 20), m.adhanAt);
            assertEquals(-1, m.nextIqAt);
            assertEquals("Jumuah", Prayer.title(m, false));
            assertEquals("Jumuah khutbah in", Prayer.headline(m, false));
        }
        Prayer.Moment after = Prayer.moment(s, at(15, 12, 50));
        assertEquals(3, after.nextIndex);
        assertEquals(-1, after.iqIndex);                         // no Dhuhr iqama on a Friday
        Prayer.Moment thursday = Prayer.moment(s, at(14, 12, 30));
        assertEquals(2, thursday.iqIndex);
        assertEquals(at(14, 12, 40), thursday.target());
        assertEquals("Dhuhr", Prayer.title(thursday, false));

        s.jumua = 12 * 60;                                       // earlier than the adhan: Dhuhr stays
        Prayer.Moment early = Prayer.moment(s, at(15, 10, 0));
        assertFalse(early.jumua);
        assertEquals(at(15, 12, 20), early.nextAt);
        s.jumua = -1;                                            // iqama sent with jumua ""
        assertEquals(at(15, 12, 20), Prayer.moment(s, at(15, 10, 0)).nextAt);
    }

    @Test
    public void iqamaTimesFollowTheSettings() {
        WData.Settings s = settings();
        Prayer.Moment m = Prayer.moment(s, at(14, 15, 50));     // Asr 15:40 + 20
        assertEquals(3, m.iqIndex);
        assertEquals(at(14, 16, 0), m.target());
        assertEquals(at(14, 18, 30) + 8 * 60_000, Prayer.moment(s, at(14, 17, 0)).nextIqAt);
        s.iqama[1] = 30;
        assertEquals(-1, Prayer.moment(s, at(14, 6, 0)).iqIndex); // sunrise never has one
        s.iqama[3] = 0;
        assertEquals(-1, Prayer.moment(s, at(14, 15, 50)).iqIndex);
        s.iqama[3] = 90;
        s.iqOn = false;
        m = Prayer.moment(s, at(14, 15, 50));
        assertEquals(-1, m.iqIndex);
        assertEquals(-1, m.nextIqAt);
        assertEquals(at(14, 18, 30), Prayer.nextPrayerAt(s, at(14, 15, 50)));
        s.iqOn = true;
        s.iqama[0] = 90;                                         // Fajr iqama 06:00, after sunrise 05:50
        assertEquals(at(14, 6, 0), Prayer.moment(s, at(14, 5, 0)).target());
        assertEquals(at(14, 5, 50), Prayer.nextPrayerAt(s, at(14, 5, 0)));
    }
}
