/*
 * Keeps the widget's state as JSON strings in one private SharedPreferences file and turns it into
 * usable values. Settings are parsed with defaults, and the official prayer-time string is
 * filtered before it is parsed into a date-keyed map. Date keys and day numbers feed the
 * prayer-log streak count. The tasbih counter records each tap both in its counters and in a
 * pending queue, so replayPending can re-apply those taps onto counters the page sends later.
 */
package app.torvelix.fawz.widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WData {
  static final String PREFS = "fawz_widgets";
  static final String K_SETTINGS = "settings";
  static final String K_PREFS = "prefs";
  static final String K_LOCAL = "torvelix.widgets.local.v1";
  static final String K_TASBIH = "tasbih";
  static final String K_PROGRESS = "progress";
  static final String K_DHIKR_STEP = "dhikrStep";
  static final String PHOTO = "fawz-widget-photo.jpg";

  /**
   * The index order of these keys is shared by the adjust, iqama and official time arrays; index 1
   * is sunrise.
   */
  static final String[] PRAYER_KEYS = {"fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"};

  private WData() {}

  static SharedPreferences sp(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Returns a fresh empty object when the key is absent or the stored text does not parse, so
   * callers never receive null. Edits to the result persist only through put.
   */
  static JSONObject json(Context ctx, String key) {
    try {
      String raw = sp(ctx).getString(key, null);
      return raw == null ? new JSONObject() : new JSONObject(raw);
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  static void put(Context ctx, String key, JSONObject value) {
    sp(ctx).edit().putString(key, value.toString()).apply();
  }

  static File photo(Context ctx) {
    return new File(ctx.getFilesDir(), PHOTO);
  }

  /** Keeps at most 40 well-formed "yyyy-mm-dd:m,m,m,m,m,m" entries of the official calendar string. */
  static String cleanOfficial(String raw) {
    // Input longer than 8000 characters is rejected whole, not truncated. Parts that do not match
    // are dropped silently, such as parts with seven numbers or a number longer than 12 digits,
    // and the limit of 40 counts kept parts only.
    if (raw == null || raw.length() > 8000) return "";
    StringBuilder out = new StringBuilder();
    int kept = 0;
    for (String part : raw.split(";")) {
      if (kept >= 40) break;
      if (part.matches("\\d{4}-\\d{2}-\\d{2}:\\d{1,12}(,\\d{1,12}){5}")) {
        if (out.length() > 0) out.append(';');
        out.append(part);
        kept++;
      }
    }
    return out.toString();
  }

  static void parseOfficial(String raw, Map<String, double[]> into) {
    for (String part : cleanOfficial(raw).split(";")) {
      int colon = part.indexOf(':');
      // The date key is exactly ten characters, so a valid entry has its colon at index 10.
      if (colon != 10) continue;
      String[] bits = part.substring(colon + 1).split(",");
      if (bits.length != 6) continue;
      double[] times = new double[6];
      for (int i = 0; i < 6; i++) {
        try {
          // Each value is multiplied by 60000, so 300 becomes 18000000.0. A 12-digit value fits in
          // a long.
          times[i] = Long.parseLong(bits[i]) * 60000.0;
        } catch (NumberFormatException e) {
          times = null;
          break;
        }
      }
      // A date that repeats overwrites the earlier entry for that date.
      if (times != null) into.put(part.substring(0, colon), times);
    }
  }

  /** Widget settings read from the stored settings JSON, with defaults. */
  public static final class Settings {
    public double lat = 24.05;
    public double lng = 55.78;
    public boolean hasPlace;
    public String placeName = "";
    public String method = "Dubai";
    public String madhab = "shafi";
    public String highLat = "auto";
    public String clock = "auto";
    public String language = "ar";
    public String digits = "latin";
    /**
     * Indexed like PRAYER_KEYS and zero by default.
     */
    public final int[] adjust = new int[6];
    public boolean iqOn = true;
    /**
     * Indexed like PRAYER_KEYS. The sunrise slot keeps its default and is never read from JSON.
     */
    public final int[] iqama = {25, 0, 20, 20, 8, 20};
    /**
     * Minutes after midnight, so 765 is 12:45. It becomes -1 when an iqama object exists without a
     * valid "hh:mm" jumua.
     */
    public int jumua = 765;
    public final Map<String, double[]> official = new HashMap<>();

    /**
     * Any language other than "en", including an empty or unknown value, counts as Arabic.
     */
    boolean arabic() {
      return !"en".equals(language);
    }
  }

  static Settings settings(Context ctx) {
    JSONObject o = json(ctx, K_SETTINGS);
    Settings s = new Settings();
    // Both coordinates must be present before hasPlace is set. If a value is not numeric,
    // optDouble keeps the default.
    if (o.has("latitude") && o.has("longitude")) {
      s.lat = o.optDouble("latitude", s.lat);
      s.lng = o.optDouble("longitude", s.lng);
      s.hasPlace = true;
    }
    s.language = o.optString("language", "ar");
    s.placeName = o.optString("placeName", "");
    // The fallback name applies only when neither a name nor coordinates are stored. Language is
    // read first so the fallback matches it.
    if (s.placeName.isEmpty() && !s.hasPlace) {
      s.placeName = s.arabic() ? "الإمارات" : "UAE";
    }
    s.method = o.optString("method", "Dubai");
    s.madhab = o.optString("madhab", "shafi");
    s.highLat = o.optString("highLatitude", "auto");
    s.clock = o.optString("clock", "auto");
    s.digits = o.optString("digits", "latin");
    JSONObject adj = o.optJSONObject("adjustments");
    if (adj != null) {
      for (int i = 0; i < 6; i++) s.adjust[i] = adj.optInt(PRAYER_KEYS[i], 0);
    }
    JSONObject iq = o.optJSONObject("iqama");
    if (iq != null) {
      s.iqOn = iq.optBoolean("on", true);
      for (int i = 0; i < 6; i++) {
        // A missing key yields 0, not the field default, so an iqama object holding only "on"
        // zeroes every offset. Negative values are clamped to 0.
        if (i == 1) continue;
        s.iqama[i] = Math.max(0, iq.optInt(PRAYER_KEYS[i], 0));
      }
      String j = iq.optString("jumua", "");
      // "13:05" gives 13 * 60 + 5 = 785.
      s.jumua = j.matches("\\d\\d:\\d\\d")
          ? Integer.parseInt(j.substring(0, 2)) * 60 + Integer.parseInt(j.substring(3))
          : -1;
    }
    parseOfficial(o.optString("official", ""), s.official);
    return s;
  }

  // ─── Prayer logger ──────────────────────────────────────

  static String dayKey(long millis) {
    // Uses the default time zone. The result is a zero-padded "yyyy-mm-dd", and Locale.US keeps
    // the digits ASCII.
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(millis);
    return String.format(Locale.US, "%04d-%02d-%02d",
        c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
  }

  /**
   * The tasbih pending map is keyed by this form, while the today counters use dayKey, so the two
   * kinds of key are not string-comparable.
   */
  static String adhkarKey(long millis) {
    // Unpadded "y-m-d" date key.
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(millis);
    return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
  }

  static long dayNumber(long millis) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(millis);
    return FawzAdhan.epochDay(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
  }

  /**
   * Accepts both padded and unpadded keys. Long.MIN_VALUE marks a key that does not have three
   * numeric parts.
   */
  static long dayNumberOfKey(String key) {
    String[] p = key.split("-");
    if (p.length != 3) return Long.MIN_VALUE;
    try {
      return FawzAdhan.epochDay(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
    } catch (NumberFormatException e) {
      return Long.MIN_VALUE;
    }
  }

  /** Consecutive logged days ending today, or yesterday if today is not logged yet. */
  static int streak(Set<Long> days, long today) {
    // Numbers one apart count as consecutive. With days {8, 9, 10} and today 11, the cursor starts
    // at 10 and the count is 3. With today 12 the count is 0.
    long cursor = days.contains(today) ? today : today - 1;
    int count = 0;
    while (days.contains(cursor)) {
      count++;
      cursor--;
    }
    return count;
  }

  // ─── Tasbih ─────────────────────────────────────────────

  static final String[][] DEFAULT_TASBIH = {
    {"p0", "سبحان الله", "33"}, {"p1", "الحمد لله", "33"}, {"p2", "الله أكبر", "33"},
    {"p3", "لا إله إلا الله", "100"}, {"p4", "أستغفر الله", "100"},
  };

  /**
   * Fills defaults for missing parts without saving them. If filling throws, the partly filled
   * object is returned.
   */
  static JSONObject tasbih(Context ctx) {
    JSONObject t = json(ctx, K_TASBIH);
    try {
      if (t.optJSONArray("items") == null || t.optJSONArray("items").length() == 0) {
        JSONArray items = new JSONArray();
        for (String[] d : DEFAULT_TASBIH) {
          items.put(new JSONObject().put("id", d[0]).put("t", d[1]).put("target", Integer.parseInt(d[2])));
        }
        t.put("items", items);
      }
      if (!t.has("sel")) t.put("sel", "p0");
      if (!t.has("cont")) t.put("cont", true);
      if (t.optJSONObject("cur") == null) t.put("cur", new JSONObject());
      if (t.optJSONObject("today") == null) t.put("today", new JSONObject());
      if (t.optJSONObject("pending") == null) t.put("pending", new JSONObject());
    } catch (Exception ignored) {
    }
    return t;
  }

  /**
   * If sel matches no id, the first non-null item is used. With no items, an empty object is
   * returned, and callers then fall back to id "p0".
   */
  static JSONObject selected(JSONObject t) {
    JSONArray items = t.optJSONArray("items");
    String sel = t.optString("sel", "p0");
    JSONObject first = null;
    for (int i = 0; items != null && i < items.length(); i++) {
      JSONObject o = items.optJSONObject(i);
      if (o == null) continue;
      if (first == null) first = o;
      if (sel.equals(o.optString("id"))) return o;
    }
    return first != null ? first : new JSONObject();
  }

  /** [count, rounds] for one item. */
  static int[] count(JSONObject t, String id) {
    // cur maps each id to [count, rounds]; a missing entry reads as [0, 0].
    JSONArray arr = t.optJSONObject("cur") == null ? null : t.optJSONObject("cur").optJSONArray(id);
    return new int[] {arr == null ? 0 : arr.optInt(0), arr == null ? 0 : arr.optInt(1)};
  }

  static int todayTotal(JSONObject t, long now) {
    // Returns 0 when the stored todayKey is from another day, but leaves that stale data in place.
    if (!dayKey(now).equals(t.optString("todayKey"))) return 0;
    JSONObject d = t.optJSONObject("today");
    if (d == null) return 0;
    int sum = 0;
    for (Iterator<String> it = d.keys(); it.hasNext(); ) sum += d.optInt(it.next());
    return sum;
  }

  /** Registers one tap on the selected item and queues it as pending. */
  static synchronized void tasbihTap(Context ctx) {
    try {
      JSONObject t = tasbih(ctx);
      JSONObject item = selected(t);
      String id = item.optString("id", "p0");
      int target = Math.max(1, item.optInt("target", 33));
      boolean cont = t.optBoolean("cont", true);
      int[] cr = count(t, id);
      // In stop mode, a tap at or past the target returns before touching today or pending. In
      // continuous mode with target 33, the 33rd tap adds a round and resets the count to 0.
      if (!cont && cr[0] >= target) return;
      cr[0]++;
      if (cr[0] >= target) {
        if (cont) {
          cr[1]++;
          cr[0] = 0;
        }
      }
      t.getJSONObject("cur").put(id, new JSONArray().put(cr[0]).put(cr[1]));
      long now = System.currentTimeMillis();
      String key = dayKey(now);
      // The first tap on a new date clears the per-item totals for today.
      if (!key.equals(t.optString("todayKey"))) {
        t.put("todayKey", key);
        t.put("today", new JSONObject());
      }
      JSONObject today = t.getJSONObject("today");
      today.put(id, today.optInt(id) + 1);
      // Pending taps accumulate under an adhkarKey date and then an item id. Nothing in this
      // method clears them.
      JSONObject pending = t.getJSONObject("pending");
      String dk = adhkarKey(now);
      JSONObject day = pending.optJSONObject(dk);
      if (day == null) {
        day = new JSONObject();
        pending.put(dk, day);
      }
      day.put(id, day.optInt(id) + 1);
      // Saving happens only at the end, so an exception anywhere drops the tap entirely. Because
      // the method is synchronized on the class, it cannot interleave with tasbihNext's
      // read-modify-write.
      put(ctx, K_TASBIH, t);
    } catch (Exception ignored) {
    }
  }

  static synchronized void tasbihNext(Context ctx) {
    try {
      JSONObject t = tasbih(ctx);
      JSONArray items = t.getJSONArray("items");
      String sel = t.optString("sel");
      int i = -1;
      for (int k = 0; k < items.length(); k++) {
        // i stays -1 when sel is unknown, so (i + 1) % length picks the first item. The last item
        // wraps to the first.
        if (sel.equals(items.getJSONObject(k).optString("id"))) i = k;
      }
      String next = items.getJSONObject((i + 1) % items.length()).optString("id");
      t.put("sel", next);
      // pendingSel records the choice so replayPending can restore it over a selection the page
      // sends later.
      t.put("pendingSel", next);
      put(ctx, K_TASBIH, t);
    } catch (Exception ignored) {
    }
  }

  /** Re-applies the pending selection and pending taps onto the counters the page just sent
   *  (cur, today); stored counters already hold the taps. */
  static void replayPending(JSONObject t, boolean counts, boolean totals) {
    try {
      // The pending selection is applied only when it names an existing item.
      String ps = t.optString("pendingSel", "");
      JSONArray items = t.getJSONArray("items");
      if (!ps.isEmpty()) {
        for (int k = 0; k < items.length(); k++) {
          if (ps.equals(items.getJSONObject(k).optString("id"))) t.put("sel", ps);
        }
      }
      JSONObject pending = t.getJSONObject("pending");
      boolean cont = t.optBoolean("cont", true);
      long now = System.currentTimeMillis();
      String todayAdhkar = adhkarKey(now);
      for (Iterator<String> days = pending.keys(); days.hasNext(); ) {
        String dk = days.next();
        JSONObject per = pending.getJSONObject(dk);
        for (Iterator<String> ids = per.keys(); ids.hasNext(); ) {
          String id = ids.next();
          int n = per.optInt(id);
          int target = 0;
          for (int k = 0; k < items.length(); k++) {
            if (id.equals(items.getJSONObject(k).optString("id"))) {
              target = Math.max(1, items.getJSONObject(k).optInt("target", 33));
            }
          }
          // Pending ids with no matching item are skipped; a matched target is at least 1.
          if (target == 0) continue;
          int[] cr = count(t, id);
          // Uses the same counting rules as tasbihTap. For example, with continuous mode, target
          // 33, cur [30, 2] and 5 pending taps, the result is [2, 3].
          for (int i = 0; i < n; i++) {
            if (!cont && cr[0] >= target) break;
            cr[0]++;
            if (cr[0] >= target && cont) {
              cr[1]++;
              cr[0] = 0;
            }
          }
          if (counts) t.getJSONObject("cur").put(id, new JSONArray().put(cr[0]).put(cr[1]));
          // Today's totals grow only for pending taps dated today, and only when todayKey is also
          // today. This method neither clears pending nor saves anything.
          if (totals && dk.equals(todayAdhkar) && dayKey(now).equals(t.optString("todayKey"))) {
            JSONObject today = t.getJSONObject("today");
            today.put(id, today.optInt(id) + n);
          }
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Returns the device's default zone, the same zone the Calendar-based day keys use.
   */
  static TimeZone tz() {
    return TimeZone.getDefault();
  }
}
