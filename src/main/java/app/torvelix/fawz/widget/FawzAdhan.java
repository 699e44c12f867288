package app.torvelix.fawz.widget;

/**
 * The on-device prayer-time engine behind {@link Prayer}.
 *
 * <p>It speaks the vocabulary of the {@code adhan} libraries (method names, {@code hanafi}, the
 * lower-case high-latitude rules) and gives the same times as the npm {@code adhan} library with its
 * defaults: times rounded to the nearest minute (Singapore: up), and no polar-circle resolution, so a
 * day without sunrise or sunset comes out as NaN. The sun's place follows Meeus, "Astronomical
 * Algorithms" (ch. 12, 15, 22, 25). Everything is plain arithmetic on doubles: no state, no throws.
 */
final class FawzAdhan {

    private FawzAdhan() {}

    /** A method's angles and offsets, plus the settings Prayer fills in. Mutable; one per call. */
    static final class Params {
        private final String name;
        private final double fajrAngle;   // sun's depression for Fajr, degrees
        private final double ishaAngle;   // sun's depression for Isha, degrees (unused with an interval)
        private final int ishaInterval;   // minutes from sunset to Isha, 0 = use the angle
        private final double maghribAngle; // Tehran: Maghrib when the sun is this far down, 0 = sunset
        private final boolean roundUp;    // Singapore rounds every time up to the next minute

        /** Asr when a shadow is twice (Hanafi) rather than once (Shafi) an object's length plus its noon shadow. */
        boolean hanafi;
        /** {@code middleofthenight}, {@code seventhofthenight} or {@code twilightangle}; anything else acts as the first. */
        String highLatitudeRule = "middleofthenight";
        /** Minutes added to fajr, sunrise, dhuhr, asr, maghrib, isha: the method's own, plus any the caller adds. */
        final int[] adjustments;

        private Params(String name, double fajrAngle, double ishaAngle, int ishaInterval,
                       double maghribAngle, boolean roundUp, int... adjustments) {
            this.name = name;
            this.fajrAngle = fajrAngle;
            this.ishaAngle = ishaAngle;
            this.ishaInterval = ishaInterval;
            this.maghribAngle = maghribAngle;
            this.roundUp = roundUp;
            this.adjustments = adjustments;
        }
    }

    /** One day's six times, as epoch milliseconds. */
    static final class Times {
        private final double[] at;

        private Times(double[] at) {
            this.at = at;
        }

        /** 0 fajr, 1 sunrise, 2 dhuhr, 3 asr, 4 maghrib, 5 isha; NaN when the sun never gets there. */
        double get(int i) {
            return at[i];
        }
    }

    /** A fresh Params for a method name; an unknown name gets Dubai, the app's default. */
    static Params method(String name) {
        switch (name) {
            // (name, fajr°, isha°, isha minutes after sunset, maghrib°, round up,
            //  then the method's minutes for fajr, sunrise, dhuhr, asr, maghrib, isha)
            case "UmmAlQura":
                return new Params(name, 18.5, 0, 90, 0, false, 0, 0, 0, 0, 0, 0);
            case "MuslimWorldLeague":
                return new Params(name, 18, 17, 0, 0, false, 0, 0, 1, 0, 0, 0);
            case "Egyptian":
                return new Params(name, 19.5, 17.5, 0, 0, false, 0, 0, 1, 0, 0, 0);
            case "Karachi":
                return new Params(name, 18, 18, 0, 0, false, 0, 0, 1, 0, 0, 0);
            case "Kuwait":
                return new Params(name, 18, 17.5, 0, 0, false, 0, 0, 0, 0, 0, 0);
            case "Qatar":
                return new Params(name, 18, 0, 90, 0, false, 0, 0, 0, 0, 0, 0);
            case "Singapore":
                return new Params(name, 20, 18, 0, 0, true, 0, 0, 1, 0, 0, 0);
            case "Turkey":
                return new Params(name, 18, 17, 0, 0, false, 0, -7, 5, 4, 7, 0);
            case "NorthAmerica":
                return new Params(name, 15, 15, 0, 0, false, 0, 0, 1, 0, 0, 0);
            case "MoonsightingCommittee":
                return new Params(name, 18, 18, 0, 0, false, 0, 0, 5, 0, 3, 0);
            case "Tehran":
                return new Params(name, 17.7, 14, 0, 4.5, false, 0, 0, 0, 0, 0, 0);
            default: // "Dubai"
                return new Params("Dubai", 18.2, 18.2, 0, 0, false, 0, -3, 3, 3, 3, 0);
        }
    }

