/*
 * Renders the tool-shortcut widget and publishes the app's long-press shortcuts. build reads the
 * widget config JSON (tools CSV, language, mode, small-layout choice), picks a single-tile,
 * four-tile or grid layout from the size flags that Render derives from the options bundle, and
 * fills tiles with icons, localized names and Render.open click intents. Tool ids are validated
 * and de-duplicated by parse before any lookup, so later find calls on chosen ids return a row.
 * resolve turns the '#auto' and '#last' path suffixes into concrete fragments using the clock and
 * stored Quran progress.
 */
package app.torvelix.fawz.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import app.torvelix.fawz.MainActivity;
import app.torvelix.fawz.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/** The tool-shortcut widget renderer: one, four or a grid of up to 8 tool tiles, plus the app's
 *  long-press shortcuts. */
public final class Tools {
  private Tools() {}

  /** id, ar, en, fawzPath ('#auto' = time-of-day adhkar category; '#last' = last-read Quran position) */
  static final String[][] ALL = {
    {"quran", "القرآن", "Quran", "/islam/quran/#last"},
    {"adhkar", "الأذكار", "Adhkar", "/islam/adhkar/#auto"},
    {"tasbih", "السبحة", "Tasbih", "/islam/adhkar/#tasbih"},
    {"qibla", "القبلة", "Qibla", "/islam/qibla/"},
    {"prayer", "مواقيت الصلاة", "Prayer times", "/islam/prayer/"},
    {"wird", "وردي اليومي", "My daily wird", "/islam/adhkar/#wird"},
    {"reminders", "التذكيرات", "Reminders", "/islam/reminders/"},
    {"calendar", "التقويم الهجري", "Hijri calendar", "/islam/calendar/"},
    {"alarm", "المنبّه", "Alarm", "/islam/alarm/"},
    {"mosques", "المساجد القريبة", "Nearby mosques", "/islam/mosques/"},
    {"hadith", "الحديث", "Hadith", "/islam/hadith/"},
    {"hadithday", "حديث اليوم", "Hadith of the day", "/islam/today/#hadith-card"},
    {"morning", "أذكار الصباح", "Morning adhkar", "/islam/adhkar/#cat-morning"},
    {"evening", "أذكار المساء", "Evening adhkar", "/islam/adhkar/#cat-evening"},
    {"sleep", "أذكار النوم", "Sleep adhkar", "/islam/adhkar/#cat-sleep"},
    {"today", "يومي", "My day", "/islam/today/"},
    {"hifz", "مساعد الحفظ", "Hifz helper", "/islam/hifz/"},
    {"tasmee", "التسميع", "Recitation check", "/islam/tasmee/"},
    {"zakat", "الزكاة", "Zakat", "/islam/zakat/"},
    {"hajj", "الحج والعمرة", "Hajj & Umrah", "/islam/hajj/"},
  };

  /**
   * Used whenever the configured list yields no valid id; it holds exactly MAX ids, so a fresh
   * tall grid fills every tile.
   */
  static final String DEFAULT = "quran,adhkar,tasbih,qibla,prayer,wird,reminders,calendar";
  /**
   * Caps the parsed list and matches the length of TILE, ICON and NAME, so fill never indexes past
   * them when n is at most 8.
   */
  static final int MAX = 8;

  /**
   * Linear scan over ALL; returns null for an unknown id, so callers outside parse must pass ids
   * that parse has already accepted.
   */
  static String[] find(String id) {
    for (String[] t : ALL) if (t[0].equals(id)) return t;
    return null;
  }

  static String name(String[] t, boolean ar) { return ar ? t[1] : t[2]; }

  static int icon(Context c, String id) {
    int r = c.getResources().getIdentifier("fawz_sc_" + id, "drawable", c.getPackageName());
    // A missing "fawz_sc_<id>" drawable falls back to the Quran icon rather than failing.
    return r != 0 ? r : R.drawable.fawz_sc_quran;
  }

  static List<String> chosen(JSONObject cfg) {
    // A null config or missing key gives "", which splits to a single empty token that find
    // rejects, so DEFAULT is used.
    String csv = cfg != null ? cfg.optString("tools", "") : "";
    List<String> ids = parse(csv);
    if (ids.isEmpty()) ids = parse(DEFAULT);
    return ids;
  }

