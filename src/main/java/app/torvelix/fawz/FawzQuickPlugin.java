package app.torvelix.fawz;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge for the Quick Settings tiles: a switch that enables or disables all
 * four tile components together.
 */
@CapacitorPlugin(name = "FawzQuick")
public class FawzQuickPlugin extends Plugin {

  /**
   * setEnabled flips exactly these components, all to the same state.
   */
  private static final Class<?>[] TILES = {
    FawzQuickTiles.Qibla.class,
    FawzQuickTiles.Adhkar.class,
    FawzQuickTiles.Tasbih.class,
    FawzQuickTiles.Quran.class,
  };

  /** Whether the given tile component is explicitly enabled. */
  static boolean enabled(Context c, Class<?> tile) {
    // A component left at COMPONENT_ENABLED_STATE_DEFAULT reads as not enabled here, whatever its
    // manifest default.
    return (
      c.getPackageManager().getComponentEnabledSetting(new ComponentName(c, tile)) ==
      PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    );
  }

  @PluginMethod
  public void isSupported(PluginCall call) {
    JSObject out = new JSObject();
    out.put("supported", true);
    out.put("platform", "android");
    call.resolve(out);
  }

  /**
   * Flip all four tiles at once. When turning on with `ask`, also request the
   * system's "add this tile" sheet for the Qibla tile (API 33+).
   */
  @PluginMethod
  public void setEnabled(PluginCall call) {
    // Null when "on" is missing or not a boolean, which is rejected rather than treated as false.
    Boolean on = call.getBoolean("on");
    if (on == null) {
      call.reject("on must be a boolean");
      return;
    }
    // Boolean.TRUE.equals keeps a null "ask" as false.
    boolean ask = Boolean.TRUE.equals(call.getBoolean("ask", false));
    getActivity()
      .runOnUiThread(
        () -> {
          Context c = getContext();
          PackageManager pm = c.getPackageManager();
          try {
            final int state = on
              ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
              : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            for (Class<?> tile : TILES) {
              ComponentName component = new ComponentName(c, tile);
              // Tiles already in the target state are skipped, which avoids needless
              // PackageManager writes.
              if (enabled(c, tile) == on) continue;
              // Without DONT_KILL_APP, changing a component's state can kill the running app.
              pm.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
            }
          } catch (RuntimeException refused) {
            // Tiles changed earlier in the loop keep their new state.
            call.reject("Could not change Quick Settings tiles", refused);
            return;
          }
          // Resolved before the add-tile request, so the promise never waits on the user's answer.
          JSObject out = new JSObject();
          out.put("on", on);
          call.resolve(out);
          // TIRAMISU is API 33, the first level with requestAddTileService.
          if (on && ask && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
              StatusBarManager bar = c.getSystemService(StatusBarManager.class);
              if (bar != null) bar.requestAddTileService(
                new ComponentName(c, FawzQuickTiles.Qibla.class),
                c.getString(R.string.fawz_quick_qibla),
                Icon.createWithResource(c, R.drawable.fawz_quick_qibla),
                c.getMainExecutor(),
                result -> {} // The answer is not acted on.
              );
            } catch (RuntimeException ignored) {
              // The tile stays enabled in the list even if the request is refused.
            }
          }
        }
      );
  }
}
