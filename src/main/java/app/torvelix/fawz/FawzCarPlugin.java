package app.torvelix.fawz;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import app.torvelix.fawz.auto.CarPrefs;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge so the web settings page can see/toggle what Android Auto shows.
 * Turning "on" enables the Auto service component; everything else is a
 * plain SharedPreferences flag.
 */
@CapacitorPlugin(name = "FawzCar")
public class FawzCarPlugin extends Plugin {

  /**
   * The class name must match the Auto service component for the enable and query calls below to
   * reach it.
   */
  private ComponentName auto() {
    return new ComponentName(getContext(), "app.torvelix.fawz.auto.QuranLibraryService");
  }

  private JSObject state() {
    SharedPreferences p = new CarPrefs(getContext()).raw();
    JSObject o = new JSObject();
    o.put("supported", true);
    o.put("name", p.getString("name", ""));
    // "on" defaults OFF, the rest default ON.
    for (String k : CarPrefs.KEYS) {
      o.put(k, k.equals("on") ? p.getBoolean(k, false) : p.getBoolean(k, true));
    }
    boolean live = false;
    try {
      // Only an explicit ENABLED counts. The DEFAULT state reports false even if the service is
      // enabled by default, and lookup errors also leave it false.
      live = getContext().getPackageManager().getComponentEnabledSetting(auto())
        == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    } catch (Exception ignored) {}
    o.put("autoEnabled", live);
    return o;
  }

  @PluginMethod
  public void get(PluginCall call) {
    call.resolve(state());
  }

  @PluginMethod
  public void set(PluginCall call) {
    SharedPreferences.Editor e = new CarPrefs(getContext()).raw().edit();

    String name = call.getString("name");
    if (name != null) {
      // Names are cut to 40 UTF-16 chars.
      e.putString("name", name.length() > 40 ? name.substring(0, 40) : name);
    }
    // Only keys present in the call are written; absent ones keep their stored value.
    for (String k : CarPrefs.KEYS) {
      Boolean v = call.getBoolean(k);
      if (v != null) e.putBoolean(k, v);
    }
    // apply() updates the in-memory prefs at once, so the state() returned below already shows
    // these edits.
    e.apply();

    // Turning "on" also enables the service component. Turning it off only
    // changes the pref above; the component is never disabled here.
    Boolean on = call.getBoolean("on");
    if (Boolean.TRUE.equals(on)) {
      try {
        getContext().getPackageManager().setComponentEnabledSetting(auto(),
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
      } catch (Exception ignored) {}
    }
    call.resolve(state());
  }
}
