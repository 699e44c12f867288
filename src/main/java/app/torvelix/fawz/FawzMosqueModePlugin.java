/*
 * Exposes Mosque mode to JS by passing each call on to the static MosqueMode helpers. The state is
 * refreshed when the plugin loads, whenever the app resumes and before each status read.
 * Scheduling replaces any earlier windows, and permission checks report separate flags for DND
 * access, exact timing and notifications.
 */
package app.torvelix.fawz;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

/** Capacitor bridge for notification-policy Mosque mode windows. */
@CapacitorPlugin(name = "FawzMosqueMode")
public class FawzMosqueModePlugin extends Plugin {

    @Override public void load() { MosqueMode.refresh(getContext()); }
    @Override protected void handleOnResume() { MosqueMode.refresh(getContext()); }

    @PluginMethod public void isSupported(PluginCall call) {
        JSObject result = new JSObject();
        // Always reports supported; whether it can act depends on the permissions hasAccess
        // reports.
        result.put("supported", true);
        call.resolve(result);
    }

    @PluginMethod public void hasAccess(PluginCall call) {
        Context context = getContext();
        JSObject result = new JSObject();
        result.put("granted", MosqueMode.access(context));
        result.put("exact", MosqueMode.exact(context));
        result.put("notifications", MosqueMode.notifications(context));
        call.resolve(result);
    }

    /** Opens the system settings screen where the user grants Do Not
     *  Disturb access. */
    @PluginMethod public void openAccess(PluginCall call) {
        try {
            // Failure to start the settings screen, such as no activity handling the intent,
            // rejects the call instead of crashing.
            getActivity().startActivity(new Intent(
                    Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
            call.resolve();
        } catch (RuntimeException e) {
            call.reject("Could not open Do Not Disturb access", e);
        }
    }

    @PluginMethod public void schedule(PluginCall call) {
        JSONArray windows = call.getArray("windows");
        if (windows == null) { call.reject("windows must be an array"); return; }
        try {
            // Level defaults to priority and language to ar; the resolved count is whatever
            // MosqueMode.replace returns.
            int count = MosqueMode.replace(getContext(), windows, call.getString("level", "priority"),
                    call.getString("lang", "ar"));
            JSObject result = new JSObject(); result.put("count", count); call.resolve(result);
        } catch (Exception e) {
            // Any exception's message is passed straight to JS as the rejection message.
            call.reject(e.getMessage(), e);
        }
    }

    @PluginMethod public void cancelAll(PluginCall call) {
        MosqueMode.cancelAll(getContext()); call.resolve();
    }

    @PluginMethod public void status(PluginCall call) {
        try {
            // Refreshes first so the reported status reflects the current time rather than the
            // last refresh.
            MosqueMode.refresh(getContext());
            call.resolve(JSObject.fromJSONObject(MosqueMode.status(getContext())));
        }
        catch (Exception e) { call.reject("Could not read Mosque mode status", e); }
    }

    @PluginMethod public void endNow(PluginCall call) {
        MosqueMode.endNow(getContext()); call.resolve();
    }
}
