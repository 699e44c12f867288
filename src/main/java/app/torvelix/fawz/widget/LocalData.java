/*
 * Validates the locally stored personal widget content and display settings, and strips Arabic
 * diacritics from text at display time. sanitize builds a fresh object from the input, keeping
 * only recognised shapes for each section; integer, day and plain act as its validators. display
 * reads the saved object through WData, decides per kind whether marks are shown, and when they
 * are hidden, leaves any text between the ornate parentheses U+FD3F and U+FD3E intact.
 */
package app.torvelix.fawz.widget;

import android.content.Context;

import java.text.Normalizer;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** المحتوى الشخصي للأدوات وإعدادات العرض المحلية: تنقية ما يُحفظ،
 *  وإخفاء التشكيل عند العرض */
final class LocalData {

    private LocalData() {
    }

    /**
     * The routine checks; sanitize always writes all seven, defaulting each to false.
     */
    static final String[] CHECKS = {"fajr", "dhuhr", "asr", "maghrib", "isha", "quran", "dhikr"};

    static boolean integer(JSONObject o, String k, long lo, long hi) {
        Object x = o.opt(k);
        if (!(x instanceof Number)) return false;
        double n = ((Number) x).doubleValue();
        // True only for a JSON number with no fractional part within [lo, hi]; e.g. 3.0 passes for
        // 0..98, while 3.5, NaN or the string "3" fail.
        return !Double.isNaN(n) && !Double.isInfinite(n) && n == Math.floor(n) && n >= lo && n <= hi;
    }

