package app.torvelix.fawz;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;

/**
 * App-icon picker over launcher activity-aliases, one per icon.  A chosen
 * icon is stored as pending and applied in handleOnStop, when the app leaves
 * the foreground.  Green counts as enabled while its component is still in
 * the default state.
 */
@CapacitorPlugin(name = "FawzIcon")
public class FawzIconPlugin extends Plugin {

    /**
     * KEYS and ALIASES are parallel arrays: index i is the same icon in both. DEF must stay the
     * index of green.
     */
    private static final String[] KEYS = { "cream", "dark", "black", "green" };
    private static final String[] ALIASES = { ".IconCream", ".IconDark", ".IconBlack", ".IconGreen" };
    private static final int DEF = 3;          // KEYS[3] = green

    private static final String PREFS = "fawz_icon";
    private static final String PENDING = "pending";

    private ComponentName component(int i) {
        return new ComponentName(getContext().getPackageName(),
                "app.torvelix.fawz" + ALIASES[i]);
    }

    private boolean enabled(PackageManager pm, int i) {
        int state = pm.getComponentEnabledSetting(component(i));
        // The DEFAULT state counts as enabled only for green.
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) return i == DEF;
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * Non-green icons are checked first, so an explicitly enabled icon wins over a green that is
     * still on by default. If nothing is enabled, the result is still "green".
     */
    private String current(PackageManager pm) {
        for (int i = 0; i < KEYS.length; i++)
            if (i != DEF && enabled(pm, i)) return KEYS[i];
        // No other icon enabled: green either way.
        return enabled(pm, DEF) ? KEYS[DEF] : "green";
    }

    /** While green is still in the DEFAULT state but another icon is
     *  explicitly enabled, disable green so only that icon stays. */
    private void migrateDefault() {
        try {
            PackageManager pm = getContext().getPackageManager();
            // Only acts while green has never been set explicitly. Once it has any explicit state
            // there is nothing to migrate.
            if (pm.getComponentEnabledSetting(component(DEF))
                    != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) return;
            int enabledAlias = -1;
            for (int i = 0; i < KEYS.length; i++) {
                if (i != DEF && pm.getComponentEnabledSetting(component(i))
                        == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    enabledAlias = i;
                    break;
                }
            }
            // Only green is changed here. Exceptions are swallowed so handleOnStop still reaches
            // applyPending.
            if (enabledAlias >= 0) {
                pm.setComponentEnabledSetting(component(DEF),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                republishShortcuts();
                return;
            }
        } catch (Exception ignored) {}
    }

    
    /** Repaint the launcher long-press shortcuts after a short delay once the
     *  icon components have been switched. */
    private void republishShortcuts() {
        Context app = getContext().getApplicationContext();
        // Runs on the main thread 1500 ms later. The method is found by reflection, and if the
        // class or method is absent the repaint is silently skipped.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                Class<?> tools = Class.forName("app.torvelix.fawz.widget.Tools");
                Method publish = tools.getDeclaredMethod(
                        "publishAppShortcuts", Context.class);
                publish.setAccessible(true);
                publish.invoke(null, app);
            } catch (Throwable ignored) {}
        }, 1500);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static int index(String key) {
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) return i;
        return -1;
    }

    /** Enable the target icon first, then disable all others and repaint the
     *  shortcuts.  Returns false when the target already is the only enabled
     *  icon. */
    private synchronized boolean apply(int index) {
        PackageManager pm = getContext().getPackageManager();
        // anyOther starts true when the target itself is off, so a switch happens even if no other
        // icon is on.
        boolean anyOther = !enabled(pm, index);
        for (int i = 0; i < KEYS.length; i++) if (i != index && enabled(pm, i)) anyOther = true;
        if (!anyOther) return false;                      // already this icon

        // Enabling the target before disabling the rest keeps at least one launcher alias enabled
        // at every step.
        pm.setComponentEnabledSetting(component(index), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        for (int i = 0; i < KEYS.length; i++)
            if (i != index)
                pm.setComponentEnabledSetting(component(i),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
        republishShortcuts();
        return true;
    }

    private void applyPending() {
        try {
            String pending = prefs().getString(PENDING, null);
            if (pending == null) return;
            // Because the key is removed before apply runs, an apply that throws is not retried on
            // later stops.
            prefs().edit().remove(PENDING).apply();            // at-most-once per scheduled change
            int index = index(pending);
            if (index >= 0) apply(index);
        } catch (Exception ignored) {}
    }

    /**
     * migrateDefault runs first, so apply() sees green already disabled when another icon was
     * explicitly on.
     */
    @Override protected void handleOnStop() {
        super.handleOnStop();
        migrateDefault();
        applyPending();
    }

    @PluginMethod
    public void getIcon(PluginCall call) {
        JSObject out = new JSObject();
        try {
            String pending = prefs().getString(PENDING, null);
            // A valid pending choice is reported over the icon in effect, so the picker shows the
            // user's selection before it applies. An unknown pending key falls back to the current
            // icon.
            out.put("icon", pending != null && index(pending) >= 0
                    ? pending : current(getContext().getPackageManager()));
            out.put("supported", true);
        } catch (Exception e) {
            out.put("icon", "green");
            out.put("supported", false);
        }
        call.resolve(out);
    }

    @PluginMethod
    public void setIcon(PluginCall call) {
        String key = call.getString("icon", "green");
        int index = index(key);
        if (index < 0) { call.reject("Unknown icon", "UNKNOWN_ICON"); return; }
        try {
            PackageManager pm = getContext().getPackageManager();
            // Compared with the icon in effect, not the pending one, so picking the current icon
            // drops any pending change.
            boolean changes = !current(pm).equals(key);
            if (changes) prefs().edit().putString(PENDING, key).apply();
            else prefs().edit().remove(PENDING).apply();    // switching back cancels a pending change
            JSObject out = new JSObject();
            out.put("icon", key);
            out.put("changed", changes);
            out.put("pending", changes);                    // applies on next background
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Could not change the icon", "SET_FAILED");
        }
    }
}
