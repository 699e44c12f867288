/*
 * Serves widget text from a JSON raw resource that is loaded once and cached for the process.
 * Daily items rotate by day number, dhikr items rotate by half-hour slot, and surah entries give
 * names and a running verse index.
 */
package app.torvelix.fawz.widget;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Content {
    private static JSONObject data;
    private Content() {}

    static synchronized JSONObject get(Context c) {
        // Any failure, including a missing resource, also caches an empty object, so a failed load
        // is never retried.
        if (data != null) return data;
        try {
            int id = c.getResources().getIdentifier("fawz_widget_content", "raw", c.getPackageName());
            try (InputStream in = c.getResources().openRawResource(id)) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[16384]; int n;
                while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
                data = new JSONObject(b.toString("UTF-8"));
            }
        } catch (Exception e) { data = new JSONObject(); }
        return data;
    }

    private static JSONObject daily(Context c, String key, long now) {
        JSONArray a = get(c).optJSONArray(key);
        if (a == null || a.length() == 0) return null;
        // The double modulo keeps the index non-negative: day -3 with 5 items gives -3 % 5 = -3,
        // then (-3 + 5) % 5 = 2.
        long d = WData.dayNumber(now); int idx = (int) (((d % a.length()) + a.length()) % a.length());
        return a.optJSONObject(idx);
    }
    static JSONObject ayah(Context c, long now) { return daily(c, "ayat", now); }
    static JSONObject hadith(Context c, long now) { return daily(c, "hadith", now); }

    static String setKey(String pref, long now) {
        // Null counts as "auto". Auto and unknown values pick "m" from 03:00 to 14:59 and "e"
        // otherwise.
        switch (pref == null ? "auto" : pref) {
            case "morning": return "m"; case "evening": return "e"; case "sleep": return "sleep"; case "prayer": return "prayer";
            default:
                java.util.Calendar cal = java.util.Calendar.getInstance(); cal.setTimeInMillis(now);
                int h = cal.get(java.util.Calendar.HOUR_OF_DAY);
                return h >= 3 && h < 15 ? "m" : "e";
        }
    }

    static JSONArray dhikrList(Context c, String key) {
        JSONObject o = get(c).optJSONObject("adhkar");
        JSONArray a = o == null ? null : o.optJSONArray(key);
        return (a == null || a.length() == 0) ? null : a;
    }
    static int slot(long now) {
        java.util.Calendar c = java.util.Calendar.getInstance(); c.setTimeInMillis(now);
        // Returns the half-hour slot of the day, 0 to 47; 13:45 gives (780 + 45) / 30 = 27.
        return (c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE)) / 30;
    }
    static Object[] dhikr(Context c, String key, long now, int offset) {
        JSONObject o = get(c).optJSONObject("adhkar");
        JSONArray a = o == null ? null : o.optJSONArray(key);
        if (a == null || a.length() == 0) return null;
        // Returns the item, its index and the list length. The offset steps forward from the
        // current slot and wraps around.
        int s = slot(now); int idx = (((s + offset) % a.length()) + a.length()) % a.length();
        return new Object[] { a.optJSONObject(idx), idx, a.length() };
    }

    static String surahName(Context c, int number, boolean arabic) {
        JSONArray s = get(c).optJSONArray("surahs"); JSONArray item = s == null ? null : s.optJSONArray(number - 1);
        if (item == null) return String.valueOf(number);
        String en = item.optString(1, ""), ar = item.optString(0, "");
        // Entries hold the Arabic name at 0, the English name at 1 and a verse count at 2. Arabic
        // is used when asked for or when English is empty; a missing entry yields the number
        // itself.
        return arabic || en.isEmpty() ? ar : en;
    }
    static int index(Context c, int surah, int ayah) {
        JSONArray s = get(c).optJSONArray("surahs"); if (s == null || surah < 1 || surah > s.length()) return 0;
        // Sums the verse counts of the earlier surahs and adds the ayah clamped to 1..count. With
        // a first count of 7, surah 2 ayah 5 gives 12.
        int u = 0; for (int i = 0; i < surah - 1; i++) u += s.optJSONArray(i).optInt(2);
        int count = s.optJSONArray(surah - 1).optInt(2);
        return u + Math.max(1, Math.min(ayah, count));
    }
}