  static List<String> parse(String csv) {
    List<String> out = new ArrayList<>();
    // Example: " tasbih,qibla ,tasbih,foo" gives [tasbih, qibla]; whitespace is trimmed, repeats
    // and unknown ids are dropped, and only the first MAX valid ids are kept.
    for (String s : csv.split(",")) {
      String id = s.trim();
      if (find(id) != null && !out.contains(id) && out.size() < MAX) out.add(id);
    }
    return out;
  }

  static boolean arabic(Context c, JSONObject cfg) {
    String lang = cfg != null ? cfg.optString("language", "app") : "app";
    // "app" or any other value defers to the app-wide language setting.
    if ("ar".equals(lang)) return true; if ("en".equals(lang)) return false;
    return WData.settings(c).arabic();
  }

  /** Context-aware launch target: '#auto' picks morning adhkar from 03:00 to before 15:00, else evening;
   *  '#last' deep-links the last-read Quran surah (and ayah). */
  static String resolve(Context c, String path) {
    if (path == null) return null;
    // Both suffixes are five characters long, which is why five are stripped. Example:
    // "/islam/adhkar/#auto" at 14:00 becomes "/islam/adhkar/#cat-morning"; at 02:00 it becomes
    // "#cat-evening".
    if (path.endsWith("#auto")) {
      int hr = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
      return path.substring(0, path.length() - 5) + (hr >= 3 && hr < 15 ? "#cat-morning" : "#cat-evening");
    }
    if (path.endsWith("#last")) {
      JSONObject p = WData.json(c, WData.K_PROGRESS);
      int s = p.optInt("quranSurah", 0), a = p.optInt("quranAyah", 0);
      String base = path.substring(0, path.length() - 5);
      // Example: surah 2, ayah 255 gives "/islam/quran/#2:255"; ayah 0 gives "#2"; a surah outside
      // 1..114 (including the 0 default) returns the bare "/islam/quran/".
      return (s >= 1 && s <= 114) ? base + "#" + s + (a > 0 ? ":" + a : "") : base;
    }
    return path;
  }

  static RemoteViews build(Context c, Bundle opts, JSONObject cfg) {
    if (cfg == null) cfg = new JSONObject();
    boolean ar = arabic(c, cfg);
    List<String> tools = chosen(cfg);
    int[] dp = Render.sizeDp(opts, 160, 160);
    boolean wide = Render.wide(dp), tall = Render.tall(dp);
    String mode = cfg.optString("mode", "auto");
    boolean dark = "dark".equals(mode), light = "light".equals(mode);
    int ink = dark ? 0xfff2f2f7 : 0xff1c1c1e;
    // Combined user and fit scale is clamped to [0.8, 1.5]; e.g. 1.2 × 1.5 = 1.8 is drawn at 1.5.
    float scale = Math.max(0.8f, Math.min(1.5f, Render.userScale(c, cfg) * Render.fitScale(opts)));
    RemoteViews v;
    int layout;
    // The one-tile layout applies only at small size when "small" is "one"; tools.get(0) is always
    // present because chosen falls back to a non-empty DEFAULT.
    if (!wide && !tall && "one".equals(cfg.optString("small", "four"))) {
      layout = ar ? R.layout.w_sc_one_rtl : R.layout.w_sc_one_ltr;
      v = new RemoteViews(c.getPackageName(), layout);
      String[] t = find(tools.get(0));
      v.setImageViewResource(R.id.w_t0_ic, icon(c, t[0]));
      v.setTextViewText(R.id.w_t0_name, name(t, ar));
      // Text and backgrounds are recoloured only for an explicit dark or light mode; "auto" keeps
      // the layout's own styling.
      if (dark || light) v.setTextColor(R.id.w_t0_name, ink);
      v.setContentDescription(R.id.w_root, name(t, ar));
      v.setOnClickPendingIntent(R.id.w_root, Render.open(c, t[3]));
    } else if (!wide && !tall) {
      layout = ar ? R.layout.w_sc_four_rtl : R.layout.w_sc_four_ltr;
      v = new RemoteViews(c.getPackageName(), layout);
      fill(c, v, tools, 4, ar, false, dark, light, ink);
    } else {
      layout = ar ? R.layout.w_sc_grid_rtl : R.layout.w_sc_grid_ltr;
      v = new RemoteViews(c.getPackageName(), layout);
      // Rows hold two tiles each: a tall grid shows 8 tiles in rows 0 to 3, otherwise 4 tiles in
      // rows 0 and 1, with the remaining rows GONE.
      int n = tall ? 8 : 4;
      for (int r = 0; r < ROW.length; r++) v.setViewVisibility(ROW[r], (r * 2 < n) ? View.VISIBLE : View.GONE);
      fill(c, v, tools, n, ar, true, dark, light, ink);
    }
    WSizes.apply(v, layout, scale);
    if (dark || light) v.setImageViewResource(R.id.w_bg, dark ? R.drawable.fawz_w_sc_bg_d : R.drawable.fawz_w_sc_bg_l);
    else v.setImageViewResource(R.id.w_bg, R.drawable.fawz_w_sc_bg);
    return v;
  }

