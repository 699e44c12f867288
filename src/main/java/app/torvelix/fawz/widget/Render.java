/*
 * Builds the RemoteViews for every home-screen widget face. build() merges the kind's own settings
 * and stores them, with a text scale and a corner style, in the static CFG, K and CORNER fields.
 * It then hands off to one painter per kind, or to Tools, ExtraRender or BoardRender. Each painter
 * measures the widget with sizeDp(), picks a narrow, wide-short or wide-tall layout through wide()
 * and tall(), and fills in text and colours from a Look (or from a Min palette on the minimalist
 * faces). It then paints a background bitmap and attaches tap PendingIntents. The statics are
 * shared by views(), size(), show(), five() and radiusPx(), so build() has to set them before any
 * of these run for a widget.
 */
package app.torvelix.fawz.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import app.torvelix.fawz.MainActivity;
import app.torvelix.fawz.R;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paints every widget kind and size: one layout per kind/size, picked from the
 * provider's reported minWidth/maxHeight (dp). Colours are set from here.
 */
final class Render {

    /** Tapping reopens the app on whatever path the widget was showing. */
    static final String ACTION_OPEN = "app.torvelix.fawz.WIDGET_OPEN";
    /**
     * Extra key under which openIntent() stores the deep-link path; the same path is also placed
     * in the intent's data URI.
     */
    static final String EXTRA_PATH = "fawzPath";

    /** Scale applied to every text size on the widget being painted. */
    static float K = 1f;
    /** How that widget's art frame should corner itself: "round"/"square"/"soft". */
    static String CORNER = "round";
    /** The widget being painted — so `show()` knows which elements are on. */
    static JSONObject CFG = new JSONObject();

    /**
     * Resource ids for each schedule row of the next and day layouts, as [row container, name
     * view, time view], indexed by prayer index 0 to 5. rows() reads them, so index 1 is the row
     * that five() hides.
     */
    private static final int[][] ROWS = {
        {R.id.w_r0, R.id.w_r0_name, R.id.w_r0_time},
        {R.id.w_r1, R.id.w_r1_name, R.id.w_r1_time},
        {R.id.w_r2, R.id.w_r2_name, R.id.w_r2_time},
        {R.id.w_r3, R.id.w_r3_name, R.id.w_r3_time},
        {R.id.w_r4, R.id.w_r4_name, R.id.w_r4_time},
        {R.id.w_r5, R.id.w_r5_name, R.id.w_r5_time}};
    /** Minimalist schedule rows — one fixed slot per listed prayer. */
    private static final int[] MROW_BOX = {R.id.w_m0, R.id.w_m1, R.id.w_m2,
        R.id.w_m3, R.id.w_m4, R.id.w_m5};
    /**
     * Per minimalist row: [name, time, day-period view]. Unlike ROWS these are indexed by slot,
     * not by prayer, because minDay() packs the rows together when Sunrise is skipped.
     */
    private static final int[][] MROWS = {
        {R.id.w_m0_name, R.id.w_m0_time, R.id.w_m0_ap},
        {R.id.w_m1_name, R.id.w_m1_time, R.id.w_m1_ap},
        {R.id.w_m2_name, R.id.w_m2_time, R.id.w_m2_ap},
        {R.id.w_m3_name, R.id.w_m3_time, R.id.w_m3_ap},
        {R.id.w_m4_name, R.id.w_m4_time, R.id.w_m4_ap},
        {R.id.w_m5_name, R.id.w_m5_time, R.id.w_m5_ap}};

    private Render() {}

    /** Width from minWidth and height from maxHeight, in dp; fallbacks when unreported. */
    static int[] sizeDp(Bundle options, int fbW, int fbH) {
        // A null Bundle, or a reported value of 40 dp or less, falls back to fbW or fbH; for
        // example, an unreported min width of 0 with fbW 160 gives 160. The width comes from the
        // launcher's minimum and the height from its maximum.
        int w = options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int h = options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        return new int[]{w > 40 ? w : fbW, h > 40 ? h : fbH};
    }

    /**
     * Wide means at least 220 dp across, and tall (below) means at least 230 dp high. Both read
     * the array from sizeDp(), so fallback sizes are judged the same way.
     */
    static boolean wide(int[] s) { return s[0] >= 220; }

    static boolean tall(int[] s) { return s[1] >= 230; }

    /** The user's text-size setting, before any resize. */
    static float userScale(Context ctx, JSONObject cfg) {
        // A null cfg or a missing key means "m". Any unrecognised code also lands on the default
        // 1.10, so only "s", "l" and "xl" change it; for example, "l" gives 1.25. ctx is not read.
        String ts = cfg != null ? cfg.optString("textSize", "m") : "m";
        switch (ts) {
            case "s":  return 0.90f;
            case "l":  return 1.25f;
            case "xl": return 1.45f;
            default:   return 1.10f;
        }
    }

    /**
     * How much to grow or shrink, from the widget's measured size against a
     * reference size for its bucket, clamped.
     */
    static float fitScale(Bundle options) {
        // Null options, or either side at 40 dp or less, means no resize at all, matching the
        // fallbacks that sizeDp() would use.
        if (options == null) return 1f;
        int w = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int h = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        if (w <= 40 || h <= 40) return 1f;
        float refW = w >= 220 ? 300f : 150f;         // reference width, wide or narrow
        float refH = h >= 230 ? 320f : 160f;         // reference height, tall or short
        // Each side is divided by its own reference and the smaller ratio wins, then it is clamped
        // to 0.85 to 1.3. Example: 250 x 180 dp gives 250/300 = 0.83 and 180/160 = 1.125, so 0.83,
        // which is raised to 0.85.
        float s = Math.min(w / refW, h / refH);
        return Math.max(0.85f, Math.min(1.3f, s));
    }

    /** Whether this widget shows the element {@code id}. */
    static boolean show(String id) {
        // Reads the static CFG, so it answers for the widget whose build() ran last; call it only
        // after build() has set CFG.
        return KindPrefs.show(CFG, id);
    }

    /** Whether a five-prayer (no Sunrise) row is in effect. */
    static boolean five() {
        // Only an explicit 5 in x_list counts. A missing key defaults to 6, and any other value
        // also gives false.
        return CFG.optInt("x_list", 6) == 5;
    }

    // --- entry point --------------------------------------------------------

    /** Build the right layout for a kind + measured size. */
    static RemoteViews build(Context ctx, String kind, int widgetId, Bundle options,
                             JSONObject cfg, long nowMs) {
        // The shortcuts widget has its own builder.
        if ("shortcuts".equals(kind)) return Tools.build(ctx, options, cfg);

        // Fold this kind's own settings in first.
        JSONObject merged = KindPrefs.merge(ctx, kind, cfg);
        // The sky kinds force the sky theme and their scene prefix; the arc is off unless set.
        if ("sky".equals(kind) || "skyd".equals(kind)) {
            try {
                // Parsing the merged object's text gives a separate copy, so the puts below leave
                // the object from KindPrefs.merge untouched. If anything throws, the catch keeps
                // whatever merged holds at that point.
                merged = new JSONObject(merged.toString());
                merged.put("theme", "sky");
                merged.put("x_scene", "skyd".equals(kind) ? "fawz_skyd_" : "fawz_sky_");
                // An arc setting that is already present is kept; only a missing one is forced
                // off.
                if (!merged.has("x_arc")) merged.put("x_arc", false);
            } catch (Exception ignored) {}
        }
        // From here the statics describe this widget, and every helper reads them. The shortcuts
        // path above returns before this point, so it leaves CFG, CORNER and K as the previous
        // build set them.
        CFG = merged;
        // Read later by radiusPx() whenever a background is drawn; an absent key means round.
        CORNER = merged.optString("x_corner", "round");
        // The user's text size times the fit to the measured size, within bounds.
        K = Math.max(0.75f, Math.min(1.8f, userScale(ctx, merged) * fitScale(options)));
        // The Look is built from the merged settings, so the sky theme and scene overrides reach
        // it. Example for the K clamp above: "xl" (1.45) times the largest fit 1.3 is 1.885, cut
        // to 1.8; "s" (0.9) times the smallest fit 0.85 is 0.765, which stays.
        Look look = new Look(ctx, merged);

        // Checked before the switch, so any kind that ExtraRender supports never reaches the cases
        // below, even one that is listed there.
        if (ExtraRender.supports(kind))
            return ExtraRender.build(ctx, look, kind, options, merged, nowMs);

        // Any kind that falls through, including an unknown or empty one, gets the next-prayer
        // face. The minimalist kinds wrap the Look in a Min palette built from the same merged
        // settings.
        switch (kind) {
            case "day":      return day(ctx, look, widgetId, options, nowMs);
            case "date":     return date(ctx, look, widgetId, options, nowMs);
            case "ayah":     return text(ctx, look, kind, widgetId, options, merged, nowMs);
            case "hadith":   return text(ctx, look, kind, widgetId, options, merged, nowMs);
            case "dhikr":    return text(ctx, look, kind, widgetId, options, merged, nowMs);
            case "tasbih":   return tasbih(ctx, look, widgetId, options, nowMs);
            case "quran":    return quran(ctx, look, widgetId, options);
            case "streak":   return streak(ctx, look, widgetId, options, nowMs);
            case "board":    return BoardRender.build(ctx, look, options, merged, nowMs);
            case "mday":     return minDay(ctx, new Min(look, merged), options, nowMs);
            case "mnext":    return minNext(ctx, new Min(look, merged), options, nowMs);
            case "mdate":    return minDate(ctx, new Min(look, merged), options, nowMs);
            case "occasion": return occasion(ctx, new Min(look, merged), options, merged, nowMs);
            default:         return next(ctx, look, widgetId, options, nowMs);
        }
    }

    // --- shared helpers -----------------------------------------------------

