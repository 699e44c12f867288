/*
 * Chooses the adhkar period for an instant from two days of time arrays, and falls back to the
 * clock hour when the arrays can't decide.
 */
package app.torvelix.fawz.quick;

public final class AdhkarPeriod {

    private AdhkarPeriod() {}

    /**
     * Each valid day offers three starts: entry 0, entry 3, and entry 5 plus one hour. The latest
     * start not after nowMs wins, and because the test is strict, ties go to the earlier
     * candidate. Yesterday is considered only when today is valid. Example: a nowMs between
     * today's entry 3 and entry 5 plus an hour makes entry 3 the newest start, so the result is
     * "evening".
     */
    public static String choose(long nowMs, int hour, double[] yesterday, double[] today) {
        String period = null;
        double newest = Double.NEGATIVE_INFINITY;
        double[][] days = valid(today)
                ? new double[][] { yesterday, today }
                : new double[0][];
        for (double[] day : days) {
            if (!valid(day)) {
                continue;
            }
            double[] starts = {
                    day[0],
                    day[3],
                    day[5] + 60 * 60 * 1000
            };
            String[] zones = { "morning", "evening", "sleep" };
            for (int i = 0; i < starts.length; i++) {
                if (starts[i] <= nowMs && starts[i] > newest) {
                    newest = starts[i];
                    period = zones[i];
                }
            }
        }
        if (period != null) {
            return period;
        }
        // With no usable start, hours 5–14 give morning, 15–21 evening and the rest sleep.
        if (hour >= 5 && hour < 15) {
            return "morning";
        }
        if (hour >= 15 && hour < 22) {
            return "evening";
        }
        return "sleep";
    }

    private static boolean valid(double[] day) {
        return day != null
                && day.length >= 6
                && Double.isFinite(day[0])
                && Double.isFinite(day[3])
                && Double.isFinite(day[5])
                && day[0] > 0
                && day[0] < day[3]
                && day[3] < day[5];
    }
}