    /** The rule for "auto": a seventh of the night north of 48°, else the middle of the night. */
    static String recommendedRule(double latitude) {
        return latitude > 48 ? "seventhofthenight" : "middleofthenight";
    }

    /**
     * The six times for a civil date (month 1–12) at a place, as instants. An out-of-range date rolls
     * over like {@link #epochDay}.
     */
    static Times compute(double lat, double lng, int year, int month, int day, Params p) {
        long today = epochDay(year, month, day);
        // The sun at 0h UT of yesterday, today, tomorrow and the day after: today's times interpolate
        // over the first three, tomorrow's sunrise (for the length of the night) over the last three.
        Sun s0 = new Sun(today - 1), s1 = new Sun(today), s2 = new Sun(today + 1), s3 = new Sun(today + 2);
        SolarDay d = new SolarDay(lat, lng, s0, s1, s2);
        SolarDay next = new SolarDay(lat, lng, s1, s2, s3);

        double sunrise = at(today, d.hourAngle(RISE_SET, false));
        double sunset = at(today, d.hourAngle(RISE_SET, true));
        double dhuhr = at(today, d.transit());
        double asr = at(today, d.afternoon(p.hanafi ? 2 : 1));
        // The night runs from today's sunset to tomorrow's sunrise, in seconds.
        double night = (at(today + 1, next.hourAngle(RISE_SET, false)) - sunset) / 1000;
        boolean moonsighting = "MoonsightingCommittee".equals(p.name);

        double fajr = at(today, d.hourAngle(-p.fajrAngle, false));
        // The Moonsighting Committee uses a seventh of the night from 55° up, and seasonal limits
        // everywhere; the other methods are held to their high-latitude rule.
        if (moonsighting && lat >= 55) fajr = plusSeconds(sunrise, -night / 7);
        double safeFajr = moonsighting
                ? plusSeconds(sunrise, Math.round(seasonal(lat, today, true) * -60.0))
                : plusSeconds(sunrise, -portion(p, true) * night);
        if (Double.isNaN(fajr) || safeFajr > fajr) fajr = safeFajr;

        double isha;
        if (p.ishaInterval > 0) {
            isha = plusSeconds(sunset, p.ishaInterval * 60.0);
        } else {
            isha = at(today, d.hourAngle(-p.ishaAngle, true));
            if (moonsighting && lat >= 55) isha = plusSeconds(sunset, night / 7);
            double safeIsha = moonsighting
                    ? plusSeconds(sunset, Math.round(seasonal(lat, today, false) * 60.0))
                    : plusSeconds(sunset, portion(p, false) * night);
            if (Double.isNaN(isha) || safeIsha < isha) isha = safeIsha;
        }

        double maghrib = sunset;
        if (p.maghribAngle != 0) {
            // Only when that depression comes between sunset and Isha.
            double byAngle = at(today, d.hourAngle(-p.maghribAngle, true));
            if (sunset < byAngle && isha > byAngle) maghrib = byAngle;
        }

        double[] t = {fajr, sunrise, dhuhr, asr, maghrib, isha};
        for (int i = 0; i < 6; i++) t[i] = rounded(t[i] + p.adjustments[i] * 60_000.0, p.roundUp);
        return new Times(t);
    }

    /**
     * Days since 1970-01-01 for a proleptic Gregorian date. Any int triple is accepted: months past
     * 12 (or below 1) carry into the year, and days count on from the 1st, so 2024-13-40 is
     * 2025-02-09 and 2024-03-00 is 2024-02-29.
     */
    static long epochDay(int y, int m, int d) {
        long months = (long) y * 12 + (m - 1L);
        long year = months >= 0 ? months / 12 : (months - 11) / 12;
        long mon = months - year * 12 + 1;
        // Count years from March, so that the leap day ends a year (Hinnant's days_from_civil).
        if (mon <= 2) year--;
        long era = (year >= 0 ? year : year - 399) / 400;
        long yoe = year - era * 400;
        long doy = (153 * (mon > 2 ? mon - 3 : mon + 9) + 2) / 5;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146097 + doe - 719468 + (d - 1L);
    }

    // ── the sun ───────────────────────────────────────────────────────────

    /** Altitude of the sun's upper limb at rise and set, with refraction: −50′. */
    private static final double RISE_SET = -50.0 / 60.0;

    /** The sun's apparent place and the sidereal time at 0h UT of an epoch day. */
    private static final class Sun {
        final double declination;    // degrees
        final double rightAscension; // degrees, 0..360
        final double siderealTime;   // apparent, degrees