    /** Inflate the LTR or RTL flavour of a layout, with its text scaled by K. */
    static RemoteViews views(Context ctx, Look look, int ltr, int rtl) {
        // The Arabic face picks the right-to-left layout. WSizes.apply then scales the layout's
        // text by K, so K must hold its final value before this call, as next() ensures for narrow
        // widgets.
        int layout = look.arabic ? rtl : ltr;
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), layout);
        WSizes.apply(rv, layout, K);
        return rv;
    }

    private static float density(Context ctx) {
        return ctx.getResources().getDisplayMetrics().density;
    }

    /** Corner radius, in px, for the art background. */
    private static float radiusPx(Context ctx) {
        // Soft and square give fixed radii. Round uses the system widget radius on API 31 and
        // later, and 22 dp when that lookup throws or on older systems. The result is always in
        // device pixels at the real density.
        float density = density(ctx);
        if ("soft".equals(CORNER)) return 14 * density;
        if ("square".equals(CORNER)) return 6 * density;
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                return ctx.getResources().getDimension(android.R.dimen.system_app_widget_background_radius);
            } catch (Exception ignored) {}
        }
        return 22 * density;   // "round"
    }

    static void background(Context ctx, RemoteViews rv, Look look,
                                   int[] dp, boolean ornament) {
        // The art is drawn at the widget's own size — dp * density, with density capped at 2.
        float density = density(ctx);
        // Example: at density 3 the cap is 2, so a 160 x 160 dp widget is drawn as a 320 x 320
        // bitmap. A 22 dp round corner (66 px) becomes 66 x 2 / 3 = 44 px, so the radius matches
        // the smaller bitmap.
        float cap = Math.min(2f, density);
        int w = Math.round(dp[0] * cap);
        int h = Math.round(dp[1] * cap);
        // ornament is passed straight to Look.background; the narrow faces and the short day face
        // pass false.
        Bitmap bg = look.background(ctx, w, h, radiusPx(ctx) * cap / density, ornament);
        rv.setImageViewBitmap(R.id.w_bg, bg);
    }

    /** Set a colour on several text views. */
    static void color(RemoteViews rv, int color, int... ids) {
        for (int id : ids) rv.setTextColor(id, color);
    }

    /** Scale a text view's size. K is applied once, here. */
    static void size(RemoteViews rv, int id, float sp) {
        // Callers pass the unscaled sp, and this overrides whatever WSizes.apply set on that view.
        // For example, 13 sp at K = 1.2 becomes 15.6 sp.
        rv.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, K * sp);
    }

    /** Tap backgrounds, swapped by surface brightness at draw time. */
    private static void pillBg(RemoteViews rv, Look look, int id) {
        // The _l drawables are used on light surfaces, and the choice is made afresh each time the
        // face is built, so a theme change shows on the next update.
        rv.setInt(id, "setBackgroundResource",
            look.isLightSurface() ? R.drawable.fawz_w_pill_l : R.drawable.fawz_w_pill);
    }

    private static void btnBg(RemoteViews rv, Look look, int id) {
        rv.setInt(id, "setBackgroundResource",
            look.isLightSurface() ? R.drawable.fawz_w_btn_l : R.drawable.fawz_w_btn);
    }

    /**
     * on marks the highlighted row; the four drawables cover a light or dark surface with the row
     * either on or off.
     */
    private static void rowBg(RemoteViews rv, Look look, int id, boolean on) {
        int res = look.isLightSurface()
            ? (on ? R.drawable.fawz_w_row_on_l : R.drawable.fawz_w_row_l)
            : (on ? R.drawable.fawz_w_row_on : R.drawable.fawz_w_row);
        rv.setInt(id, "setBackgroundResource", res);
    }

    /** Tap opens the app on this widget's deep link path. */
    static Intent openIntent(Context ctx, String path) {
        Intent i = new Intent(ctx, MainActivity.class);
        // A fixed action plus the path-specific data make this intent distinct from a plain launch
        // of MainActivity.
        i.setAction(ACTION_OPEN);
        // A unique data URI keeps one PendingIntent per path from collapsing.
        i.setData(Uri.parse("fawz-widget:" + path));
        i.putExtra(EXTRA_PATH, path);
        // NEW_TASK is needed to start an activity from a non-activity context. SINGLE_TOP lets a
        // MainActivity already on top receive the intent instead of a second copy being stacked.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    static PendingIntent open(Context ctx, String path) {
        Intent i = openIntent(ctx, path);
        // The request code is the path's hash. FLAG_UPDATE_CURRENT refreshes the extras of an
        // existing PendingIntent for the same path, and FLAG_IMMUTABLE keeps the launcher from
        // changing them.
        return PendingIntent.getActivity(ctx, path.hashCode(), i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static PendingIntent broadcast(Context ctx, Class<?> receiver, String action, int widgetId) {
        Intent i = new Intent(ctx, receiver);
        i.setAction(action);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Android matches PendingIntents by intent, not by extras, so the request code mixes the
        // action's hash with widgetId. Each widget then keeps its own PendingIntent carrying its
        // own id, instead of FLAG_UPDATE_CURRENT overwriting another widget's extras.
        return PendingIntent.getBroadcast(ctx, action.hashCode() * 31 + widgetId, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void setPlace(RemoteViews rv, Look look) {
        // A null or empty place name hides the chip entirely. Otherwise the name gets the pin
        // glyph in front and a pill background.
        String name = look.settings.placeName;
        if (name == null || name.isEmpty()) {
            rv.setViewVisibility(R.id.w_place, View.GONE);
            return;
        }
        rv.setTextViewText(R.id.w_place, "\u2316 " + name);   // ⌖ pin
        rv.setTextColor(R.id.w_place, look.secondary);
        pillBg(rv, look, R.id.w_place);
    }

    /** A chronometer ticking down to the event on its own, between widget updates. */
    private static void countdown(RemoteViews rv, int id, long targetMs, long nowMs, int color) {
        // The chronometer counts on the elapsedRealtime clock, so the remaining wall-clock gap is
        // added to the current elapsed time. Example: 90 000 ms to the target gives a base 90 s
        // from now. A target already passed gives a base of now instead of one in the past.
        long base = SystemClock.elapsedRealtime() + Math.max(0, targetMs - nowMs);
        rv.setChronometer(id, base, null, true);
        rv.setChronometerCountDown(id, true);
        rv.setTextColor(id, color);
    }

    // --- no prayer times card -----------------------------------------------

    private static RemoteViews noTimes(Context ctx, Look look, int widgetId, Bundle options,
                                       long nowMs) {
        // Reuses the text-card layout with only a title and body; the counter, English line,
        // reference and next button are hidden below.
        RemoteViews rv = views(ctx, look, R.layout.w_text_ltr, R.layout.w_text_rtl);
        int[] dp = sizeDp(options, 160, 160);
        background(ctx, rv, look, dp, false);
        rv.setTextViewText(R.id.w_title, look.arabic ? "مواقيت الصلاة" : "Prayer times");
        rv.setTextViewText(R.id.w_body, look.arabic
            ? "لا تتوفر مواقيت لهذا المكان اليوم. افتح المطوع لتغيير الإعدادات."
            : "No prayer times for this place today. Open Al Mutawwa to change the settings.");
        int[] gone = {R.id.w_counter, R.id.w_en, R.id.w_ref, R.id.w_next};
        for (int id : gone) rv.setViewVisibility(id, View.GONE);
        color(rv, look.accent, R.id.w_title);
        color(rv, look.primary, R.id.w_body);
        size(rv, R.id.w_body, 13);
        // The tap opens the settings page, where the place or other settings can be changed.
        rv.setOnClickPendingIntent(R.id.w_root, open(ctx, "/islam/settings/"));
        return rv;
    }

    // --- next prayer --------------------------------------------------------

    private static RemoteViews next(Context ctx, Look look, int widgetId, Bundle options,
                                    long nowMs) {
        // A null moment means there are no times for this place today, so the settings card is
        // shown instead.
        Prayer.Moment m = Prayer.moment(look.settings, nowMs);
        if (m == null) return noTimes(ctx, look, widgetId, options, nowMs);

        // The fallback is 160 x 160 dp, which is narrow (under 220) and short (under 230), so an
        // unreported size gets the small face.
        int[] dp = sizeDp(options, 160, 160);
        boolean wide = wide(dp), tall = tall(dp);
        RemoteViews rv;
        float density = density(ctx), cap = Math.min(2f, density);

        if (!wide) {
            // Narrow: the arc, name, time and countdown.
            // Shrink K so the text fits the height left beside the arc.
            // Caps K by the height left after 54 dp are taken off, divided by 92 (or 106 in
            // Arabic). Example: a 160 dp tall widget in English gives (160 - 54) / 92 = 1.15, so K
            // can be at most 1.15, and never less than 0.75. This has to run before views(), which
            // applies K to the layout's sizes.
            K = Math.max(0.75f, Math.min(K, (dp[1] - 28 - 26) / (float) (look.arabic ? 106 : 92)));
            rv = views(ctx, look, R.layout.w_next_small_ltr, R.layout.w_next_small_rtl);
            // The arc spans the width less 28 dp at the capped density. For example, 140 dp wide
            // at density 3 gives 112 x 2 = 224 px across and 22 x 2 = 44 px high.
            rv.setImageViewBitmap(R.id.w_arc, look.arc(
                Math.round((dp[0] - 28) * cap), Math.round(22 * cap), m.today, nowMs, cap));
        } else if (!tall) {
            // Wide but short: arc, headline and a strip of the five times.
            rv = views(ctx, look, R.layout.w_next_medium_ltr, R.layout.w_next_medium_rtl);
            // This arc is 28 dp high, between the narrow 22 dp and the tall 38 dp, and it passes
            // an extra true flag to Look.arc.
            rv.setImageViewBitmap(R.id.w_arc, look.arc(
                Math.round((dp[0] - 26) * cap), Math.round(28 * cap), m.today, nowMs, cap, true));
            rv.setTextViewText(R.id.w_label, Prayer.headline(m, look.arabic));
            color(rv, look.secondary, R.id.w_label);
            // the five times, the next one picked out
            int[][] cols = {
                {R.id.w_p0_name, R.id.w_p0_time}, {R.id.w_p1_name, R.id.w_p1_time},
                {R.id.w_p2_name, R.id.w_p2_time}, {R.id.w_p3_name, R.id.w_p3_time},
                {R.id.w_p4_name, R.id.w_p4_time}};
            int[] fivePrayers = {0, 2, 3, 4, 5}; // skip sunrise
            for (int i = 0; i < 5; i++) {
                // Only the column whose prayer index equals nextIndex takes the accent. When
                // nextIndex is 1, no column is picked out, since index 1 is not in the strip.
                boolean sel = fivePrayers[i] == m.nextIndex;
                rv.setTextViewText(cols[i][0], Prayer.name(fivePrayers[i], look.arabic));
                rv.setTextViewText(cols[i][1], Prayer.shortTime(ctx, look, (long) m.today[fivePrayers[i]]));
                rv.setTextColor(cols[i][0], sel ? look.accent : look.secondary);
                rv.setTextColor(cols[i][1], sel ? look.accent : look.primary);
            }
        } else {
            // Wide and tall: arc, headline, Hijri line and the full schedule.
            rv = views(ctx, look, R.layout.w_next_large_ltr, R.layout.w_next_large_rtl);
            rv.setImageViewBitmap(R.id.w_arc, look.arc(
                Math.round((dp[0] - 28) * cap), Math.round(38 * cap), m.today, nowMs, cap));
            rv.setTextViewText(R.id.w_label, Prayer.headline(m, look.arabic));
            rv.setTextViewText(R.id.w_hijri, Prayer.hijriLine(look, nowMs));
            color(rv, look.secondary, R.id.w_label, R.id.w_hijri);
            rows(ctx, rv, look, m);
        }

        // These are stored on the Look just before background() is given that same Look: the day's
        // times, the current moment, and the scene prefix set in build() ("fawz_sky_" when
        // absent).
        look.skyTimes = m.today;
        look.skyNow = nowMs;
        look.skyScene = CFG.optString("x_scene", "fawz_sky_");

        background(ctx, rv, look, dp, true);
        setPlace(rv, look);
        rv.setTextViewText(R.id.w_name, Prayer.title(m, look.arabic));
        rv.setTextColor(R.id.w_name, look.primary);
        // The wide-and-tall face lists every time in its rows, so only the other two sizes get the
        // subline under the name.
        if (!wide || !tall) {
            rv.setTextViewText(R.id.w_time, Prayer.subline(ctx, look, m, wide));
            rv.setTextColor(R.id.w_time, look.secondary);
        }
        // The countdown is set for every size and then hidden below if the face's countdown switch
        // is off.
        countdown(rv, R.id.w_count, m.target(), nowMs, look.accent);
        // the user's "what the face shows" switches
        if (!show("countdown")) rv.setViewVisibility(R.id.w_count, View.GONE);
        if (!show("arc")) rv.setViewVisibility(R.id.w_arc, View.GONE);
        // Only the wide-and-tall layout fills in a Hijri line, so the switch is applied there
        // alone.
        if (wide && tall && !show("hijri")) rv.setViewVisibility(R.id.w_hijri, View.GONE);

        // Every next-prayer size opens the prayer page.
        rv.setOnClickPendingIntent(R.id.w_root, open(ctx, "/islam/prayer/"));
        return rv;
    }

    /** The six (or, with the five-prayer option, five) schedule rows. */
    private static void rows(Context ctx, RemoteViews rv, Look look, Prayer.Moment m) {
        // today is true only when the upcoming adhan is the time stored in today's list. When the
        // next adhan belongs to another day, no row is highlighted.
        boolean today = m.adhanAt == (long) m.today[m.nextIndex];
        // All six rows are always filled, Sunrise included; five() only hides its container
        // afterwards.
        for (int i = 0; i < 6; i++) {
            boolean sel = today && i == m.nextIndex;
            rv.setTextViewText(ROWS[i][1], Prayer.name(i, look.arabic));
            rv.setTextViewText(ROWS[i][2], Prayer.time(ctx, look, (long) m.today[i]));
            color(rv, sel ? look.accent : look.primary, ROWS[i][1], ROWS[i][2]);
            rowBg(rv, look, ROWS[i][0], sel);
        }
        // hide Sunrise when the user runs the five-prayer list
        rv.setViewVisibility(ROWS[1][0], five() ? View.GONE : View.VISIBLE);
    }

    // --- the day's prayers --------------------------------------------------

    private static RemoteViews day(Context ctx, Look look, int widgetId, Bundle options,
                                   long nowMs) {
        Prayer.Moment m = Prayer.moment(look.settings, nowMs);
        if (m == null) return noTimes(ctx, look, widgetId, options, nowMs);

        // The fallback is 320 x 160 dp, which is short, so an unreported size gets the column
        // face.
        int[] dp = sizeDp(options, 320, 160);
        boolean tall = tall(dp);
        RemoteViews rv;

        if (!tall) {
            // Short: title, Hijri line and the times in columns.
            rv = views(ctx, look, R.layout.w_day_medium_ltr, R.layout.w_day_medium_rtl);
            rv.setTextViewText(R.id.w_title, look.arabic ? "مواقيت اليوم" : "Today's prayers");
            rv.setTextViewText(R.id.w_hijri, Prayer.hijriLine(look, nowMs));
            color(rv, look.primary, R.id.w_title);
            color(rv, look.secondary, R.id.w_hijri);
            // The same rule as rows(): a column is highlighted only when the next adhan is one of
            // today's times.
            boolean today = m.adhanAt == (long) m.today[m.nextIndex];
            int[][] cols = {
                {R.id.w_c0, R.id.w_c0_name, R.id.w_c0_time}, {R.id.w_c1, R.id.w_c1_name, R.id.w_c1_time},
                {R.id.w_c2, R.id.w_c2_name, R.id.w_c2_time}, {R.id.w_c3, R.id.w_c3_name, R.id.w_c3_time},
                {R.id.w_c4, R.id.w_c4_name, R.id.w_c4_time}, {R.id.w_c5, R.id.w_c5_name, R.id.w_c5_time}};
            for (int i = 0; i < 6; i++) {
                boolean sel = today && i == m.nextIndex;
                rv.setTextViewText(cols[i][1], Prayer.name(i, look.arabic));
                rv.setTextViewText(cols[i][2], Prayer.shortTime(ctx, look, (long) m.today[i]));
                color(rv, sel ? look.accent : look.primary, cols[i][1], cols[i][2]);
                rowBg(rv, look, cols[i][0], sel);
            }
            // With the five-prayer list the Sunrise column is hidden rather than skipped, so the
            // other columns keep their slots.
            if (five()) rv.setViewVisibility(cols[1][0], View.GONE);
            if (!show("hijri")) rv.setViewVisibility(R.id.w_hijri, View.GONE);
            // The short face draws its background without ornament; the tall one below uses it.
            background(ctx, rv, look, dp, false);
        } else {
            // Tall: weekday and dates, the schedule rows and the countdown.
            rv = views(ctx, look, R.layout.w_day_large_ltr, R.layout.w_day_large_rtl);
            rv.setTextViewText(R.id.w_weekday, Prayer.weekday(look, nowMs));
            rv.setTextViewText(R.id.w_hijri, Prayer.hijriLine(look, nowMs));
            rv.setTextViewText(R.id.w_greg, Prayer.gregorian(look, nowMs));
            color(rv, look.primary, R.id.w_weekday);
            color(rv, look.accent, R.id.w_hijri);
            color(rv, look.secondary, R.id.w_greg);
            rows(ctx, rv, look, m);
            // The label above the countdown comes from Prayer.inLabel, and it is hidden together
            // with the countdown when that switch is off.
            rv.setTextViewText(R.id.w_label, Prayer.inLabel(m, look.arabic));
            color(rv, look.secondary, R.id.w_label);
            countdown(rv, R.id.w_count, m.target(), nowMs, look.accent);
            if (!show("hijri")) rv.setViewVisibility(R.id.w_hijri, View.GONE);
            if (!show("countdown")) {
                rv.setViewVisibility(R.id.w_count, View.GONE);
                rv.setViewVisibility(R.id.w_label, View.GONE);
            }
            background(ctx, rv, look, dp, true);
        }
        setPlace(rv, look);
        rv.setOnClickPendingIntent(R.id.w_root, open(ctx, "/islam/prayer/"));
        return rv;
    }

    // --- Date -------------------------------------------------------

    private static RemoteViews date(Context ctx, Look look, int widgetId, Bundle options,
                                    long nowMs) {
        // The fallback is 160 dp square, which is narrow, so an unreported size gets the small
        // date face.
        int[] dp = sizeDp(options, 160, 160);
        boolean wide = wide(dp);
        RemoteViews rv;

        // day, month and year of the Hijri date
        String[] hj = Prayer.hijri(look, nowMs);

        if (!wide) {
            rv = views(ctx, look, R.layout.w_date_small_ltr, R.layout.w_date_small_rtl);
        } else {
            // Wide: Hijri / Gregorian labels and the next-prayer line.
            rv = views(ctx, look, R.layout.w_date_medium_ltr, R.layout.w_date_medium_rtl);
            rv.setTextViewText(R.id.w_hlabel, look.arabic ? "هجري" : "Hijri");
            rv.setTextViewText(R.id.w_glabel, look.arabic ? "ميلادي" : "Gregorian");
            color(rv, look.accent, R.id.w_hlabel, R.id.w_glabel);

            // Prayer times are optional here: without a moment the next line is hidden, but the
            // date itself still shows.
            Prayer.Moment m = Prayer.moment(look.settings, nowMs);
            if (m != null) {
                rv.setTextViewText(R.id.w_next, (look.arabic ? "الصلاة القادمة: " : "Next: ")
                    + Prayer.pname(m.nextIndex, m.adhanAt, look.arabic)
                    + " · " + Prayer.time(ctx, look, m.nextAt));
                color(rv, look.secondary, R.id.w_next);
            } else {
                rv.setViewVisibility(R.id.w_next, View.GONE);
            }
        }

        rv.setTextViewText(R.id.w_weekday, Prayer.weekday(look, nowMs));
        rv.setTextViewText(R.id.w_hday, hj[0]);
        rv.setTextViewText(R.id.w_hmonth, hj[1]);
        rv.setTextViewText(R.id.w_hyear, hj[2]);
        rv.setTextViewText(R.id.w_greg, Prayer.gregorian(look, nowMs));

        // Narrow faces give the weekday the accent. Wide faces keep it primary, since their Hijri
        // and Gregorian labels carry the accent.
        color(rv, wide ? look.primary : look.accent, R.id.w_weekday);
        color(rv, look.primary, R.id.w_hday, R.id.w_hmonth);
        color(rv, look.secondary, R.id.w_hyear, R.id.w_greg);
        // w_line is a divider painted in the faint colour.
        rv.setInt(R.id.w_line, "setBackgroundColor", look.faint);

        background(ctx, rv, look, dp, true);
        rv.setOnClickPendingIntent(R.id.w_root, open(ctx, "/islam/calendar/"));
        return rv;
    }

    // --- ayah / hadith / dhikr text ----------------------------------------

    private static RemoteViews text(Context ctx, Look look, String kind, int widgetId,
                                    Bundle options, JSONObject cfg, long nowMs) {
        // The fallback is 320 x 160 dp, which is wide but short, so an unreported size gets the
        // medium text face.
        int[] dp = sizeDp(options, 320, 160);
        // small is narrow and full is wide and tall; a wide but short widget is neither, which is
        // the medium size.
        boolean small = !wide(dp), full = wide(dp) && tall(dp);
        RemoteViews rv = views(ctx, look, R.layout.w_text_ltr, R.layout.w_text_rtl);
        // Only the small size drops the ornament.
        background(ctx, rv, look, dp, !small);

        String heading, body, secondary = null, ref = "", counter = null, path;
        boolean dhikrButton = false;

        if ("ayah".equals(kind)) {
            JSONObject a = Content.ayah(ctx, nowMs);
            heading = look.arabic ? "آية اليوم" : "Verse of the day";
            // With no verse the body is a dash and the tap goes to the today page.
            if (a == null) {
                body = "—";
                path = "/islam/today/";
            } else {
                body = a.optString("ar");
                // A JSON null and a missing en both become Java null here, so the English line
                // stays off in either case.
                secondary = a.isNull("en") ? null : a.optString("en", null);
                // to defaults to from, so a single verse shows one number and a range shows both;
                // for example, a = 5 and to = 7 give "5–7".
                int s = a.optInt("s"), from = a.optInt("a"), to = a.optInt("to", from);
                String range = to > from
                    ? Prayer.num(from, look) + "–" + Prayer.num(to, look)
                    : Prayer.num(from, look);
                // English falls back to the Arabic surah name when surahEn is empty or missing.
                ref = look.arabic
                    ? "سورة " + a.optString("surahAr") + " · " + range
                    : (a.optString("surahEn", "").isEmpty() ? a.optString("surahAr") : a.optString("surahEn", ""))
                        + " " + Prayer.num(s, look) + ":" + range;
                // The path's anchor is the surah and first verse joined by a colon, for example
                // "#2:255".
                path = "/islam/quran/#" + s + ":" + from;
            }
        } else if ("hadith".equals(kind)) {
            JSONObject h = Content.hadith(ctx, nowMs);
            heading = look.arabic ? "حديث اليوم" : "Hadith of the day";
            if (h == null) {
                body = "—";
                path = "/islam/today/";
            } else {
                String en = h.isNull("en") ? null : h.optString("en", null);
                // In the English face with an English text, English is the body and the Arabic
                // rides under it only at full size. In every other case the body is the Arabic.
                if (!look.arabic && en != null) {
                    body = en;
                    // on the large size the Arabic rides under it
                    secondary = full ? h.optString("ar") : null;
                } else {
                    body = h.optString("ar");
                }
                int n = h.optInt("n");
                ref = look.arabic
                    ? "حديث رقم " + Prayer.num(n, look) + " · " + h.optString("grade")
                    : "Hadith " + Prayer.num(n, look) + " · " + h.optString("gradeEn");
                // The tap path anchors on the hadith number read above; a missing n gives 0.
                path = "/islam/hadith/#" + n;
            }
        } else {
            // The configured set (default auto) is resolved for this moment by Content.setKey.
            // dhikrTitle and the paths below branch on the resulting code.
            String set = Content.setKey(cfg.optString("adhkar", "auto"), nowMs);
            // Larger sizes get the swipeable stack when the set has a list.
            if (!small && Content.dhikrList(ctx, set) != null)
                return dhikrStack(ctx, look, widgetId, dp, set, nowMs);
            // The stored step picks which line of the set is shown.
            int step = WData.sp(ctx).getInt(WData.K_DHIKR_STEP, 0);
            // pick holds the item, its zero-based index and the set's total, in the order the
            // counter below reads them.
            Object[] pick = Content.dhikr(ctx, set, nowMs, step);
            heading = dhikrTitle(set, look.arabic);
            // A category path chosen by set, used when nothing is picked; an item's own path from
            // ExtraRender replaces it.
            path = "m".equals(set) ? "/islam/adhkar/#cat-morning"
                : "e".equals(set) ? "/islam/adhkar/#cat-evening"
                : "sleep".equals(set) ? "/islam/adhkar/#cat-sleep" : "/islam/adhkar/";
            if (pick == null) {
                body = "—";
            } else {
                JSONObject d = (JSONObject) pick[0];
                // The body uses LocalData's display form of the item text, not the raw t field.
                body = LocalData.display(ctx, "dhikr", d.optString("t"));
                path = ExtraRender.fullDhikr(ctx, "dhikr", d);
                secondary = d.isNull("en") ? null : d.optString("en", null);
                int n = d.optInt("n", 1);
                // A repeat count of one or a missing count leaves the reference line empty.
                if (n > 1) {
                    ref = look.arabic
                        ? "يكرر " + Prayer.num(n, look) + " مرات"
                        : Prayer.num(n, look) + " times";
                }
                // Example: pick[1] = 2 and pick[2] = 10 give "3/10".
                counter = Prayer.num(((int) pick[1]) + 1, look) + "/" + Prayer.num((int) pick[2], look);
                // The next-line button only where there is a face to show it on.
                dhikrButton = !small;
            }
        }

        rv.setTextViewText(R.id.w_title, heading);
        rv.setTextViewText(R.id.w_body, body);
        // Body sizes are 13 sp small, 19 sp full and 15 sp medium, before K.
        float bodySp = small ? 13 : full ? 19 : 15;
        size(rv, R.id.w_body, bodySp);

        // English rides under the line only on the large size, in the English face.
        boolean showEn = secondary != null && !look.arabic && full;
        float used = 34 /*title line + gap*/ + K * 20 /*source line*/
            + (showEn ? K * 70 : 0);
        // The line count is the height left after the title, source and optional English, divided
        // by a per-line allowance of 2.18 times the scaled size, and kept between 1 and 14.
        // Example: full, K = 1, 250 dp high with English: used = 34 + 20 + 70 = 124, and (250 −
        // 124) / (19 × 2.18) = 3.04, so 3 lines.
        int lines = Math.max(1, Math.min(14, (int) ((dp[1] - used) / (K * bodySp * 2.18f))));
        rv.setInt(R.id.w_body, "setMaxLines", lines);
        if (showEn) rv.setTextViewText(R.id.w_en, secondary);

        // Visibility is set both ways, so the English line appears only when showEn holds.
        rv.setViewVisibility(R.id.w_en, showEn ? View.VISIBLE : View.GONE);

        rv.setTextViewText(R.id.w_ref, ref);
        // Ayah and hadith leave counter null, and small faces never show it, so in those cases the
        // view is hidden.
        if (counter != null && !small) rv.setTextViewText(R.id.w_counter, counter);
        else rv.setViewVisibility(R.id.w_counter, View.GONE);
        if (dhikrButton) {
            rv.setTextViewText(R.id.w_next, look.arabic ? "التالي ←" : "Next →");
            rv.setTextColor(R.id.w_next, look.accent);
            btnBg(rv, look, R.id.w_next);
            // The next button broadcasts to the Dhikr receiver with this widget's id through
            // broadcast(), so each widget advances on its own.
            rv.setOnClickPendingIntent(R.id.w_next,
                broadcast(ctx, Widgets.Dhikr.class, Widgets.ACTION_DHIKR_NEXT, widgetId));
        } else rv.setViewVisibility(R.id.w_next, View.GONE);

        color(rv, look.accent, R.id.w_title, R.id.w_ref);
        color(rv, look.primary, R.id.w_body);
        color(rv, look.secondary, R.id.w_en, R.id.w_counter);
        // WidgetText.fit gets the body's box: the width less 32 dp, and the height left after used
        // but at least 20 dp, with up to 14 lines. It reports whether the text had to be
        // shortened.
        boolean cut = WidgetText.fit(ctx, rv, R.id.w_body, R.id.w_root, body,
            K * bodySp, dp[0] - 32, Math.max(20, Math.round(dp[1] - used)), 14, look.arabic);
        if (showEn) {
            // The English line has its own box, 66 dp scaled by K with up to 5 lines; if either
            // text is shortened, cut is set.
            cut |= WidgetText.fit(ctx, rv, R.id.w_en, R.id.w_root, secondary,
                K * 14, dp[0] - 32, Math.round(K * 66), 5, false);
            // The description joins both texts so a screen reader hears the body and the English
            // together.
            rv.setContentDescription(R.id.w_root, body + "\n" + secondary);
        }
        // A shortened text points to the full one instead of its source.
        if (cut) rv.setTextViewText(R.id.w_ref, look.arabic ? "افتح النص الكامل" : "Open full text");

        // The tap opens the path chosen above: the item itself, its category, or the today page
        // when nothing loaded.
        rv.setOnClickPendingIntent(R.id.w_root, open(ctx, path));
        return rv;
    }

    /** The stack-of-cards dhikr face; tapping the widget opens the current card's place. */
    private static RemoteViews dhikrStack(Context ctx, Look look, int widgetId,
                                          int[] dp, String set, long nowMs) {
        // Reached only from text(), for medium and large sizes, when the set has a list.
        RemoteViews rv = views(ctx, look, R.layout.w_dhikr_ltr, R.layout.w_dhikr_rtl);
        background(ctx, rv, look, dp, true);
        rv.setTextViewText(R.id.w_title, dhikrTitle(set, look.arabic));
        // A static swipe hint.
        rv.setTextViewText(R.id.w_hint, look.arabic ? "اسحب ↕" : "Swipe ↕");
        color(rv, look.accent, R.id.w_title);
        color(rv, look.secondary, R.id.w_hint);

        // The cards come from DhikrService; the data URI keeps one adapter per widget, set and language.
        Intent svc = new Intent(ctx, DhikrService.class);
        svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        svc.setData(Uri.parse("fawz-dhikr://w/" + widgetId + "/" + set + "/" + (look.arabic ? "ar" : "en")));
        // The stack is filled from DhikrService; the empty view, holding a dash, shows while it
        // has no cards.
        rv.setRemoteAdapter(R.id.w_stack, svc);
        rv.setEmptyView(R.id.w_stack, R.id.w_empty);
        rv.setTextViewText(R.id.w_empty, "—");

        // Each card fills in its own extras against this one template.
        Intent go = new Intent(ctx, Widgets.Dhikr.class);
        go.setAction(Widgets.ACTION_DHIKR_GO);
        go.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // On API 31 and later the template must be mutable so each card's fill-in extras can be
        // merged in. The request code mixes the action and the widget id in the same way as
        // broadcast().
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        rv.setPendingIntentTemplate(R.id.w_stack,
            PendingIntent.getBroadcast(ctx, Widgets.ACTION_DHIKR_GO.hashCode() * 31 + widgetId, go, flags));

        Object[] pick = Content.dhikr(ctx, set, nowMs, WData.sp(ctx).getInt(WData.K_DHIKR_STEP, 0));
        // The stack opens on the card for the stored step, using the picked item's index.
        if (pick != null) rv.setDisplayedChild(R.id.w_stack, (int) pick[1]);
        String path = "m".equals(set) ? "/islam/adhkar/#cat-morning"
            : "e".equals(set) ? "/islam/adhkar/#cat-evening"
            : "sleep".equals(set) ? "/islam/adhkar/#cat-sleep" : "/islam/adhkar/";
        // The tap on the widget follows the currently picked card's path; without a pick it keeps
        // the category path.
        if (pick != null) path = ExtraRender.fullDhikr(ctx, "dhikr", (JSONObject) pick[0]);
        rv.setOnClickPendingIntent(R.id.w_root, open(ctx, path));
        return rv;
    }

    /**
     * Colour for one dhikr card: the widget's own paint, sampled at its centre and
     * blended toward white (more on light surfaces). Glass and image themes get a
     * fixed tone. Always opaque.
     */
    static int cardColor(Context ctx, Look look) {
        final boolean light = look.isLightSurface();
        if ("glass".equals(look.theme) || "image".equals(look.theme))
            return light ? 0xFFF7F6F1 : 0xFF1B2220;
        // A 24 x 24 background with no radius or ornament is painted and its centre pixel read;
        // OR-ing in full alpha discards any transparency in that sample.
        int top = look.background(ctx, 24, 24, 0, false).getPixel(12, 12) | 0xFF000000;
        int c = 0xFFFFFFFF;
        float f = light ? 0.55f : 0.07f;
        // Each channel moves f of the way toward white. Example on a dark surface (f = 0.07): a
        // red of 32 becomes 32 × 0.93 + 255 × 0.07 = 47. On a light one (f = 0.55) it becomes 154.
        int r = (int) (((top >> 16) & 0xFF) * (1 - f) + ((c >> 16) & 0xFF) * f);
        int g = (int) (((top >> 8) & 0xFF) * (1 - f) + ((c >> 8) & 0xFF) * f);
        int b = (int) ((top & 0xFF) * (1 - f) + (c & 0xFF) * f);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /** One card of the dhikr stack, built for the adapter in DhikrService. */
    static RemoteViews dhikrCard(Context ctx, Look look, float sizeK, int[] dp,
                                         JSONObject d, int index, int total, int cardColor) {
        // Built like views(), but scaled by the sizeK parameter rather than the static K, with the
        // layout chosen by language.
        int layout = look.arabic ? R.layout.w_dhikr_item_rtl : R.layout.w_dhikr_item_ltr;
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), layout);
        WSizes.apply(rv, layout, sizeK);
        // The card image is tinted with the colour from cardColor() through a colour filter.
        rv.setInt(R.id.w_card, "setColorFilter", cardColor);

        String en = d.isNull("en") ? null : d.optString("en", null);
        // Here full means tall only, unlike text(), where full also needs a wide widget.
        boolean full = tall(dp);
        boolean showEn = en != null && !look.arabic && full;
        float bodySp = full ? 19 : 15;
        rv.setTextViewText(R.id.w_body, d.optString("t"));
        rv.setTextViewTextSize(R.id.w_body, TypedValue.COMPLEX_UNIT_SP, bodySp * sizeK);

        // Height left for the body once the card's chrome is taken off.
        float used = 24 + sizeK * 22 + 6 + 22 + 30 * sizeK + 12 + (showEn ? 60 * sizeK : 0);
        // Example: sizeK = 1 with no English gives used = 24 + 22 + 6 + 22 + 30 + 12 = 116. A 250
        // dp tall card at 19 sp then gives (250 − 116) / (19 × 1.8) = 3.9, so 3 lines, kept within
        // 1 to 14.
        int lines = Math.max(1, Math.min(14, (int) ((dp[1] - used) / (bodySp * sizeK * 1.80f))));
        rv.setInt(R.id.w_body, "setMaxLines", lines);
        if (showEn) rv.setTextViewText(R.id.w_en, en);
        rv.setViewVisibility(R.id.w_en, showEn ? View.VISIBLE : View.GONE);

        int n = d.optInt("n", 1);
        rv.setTextViewText(R.id.w_ref, n > 1 ? (look.arabic
                ? "يكرر " + Prayer.num(n, look) + " مرات"
                : Prayer.num(n, look) + " times") : "");
        rv.setTextViewText(R.id.w_counter, Prayer.num(index + 1, look) + "/" + Prayer.num(total, look));
        rv.setTextViewText(R.id.w_next, look.arabic ? "التالي ←" : "Next →");
        rv.setTextColor(R.id.w_next, look.accent);
        btnBg(rv, look, R.id.w_next);
        rv.setTextColor(R.id.w_ref, look.accent);
        rv.setTextColor(R.id.w_body, look.primary);
        rv.setTextColor(R.id.w_en, look.secondary);
        rv.setTextColor(R.id.w_counter, look.secondary);
        // Both the button and the card advance to the next card, filled into the stack's template.
        Intent advance = new Intent().putExtra(Widgets.EXTRA_DHIKR_GO, (index + 1) % total);
        // (index + 1) % total wraps the last card back to the first; for example, index 9 of 10
        // goes to 0. total must be at least 1 here.
        rv.setOnClickFillInIntent(R.id.w_next, advance);
        // The card body carries the same advance extra, so tapping anywhere on the card moves on,
        // just as the button does.
        rv.setOnClickFillInIntent(R.id.w_item, new Intent().putExtra(Widgets.EXTRA_DHIKR_GO, (index + 1) % total));
        // The display form from LocalData is what gets fitted and read out, while the body text
        // set above is the raw t field.
        String shown = LocalData.display(ctx, "dhikr", d.optString("t"));
        // The card's box is the width less 52 dp and the height left after used, at least 20 dp,
        // with up to 14 lines.
        boolean cut = WidgetText.fit(ctx, rv, R.id.w_body, R.id.w_item, shown,
            bodySp * sizeK, dp[0] - 52, Math.max(20, Math.round(dp[1] - used)), 14, look.arabic);
        if (showEn) {
            cut |= WidgetText.fit(ctx, rv, R.id.w_en, R.id.w_item, en,
                sizeK * 14, dp[0] - 52, Math.round(56 * sizeK), 4, false);
            rv.setContentDescription(R.id.w_item, shown + "\n" + en);
        }
        if (cut) {
            rv.setTextViewText(R.id.w_ref, look.arabic ? "افتح النص الكامل" : "Open full text");
            // Once the reference reads "Open full text" it carries an open flag plus ci and zi,
            // each -1 when absent from the item.
            rv.setOnClickFillInIntent(R.id.w_ref, new Intent()
                .putExtra(Widgets.EXTRA_DHIKR_OPEN, true)
                .putExtra("ci", d.optInt("ci", -1)).putExtra("zi", d.optInt("zi", -1)));
        }
        return rv;
    }

    static String dhikrTitle(String set, boolean ar) {
        // Any set code other than m, e or sleep, empty included, is titled as after-prayer.
        switch (set) {
            case "m":      return ar ? "أذكار الصباح" : "Morning adhkar";
            case "e":      return ar ? "أذكار المساء" : "Evening adhkar";
            case "sleep":  return ar ? "أذكار النوم" : "Before sleep";
            default:       return ar ? "بعد الصلاة" : "After prayer";
        }
    }

    /** Whether the first 40 characters hold any Arabic-block letter. */
    private static boolean isArabic(String s) {
        for (int i = 0; i < Math.min(s.length(), 40); i++) {
            char ch = s.charAt(i);
            if (ch >= '\u0600' && ch <= '\u06ff') return true;
        }
        return false;
    }

    // --- Tasbih -------------------------------------------------------------

    private static RemoteViews tasbih(Context ctx, Look look, int widgetId, Bundle options,
                                      long nowMs) {
        int[] dp = sizeDp(options, 160, 160);
        boolean wide = wide(dp);
        JSONObject doc = WData.tasbih(ctx);
        JSONObject item = WData.selected(doc);
        String id = item.optString("id", "p0");
        // target is at least 1, so the ring fraction below never divides by zero; a missing target
        // means 33.
        int target = Math.max(1, item.optInt("target", 33));
        // cr[0] is the current count, drawn on the ring and shown as the number; cr[1] is the
        // rounds count shown on the wide face.
        int[] cr = WData.count(doc, id);
        float density = density(ctx), cap = Math.min(2f, density);
        RemoteViews rv;
        // One counting PendingIntent is shared by every tap target on both sizes.
        PendingIntent tap = broadcast(ctx, Widgets.Tasbih.class, Widgets.ACTION_TASBIH_TAP, widgetId);

        if (!wide) {
            // Narrow: the ring and the count; tap anywhere to count.
            rv = views(ctx, look, R.layout.w_tasbih_small_ltr, R.layout.w_tasbih_small_rtl);
            // Ring fraction example: 11 of 33 gives 0.333. The bitmap side is 92 dp at the capped
            // density, with a 6 dp stroke.
            rv.setImageViewBitmap(R.id.w_ring, look.ring(
                Math.round(92 * cap), cr[0] / (double) target, 6 * cap));
            rv.setTextViewText(R.id.w_hint, look.arabic ? "اضغط للتسبيح" : "Tap to count");
            color(rv, look.secondary, R.id.w_hint);
            background(ctx, rv, look, dp, false);
            rv.setOnClickPendingIntent(R.id.w_root, tap);   // the whole canvas is the tasbih
        } else {
            // Wide: ring with the phrase · rounds + today's total · +1 and next phrase.
            rv = views(ctx, look, R.layout.w_tasbih_medium_ltr, R.layout.w_tasbih_medium_rtl);
            rv.setImageViewBitmap(R.id.w_ring, look.ring(
                Math.round(116 * cap), cr[0] / (double) target, 8 * cap));
            // With no completed rounds the line is hidden rather than showing zero.
            if (cr[1] > 0) {
                rv.setTextViewText(R.id.w_rounds, (look.arabic ? "الدورات: " : "Rounds: ")
                    + Prayer.num(cr[1], look));
            } else {
                rv.setViewVisibility(R.id.w_rounds, View.GONE);
            }
            rv.setTextViewText(R.id.w_today, (look.arabic ? "اليوم: " : "Today: ")
                + Prayer.num(WData.todayTotal(doc, nowMs), look));
            rv.setTextViewText(R.id.w_plus, "+1");
            // A glyph has no word in it, so a screen reader needs the label spelled out.
            rv.setTextViewText(R.id.w_nextp, "⟳");
            rv.setContentDescription(R.id.w_nextp, look.arabic ? "الذكر التالي" : "Next phrase");
            color(rv, look.secondary, R.id.w_rounds, R.id.w_today);
            color(rv, look.accent, R.id.w_plus, R.id.w_nextp);
            btnBg(rv, look, R.id.w_plus);
            btnBg(rv, look, R.id.w_nextp);
            background(ctx, rv, look, dp, true);
            // On the wide face the tap area and +1 both count, the root opens the tasbih page, and
            // the cycle glyph moves on to the next phrase.
            rv.setOnClickPendingIntent(R.id.w_tap, tap);
            rv.setOnClickPendingIntent(R.id.w_plus, tap);
            rv.setOnClickPendingIntent(R.id.w_nextp,
                broadcast(ctx, Widgets.Tasbih.class, Widgets.ACTION_TASBIH_NEXT, widgetId));
            rv.setOnClickPendingIntent(R.id.w_root, open(ctx, "/islam/adhkar/#tasbih"));
        }

        rv.setTextViewText(R.id.w_phrase, item.optString("t"));
        rv.setTextViewText(R.id.w_count, Prayer.num(cr[0], look));
        rv.setTextViewText(R.id.w_target, "/ " + Prayer.num(target, look));
        color(rv, look.primary, R.id.w_phrase, R.id.w_count);
        color(rv, look.secondary, R.id.w_target);
        return rv;
    }

    // --- Quran progress -----------------------------------------------------

    private static RemoteViews quran(Context ctx, Look look, int widgetId, Bundle options) {
        int[] dp = sizeDp(options, 160, 160);
        boolean wide = wide(dp);
        JSONObject pr = WData.json(ctx, WData.K_PROGRESS);
        int s = pr.optInt("quranSurah", 0), a = pr.optInt("quranAyah", 0);
        // Without a saved surah the index is 0, which gives 0% and the start-reading line.
        int idx = s > 0 ? Content.index(ctx, s, a) : 0;
        // Example: idx 3118 gives 0.5, shown as 50%; flooring keeps a value of 99.9% at 99. The
        // same 6236 appears as the total on the wide face's sub line.
        double pct = idx / 6236.0;
        // The percent glyph follows arabicDigits, not the interface language.
        String pctText = Prayer.num((long) Math.floor(pct * 100), look) + (look.arabicDigits ? "٪" : "%");

        String where;
        if (s > 0) {
            where = look.arabic
                ? Content.surahName(ctx, s, true) + " · " + Prayer.num(a, look)
                : Content.surahName(ctx, s, false) + " " + Prayer.num(s, look) + ":" + Prayer.num(a, look);
        } else {
            where = look.arabic ? "ابدأ القراءة" : "Start reading";
        }

        float density = density(ctx), cap = Math.min(2f, density);
        RemoteViews rv;
        if (!wide) {
            rv = views(ctx, look, R.layout.w_quran_small_ltr, R.layout.w_quran_small_rtl);
            rv.setImageViewBitmap(R.id.w_ring, look.ring(Math.round(60 * cap), pct, 6 * cap));
            background(ctx, rv, look, dp, false);
        } else {
            rv = views(ctx, look, R.layout.w_quran_medium_ltr, R.layout.w_quran_medium_rtl);
            rv.setImageViewBitmap(R.id.w_ring, look.ring(Math.round(110 * cap), pct, 9 * cap));
            rv.setTextViewText(R.id.w_pctlabel, look.arabic ? "من المصحف" : "of the Quran");
            // With nothing saved, the label and sub line are blank strings rather than hidden
            // views.
            rv.setTextViewText(R.id.w_label, s > 0 ? (look.arabic ? "وقفت عند" : "You stopped at") : "");
            rv.setTextViewText(R.id.w_sub, s > 0
                ? (look.arabic
                    ? "الآية " + Prayer.num(idx, look) + " من " + Prayer.num(6236L, look)
                    : "Ayah " + Prayer.num(idx, look) + " of " + Prayer.num(6236L, look))
                : "");
            rv.setTextViewText(R.id.w_go, look.arabic ? "▶ تابع القراءة" : "▶ Continue reading");
            color(rv, look.secondary, R.id.w_pctlabel, R.id.w_label, R.id.w_sub);
            color(rv, look.accent, R.id.w_go);
            background(ctx, rv, look, dp, true);
        }

        rv.setTextViewText(R.id.w_title, look.arabic ? "ختمتي" : "My khatma");
        rv.setTextViewText(R.id.w_pct, pctText);
        rv.setTextViewText(R.id.w_line, where);
        color(rv, look.accent, R.id.w_title);
        color(rv, look.primary, R.id.w_pct, R.id.w_line);
        rv.setOnClickPendingIntent(R.id.w_root,
            open(ctx, s > 0 ? "/islam/quran/#" + s + ":" + a : "/islam/quran/"));
        return rv;
    }

    // --- Activity streak ------------------------------------------------------

    private static RemoteViews streak(Context ctx, Look look, int widgetId, Bundle options,
                                      long nowMs) {
        int[] dp = sizeDp(options, 160, 160);
        boolean wide = wide(dp);
        JSONObject pr = WData.json(ctx, WData.K_PROGRESS);

        // Every logged day as a day number, and today's number.
        Set<Long> days = new HashSet<>();
        // Keys that WData cannot parse come back as Long.MIN_VALUE and are dropped; duplicate days
        // collapse in the set.
        JSONArray kept = pr.optJSONArray("streakDays");
        for (int i = 0; kept != null && i < kept.length(); i++) {
            long d = WData.dayNumberOfKey(kept.optString(i));
            if (d != Long.MIN_VALUE) days.add(d);
        }
        long today = WData.dayNumber(nowMs);
        // cur is the streak as WData.streak counts it from today over the logged day numbers.
        int cur = WData.streak(days, today);

        // the last seven days, oldest first
        boolean[] last = new boolean[7];
        // last[6] is today and last[0] is six days ago, so the dots read left to right from oldest
        // to newest.
        for (int i = 0; i < 7; i++) last[i] = days.contains(today - 6 + i);

        float density = density(ctx), cap = Math.min(2f, density);
        RemoteViews rv;
        if (!wide) {
            rv = views(ctx, look, R.layout.w_streak_small_ltr, R.layout.w_streak_small_rtl);
            boolean done = days.contains(today);
            rv.setTextViewText(R.id.w_state, done
                ? (look.arabic ? "أنجزت اليوم ✓" : "Done today ✓")
                : (look.arabic ? "لم تُنجز اليوم بعد" : "Not done today yet"));
            color(rv, done ? look.accent : look.secondary, R.id.w_state);
            background(ctx, rv, look, dp, false);
            rv.setTextViewText(R.id.w_title, look.arabic ? "المواظبة" : "Streak");
        } else {
            rv = views(ctx, look, R.layout.w_streak_medium_ltr, R.layout.w_streak_medium_rtl);
            rv.setTextViewText(R.id.w_title, look.arabic ? "المواظبة اليومية" : "Daily streak");
            // The best shown is never below the current streak, even when the stored best lags
            // behind it.
            int best = Math.max(pr.optInt("streakBest", 0), cur);
            rv.setTextViewText(R.id.w_best, (look.arabic ? "أفضل: " : "Best: ")
                + Prayer.num(best, look));
            // The Quran memorisation streak, on the wide size only.
            Set<Long> hdays = new HashSet<>();
            JSONArray hkept = pr.optJSONArray("hifzDays");
            // Hifz days are read as numbers directly, unlike streakDays, which are parsed from
            // keys.
            for (int i = 0; hkept != null && i < hkept.length(); i++)
                hdays.add(hkept.optLong(i));
            int hstreak = WData.streak(hdays, today);
            rv.setTextViewText(R.id.w_htitle, look.arabic ? "الحفظ" : "Hifz");
            rv.setTextViewText(R.id.w_hdays, Prayer.num(hstreak, look));
            rv.setTextViewText(R.id.w_hunit, dayWord(hstreak, look.arabic));
            int ayat = pr.optInt("hifzAyahs", 0);
            rv.setTextViewText(R.id.w_hayahs, look.arabic
                ? Prayer.num(ayat, look) + " آية محفوظة"
                : Prayer.num(ayat, look) + " ayat memorised");
            rv.setInt(R.id.w_line, "setBackgroundColor", look.faint);
            color(rv, look.accent, R.id.w_htitle, R.id.w_hayahs);
            color(rv, look.primary, R.id.w_hdays);
            color(rv, look.secondary, R.id.w_best, R.id.w_hunit);
            background(ctx, rv, look, dp, true);
        }

        rv.setTextViewText(R.id.w_days, Prayer.num(cur, look));
        rv.setTextViewText(R.id.w_unit, dayWord(cur, look.arabic));
        // The dots bitmap is drawn at the capped density, like the other art.
        rv.setImageViewBitmap(R.id.w_dots, look.dots(last, cap));

        color(rv, look.accent, R.id.w_title);
        color(rv, look.primary, R.id.w_days);
        color(rv, look.secondary, R.id.w_unit);
        rv.setOnClickPendingIntent(R.id.w_root, open(ctx, "/islam/today/"));
        return rv;
    }

    /**
     * In English only 1 is singular, so 0 gives "days". Arabic uses four forms: 1, 2, 3 to 10, and
     * everything else, including 0 and 11 up.
     */
    static String dayWord(int n, boolean ar) {
        if (!ar) return n == 1 ? "day" : "days";
        return n == 1 ? "يوم" : n == 2 ? "يومان"
            : n >= 3 && n <= 10 ? "أيام" : "يومًا";
    }

    // --- minimalist faces ---------------------------------------------------

    /** The shadowed layouts for the see-through modes, the plain ones otherwise. */
    private static RemoteViews mviews(Context ctx, Min m,
                                      int solidLtr, int solidRtl, int shadowLtr, int shadowRtl) {
        // Which pair is used depends only on Min.shadow; the language choice is then made by
        // views().
        return m.shadow ? views(ctx, m.look, shadowLtr, shadowRtl) : views(ctx, m.look, solidLtr, solidRtl);
    }

    /** Their whole background: one round rect in the face's fill, with an optional edge. */
    private static void plain(Context ctx, RemoteViews rv, Min m, int[] dp) {
        // Both sides are at least 8 px, so a tiny or zero size still gives a valid bitmap. The
        // radius is scaled the same way as in background().
        float density = density(ctx), cap = Math.min(2f, density);
        int w = Math.max(8, Math.round(dp[0] * cap));
        int h = Math.max(8, Math.round(dp[1] * cap));
        float r = radiusPx(ctx) * cap / density;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The unsigned shift isolates alpha, so a fully transparent fill, as in clear mode, draws
        // nothing.
        if ((m.bg >>> 24) != 0) {
            p.setColor(m.bg);
            c.drawRoundRect(new RectF(0, 0, w, h), r, r, p);
        }
        // A stroke of 0 means no edge.
        if (m.stroke != 0) {
            // at least one pixel wide, inset by half so it stays inside the bitmap
            float edge = Math.max(1f, cap);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(edge);
            p.setColor(m.stroke);
            c.drawRoundRect(new RectF(edge / 2, edge / 2, w - edge / 2, h - edge / 2), r, r, p);
        }
        rv.setImageViewBitmap(R.id.w_bg, bmp);
    }

    /** The prayer's day period, or nothing on a 24-hour setting. */
    static String meridiem(Context ctx, Look look, long atMs) {
        // Empty on a 24-hour clock; otherwise the "a" pattern gives the locale's day-period marker
        // for atMs.
        if (Prayer.uses24h(ctx, look.settings)) return "";
        return Prayer.fmt("a", Prayer.locale(look), atMs);
    }

    private static void mrow(Context ctx, RemoteViews rv, Min m, int row, int index,
                             long atMs, boolean em) {
        // row is the slot and index is the prayer; they differ once Sunrise is skipped.
        rv.setTextViewText(MROWS[row][0], Prayer.name(index, m.look.arabic));
        rv.setTextViewText(MROWS[row][1], Prayer.shortTime(ctx, m.look, atMs));
        String ap = meridiem(ctx, m.look, atMs);
        rv.setTextViewText(MROWS[row][2], ap);
        // The day-period view is hidden when the marker is empty, so a 24-hour clock leaves no
        // gap.
        rv.setViewVisibility(MROWS[row][2], ap.isEmpty() ? View.GONE : View.VISIBLE);
        // the highlighted row takes the accent
        color(rv, em ? m.accent : m.ink, MROWS[row][0], MROWS[row][1]);
        color(rv, em ? m.accent : m.ink2, MROWS[row][2]);
    }

    private static String place(Min m) {
        // A null place name becomes an empty string, which callers test to hide the city view.
        String p = m.look.settings.placeName;
        return p == null ? "" : p;
    }

    /** No prayer times: a quiet card pointing at settings, in the face's colours. */
    private static RemoteViews minNoTimes(Context ctx, Min m, Bundle options) {
        // Borrows the small date layout, using the weekday view as the title and the month view as
        // the message, and hides the day and year.
        RemoteViews rv = mviews(ctx, m, R.layout.w_min_date_small_ltr, R.layout.w_min_date_small_rtl,
            R.layout.w_min_date_small_sh_ltr, R.layout.w_min_date_small_sh_rtl);
        plain(ctx, rv, m, sizeDp(options, 160, 160));
        rv.setTextViewText(R.id.w_weekday, m.look.arabic ? "مواقيت الصلاة" : "Prayer times");
        rv.setTextViewText(R.id.w_hmonth, m.look.arabic
            ? "لا تتوفر مواقيت لهذا المكان اليوم" : "No prayer times here today");
        rv.setViewVisibility(R.id.w_hday, View.GONE);
        rv.setViewVisibility(R.id.w_hyear, View.GONE);
        size(rv, R.id.w_hmonth, 13);
        color(rv, m.accent, R.id.w_weekday);
        color(rv, m.ink, R.id.w_hmonth);
        rv.setOnClickPendingIntent(R.id.w_root, open(ctx, "/islam/settings/"));
        return rv;
    }

    /** The Hijri day and month as one line. */
    private static String hijriShort(Look look, long nowMs) {
        String[] h = Prayer.hijri(look, nowMs);
        // The day and month from Prayer.hijri, joined by a space; the year is left out.
        return h[0] + " " + h[1];
    }

    /** The daily schedule: date, place and the times, no ornaments. */
    private static RemoteViews minDay(Context ctx, Min m, Bundle options, long nowMs) {
        Prayer.Moment pm = Prayer.moment(m.look.settings, nowMs);
        if (pm == null) return minNoTimes(ctx, m, options);
        int[] dp = sizeDp(options, 160, 160);
        RemoteViews rv;
        if (!wide(dp)) {
            rv = mviews(ctx, m, R.layout.w_min_list_small_ltr, R.layout.w_min_list_small_rtl,
                R.layout.w_min_list_small_sh_ltr, R.layout.w_min_list_small_sh_rtl);
        } else if (!tall(dp)) {
            rv = mviews(ctx, m, R.layout.w_min_list_medium_ltr, R.layout.w_min_list_medium_rtl,
                R.layout.w_min_list_medium_sh_ltr, R.layout.w_min_list_medium_sh_rtl);
            // With Hijri off, the sub line is set to an empty string rather than hidden.
            rv.setTextViewText(R.id.w_sub, show("hijri") ? hijriShort(m.look, nowMs) : "");
            color(rv, m.ink2, R.id.w_sub);
        } else {
            rv = mviews(ctx, m, R.layout.w_min_list_large_ltr, R.layout.w_min_list_large_rtl,
                R.layout.w_min_list_large_sh_ltr, R.layout.w_min_list_large_sh_rtl);
            rv.setTextViewText(R.id.w_sub, Prayer.weekday(m.look, nowMs)
                + (show("hijri") ? " · " + hijriShort(m.look, nowMs) : ""));
            rv.setTextViewText(R.id.w_label, Prayer.inLabel(pm, m.look.arabic));
            color(rv, m.ink2, R.id.w_sub, R.id.w_label);
            countdown(rv, R.id.w_count, pm.target(), nowMs, m.accent);
            if (!show("countdown")) {
                rv.setViewVisibility(R.id.w_count, View.GONE);
                rv.setViewVisibility(R.id.w_label, View.GONE);
            }
        }

        // Fill the rows in order, skipping Sunrise on the five-prayer list;
        // the last slot hides when it goes unused.
        boolean today = pm.adhanAt == (long) pm.today[pm.nextIndex];
        int row = 0;
        for (int i = 0; i < 6; i++) {
            if (i == 1 && five()) continue;
            mrow(ctx, rv, m, row++, i, (long) pm.today[i], today && i == pm.nextIndex);
        }
        // Example: with five prayers the loop fills slots 0 to 4, row ends at 5, and the sixth box
        // hides. With six prayers, row reaches 6 and the box shows.
        rv.setViewVisibility(MROW_BOX[MROW_BOX.length - 1], row >= MROW_BOX.length ? View.VISIBLE : View.GONE);

        // The view is hidden when the place is empty, and its text is still set, to an empty
        // string in that case.
        if (place(m).isEmpty()) rv.setViewVisibility(R.id.w_city, View.GONE);
        rv.setTextViewText(R.id.w_city, place(m));
        color(rv, m.accent, R.id.w_city);

        plain(ctx, rv, m, dp);
        rv.setOnClickPendingIntent(R.id.w_root, open(ctx, "/islam/prayer/"));
        return rv;
    }

    /** The prayer coming up, or the waiting iqama: place, name, fixed time. */
    private static RemoteViews minNext(Context ctx, Min m, Bundle options, long nowMs) {
        Prayer.Moment pm = Prayer.moment(m.look.settings, nowMs);
        if (pm == null) return minNoTimes(ctx, m, options);
        int[] dp = sizeDp(options, 160, 160);
        // The moment just after the next prayer, to show what follows it.
        Prayer.Moment after = Prayer.moment(m.look.settings, pm.nextAt + 1_000L);
        RemoteViews rv;
        if (!wide(dp)) {
            rv = mviews(ctx, m, R.layout.w_min_next_small_ltr, R.layout.w_min_next_small_rtl,
                R.layout.w_min_next_small_sh_ltr, R.layout.w_min_next_small_sh_rtl);
            // after is null when no moment can be found past the next prayer, and then the line is
            // dropped.
            if (after != null) {
                rv.setTextViewText(R.id.w_after, (m.look.arabic ? "بعدها " : "Then ")
                    + Prayer.pname(after.nextIndex, after.adhanAt, m.look.arabic) + " "
                    + Prayer.shortTime(ctx, m.look, after.nextAt));
                color(rv, m.ink2, R.id.w_after);
            } else rv.setViewVisibility(R.id.w_after, View.GONE);
        } else {
            rv = mviews(ctx, m, R.layout.w_min_next_medium_ltr, R.layout.w_min_next_medium_rtl,
                R.layout.w_min_next_medium_sh_ltr, R.layout.w_min_next_medium_sh_rtl);
            // later is the prayer after that one, found the same way, one second past after's
            // time.
            Prayer.Moment later = after == null ? null
                : Prayer.moment(m.look.settings, after.nextAt + 1_000L);
            // The wide face lists the two prayers that follow in slots 0 and 1, neither of them
            // highlighted.
            if (after != null) mrow(ctx, rv, m, 0, after.nextIndex, after.nextAt, false);
            if (later != null) mrow(ctx, rv, m, 1, later.nextIndex, later.nextAt, false);
            // The divider uses the ink colour at 20% alpha.
            rv.setInt(R.id.w_line, "setBackgroundColor", Look.withAlpha(m.ink, 0.20f));
        }
        if (place(m).isEmpty()) rv.setViewVisibility(R.id.w_city, View.GONE);
        rv.setTextViewText(R.id.w_city, place(m));
        // While an iqama is pending the name says so, since the time is the iqama's.
        rv.setTextViewText(R.id.w_name, pm.iqIndex >= 0
            ? (m.look.arabic ? "إقامة " + Prayer.title(pm, true)
                : Prayer.title(pm, false) + " iqama")
            : Prayer.title(pm, m.look.arabic));
        // The time and the day period both use pm.target(), matching the iqama wording above when
        // one is pending.
        rv.setTextViewText(R.id.w_time, Prayer.shortTime(ctx, m.look, pm.target()));
        // The day period sits in its own view, hidden on a 24-hour clock.
        String ap = meridiem(ctx, m.look, pm.target());
        rv.setTextViewText(R.id.w_ap, ap);
        // The view is hidden only when the marker is empty; it is never made visible here.
        if (ap.isEmpty()) rv.setViewVisibility(R.id.w_ap, View.GONE);
        color(rv, m.accent, R.id.w_city, R.id.w_time, R.id.w_ap);
        color(rv, m.ink, R.id.w_name);

        plain(ctx, rv, m, dp);
        rv.setOnClickPendingIntent(R.id.w_root, open(ctx, "/islam/prayer/"));
        return rv;
    }

    /** The calendar card: weekday and Hijri date, with the next occasion when wide. */
    private static RemoteViews minDate(Context ctx, Min m, Bundle options, long nowMs) {
        int[] dp = sizeDp(options, 160, 160);
        String[] h = Prayer.hijri(m.look, nowMs);
        RemoteViews rv;
        if (!wide(dp)) {
            rv = mviews(ctx, m, R.layout.w_min_date_small_ltr, R.layout.w_min_date_small_rtl,
                R.layout.w_min_date_small_sh_ltr, R.layout.w_min_date_small_sh_rtl);
            // The narrow face shows month and year in separate views; the wide face joins them on
            // one line.
            rv.setTextViewText(R.id.w_hmonth, h[1]);
            rv.setTextViewText(R.id.w_hyear, h[2]);
            color(rv, m.ink2, R.id.w_hyear);
        } else {
            rv = mviews(ctx, m, R.layout.w_min_date_medium_ltr, R.layout.w_min_date_medium_rtl,
                R.layout.w_min_date_medium_sh_ltr, R.layout.w_min_date_medium_sh_rtl);
            rv.setTextViewText(R.id.w_hmonth, h[1] + " " + h[2]);
            rv.setTextViewText(R.id.w_greg, Prayer.gregorian(m.look, nowMs));
            color(rv, m.ink2, R.id.w_greg);
            // The occasion strip — only when one is coming.
            Occasions.Info oc = Occasions.next("auto", nowMs, m.look.arabic);
            // During Ramadan the second line shows the day of the month; otherwise it shows the
            // time until the occasion.
            if (oc != null) {
                rv.setTextViewText(R.id.w_occ, oc.name);
                rv.setTextViewText(R.id.w_occ2, oc.ramadanDay > 0
                    ? Occasions.ramadanLine(oc.ramadanDay, m.look)
                    : Occasions.until(oc, nowMs, m.look));
                color(rv, m.accent, R.id.w_occ);
                color(rv, m.ink2, R.id.w_occ2);
            } else {
                rv.setViewVisibility(R.id.w_occ, View.GONE);
                rv.setViewVisibility(R.id.w_occ2, View.GONE);
            }
        }
        rv.setTextViewText(R.id.w_weekday, Prayer.weekday(m.look, nowMs));
        rv.setTextViewText(R.id.w_hday, h[0]);
        color(rv, m.accent, R.id.w_weekday);
        color(rv, m.ink, R.id.w_hday, R.id.w_hmonth);
        plain(ctx, rv, m, dp);
        rv.setOnClickPendingIntent(R.id.w_root, open(ctx, "/islam/calendar/"));
        return rv;
    }

    // --- minimalist occasion ---------------------------------------------

    /**
     * The occasion face: no occasion shows a dash; during Ramadan it shows the
     * day of the month; a day or less away shows the time left; otherwise the
     * number of days. Numerals via {@link Prayer#num}.
     */
    private static RemoteViews occasion(Context ctx, Min m, Bundle options,
                                        JSONObject cfg, long nowMs) {
        int[] dp = sizeDp(options, 160, 160);
        Look look = m.look;
        RemoteViews rv = mviews(ctx, m, R.layout.w_occasion_small_ltr, R.layout.w_occasion_small_rtl,
            R.layout.w_occasion_small_sh_ltr, R.layout.w_occasion_small_sh_rtl);
        // An occasion key that is missing or not in Occasions.KEYS is replaced with auto.
        String key = cfg.optString("occasion", "auto");
        boolean known = false;
        for (String k : Occasions.KEYS) if (k.equals(key)) known = true;
        Occasions.Info occ = Occasions.next(known ? key : "auto", nowMs, look.arabic);
        // With no occasion found, only the title (a dash) stays; the days, unit, until and date
        // views are all hidden.
        if (occ == null) {
            // No occasion found — a dash, not a blank.
            rv.setTextViewText(R.id.w_title, "—");
            int[] gone = {R.id.w_days, R.id.w_unit, R.id.w_until, R.id.w_date};
            for (int id : gone) rv.setViewVisibility(id, View.GONE);
        } else if (occ.ramadanDay > 0) {
            // During Ramadan — the day of the month, and the time until Eid.
            rv.setTextViewText(R.id.w_title, occ.name);
            // Ramadan is tested before the one-day case, so a Ramadan result always shows the day
            // count.
            rv.setTextViewText(R.id.w_days, Prayer.num(occ.ramadanDay, look));
            rv.setTextViewText(R.id.w_unit, look.arabic ? "من رمضان" : "of Ramadan");
            rv.setTextViewText(R.id.w_until, (look.arabic ? "العيد " : "Eid ")
                + Occasions.until(occ, nowMs, look));
            rv.setViewVisibility(R.id.w_date, View.GONE);
        } else if (occ.days <= 1) {
            // A day or less away: the time left, large, and the date.
            rv.setTextViewText(R.id.w_title, occ.name);
            rv.setTextViewText(R.id.w_days, Occasions.until(occ, nowMs, look));
            // The time-left text goes in the days slot at 34 sp, scaled by K.
            size(rv, R.id.w_days, 34);
            rv.setViewVisibility(R.id.w_unit, View.GONE);
            rv.setViewVisibility(R.id.w_until, View.GONE);
            rv.setTextViewText(R.id.w_date, Occasions.shortDate(occ.date, look));
        } else {
            rv.setTextViewText(R.id.w_title, occ.name);
            // Example: days = 12 shows "12" with the unit from Occasions.dayUnit, plus the date
            // with its weekday.
            rv.setTextViewText(R.id.w_days, Prayer.num(occ.days, look));
            rv.setTextViewText(R.id.w_unit, Occasions.dayUnit(occ.days, look.arabic));
            rv.setTextViewText(R.id.w_until, Occasions.until(occ, nowMs, look));
            rv.setTextViewText(R.id.w_date, Occasions.shortDate(occ.date, look)
                + " · " + Prayer.weekday(look, occ.date));
        }
        color(rv, m.accent, R.id.w_title);
        color(rv, m.ink, R.id.w_days, R.id.w_until);
        color(rv, m.ink2, R.id.w_unit, R.id.w_date);
        plain(ctx, rv, m, dp);
        rv.setOnClickPendingIntent(R.id.w_root, open(ctx, "/islam/calendar/"));
        return rv;
    }

    /** Colours of a minimalist face, from its "mode" setting. */
    static final class Min {
        final Look look;
        final boolean shadow;
        final boolean dark;
        /**
         * bg and stroke feed plain(); ink is the main text colour and ink2 the secondary one.
         */
        final int bg;
        final int stroke;
        final int ink;
        final int ink2;
        final int accent;

        Min(Look look, JSONObject cfg) {
            this.look = look;
            String mode = cfg.optString("mode", "auto");
            boolean clear = "clear".equals(mode);
            boolean blur = "blur".equals(mode);
            boolean tint = "tint".equals(mode);
            // the see-through modes draw their text with a shadow
            shadow = clear || blur || tint;
            // && binds tighter than ||, so the see-through modes and "dark" are always dark,
            // "light" never is, and any other mode, "auto" included, follows look.night.
            dark = shadow || "dark".equals(mode) || !"light".equals(mode) && look.night;
            int acc = look.accentBright();
            if (clear) {
                // Zero fill and zero edge make plain() draw nothing, leaving the widget
                // see-through.
                bg = 0;
                stroke = 0;
                ink = 0xFFFFFFFF;
                ink2 = 0xCCFFFFFF;
                accent = acc;
            } else if (blur) {
                // Blur uses a translucent black fill, more opaque at night, with a faint white
                // edge.
                bg = look.night ? 0x66000000 : 0x47000000;
                stroke = 0x40FFFFFF;
                ink = 0xFFFFFFFF;
                ink2 = 0xCCFFFFFF;
                accent = acc;
            } else if (tint) {
                // Tint derives every colour from the bright accent at fixed alpha levels, for
                // example an 18% fill and an 85% ink.
                bg = Look.withAlpha(acc, 0.18f);
                stroke = Look.withAlpha(acc, 0.3f);
                ink = Look.withAlpha(acc, 0.85f);
                ink2 = Look.withAlpha(acc, 0.7f);
                accent = acc;
            } else {
                // The solid modes are opaque black-on-white or white-on-dark, with no edge.
                bg = dark ? 0xFF1C1C1E : 0xFFFFFFFF;
                stroke = 0;
                ink = dark ? 0xFFFFFFFF : 0xFF000000;
                ink2 = dark ? 0x8CFFFFFF : 0x80000000;
                // On light solid faces the accent switches to accentDeep; dark faces keep the
                // bright accent.
                accent = dark ? acc : look.accentDeep();
            }
        }
    }

}
