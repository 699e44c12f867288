/*
 * Tests the Quick Settings tile services and the FawzQuick plugin that switches them on and off,
 * the AdhkarPeriod rule for picking a period, and the FawzIcon plugin's launcher-alias switching,
 * all under Robolectric with page calls made through Host. The tile test replaces the status bar
 * service and the tile host with recording binder proxies, so the calls the app makes to the
 * system can be checked by method name. Enabled states are read through the package manager, where
 * DEFAULT means the manifest value applies. Later assertions depend on the state earlier steps
 * left, so the order of steps matters.
 */
package app.torvelix.fawz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.IQSTileService;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import app.torvelix.fawz.quick.AdhkarPeriod;

import com.android.internal.statusbar.IStatusBarService;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

/** The Quick Settings tiles and FawzQuick, then FawzIcon. */
@RunWith(RobolectricTestRunner.class)
public class QuickIconTest {
    /**
     * Shared by the helpers below. Component states set here persist across the steps of a single
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();

    /** A system-side binder interface that records each call's arguments by method name. */
    @SuppressWarnings("unchecked")
    private static <T extends IInterface> T recorder(Class<T> type, Map<String, Object[]> calls) {
        Binder binder = new Binder();
        // asBinder returns the real Binder so that attachInterface can hand back this proxy.
        // Object methods are answered locally so they are never recorded. Every other call is
        // stored under its method name, so a repeated call keeps only its last arguments.
        T face = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (m.getName().equals("asBinder")) return binder;
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == a[0]
                    : m.getName().equals("hashCode") ? System.identityHashCode(p) : type.getName();
            calls.put(m.getName(), a);
            Class<?> r = m.getReturnType();
            // Primitive returns get their zero value, read from a new one-element array, for
            // example false or 0. Object and void returns get null.
            return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        });
        // Attaching the proxy under the interface name lets Stub.asInterface on this binder return
        // the proxy itself instead of a remote wrapper.
        binder.attachInterface(face, type.getName());
        return face;
    }

    /**
     * Reports the setting for the component, one of the COMPONENT_ENABLED_STATE constants.
     */
    private int state(Class<?> c) {
        return pm.getComponentEnabledSetting(new ComponentName(app, c));
    }

    /**
     * Runs the main looper's queued work, so posted tile updates and clicks finish before the next
     * assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A tile is bound as SystemUI binds it: with its IQSService and a token in the intent, then
     * driven through the IQSTileService binder onBind returns. Robolectric's ShadowTileService has no
     * startActivityAndCollapse(PendingIntent), which the tile uses from API 34, so that call reaches
     * the host's IQSService here, which sends the PendingIntent as SystemUI does.
     */
    @Test
    @Config(instrumentedPackages = "app.torvelix.fawz.FawzQuickTiles") // the tile's clock is Robolectric's
    public void pageEnablesTheTilesWhichShowTheirStateAndOpenTheAppAtTheirPath() throws Exception {
        // The Sleep subtitle asserted further down depends on this clock together with the saved
        // settings.
        SystemClock.setCurrentTimeMillis(1710525600000L); // 2024-03-15 18:00 UTC, 22:00 at the default place
        // Setting English makes the label and subtitle comparable to the English strings below.
        app.getSharedPreferences("fawz_widgets", 0).edit().putString("settings", "{\"language\":\"en\"}").commit();
        Map<String, Object[]> bar = new HashMap<>(), qs = new HashMap<>();
        // Tile-add requests go to the status bar service, so recording it exposes requestAddTile's
        // arguments.
        ShadowServiceManager.addBinderService(Context.STATUS_BAR_SERVICE, IStatusBarService.class,
                recorder(IStatusBarService.class, bar));
        Bundle host = new Bundle();
        // The bind intent carries these two binders under the keys TileService reads: the tile
        // host and a token.
        host.putBinder("service", recorder(IQSService.class, qs).asBinder());
        host.putBinder("token", new Binder());
        Intent bind = new Intent(TileService.ACTION_QS_TILE).putExtras(host);
        ServiceController<FawzQuickTiles.Adhkar> adhkar = Robolectric.buildService(FawzQuickTiles.Adhkar.class, bind).create();
        // The tile is driven only through this interface, and the effects of each call are checked
        // after idle().
        IQSTileService tile = IQSTileService.Stub.asInterface(adhkar.get().onBind(bind));
        // ServiceController enables the component it builds; put the manifest's default back.
        pm.setComponentEnabledSetting(new ComponentName(app, FawzQuickTiles.Adhkar.class),
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
        // With the component at its manifest default, the tile reports itself unavailable.
        tile.onStartListening();
        idle();
        assertEquals(Tile.STATE_UNAVAILABLE, adhkar.get().getQsTile().getState());
        tile.onClick(new Binder());
        idle();
        assertNull(qs.get("startActivity")); // switched off: nothing opens

        // Host.data calls a bridge method with JSON options and returns its answer; the page must
        // be launched first.
        Host.launch();
        JSONObject supported = Host.data("FawzQuick", "isSupported", null);
        assertTrue(supported.getBoolean("supported"));
        assertEquals("android", supported.getString("platform"));
        // Turning on with ask enables all four tiles and requests one tile from the status bar.
        // The recorded arguments show it is Qibla: the component first, then the label.
        assertTrue(Host.data("FawzQuick", "setEnabled", "{\"on\":true,\"ask\":true}").getBoolean("on"));
        Class<?>[] tiles = {FawzQuickTiles.Qibla.class, FawzQuickTiles.Adhkar.class, FawzQuickTiles.Tasbih.class,
                FawzQuickTiles.Quran.class};
        for (Class<?> c : tiles) assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(c));
        assertEquals(new ComponentName(app, FawzQuickTiles.Qibla.class), bar.get("requestAddTile")[0]);
        assertEquals("Qibla", bar.get("requestAddTile")[1].toString());

        // Stopping and starting listening again makes the tile refresh its state now that its
        // component is enabled.
        tile.onStopListening();
        tile.onStartListening();
        idle();
        Tile shown = adhkar.get().getQsTile();
        assertEquals(Tile.STATE_INACTIVE, shown.getState());
        assertEquals("Adhkar", shown.getLabel().toString());
        assertEquals("Sleep", shown.getSubtitle().toString()); // Isha + 1 h has passed
        tile.onClick(new Binder());
        idle();
        ((PendingIntent) qs.get("startActivity")[1]).send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Opening the page with the intent sends the tile's path to the page. The snapshot holds
        // the script sent there, whose JSON may escape slashes as "\/", hence the replace.
        Host.launch(open);
        assertTrue(Host.snapshot().stream().anyMatch(js -> js.replace("\\/", "/").contains("(\"/islam/adhkar/#cat-sleep\")")));

        // Turning off disables all four tiles again.
        Host.data("FawzQuick", "setEnabled", "{\"on\":false}");
        for (Class<?> c : tiles) assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(c));
    }

    /** Days as AdhkarPeriod takes them: fajr, sunrise, dhuhr, asr, maghrib, isha in ms. */
    private static double[] day(long base) {
        // One hour in ms. The six times are offsets from base: 5, 6, 12, 15.5, 18 and 19.5 hours.
        double h = 3_600_000;
        return new double[] {base + 5 * h, base + 6 * h, base + 12 * h, base + 15.5 * h, base + 18 * h, base + 19.5 * h};
    }

    @Test
    public void adhkarPeriodTurnsAtFajrAsrAndAnHourAfterIshaElseByTheHour() {
        // d is an arbitrary midnight 400 days after the epoch. yesterday is built only to be
        // passed; the cases show it does not decide the result.
        long d = 400L * 86_400_000L, h = 3_600_000L, min = 60_000L;
        double[] yesterday = day(d - 24 * h), today = day(d);
        // now - d, hour (ignored while the times are valid), period
        long[][] at = {{0, 12}, {5 * h - min, 12}, {5 * h, 0}, {(long) (15.5 * h) - min, 0}, {(long) (15.5 * h), 0},
                {(long) (20.5 * h) - min, 0}, {(long) (20.5 * h), 12}};
        // Traced against today: one minute before fajr is still sleep and fajr itself is morning.
        // Asr at 15.5 h starts evening. Isha plus one hour, 20.5 h, starts sleep, so the minute
        // before it is still evening.
        String[] want = {"sleep", "sleep", "morning", "morning", "evening", "evening", "sleep"};
        for (int i = 0; i < at.length; i++)
            assertEquals("case " + i, want[i], AdhkarPeriod.choose(d + at[i][0], (int) at[i][1], yesterday, today));
        // Without today's times (yesterday's alone are not used), the hour decides.
        int[] hours = {4, 5, 14, 15, 21, 22};
        // By hour, the boundaries fall at 5 (morning), 15 (evening) and 22 (sleep).
        String[] byHour = {"sleep", "morning", "morning", "evening", "evening", "sleep"};
        // Asr at 20 h comes after maghrib at 18 h, so these times are out of order and treated as
        // invalid, just like null.
        double[] unordered = {d + 5 * h, d + 6 * h, d + 12 * h, d + 20 * h, d + 18 * h, d + 19 * h};
        for (int i = 0; i < hours.length; i++) {
            assertEquals(byHour[i], AdhkarPeriod.choose(d, hours[i], yesterday, null));
            assertEquals(byHour[i], AdhkarPeriod.choose(d, hours[i], yesterday, unordered));
        }
    }

    @Test
    public void chosenIconAppliesWhenTheAppLeavesTheForegroundAndShortcutsArePublishedAgain() throws Exception {
        // Clearing dynamic shortcuts first means the count of four can only come from a new
        // publish.
        ActivityController<MainActivity> page = Host.launch();
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        shortcuts.removeAllDynamicShortcuts();
        assertEquals("green", Host.data("FawzIcon", "getIcon", null).getString("icon"));
        JSONObject set = Host.data("FawzIcon", "setIcon", "{\"icon\":\"dark\"}");
        // The choice is recorded and reported, but it is still pending: the Dark alias remains at
        // its default until the app leaves the foreground.
        assertTrue(set.getBoolean("changed") && set.getBoolean("pending"));
        assertEquals("dark", Host.data("FawzIcon", "getIcon", null).getString("icon"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, alias("Dark"));

        // Leaving the foreground applies the pending icon. It enables Dark, disables the other
        // three and clears the "pending" key.
        page.pause().stop();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, alias("Dark"));
        for (String other : new String[] {"Cream", "Black", "Green"})
            assertEquals(other, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, alias(other));
        assertFalse(app.getSharedPreferences("fawz_icon", 0).contains("pending"));
        // Shortcuts are published again on the main looper after a delay; 1500 ms of simulated
        // time is enough for them to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(4, shortcuts.getDynamicShortcuts().size());
    }

    private int alias(String name) {
        return pm.getComponentEnabledSetting(new ComponentName(app, "app.torvelix.fawz.Icon" + name));
    }

    /**
     * DONT_KILL_APP keeps the test process running across the change.
     */
    private void enable(String name, int state) {
        pm.setComponentEnabledSetting(new ComponentName(app, "app.torvelix.fawz.Icon" + name), state,
                PackageManager.DONT_KILL_APP);
    }

    @Test
    public void greenByDefaultGivesWayToAnIconEnabledElsewhereAndPickingTheIconInEffectCancels() throws Exception {
        // An alias explicitly enabled outside the app wins over green's manifest default when the
        // current icon is read.
        enable("Black", PackageManager.COMPONENT_ENABLED_STATE_ENABLED); // green left in its manifest default
        ActivityController<MainActivity> page = Host.launch();
        assertEquals("black", Host.data("FawzIcon", "getIcon", null).getString("icon"));
        Host.data("FawzIcon", "setIcon", "{\"icon\":\"cream\"}");
        // Choosing black, the icon already in effect, reports no change and cancels the cream
        // choice. After stop, Cream stays at its default and Green is disabled.
        assertFalse(Host.data("FawzIcon", "setIcon", "{\"icon\":\"black\"}").getBoolean("changed"));
        // A name that is not among the aliases fails with UNKNOWN_ICON; Host.call returns the
        // answer with its error object.
        assertEquals("UNKNOWN_ICON", Host.call("FawzIcon", "setIcon", "{\"icon\":\"pink\"}").getJSONObject("error").getString("code"));
        page.pause().stop();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, alias("Green"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, alias("Black"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, alias("Cream"));
    }
}