        Sun(long epochDay) {
            double jd = epochDay + 2440587.5;
            double t = (jd - 2451545.0) / 36525; // Julian centuries from J2000
            double l0 = unwind(280.4664567 + 36000.76983 * t + 0.0003032 * t * t);
            double lp = unwind(218.3165 + 481267.8813 * t);
            double omega = unwind(125.04452 - 1934.136261 * t + 0.0020708 * t * t + t * t * t / 450000);
            double m = rad(unwind(357.52911 + 35999.05029 * t - 0.0001537 * t * t));
            double centre = (1.914602 - 0.004817 * t - 0.000014 * t * t) * Math.sin(m)
                    + (0.019993 - 0.000101 * t) * Math.sin(2 * m) + 0.000289 * Math.sin(3 * m);
            double o = 125.04 - 1934.136 * t;
            double lambda = rad(unwind(l0 + centre - 0.00569 - 0.00478 * Math.sin(rad(o))));
            double eps0 = 23.439291 - 0.013004167 * t - 0.0000001639 * t * t + 0.0000005036 * t * t * t;
            double eps = rad(eps0 + 0.00256 * Math.cos(rad(o)));
            double theta0 = unwind(280.46061837 + 360.98564736629 * (jd - 2451545.0)
                    + 0.000387933 * t * t - t * t * t / 38710000);
            // Nutation in longitude and obliquity, degrees.
            double dPsi = -17.2 / 3600 * Math.sin(rad(omega)) - 1.32 / 3600 * Math.sin(2 * rad(l0))
                    - 0.23 / 3600 * Math.sin(2 * rad(lp)) + 0.21 / 3600 * Math.sin(2 * rad(omega));
            double dEps = 9.2 / 3600 * Math.cos(rad(omega)) + 0.57 / 3600 * Math.cos(2 * rad(l0))
                    + 0.1 / 3600 * Math.cos(2 * rad(lp)) - 0.09 / 3600 * Math.cos(2 * rad(omega));
            declination = deg(Math.asin(Math.sin(eps) * Math.sin(lambda)));
            rightAscension = unwind(deg(Math.atan2(Math.cos(eps) * Math.sin(lambda), Math.cos(lambda))));
            siderealTime = theta0 + dPsi * Math.cos(rad(eps0 + dEps));
        }
    }

    /** Rising, transit and setting for one day at one place, in hours UT from that day's 0h. */
    private static final class SolarDay {
        private final double lat, lng;
        private final Sun prev, sun, next;
        private final double m0; // approximate transit, fraction of the day

        SolarDay(double lat, double lng, Sun prev, Sun sun, Sun next) {
            this.lat = lat;
            this.lng = lng;
            this.prev = prev;
            this.sun = sun;
            this.next = next;
            double m = normalize((sun.rightAscension - lng - sun.siderealTime) / 360, 1);
            // Near the date line m can land on the neighbouring day; the mean noon by longitude
            // tells which.
            double expected = normalize((12.0 - lng / 15.0) / 24.0, 1);
            if (m - expected > 0.5) m -= 1.0;
            else if (expected - m > 0.5) m += 1.0;
            m0 = m;
        }

        double transit() {
            double theta = unwind(sun.siderealTime + 360.985647 * m0);
            double a = unwind(interpolateAngles(sun.rightAscension, prev.rightAscension, next.rightAscension, m0));
            double h = theta + lng - a;
            if (h < -180 || h > 180) h -= 360 * Math.round(h / 360);
            return (m0 - h / 360) * 24;
        }

        /** When the sun's centre is at {@code angle}° altitude, before or after transit; NaN if never. */
        double hourAngle(double angle, boolean afterTransit) {
            double h0 = deg(Math.acos(
                    (Math.sin(rad(angle)) - Math.sin(rad(lat)) * Math.sin(rad(sun.declination)))
                            / (Math.cos(rad(lat)) * Math.cos(rad(sun.declination)))));
            double m = afterTransit ? m0 + h0 / 360 : m0 - h0 / 360;
            double theta = unwind(sun.siderealTime + 360.985647 * m);
            double a = unwind(interpolateAngles(sun.rightAscension, prev.rightAscension, next.rightAscension, m));
            double delta = interpolate(sun.declination, prev.declination, next.declination, m);
            double h = theta + lng - a;
            double alt = deg(Math.asin(Math.sin(rad(lat)) * Math.sin(rad(delta))
                    + Math.cos(rad(lat)) * Math.cos(rad(delta)) * Math.cos(rad(h))));
            double dm = (alt - angle) / (360 * Math.cos(rad(delta)) * Math.cos(rad(lat))
                    * Math.sin(rad(h)));
            return (m + dm) * 24;
        }

