/*
 * Quick Settings tile services, each of which opens one app route. refresh() marks a tile
 * STATE_INACTIVE when FawzQuickPlugin reports its component enabled and STATE_UNAVAILABLE
 * otherwise, then applies the label, icon and optional subtitle. A click checks again that the
 * tile is enabled, unlocks the device if needed and starts the intent that QuickRoutes builds for
 * the route. Adhkar also refreshes itself every minute while it is listening, so its subtitle
 * follows the current period.
 */
package app.torvelix.fawz;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import app.torvelix.fawz.widget.QuickRoutes;

/**
 * The four Quick Settings tiles. Opening one starts the app at the tile's
 * route; everything else is left to the web app.
 */
public abstract class FawzQuickTiles extends TileService {

  /** R.string for the tile label. */
  protected abstract int label();

  /** R.drawable for the tile glyph. */
  protected abstract int icon();

  /** The web route this tile opens. */
  protected abstract String path();

  /**
   * 0 means no subtitle; refresh passes null in that case.
   */
  protected int subtitle() {
    return 0;
  }

  @Override
  public void onStartListening() {
    super.onStartListening();
    refresh();
  }

  /** Re-applies state, label, icon and subtitle to the tile. */
  protected final void refresh() {
    Tile tile = getQsTile();
    if (tile == null) return;
    // STATE_ACTIVE is never used: an enabled tile shows as inactive and a disabled one as
    // unavailable.
    tile.setState(FawzQuickPlugin.enabled(this, getClass()) ? Tile.STATE_INACTIVE : Tile.STATE_UNAVAILABLE);
    tile.setLabel(getString(label()));
    tile.setIcon(Icon.createWithResource(this, icon()));
    // Tile subtitles exist only from API 29.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      int line = subtitle();
      tile.setSubtitle(line == 0 ? null : getString(line));
    }
    tile.updateTile();
  }

  @Override
  public void onClick() {
    super.onClick();
    // A tile left in the list after the feature was switched off does nothing.
    if (!FawzQuickPlugin.enabled(this, getClass())) return;
    if (isLocked()) {
      // open runs only after the user unlocks the device.
      unlockAndRun(this::open);
    } else {
      open();
    }
  }

  private void open() {
    // Checked again because unlocking can take time, and the tiles may have been switched off in
    // the meantime.
    if (!FawzQuickPlugin.enabled(this, getClass())) return;
    String route = path();
    Intent intent = QuickRoutes.open(this, route);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // From API 34 a PendingIntent is passed. The route's hash is the request code, so each route
      // gets its own PendingIntent, and FLAG_UPDATE_CURRENT replaces the intent each time.
      PendingIntent sheet = PendingIntent.getActivity(
        this,
        route.hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
      startActivityAndCollapse(sheet);
    } else {
      startActivityAndCollapse(intent);
    }
  }

  public static final class Qibla extends FawzQuickTiles {

    @Override
    protected int label() {
      return R.string.fawz_quick_qibla;
    }

    @Override
    protected int icon() {
      return R.drawable.fawz_quick_qibla;
    }

    @Override
    protected String path() {
      return "/islam/qibla/";
    }
  }

  public static final class Adhkar extends FawzQuickTiles {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
      @Override
      public void run() {
        refresh();
        // Reschedules itself, so while it runs the tile refreshes once every 60 s.
        handler.postDelayed(this, 60_000);
      }
    };

    @Override
    protected int label() {
      return R.string.fawz_quick_adhkar;
    }

    @Override
    protected int icon() {
      return R.drawable.fawz_quick_adhkar;
    }

    /** The adhkar route with the current period's category. */
    @Override
    protected String path() {
      // A period of "morning" gives "/islam/adhkar/#cat-morning".
      return "/islam/adhkar/#cat-" + period();
    }

    private String period() {
      return QuickRoutes.adhkar(this, System.currentTimeMillis());
    }

    @Override
    protected int subtitle() {
      // Which period is current comes from QuickRoutes.
      return switch (period()) {
        case "morning" -> R.string.fawz_quick_morning;
        case "evening" -> R.string.fawz_quick_evening;
        // Any period other than morning or evening shows the sleep subtitle.
        default -> R.string.fawz_quick_sleep;
      };
    }

    @Override
    public void onStartListening() {
      super.onStartListening();
      // Removing first keeps repeated onStartListening calls from stacking two ticks.
      handler.removeCallbacks(tick);
      handler.postDelayed(tick, 60_000);
    }

    @Override
    public void onStopListening() {
      // Ticking stops while the tile is not listening and resumes on the next onStartListening.
      handler.removeCallbacks(tick);
      super.onStopListening();
    }

    @Override
    public void onDestroy() {
      handler.removeCallbacks(tick);
      super.onDestroy();
    }
  }

  public static final class Tasbih extends FawzQuickTiles {

    @Override
    protected int label() {
      return R.string.fawz_quick_tasbih;
    }

    @Override
    protected int icon() {
      return R.drawable.fawz_quick_tasbih;
    }

    @Override
    protected String path() {
      return "/islam/adhkar/#tasbih";
    }
  }

  public static final class Quran extends FawzQuickTiles {

    @Override
    protected int label() {
      return R.string.fawz_quick_quran;
    }

    @Override
    protected int icon() {
      return R.drawable.fawz_quick_quran;
    }

    @Override
    protected String path() {
      return "/islam/quran/#last";
    }
  }
}