    static boolean day(String s) {
        if (s == null || !s.matches("[12][0-9]{3}-[01][0-9]-[0-3][0-9]")) return false;
        try {
            Calendar c = Calendar.getInstance();
            c.clear();
            // The regex admits month 19 or day 39; non-lenient mode makes out-of-range fields such
            // as 2023-02-30 throw instead of rolling over into March.
            c.setLenient(false);
            c.set(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(5, 7)) - 1,
                    Integer.parseInt(s.substring(8, 10)));
            // The check only takes effect when fields are computed, and this call forces that.
            c.getTimeInMillis();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static JSONObject object(JSONObject in, String key) {
        JSONObject o = in.optJSONObject(key);
        // Never returns null; a missing or non-object key gives a new empty object that is not
        // attached to in.
        return o != null ? o : new JSONObject();
    }

    /** يحفظ الأشكال المعروفة فقط ويسقط كل ما عداها */
    static JSONObject sanitize(Context ctx, JSONObject in) {
        JSONObject out = new JSONObject();
        try {
            // The version marker is written on every call.
            out.put("v", 1);
            /* إظهار التشكيل عامةً */
            if (in.opt("showDiacritics") instanceof Boolean) {
                out.put("showDiacritics", in.optBoolean("showDiacritics"));
            }
            /* إظهار التشكيل لكل نوع أداة على حدة */
            JSONObject inDisplay = in.optJSONObject("display");
            JSONObject displayOut = new JSONObject();
            // Per-kind flags are kept only for kinds in KindPrefs.KINDS and only as real booleans;
            // display is written even when empty.
            for (String key : KindPrefs.KINDS) {
                JSONObject src = inDisplay == null ? null : inDisplay.optJSONObject(key);
                if (src != null && src.opt("showDiacritics") instanceof Boolean) {
                    displayOut.put(key, new JSONObject().put("showDiacritics",
                            src.optBoolean("showDiacritics")));
                }
            }
            out.put("display", displayOut);
            JSONObject personal = in.optJSONObject("personal");
            if (personal != null) {
                String type = personal.optString("type", "");
                String key = personal.optString("verse", "");
                // A verse or dua key is kept only if ExtraContent resolves it, and type must
                // match, so at most one branch writes personal.
                if ("verse".equals(type) && ExtraContent.verse(ctx, key) != null) {
                    out.put("personal", new JSONObject().put("type", "verse").put("verse", key));
                }
                key = personal.optString("dua", "");
                if ("dua".equals(type) && ExtraContent.dua(ctx, key) != null) {
                    out.put("personal", new JSONObject().put("type", "dua").put("dua", key));
                }
                // The text type is always kept; non-string values become empty, text is capped at
                // 280 code points and the title at 40.
                if ("text".equals(type)) {
                    String text = plain(personal.opt("text"), 280);
                    String title = plain(personal.opt("title"), 40);
                    out.put("personal", new JSONObject().put("type", "text")
                            .put("text", text).put("title", title));
                }
            }
            JSONObject names = in.optJSONObject("names");
            // Accepts whole-number indexes from 0 to 98 inclusive.
            if (names != null && integer(names, "index", 0, 98)) {
                out.put("names", new JSONObject().put("index", names.optInt("index")));
            }

            JSONObject monthcalendar = in.optJSONObject("monthcalendar");
            if (monthcalendar != null
                    && ("hijri".equals(monthcalendar.optString("system"))
                    || "gregorian".equals(monthcalendar.optString("system")))) {
                out.put("monthcalendar", new JSONObject().put("system",
                        monthcalendar.optString("system")));
            }
            JSONObject routine = in.optJSONObject("routine");
            // The day may be empty or a valid date; checks are rebuilt so exactly the CHECKS keys
            // appear.
            if (routine != null && (routine.optString("day").isEmpty() || day(routine.optString("day")))) {
                JSONObject checks = new JSONObject();
                JSONObject src = routine.optJSONObject("checks");
                for (String k : CHECKS) {
                    checks.put(k, src != null && src.opt(k) instanceof Boolean && src.optBoolean(k));
                }
                out.put("routine", new JSONObject().put("day", routine.optString("day")).put("checks", checks));
            }
            JSONObject wudu = in.optJSONObject("wudu");
            if (wudu != null) {
                String state = wudu.optString("state", "");
                // state must be unknown, yes or no, and at must be a whole number in range; at 0
                // forces state to unknown.
                if (("unknown".equals(state) || "yes".equals(state) || "no".equals(state))
                        && integer(wudu, "at", 0, 4102444800000L)) {
                    if (wudu.optLong("at") == 0) state = "unknown";
                    JSONObject v = new JSONObject().put("state", state);
                    if (integer(wudu, "at", 0, 4102444800000L)) v.put("at", wudu.optLong("at"));
                    out.put("wudu", v);
                }
            }
            JSONObject goal = in.optJSONObject("readinggoal");
            if (goal != null && (goal.optString("day").isEmpty() || day(goal.optString("day")))
                    && integer(goal, "target", 1, 100) && integer(goal, "done", 0, 100)) {
                out.put("readinggoal", new JSONObject().put("day", goal.optString("day"))
                        .put("target", goal.optInt("target")).put("done", goal.optInt("done")));
            }
        } catch (Exception e) {
            // يُعاد ما جُمع حتى الآن
        }
        // On any exception, the sections gathered so far are returned.
        return out;
    }

    static String plain(Object value, int max) {
        if (!(value instanceof String)) return "";
        // Strips control characters except newline and tab, then trims; the cap counts code
        // points, so a surrogate pair is never split.
        String text = ((String) value).replaceAll("[\\p{Cc}&&[^\\n\\t]]", "").trim();
        int count = text.codePointCount(0, text.length());
        return count > max ? text.substring(0, text.offsetByCodePoints(0, max)) : text;
    }

    /** يُخفي التشكيل ما لم يُفعَّل إظهاره لهذا النوع (أو عامةً إن لم يُحدَّد
     *  للنوع)، ويُبقي ما بين أقواس الآيات كما هو */
    static String display(Context ctx, String kind, String text) {
        JSONObject local = WData.json(ctx, WData.K_LOCAL);
        JSONObject kinds = local.optJSONObject("display");
        JSONObject kindCfg = kinds == null ? null : kinds.optJSONObject(kind);
        // A per-kind boolean wins; otherwise the global flag applies, defaulting to false, so
        // marks are hidden unless enabled.
        boolean switchOn = kindCfg != null && kindCfg.opt("showDiacritics") instanceof Boolean
                ? kindCfg.optBoolean("showDiacritics")
                : local.optBoolean("showDiacritics", false);
        if (switchOn) return text;
        // The lazy match pairs each U+FD3F with the nearest following U+FD3E, including across
        // newlines; an unclosed bracket matches nothing and its text is stripped.
        Matcher m = Pattern.compile("\uFD3F[\\s\\S]*?\uFD3E").matcher(text);
        StringBuilder out = new StringBuilder();
        int at = 0;
        while (m.find()) {
            out.append(stripMarks(text.substring(at, m.start())));
            out.append(m.group());
            at = m.end();
        }
        // Strips the text after the last bracketed span, or the whole text if there was none.
        out.append(stripMarks(text.substring(at)));
        return out.toString();
    }

    static String stripMarks(String text) {
        // The text is normalised to NFC first, then the listed mark ranges are deleted, leaving
        // the base letters.
        return Normalizer.normalize(text, Normalizer.Form.NFC)
                .replaceAll("[\\u0610-\\u061A\\u064B-\\u065F\\u0670\\u06D6-\\u06ED\\u08D3-\\u08FF]", "");
    }
}
