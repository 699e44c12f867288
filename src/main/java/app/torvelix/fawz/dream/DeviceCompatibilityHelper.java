/*
 * Works out the device's vendor family from the lowercased manufacturer and brand strings and from
 * vendor system properties, then opens the matching settings screens. Every screen is opened
 * through launch, which turns any start failure into false, so each opener chains its candidates
 * with short-circuit tests and ends on this app's details page. The vendor checks are recomputed
 * on every call, and no state is kept between calls.
 */
package app.torvelix.fawz.dream;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * Device detection and settings-intent helpers.  If a manufacturer's shortcut
 * is unavailable, the helper falls back to the app details page.
 */
public final class DeviceCompatibilityHelper {

    private DeviceCompatibilityHelper() {}

    /**
     * Reads a system property through reflection on the hidden SystemProperties class; a missing
     * class, a missing method or any other failure yields an empty string, which callers treat as
     * an absent property.
     */
    private static String prop(String name) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getMethod("get", String.class).invoke(null, name);
        } catch (Exception | LinkageError ignored) { return ""; }
    }
    /**
     * Lowercases with Locale.ROOT so the substring checks do not depend on the device's language.
     */
    private static String device() {
        return (Build.MANUFACTURER + " " + Build.BRAND)
                .toLowerCase(Locale.ROOT);
    }

    /** Xiaomi-family device, by brand name or MIUI system properties. */
    public static boolean isXiaomi() {
        String d = device();
        // The property checks catch family devices whose manufacturer and brand strings match none
        // of the names.
        return d.contains("xiaomi") || d.contains("redmi") || d.contains("poco")
                || !prop("ro.mi.os.version.name").isEmpty()
                || !prop("ro.miui.ui.version.name").isEmpty();
    }
    public static boolean isHonorOrHuawei() {
        String d = device();
        return d.contains("honor") || d.contains("huawei")
                || !prop("ro.build.version.magic").isEmpty()
                || !prop("ro.build.version.emui").isEmpty();
    }
    public static boolean isSamsung() { return device().contains("samsung"); }
    /** A coarse brand label. */
    public static String brand() {
        // The checks run in this order, so a device that matches more than one family gets the
        // first label; an unmatched device gets its raw lowercased manufacturer.
        if (isXiaomi()) return "xiaomi";
        if (isHonorOrHuawei()) return "honor";
        if (isSamsung()) return "samsung";
        return Build.MANUFACTURER.toLowerCase(Locale.ROOT);
    }

    /** False on Honor/Huawei, Xiaomi, Oppo, Realme, OnePlus and Vivo devices;
     *  elsewhere, whether the system's dream settings screen resolves. */
    public static boolean isSystemDreamAvailable(Context c) {
        String d = device();
        // These families return false before any intent lookup, even when a dream settings screen
        // would resolve.
        if (isHonorOrHuawei() || isXiaomi() || d.contains("oppo")
                || d.contains("realme") || d.contains("oneplus") || d.contains("vivo")) {
            return false;
        }
        // A null result means no activity handles the action; an exception is also reported as
        // unavailable.
        try {
            return new Intent(Settings.ACTION_DREAM_SETTINGS)
                    .resolveActivity(c.getPackageManager()) != null;
        } catch (Exception ignored) { return false; }
    }

    private static Intent details(Context c) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + c.getPackageName()));
    }

    /**
     * Adds NEW_TASK because c may be a non-activity context; any exception from the start becomes
     * false so the caller can try its next candidate.
     */
    private static boolean launch(Context c, Intent i) {
        try { c.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true; }
        catch (Exception ignored) { return false; }
    }

    /** Opens MIUI's per-app permission editor for this app, trying the known
     *  editor activities first and then the bare editor action. */
    public static boolean openXiaomiPopup(Context c) {
        // Each explicit editor component is tried in turn, and the loop stops at the first one
        // that starts.
        for (String activity : new String[]{"PermissionsEditorActivity",
                "AppPermissionsEditorActivity"}) {
            Intent i = new Intent("miui.intent.action.APP_PERM_EDITOR")
                    .setClassName("com.miui.securitycenter",
                            "com.miui.permcenter.permissions." + activity)
                    .putExtra("extra_pkgname", c.getPackageName());
            if (launch(c, i)) return true;
        }
        // Without a class name, the system resolves the bare action to whatever handles it.
        return launch(c, new Intent("miui.intent.action.APP_PERM_EDITOR")
                .putExtra("extra_pkgname", c.getPackageName()));
    }

    public static boolean openBatterySettings(Context c) {
        // Short-circuit: the details page opens only when the battery optimization screen fails to
        // start.
        return launch(c, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                || launch(c, details(c));
    }

    /** Opens a known autostart/protected-settings page when the ROM provides one; otherwise opens this app's details page. */
    public static boolean openAutostartSettings(Context c) {
        // Vendor pages, tried in order until one launches.
        java.util.List<String[]> candidates = new java.util.ArrayList<>();
        // The middle branches test only the manufacturer string, while the family checks also look
        // at the brand and the properties.
        String m = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        // The branches are exclusive, so only the first matching family adds candidates; any other
        // device leaves the list empty and goes straight to the fallbacks.
        if (isHonorOrHuawei()) {
            candidates.add(new String[]{"com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"});
            candidates.add(new String[]{"com.hihonor.systemmanager",
                    "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"});
            candidates.add(new String[]{"com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"});
        } else if (isXiaomi()) {
            candidates.add(new String[]{"com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"});
        } else if (m.contains("oppo") || m.contains("realme") || m.contains("oneplus")) {
            candidates.add(new String[]{"com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"});
            candidates.add(new String[]{"com.oplus.safecenter",
                    "com.oplus.safecenter.startupapp.StartupAppListActivity"});
        } else if (m.contains("vivo")) {
            candidates.add(new String[]{"com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"});
            candidates.add(new String[]{"com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"});
        } else if (isSamsung()) {
            candidates.add(new String[]{"com.samsung.android.lool",
                    "com.samsung.android.sm.ui.battery.BatteryActivity"});
        }
        // Candidates are tried in insertion order, and the first one that launches ends the
        // search.
        for (String[] pair : candidates) {
            if (launch(c, new Intent().setComponent(new ComponentName(pair[0], pair[1])))) {
                return true;
            }
        }
        // When no component starts on this family, the permission editor is tried before falling
        // back to the details page.
        if (isXiaomi() && openXiaomiPopup(c)) return true;
        return launch(c, details(c));
    }
}