  private static void fill(Context c, RemoteViews v, List<String> tools, int n, boolean ar, boolean labels,
                           boolean dark, boolean light, int ink) {
    for (int i = 0; i < n; i++) {
      // Unfilled slots turn INVISIBLE rather than GONE, so the remaining tiles keep their grid
      // positions.
      if (i >= tools.size()) { v.setViewVisibility(TILE[i], View.INVISIBLE); continue; }
      String[] t = find(tools.get(i));
      v.setViewVisibility(TILE[i], View.VISIBLE);
      v.setImageViewResource(ICON[i], icon(c, t[0]));
      v.setContentDescription(TILE[i], name(t, ar));
      if (labels) {
        v.setTextViewText(NAME[i], name(t, ar));
        if (dark || light) {
          v.setTextColor(NAME[i], ink);
          // Tile backgrounds are swapped only in the labelled grid; the four-tile layout keeps its
          // drawable.
          v.setInt(TILE[i], "setBackgroundResource", dark ? R.drawable.fawz_w_sc_tile_d : R.drawable.fawz_w_sc_tile_l);
        }
      }
      v.setOnClickPendingIntent(TILE[i], Render.open(c, t[3]));
    }
  }

  /**
   * Parallel view-id tables: index i in TILE, ICON and NAME addresses the same tile.
   */
  private static final int[] TILE = { R.id.w_t0, R.id.w_t1, R.id.w_t2, R.id.w_t3, R.id.w_t4, R.id.w_t5, R.id.w_t6, R.id.w_t7 };
  private static final int[] ICON = { R.id.w_t0_ic, R.id.w_t1_ic, R.id.w_t2_ic, R.id.w_t3_ic, R.id.w_t4_ic, R.id.w_t5_ic, R.id.w_t6_ic, R.id.w_t7_ic };
  private static final int[] NAME = { R.id.w_t0_name, R.id.w_t1_name, R.id.w_t2_name, R.id.w_t3_name, R.id.w_t4_name, R.id.w_t5_name, R.id.w_t6_name, R.id.w_t7_name };
  private static final int[] ROW = { R.id.w_sc_r0, R.id.w_sc_r1, R.id.w_sc_r2, R.id.w_sc_r3 };

  /** Long-press quick actions. No-op below API 25. */
  static void publishAppShortcuts(Context c) {
    // ShortcutManager and ShortcutInfo first exist at API 25.
    if (Build.VERSION.SDK_INT < 25) return;
    try {
      ShortcutManager mgr = c.getSystemService(ShortcutManager.class);
      if (mgr == null) return;
      boolean ar = WData.settings(c).arabic();
      List<ShortcutInfo> list = new ArrayList<>();
      int rank = 0;
      // Fixed set of four shortcuts ranked 0 to 3 in this order, labelled in the app language
      // rather than any widget's configured language.
      for (String id : new String[]{ "quran", "adhkar", "tasbih", "qibla" }) {
        String[] t = find(id);
        // The path travels both in the data URI and as the EXTRA_PATH extra; the flags bring an
        // existing MainActivity to the top instead of stacking another.
        Intent in = new Intent(c, MainActivity.class).setAction(Render.ACTION_OPEN)
            .setData(Uri.parse("fawz-shortcut:" + t[3])).putExtra(Render.EXTRA_PATH, t[3])
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        list.add(new ShortcutInfo.Builder(c, "fawz_" + id)
            .setShortLabel(name(t, ar)).setLongLabel(name(t, ar))
            .setIcon(Icon.createWithResource(c, icon(c, id)))
            .setIntent(in).setRank(rank++).build());
      }
      int max = mgr.getMaxShortcutCountPerActivity();
      // Trims to the platform's per-activity limit before publishing, keeping the lowest ranks.
      if (list.size() > max) list = list.subList(0, max);
      mgr.setDynamicShortcuts(list);
    } catch (Throwable t) { Log.w("FawzWidgets", "app shortcuts failed", t); }
  }
}
