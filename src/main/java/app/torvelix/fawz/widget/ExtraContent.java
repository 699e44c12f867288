/*
 * Looks up verses, duas and names from a second JSON raw resource, cached once per process. Data
 * whose "v" field isn't 1 is replaced by an empty object, so every lookup then returns null.
 */
package app.torvelix.fawz.widget;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class ExtraContent {
    private static JSONObject data;

    private ExtraContent() {}

    static synchronized JSONObject get(Context context) {
        // A read or parse failure also caches an empty object, so loading is tried only once.
        if (data != null) {
            return data;
        }
        try {
            int id = context.getResources().getIdentifier(
                    "fawz_extra_content", "raw", context.getPackageName());
            try (InputStream in = context.getResources().openRawResource(id)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[16_384];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                data = new JSONObject(out.toString("UTF-8"));
                if (data.optInt("v") != 1) {
                    data = new JSONObject();
                }
            }
        } catch (Exception ignored) {
            data = new JSONObject();
        }
        return data;
    }

    static JSONObject verse(Context context, String reference) {
        JSONObject ayahs = get(context).optJSONObject("ayahs");
        // Accepts one to three digits, a colon and one to three digits, and only string values.
        // The result wraps the text together with its reference.
        if (reference == null || !reference.matches("[0-9]{1,3}:[0-9]{1,3}")
                || ayahs == null || !(ayahs.opt(reference) instanceof String)) {
            return null;
        }
        try {
            return new JSONObject()
                    .put("text", ayahs.optString(reference))
                    .put("reference", reference);
        } catch (Exception ignored) {
            return null;
        }
    }

    static JSONObject dua(Context context, String reference) {
        JSONObject duas = get(context).optJSONObject("duas");
        // Keys must be "h:" followed by one to eight digits.
        return reference == null || !reference.matches("h:[0-9]{1,8}")
                || duas == null ? null : duas.optJSONObject(reference);
    }

    static JSONObject name(Context context, int number) {
        JSONArray names = get(context).optJSONArray("names");
        // Accepts numbers 0 to 98 only; past the array's end, optJSONObject also gives null.
        return names == null || number < 0 || number >= 99
                ? null : names.optJSONObject(number);
    }
}
