/*
 * Connects the web app, through Capacitor calls, to the home-screen widgets, the lock-screen
 * notice and the app shortcuts. Each setter checks and trims the incoming JSON, merges it into
 * JSON stored through WData under its key and compares the stored text before and after. Prayer
 * settings and widget data refresh the widgets with Widgets.updateAll only when that text changed,
 * while photo saves and reloads always refresh them. Widget-open intents go the other way, turned
 * into a navigation script run in the WebView. Tasbih state is shared with takeTasbihTaps under
 * one class-wide lock, so merging new state and draining queued taps never interleave.
 */
package app.torvelix.fawz.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;
import android.webkit.WebView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "FawzIslam")
public class FawzWidgetsPlugin extends Plugin {

    // Accepted prayer calculation methods and high-latitude rules.
    private static final String[] METHODS = {
            "Dubai", "UmmAlQura", "MuslimWorldLeague", "Egyptian", "Karachi", "Kuwait", "Qatar",
            "Singapore", "Turkey", "NorthAmerica", "MoonsightingCommittee", "Tehran"
    };
    /**
     * Entries are lowercase because setPrayerSettings lowercases the incoming value before
     * matching it here.
     */
    private static final String[] HIGH_LAT = {"auto", "middleofthenight", "seventhofthenight", "twilightangle"};

    /**
     * Exact, case-sensitive linear match; a null value never matches because String.equals(null)
     * is false.
     */
    private static boolean in(String v, String... set) {
        for (String s : set) if (s.equals(v)) return true;
        return false;
    }

    @Override
    public void load() {
        // Handles the intent that started the activity, for a cold start from a widget;
        // getActivity() may be null at this point, and openFromIntent ignores a null intent.
        openFromIntent(getActivity() == null ? null : getActivity().getIntent());
        // Shortcuts are published here at startup and again in setPrayerSettings when settings
        // change.
        Tools.publishAppShortcuts(getContext());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // Covers intents delivered to an activity that is already running, which load() never
        // sees.
        super.handleOnNewIntent(intent);
        openFromIntent(intent);
    }

    // Forwards the in-app path of a WIDGET_OPEN intent to the web app.
    private void openFromIntent(Intent intent) {
        if (intent == null || !Render.ACTION_OPEN.equals(intent.getAction())) return;
        String path = intent.getStringExtra(Render.EXTRA_PATH);
        intent.removeExtra(Render.EXTRA_PATH); // consume the extra so it is handled only once
        if (path == null) return;
        // Only accept paths the widgets themselves produce or plain in-app routes,
        // so an intent extra cannot navigate the WebView elsewhere.
        boolean internal = false;
        // Accepts only an exact match with one of the edit or full paths each widget kind
        // produces.
        for (String k : KindPrefs.KINDS) {
            if (ExtraRender.edit(k).equals(path) || ExtraRender.full(k).equals(path)) internal = true;
        }
        // Only kind clock or dhikr with full=1 match, and ci and zi are capped at four digits so
        // parseInt cannot overflow; e.g. "/islam/widgets/?kind=dhikr&full=1&ci=3&zi=12" passes 3
        // and 12 to dhikrIdentity, which must confirm the pair.
        Matcher pt = Pattern
                .compile("^/islam/widgets/\\?kind=(clock|dhikr)&full=1&ci=([0-9]{1,4})&zi=([0-9]{1,4})$")
                .matcher(path);
        if (pt.matches() && ExtraRender.dhikrIdentity(getContext(),
                Integer.parseInt(pt.group(2)), Integer.parseInt(pt.group(3)))) internal = true;
        // Other paths must look like "/islam/" plus lowercase letters and a trailing slash, with
        // an optional hash of word characters, colons or hyphens; "/islam/quran/#s:2" passes,
        // "/islam/quran" and "/islam/quran/?x=1" do not.
        if (!internal && !path.matches("^/islam/[a-z]+/(#[\\w:-]+)?$")) return;
        // Resolution runs after the check, so the check applies to the path exactly as the intent
        // carried it.
        path = Tools.resolve(getContext(), path);
        WebView webView = bridge == null ? null : bridge.getWebView();
        if (webView == null) return;
        // The script navigates only when the current path, search and hash differ from p, and also
        // skips when pathname plus '/' equals p, so "/islam/quran" is not reloaded for
        // "/islam/quran/"; JSONObject.quote escapes the path into a JS string literal.
        final String js = "(function(p){var h=location.pathname+location.search+location.hash;if(h!==p&&location.pathname+'/'!==p)location.href=p})("
                + JSONObject.quote(path) + ")";
        // post runs the script on the WebView's thread; the delayed second run does nothing if the
        // first one already put location at p.
        webView.post(() -> webView.evaluateJavascript(js, null));
        // Retry once later in case the page was not ready for the first attempt.
        webView.postDelayed(() -> webView.evaluateJavascript(js, null), 1500);
    }

