/*
 * Keeps per-widget-kind overrides stored in preferences under kinds.<kind>. sanitize rebuilds
 * incoming JSON, keeping only whitelisted values for each kind. merge later overlays the stored
 * override onto a copy of one widget's config wherever that config is still at its default:
 * appearance values go under the config's own keys, and clock, corner, list and part toggles go
 * under x_ keys. show reads those toggles back. The colour helpers derive brighter or deeper
 * variants of a custom accent parsed by hex, using a weighted luminance to decide whether to
 * change it at all.
 */
package app.torvelix.fawz.widget;

import android.content.Context;

import org.json.JSONObject;

/** الإعدادات الخاصة لكل نوع أداة: غلاف مستقل (ثيم/صورة/نمط/إبراز/حجم نص/
 *  أرقام/نوع ساعة/زاوية/ذكر/مناسبة/إظهار أجزاء)، محفوظة في prefs تحت
 *  kinds.<نوع الأداة>. ما كان في إعداد الأداة على قيمته الافتراضية يأخذ
 *  الإعداد الخاص بدلًا منه */
final class KindPrefs {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private KindPrefs() {
    }

    /** قوائم القيم المسموحة */
    static final String[] KINDS = {"board", "next", "sky", "skyd", "day", "date", "ayah",
            "hadith", "dhikr", "tasbih", "quran", "streak", "mday", "mnext", "mdate",
            "occasion", "prayercalendar", "monthcalendar", "routine", "wudu",
            "personal", "names", "ramadan", "fast", "readinggoal", "hifz", "clock"};
    static final String[] MODES = {"auto", "dark", "light", "clear", "blur", "tint"};
    static final String[] SIZES = {"s", "m", "l", "xl"};
    static final String[] CLOCKS = {"app", "12", "24"};
    static final String[] CORNERS = {"round", "soft", "square"};
    static final String[] DHIKRS = {"auto", "morning", "evening", "sleep", "prayer"};
    static final String[] OCCASIONS = {"auto", "ramadan", "fitr", "arafah", "adha",
            "newYear", "ashura", "white", "monThu"};
    /**
     * PARTS names the visibility toggles: sanitize copies only these from show, and merge turns
     * each present one into an x_<part> key.
     */
    static final String[] PARTS = {"city", "hijri", "countdown", "seconds", "arc", "iqama"};

    /**
     * Exact, case-sensitive linear match; a null v never matches because String.equals(null) is
     * false.
     */
    private static boolean in(String v, String... list) {
        for (String x : list) {
            if (x.equals(v)) return true;
        }
        return false;
    }

    /** ينقّي الإعدادات الخاصة: القيم غير المعترف بها تُحذف */
    static JSONObject sanitize(JSONObject in) {
        JSONObject out = new JSONObject();
        // The output starts empty, so a null input yields an empty object, and only kinds listed
        // in KINDS can ever appear.
        if (in == null) return out;
        try {
            for (String kind : KINDS) {
                JSONObject src = in.optJSONObject(kind);
                if (src == null) continue;
                JSONObject dst = new JSONObject();
                // Each value is copied only when it exactly equals an allowed entry; nothing is
                // trimmed or case-folded.
                String theme = src.optString("theme");
                if (in(theme, Look.THEMES)) dst.put("theme", theme);
                String image = src.optString("image");
                if (in(image, Look.IMAGES)) dst.put("image", image);
                String mode = src.optString("mode");
                if (in(mode, MODES)) dst.put("mode", mode);
                String accent = src.optString("accent");
                if (in(accent, Look.ACCENTS)) {
                    dst.put("accent", accent);
                }
                // A custom accent survives only with a six-digit #hex, stored lowercased, so
                // #1F7A5A becomes #1f7a5a; this runs after the list check and writes accent
                // itself.
                if ("custom".equals(src.optString("accent"))
                        && src.optString("hex").matches("#[0-9a-fA-F]{6}")) {
                    dst.put("accent", "custom");
                    dst.put("hex", src.optString("hex").toLowerCase());
                }
                String size = src.optString("size");
                if (in(size, SIZES)) dst.put("size", size);
                String digits = src.optString("digits");
                if (in(digits, new String[]{"latin", "arabic"})) dst.put("digits", digits);
                String clock = src.optString("clock");
                if (in(clock, CLOCKS)) dst.put("clock", clock);
                String corner = src.optString("corner");
                if (in(corner, CORNERS)) dst.put("corner", corner);
                String dhikr = src.optString("dhikr");
                if (in(dhikr, DHIKRS)) dst.put("dhikr", dhikr);
                String occasion = src.optString("occasion");
                if (in(occasion, OCCASIONS)) dst.put("occasion", occasion);
                // Only 5 or 6 are kept; a missing key reads as 0 and is dropped.
                int list = src.optInt("list", 0);
                if (list == 5 || list == 6) dst.put("list", list);
                JSONObject show = src.optJSONObject("show");
                if (show != null) {
                    JSONObject s = new JSONObject();
                    for (String part : PARTS) {
                        // Only real JSON booleans are copied, so a string "true" is dropped; an
                        // empty show object still yields an empty show entry.
                        if (show.has(part) && show.opt(part) instanceof Boolean) {
                            s.put(part, show.optBoolean(part));
                        }
                    }
                    dst.put("show", s);
                }
                // A kind whose values were all rejected is still stored, as an empty object.
                out.put(kind, dst);
            }
        } catch (Exception e) {
            // يُعاد ما جُمع حتى الآن
        }
        // If anything throws mid-loop, the kinds collected so far are returned.
        return out;
    }