        /** Asr: the sun's altitude at which a shadow is {@code shadow} lengths plus the noon shadow. */
        double afternoon(int shadow) {
            double noonShadow = Math.tan(rad(Math.abs(lat - sun.declination)));
            return hourAngle(deg(Math.atan(1.0 / (shadow + noonShadow))), true);
        }
    }

    private static double interpolate(double y2, double y1, double y3, double n) {
        double a = y2 - y1, b = y3 - y2;
        return y2 + n / 2 * (a + b + n * (b - a));
    }

    private static double interpolateAngles(double y2, double y1, double y3, double n) {
        double a = unwind(y2 - y1), b = unwind(y3 - y2);
        return y2 + n / 2 * (a + b + n * (b - a));
    }

    private static double rad(double degrees) {
        return degrees * Math.PI / 180.0;
    }

    private static double deg(double radians) {
        return radians * 180.0 / Math.PI;
    }

    private static double normalize(double v, double max) {
        return v - max * Math.floor(v / max);
    }

    private static double unwind(double degrees) {
        return normalize(degrees, 360.0);
    }

    // ── from hours to instants ────────────────────────────────────────────

    /** Epoch ms of {@code hours} UT on an epoch day, to the whole second below. NaN stays NaN. */
    private static double at(long day, double hours) {
        double h = Math.floor(hours);
        double m = Math.floor((hours - h) * 60);
        double s = Math.floor((hours - (h + m / 60)) * 60 * 60);
        return day * 86_400_000.0 + h * 3_600_000 + m * 60_000 + s * 1000;
    }

    /** {@code ms} moved by {@code seconds}, cut to a whole millisecond towards zero. */
    private static double plusSeconds(double ms, double seconds) {
        double v = ms + seconds * 1000;
        return v < 0 ? Math.ceil(v) : Math.floor(v);
    }

    /** To the nearest minute (30 s goes up), or always up to the next one. */
    private static double rounded(double ms, boolean up) {
        double s = ((Math.floor(ms / 1000) % 60) + 60) % 60;
        return ms + (up || s >= 30 ? 60 - s : -s) * 1000;
    }

    /** The part of the night that bounds Fajr (or Isha) under the chosen high-latitude rule. */
    private static double portion(Params p, boolean fajr) {
        if ("seventhofthenight".equals(p.highLatitudeRule)) return 1 / 7.0;
        if ("twilightangle".equals(p.highLatitudeRule)) return (fajr ? p.fajrAngle : p.ishaAngle) / 60;
        return 1 / 2.0;
    }

    /**
     * The Moonsighting Committee's seasonal limit, in minutes before sunrise (Fajr) or after sunset
     * (Isha, general shafaq): four values by latitude, joined linearly over the days since the winter
     * solstice.
     */
    private static double seasonal(double lat, long day, boolean fajr) {
        double l = Math.abs(lat);
        double a = 75 + (fajr ? 28.65 : 25.6) / 55.0 * l;
        double b = 75 + (fajr ? 19.44 : 2.05) / 55.0 * l;
        double c = fajr ? 75 + 32.74 / 55.0 * l : 75 - 9.21 / 55.0 * l;
        double d = 75 + (fajr ? 48.1 : 6.14) / 55.0 * l;
        long year = yearOf(day);
        boolean leap = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
        long doy = day - epochDay((int) year, 1, 1) + 1;
        int length = leap ? 366 : 365;
        long dyy;
        if (lat >= 0) {
            dyy = doy + 10;
            if (dyy >= length) dyy -= length;
        } else {
            dyy = doy - (leap ? 173 : 172);
            if (dyy < 0) dyy += length;
        }
        if (dyy < 91) return a + (b - a) / 91.0 * dyy;
        if (dyy < 137) return b + (c - b) / 46.0 * (dyy - 91);
        if (dyy < 183) return c + (d - c) / 46.0 * (dyy - 137);
        if (dyy < 229) return d + (c - d) / 46.0 * (dyy - 183);
        if (dyy < 275) return c + (b - c) / 46.0 * (dyy - 229);
        return b + (a - b) / 91.0 * (dyy - 275);
    }

    /** The Gregorian year that holds an epoch day (Hinnant's civil_from_days). */
    private static long yearOf(long day) {
        long z = day + 719468;
        long era = (z >= 0 ? z : z - 146096) / 146097;
        long doe = z - era * 146097;
        long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        long mp = (5 * (doe - (365 * yoe + yoe / 4 - yoe / 100)) + 2) / 153;
        return yoe + era * 400 + (mp >= 10 ? 1 : 0);
    }
}