    // ---- Prayer settings ----
    // Only these fields are accepted and each one is validated; an out-of-range
    // location is rejected rather than stored.
    @PluginMethod
    public void setPrayerSettings(PluginCall call) {
        Context context = getContext();
        // The stored object is edited in place, and its text from before the edits is kept so that
        // a changed flag can be computed at the end.
        JSONObject settings = WData.json(context, WData.K_SETTINGS);
        String before = settings.toString();
        try {
            // Coordinates change only when both arrive; bounds are inclusive, so latitude 90 is
            // kept and 90.1 rejects the call before anything is saved.
            Double latitude = call.getDouble("latitude");
            Double longitude = call.getDouble("longitude");
            if (latitude != null && longitude != null) {
                if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
                    call.reject("Invalid location.", "INVALID_REQUEST");
                    return;
                }
                settings.put("latitude", latitude).put("longitude", longitude);
            }
            String placeName = call.getString("placeName");
            if (placeName != null) {
                // Trimmed first, then cut to 80 characters.
                settings.put("placeName",
                        placeName.trim().length() > 80 ? placeName.trim().substring(0, 80) : placeName.trim());
            }
            String method = call.getString("method");
            // "UAE" is treated as an alias and checked as "Dubai".
            if ("UAE".equals(method)) method = "Dubai";
            if (method != null) {
                if (!in(method, METHODS)) {
                    call.reject("Invalid method.", "INVALID_REQUEST");
                    return;
                }
                settings.put("method", method);
            }
            String madhab = call.getString("madhab");
            // Unlike method, these fields are normalized instead of rejected: anything but
            // "hanafi" becomes "shafi", and clock, language and digits fall back the same way.
            if (madhab != null) settings.put("madhab", "hanafi".equals(madhab) ? "hanafi" : "shafi");
            String highLatitude = call.getString("highLatitude");
            if (highLatitude != null)
                settings.put("highLatitude", in(highLatitude.toLowerCase(), HIGH_LAT) ? highLatitude.toLowerCase() : "auto");
            String clock = call.getString("clock");
            if (clock != null) settings.put("clock", in(clock, "12", "24") ? clock : "auto");
            String language = call.getString("language");
            if (language != null) settings.put("language", "en".equals(language) ? "en" : "ar");
            String digits = call.getString("digits");
            if (digits != null) settings.put("digits", "arabic".equals(digits) ? "arabic" : "latin");
            // Per-prayer offsets in minutes, clamped to ±60; only known prayer keys are kept.
            JSObject adjustments = call.getObject("adjustments");
            // The whole object is rebuilt, so a partial payload such as {fajr: 90} stores fajr 60
            // and resets every other prayer to 0.
            if (adjustments != null) {
                JSONObject clean = new JSONObject();
                for (String p : WData.PRAYER_KEYS) {
                    clean.put(p, Math.max(-60, Math.min(60, adjustments.optInt(p, 0))));
                }
                settings.put("adjustments", clean);
            }
            // Iqama offsets in minutes, clamped to 0..90; jumua must be HH:mm or empty.
            JSObject iqama = call.getObject("iqama");
            if (iqama != null) {
                JSONObject clean = new JSONObject();
                // The iqama switch counts as on when the flag is absent.
                clean.put("on", iqama.optBoolean("on", true));
                for (String p : new String[] {"fajr", "dhuhr", "asr", "maghrib", "isha"}) {
                    clean.put(p, Math.max(0, Math.min(90, iqama.optInt(p, 0))));
                }
                String j = iqama.optString("jumua", "");
                // "13:30" is kept; "24:00" or "9:30" is stored as "".
                clean.put("jumua", j.matches("([01]\\d|2[0-3]):[0-5]\\d") ? j : "");
                settings.put("iqama", clean);
            }
            // Official timetable: an empty result after cleaning clears it.
            String officialRaw = call.getString("official");
            if (officialRaw != null) {
                String cleaned = WData.cleanOfficial(officialRaw);
                if (cleaned.isEmpty()) settings.remove("official");
                else settings.put("official", cleaned);
            }
        } catch (Exception e) {
            call.reject("Invalid settings.", "INVALID_REQUEST");
            return;
        }
        // Text comparison means resending identical values saves nothing and triggers no refresh.
        boolean changed = !before.equals(settings.toString());
        if (changed) {
            // Saved before updateAll, which takes only the context, and before shortcuts are
            // republished.
            WData.put(context, WData.K_SETTINGS, settings);
            Widgets.updateAll(context);
            Tools.publishAppShortcuts(context);
        }
        JSObject result = new JSObject();
        result.put("changed", changed);
        call.resolve(result);
    }

    @PluginMethod
    public void getPrayerSettings(PluginCall call) {
        try {
            // A read or conversion failure resolves with an empty object instead of rejecting.
            call.resolve(JSObject.fromJSONObject(WData.json(getContext(), "settings")));
        } catch (Exception e) {
            call.resolve(new JSObject());
        }
    }

    // ---- Widget data ----
    // Stores the sanitized prefs, local state, reading/streak/hifz progress and
    // tasbih state sent by the web app; widgets are refreshed only on change.
    @PluginMethod
    public void setWidgetData(PluginCall call) {
        Context context = getContext();
        boolean changed = false;
        try {
            JSObject prefs = call.getObject("prefs");
            if (prefs != null) {
                JSONObject stored = WData.json(context, WData.K_PREFS);
                String before = stored.toString();
                String theme = prefs.optString("theme");
                // Each field is replaced only by a value from its allowed list; anything else
                // leaves the stored value in place.
                if (in(theme, Look.THEMES)) stored.put("theme", theme);
                String image = prefs.optString("image");
                if (in(image, Look.IMAGES)) stored.put("image", image);
                String accent = prefs.optString("accent");
                if (in(accent, Look.ACCENTS)) stored.put("accent", accent);
                String digits = prefs.optString("digits");
                if (in(digits, "latin", "arabic")) stored.put("digits", digits);
                // Per-kind settings, sanitized by KindPrefs.sanitize.
                if (prefs.has("kinds")) {
                    // The inner try keeps a bad kinds payload from rejecting the rest of the call.
                    try {
                        stored.put("kinds", KindPrefs.sanitize(prefs.getJSONObject("kinds")));
                    } catch (Exception ignored) {
                        // malformed payload: leave the stored kinds untouched
                    }
                }
                if (!before.equals(stored.toString())) {
                    WData.put(context, WData.K_PREFS, stored);
                    changed = true;
                }
            }
            JSObject local = call.getObject("local");
            if (local != null) {
                JSONObject clean = LocalData.sanitize(context, local);
                // The sanitized local object replaces the stored one whole when its text differs.
                if (!clean.toString().equals(WData.json(context, WData.K_LOCAL).toString())) {
                    WData.put(context, WData.K_LOCAL, clean);
                    changed = true;
                }
            }
            // Quran, streak and hifz edits share this one read and are saved together once.
            JSONObject progress = WData.json(context, WData.K_PROGRESS);
            String progressBefore = progress.toString();
            JSObject quran = call.getObject("quran");
            if (quran != null) {
                int surah = quran.optInt("s"), ayah = quran.optInt("a");
                // Surah and ayah are only range-checked separately; an out-of-range pair is
                // dropped while quranAt can still be stored.
                if (surah >= 1 && surah <= 114 && ayah >= 1 && ayah <= 286)
                    progress.put("quranSurah", surah).put("quranAyah", ayah);
                if (quran.has("at")) progress.put("quranAt", quran.optDouble("at"));
            }
            JSObject streak = call.getObject("streak");
            if (streak != null) {
                JSONArray days = streak.optJSONArray("days");
                if (days != null) {
                    JSONArray clean = new JSONArray();
                    // Keeps at most the last 400 entries, e.g. 450 sent keeps indices 50 to 449,
                    // then drops keys dayNumberOfKey cannot parse, so fewer may remain.
                    for (int i = Math.max(0, days.length() - 400); i < days.length(); i++) {
                        String k = days.optString(i);
                        if (WData.dayNumberOfKey(k) != Long.MIN_VALUE) clean.put(k);
                    }
                    progress.put("streakDays", clean);
                }
                if (streak.has("best")) progress.put("streakBest", Math.max(0, Math.min(100000, streak.optInt("best"))));
            }
            JSObject hifz = call.getObject("hifz");
            if (hifz != null) {
                JSONArray days = hifz.optJSONArray("days");
                if (days != null) {
                    JSONArray clean = new JSONArray();
                    // Same 400-entry window, but values are read with optLong, so a non-number
                    // becomes 0 rather than being dropped.
                    for (int i = Math.max(0, days.length() - 400); i < days.length(); i++) clean.put(days.optLong(i));
                    progress.put("hifzDays", clean);
                }
                if (hifz.has("ayahs")) progress.put("hifzAyahs", Math.max(0, Math.min(6236, hifz.optInt("ayahs"))));
                if (hifz.has("pages")) progress.put("hifzPages", Math.max(0, Math.min(604, hifz.optInt("pages"))));
            }
            if (!progressBefore.equals(progress.toString())) {
                WData.put(context, WData.K_PROGRESS, progress);
                changed = true;
            }
            JSObject tasbih = call.getObject("tasbih");
            // OR-assignment keeps any change already recorded above.
            if (tasbih != null) changed |= setTasbih(context, tasbih);
        } catch (Exception e) {
            call.reject("Invalid data.", "INVALID_REQUEST");
            return;
        }
        if (changed) Widgets.updateAll(context);
        JSObject result = new JSObject();
        result.put("changed", changed);
        call.resolve(result);
    }

    // Merges the web app's tasbih state (items, selection, continual flag, current
    // counts and today's totals) into the stored state; returns whether it changed.
    private static synchronized boolean setTasbih(Context context, JSObject t) throws Exception {
        JSONObject data = WData.tasbih(context);
        String before = data.toString();
        JSONArray items = t.optJSONArray("items");
        if (items != null) {
            JSONArray clean = new JSONArray();
            // Only the first 50 entries are read; blank id or text skips an entry, id is cut to 40
            // and text to 200 characters, and target defaults to 33 within 1..100000, so a target
            // of 0 becomes 1.
            for (int i = 0; i < Math.min(50, items.length()); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                String id = it.optString("id").trim(), txt = it.optString("t").trim();
                if (id.isEmpty() || txt.isEmpty()) continue;
                clean.put(new JSONObject()
                        .put("id", id.length() > 40 ? id.substring(0, 40) : id)
                        .put("t", txt.length() > 200 ? txt.substring(0, 200) : txt)
                        .put("target", Math.max(1, Math.min(100000, it.optInt("target", 33)))));
            }
            // A list that cleans down to nothing leaves the stored items untouched.
            if (clean.length() > 0) data.put("items", clean);
        }
        if (t.has("sel")) data.put("sel", t.optString("sel"));
        if (t.has("cont")) data.put("cont", t.optBoolean("cont", true));
        JSONObject cur = t.optJSONObject("cur");
        if (cur != null) {
            JSONObject clean = new JSONObject();
            // Each id becomes a [c, r] pair with negatives raised to 0; non-object entries are
            // dropped and the stored cur is replaced entirely.
            for (Iterator<String> it = cur.keys(); it.hasNext();) {
                String id = it.next();
                JSONObject o = cur.optJSONObject(id);
                if (o != null)
                    clean.put(id, new JSONArray()
                            .put(Math.max(0, o.optInt("c"))).put(Math.max(0, o.optInt("r"))));
            }
            data.put("cur", clean);
        }
        JSONObject today = t.optJSONObject("today");
        if (today != null) {
            JSONObject clean = new JSONObject();
            for (Iterator<String> it = today.keys(); it.hasNext();) {
                String id = it.next();
                clean.put(id, Math.max(0, today.optInt(id)));
            }
            data.put("today", clean);
            // Today's totals are stamped with the current day key whenever they are supplied.
            data.put("todayKey", WData.dayKey(System.currentTimeMillis()));
        }
        // The flags tell replayPending whether cur and today were replaced in this call.
        WData.replayPending(data, cur != null, today != null);
        // Unchanged state is not written back.
        if (before.equals(data.toString())) return false;
        WData.put(context, WData.K_TASBIH, data);
        return true;
    }

    // Hands over the tasbih taps queued by the widgets and clears the queue.
    @PluginMethod
    public void takeTasbihTaps(PluginCall call) {
        JSObject out = new JSObject();
        synchronized (FawzWidgetsPlugin.class) {
            Context context = getContext();
            JSONObject data = WData.tasbih(context);
            try {
                // Queued taps are returned as stored, or as an empty object when there is no
                // queue.
                out.put("taps", JSObject.fromJSONObject(data.optJSONObject("pending") == null
                        ? new JSONObject() : data.optJSONObject("pending")));
                String sel = data.optString("pendingSel", "");
                if (!sel.isEmpty()) out.put("sel", sel);
                // The store is written only when there was something to clear, which avoids a
                // write when the queue is already empty.
                if ((data.optJSONObject("pending") != null && data.optJSONObject("pending").length() > 0)
                        || !sel.isEmpty()) {
                    data.put("pending", new JSONObject());
                    data.remove("pendingSel");
                    WData.put(context, WData.K_TASBIH, data);
                }
            } catch (Exception e) {
                out.put("taps", new JSObject());
            }
        }
        // Resolved outside the lock.
        call.resolve(out);
    }

    // Saves a base64 JPEG sent by the web app as the widget photo, or deletes it on "clear".
    @PluginMethod
    public void setWidgetPhoto(PluginCall call) {
        Context context = getContext();
        File photo = WData.photo(context);
        if (call.getBoolean("clear", false)) {
            // The delete result is ignored; photoVersion is still bumped and widgets refreshed.
            photo.delete();
        } else {
            String b64 = call.getString("jpeg");
            if (b64 == null) b64 = "";
            // Only this exact data-URL prefix is removed; any other prefix goes to the decoder and
            // fails there.
            b64 = b64.replace("data:image/jpeg;base64,", "");
            byte[] bytes;
            try {
                // 4,000,000 base64 characters decode to about 3,000,000 bytes, since every 4
                // characters carry 3 bytes.
                if (b64.length() >= 4000000) throw new IllegalArgumentException();
                bytes = Base64.decode(b64, Base64.DEFAULT);
            } catch (Exception e) {
                bytes = null;
            }
            // Must be a JPEG (starts with FF D8) of a plausible size.
            if (bytes == null || bytes.length < 100
                    || (bytes[0] & 0xff) != 0xff || (bytes[1] & 0xff) != 0xd8) {
                call.reject("Invalid photo.", "INVALID_REQUEST");
                return;
            }
            // Writing to a temporary file and renaming it means a failed write leaves the previous
            // photo in place.
            File tmp = new File(photo.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(bytes);
            } catch (Exception e) {
                call.reject("Could not save.", "UNAVAILABLE");
                return;
            }
            if (!tmp.renameTo(photo)) {
                call.reject("Could not save.", "UNAVAILABLE");
                return;
            }
        }
        // Bump the photo version, then refresh the live widgets.
        try {
            JSONObject prefs = WData.json(context, WData.K_PREFS);
            // Incremented after both saving and clearing; a failure here is ignored and the
            // refresh below still runs.
            prefs.put("photoVersion", prefs.optInt("photoVersion") + 1);
            WData.put(context, WData.K_PREFS, prefs);
        } catch (Exception ignored) {
        }
        Widgets.updateAll(context);
        JSObject result = new JSObject();
        result.put("saved", true);
        call.resolve(result);
    }

    // Re-renders all widgets from the stored data.
    @PluginMethod
    public void reloadWidgets(PluginCall call) {
        Widgets.updateAll(getContext());
        call.resolve();
    }

    // Turns the lock-screen notice on or off, refreshes it and reports the new state.
    @PluginMethod
    public void setLockNotice(PluginCall call) {
        Context context = getContext();
        // A missing "on" defaults to false and turns the notice off; Boolean.TRUE.equals also
        // treats a null as off.
        LockNotice.set(context, Boolean.TRUE.equals(call.getBoolean("on", false)));
        LockNotice.refresh(context);
        Widgets.schedule(context);
        // Resolves this same call with the state read back after the change.
        getLockNotice(call);
    }

    @PluginMethod
    public void getLockNotice(PluginCall call) {
        Context context = getContext();
        JSObject out = new JSObject();
        // Always reported as supported on Android.
        out.put("supported", true);
        out.put("on", LockNotice.on(context));
        out.put("allowed", LockNotice.allowed(context));
        call.resolve(out);
    }

    // ---- Installed widgets ----

    @PluginMethod
    public void getInstalledWidgets(PluginCall call) {
        Context context = getContext();
        JSArray widgets = new JSArray();
        // One entry is added per placed instance of every widget class, with its kind taken from
        // the class.
        for (Class<?> component : Widgets.ALL) {
            for (int id : Widgets.ids(context, component)) {
                JSObject widget = new JSObject();
                widget.put("kind", Widgets.kindOf(component));
                widget.put("id", id);
                widgets.put(widget);
            }
        }
        JSObject out = new JSObject();
        out.put("widgets", widgets);
        out.put("platform", "android");
        // Pinning needs API 26 and a launcher that supports it.
        JSArray supported = new JSArray();
        for (String k : KindPrefs.KINDS) supported.put(k);
        out.put("supportedKinds", supported);
        // The API check short-circuits, so isRequestPinAppWidgetSupported, which first appeared in
        // API 26, is never called on older systems.
        boolean canPin = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported();
        out.put("canPin", canPin);
        call.resolve(out);
    }

    // Asks the launcher to pin a widget: "shortcuts" or one of KindPrefs.KINDS.
    @PluginMethod
    public void pinWidget(PluginCall call) {
        Context context = getContext();
        // Defaults to "next" when the caller gives no kind.
        String kind = call.getString("kind", "next");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.reject("Not supported.", "UNAVAILABLE");
            return;
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (!manager.isRequestPinAppWidgetSupported()) {
            call.reject("Not supported.", "UNAVAILABLE");
            return;
        }
        // "shortcuts" is accepted in addition to the kinds in KindPrefs.KINDS.
        boolean known = "shortcuts".equals(kind);
        for (String k : KindPrefs.KINDS) if (k.equals(kind)) known = true;
        if (!known) {
            call.reject("Unknown widget kind.", "INVALID_REQUEST");
            return;
        }
        // No extras or success callback are passed; the returned flag only says the launcher
        // accepted the request, not that the user placed the widget.
        boolean requested = manager.requestPinAppWidget(new ComponentName(context, Widgets.classOf(kind)), null, null);
        JSObject result = new JSObject();
        result.put("requested", requested);
        call.resolve(result);
    }
}