    private static boolean isDefault(JSONObject cfg, String key, String def) {
        String s = cfg.optString(key, def);
        // Missing, empty or equal to def all count as default; e.g. theme absent, "" or "app" all
        // let the kind override apply.
        return s.isEmpty() || def.equals(s);
    }

    /** يدمج الإعدادات الخاصة بنوع الأداة في نسخة من إعداد الأداة حيث يكون
     *  الإعداد على قيمته الافتراضية؛ الساعة والزاوية والقائمة والأجزاء
     *  تُضاف بمفاتيح x_ */
    static JSONObject merge(Context ctx, String kind, JSONObject cfg) {
        JSONObject out;
        try {
            // Round-tripping through a string gives a deep copy, so the caller's cfg is never
            // modified.
            out = cfg == null ? new JSONObject() : new JSONObject(cfg.toString());
        } catch (Exception e) {
            out = new JSONObject();
        }
        try {
            JSONObject all = WData.json(ctx, WData.K_PREFS).optJSONObject("kinds");
            JSONObject mine = all == null ? null : all.optJSONObject(kind);
            // With no stored override for this kind, the unchanged copy is returned.
            if (mine == null) return out;
            if (isDefault(out, "theme", "app") && mine.has("theme")) {
                out.put("theme", mine.optString("theme"));
            }
            if (isDefault(out, "image", "app") && mine.has("image")) {
                out.put("image", mine.optString("image"));
            }
            if (isDefault(out, "digits", "app") && mine.has("digits")) {
                out.put("digits", mine.optString("digits"));
            }
            if (isDefault(out, "accent", "app") && mine.has("accent")) {
                // A custom accent leaves accent untouched and supplies the colour as x_hex in the
                // #rrggbb form that hex parses.
                if ("custom".equals(mine.optString("accent"))) {
                    out.put("x_hex", mine.optString("hex"));
                } else {
                    out.put("accent", mine.optString("accent"));
                }
            }
            // The override key size fills textSize (default m), and below, dhikr fills adhkar.
            if (isDefault(out, "textSize", "m") && mine.has("size")) {
                out.put("textSize", mine.optString("size"));
            }
            if (isDefault(out, "mode", "auto") && mine.has("mode")) {
                out.put("mode", mine.optString("mode"));
            }
            if (isDefault(out, "adhkar", "auto") && mine.has("dhikr")) {
                out.put("adhkar", mine.optString("dhikr"));
            }
            if (isDefault(out, "occasion", "auto") && mine.has("occasion")) {
                out.put("occasion", mine.optString("occasion"));
            }
            // These x_ keys are written whenever the override has them, regardless of the config's
            // values.
            if (mine.has("clock")) out.put("x_clock", mine.optString("clock"));
            if (mine.has("corner")) out.put("x_corner", mine.optString("corner"));
            if (mine.has("list")) out.put("x_list", mine.optInt("list", 6));
            JSONObject show = mine.optJSONObject("show");
            if (show != null) {
                for (String part : PARTS) {
                    // Each part present becomes x_<part>; e.g. show {"seconds":false} gives
                    // x_seconds=false.
                    if (show.has(part)) out.put("x_" + part, show.optBoolean(part, true));
                }
            }
        } catch (Exception e) {
            // يُعاد ما دُمج حتى الآن
        }
        return out;
    }

    /** هل يظهر هذا الجزء؟ (الأصل: يظهر) */
    static boolean show(JSONObject cfg, String part) {
        // A null cfg or a missing x_<part> means shown; only an explicit false hides the part.
        return cfg == null || cfg.optBoolean("x_" + part, true);
    }

    /** نسخة ساطعة من اللون المخصص: الداكن يُرفع نحو الأبيض، والفاتح يبقى كما هو */
    static int customBright(int rgb) {
        // Any alpha in the input is discarded; the results are always opaque.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Colours with luminance of at least 0.35 come back unchanged apart from being made
        // opaque.
        if (lum(r, g, b) >= 0.35) return 0xFF000000 | (rgb & 0xFFFFFF);
        // E.g. black 0x000000 has luminance 0, each channel lifts to 115 (0x73), giving
        // 0xFF737373.
        return 0xFF000000 | (lift(r) << 16) | (lift(g) << 8) | lift(b);
    }

    /** نسخة داكنة من اللون المخصص: الفاتح يُخفض، والداكن يبقى كما هو */
    static int customDeep(int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Luminance up to 0.5 is kept; brighter colours are scaled to 55%, e.g. white 255 becomes
        // round(140.25)=140, giving 0xFF8C8C8C.
        if (lum(r, g, b) <= 0.5) return 0xFF000000 | (rgb & 0xFFFFFF);
        return 0xFF000000 | (Math.round(r * .55f) << 16) | (Math.round(g * .55f) << 8) | Math.round(b * .55f);
    }

    private static double lum(int r, int g, int b) {
        // The weights sum to 1, so the result always lies between 0 and 1.
        return (0.299 * r + 0.587 * g + 0.114 * b) / 255;
    }

    private static int lift(int v) {
        // Moves v 45% of the way toward 255; e.g. 100 gives round(169.75)=170.
        return Math.min(255, Math.round(v + (255 - v) * 0.45f));
    }

    /** #rrggbb إلى لون، وإلا -1 */
    static int hex(String s) {
        // A valid result is at most 0xFFFFFF and never negative, so -1 cannot clash with a real
        // colour.
        if (s == null || !s.matches("#[0-9a-fA-F]{6}")) return -1;
        return Integer.parseInt(s.substring(1), 16);
    }
}
