/*
 * Exposes alarm scheduling, ringing control, permission checks, component switches and settings
 * launchers to the web layer as Capacitor plugin methods, and each one resolves its call with a
 * small JSON object. Alarm definitions go from setAlarms into AlarmScheduler storage and
 * scheduling. AlarmService supplies the ringing id and the notification channels that stopRinging,
 * snooze, getRinging and openChannelSettings rely on. A static weak reference to the most recently
 * loaded instance lets the static hooks action, ringing and openRing push events to the page.
 * Setters for switches and preferences end by calling the matching getter, so the caller receives
 * the stored read-back rather than the value it asked for.
 */
package app.torvelix.fawz;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import app.torvelix.fawz.dream.DeviceCompatibilityHelper;
import app.torvelix.fawz.dream.DreamSettingsActivity;
import app.torvelix.fawz.dream.FallbackDreamActivity;
import app.torvelix.fawz.dream.FallbackLauncher;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bridge between the web layer and Android's alarm, permission and
 * screensaver settings.
 */
@CapacitorPlugin(
    name = "TorvelixAlarm",
    permissions = @Permission(alias = "display", strings = { "android.permission.POST_NOTIFICATIONS" })
)
public class TorvelixAlarmPlugin extends Plugin {

    // Weak, so the static holder never keeps a discarded plugin alive. It starts empty, so static
    // hooks see null until load runs. Each load replaces it, and events only go to the newest
    // instance.
    private static java.lang.ref.WeakReference<TorvelixAlarmPlugin> current = new java.lang.ref.WeakReference<>(null);

    @Override
    public void load() {
        // Overwrites any earlier instance, so live events from action and ringing always target
        // the bridge that loaded last.
        current = new java.lang.ref.WeakReference<>(this);
        // Restore the fallback screensaver state.
        FallbackLauncher.restore(getContext());
    }

    /** True on a TV/STB (UI_MODE_TYPE_TELEVISION). Read-only. */
    @PluginMethod
    public void isTv(PluginCall call) {
        // getSystemService may return null; the null check makes the answer false instead of
        // throwing.
        android.app.UiModeManager ui = (android.app.UiModeManager) getContext().getSystemService(Context.UI_MODE_SERVICE);
        JSObject r = new JSObject();
        r.put("isTv", ui != null && ui.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
        call.resolve(r);
    }

    @PluginMethod
    public void setAlarms(PluginCall call) {
        // A missing "alarms" key becomes an empty array, so save is always called with a non-null
        // list.
        JSArray alarms = call.getArray("alarms", new JSArray());
        AlarmScheduler.save(getContext(), alarms);
        // Make sure the notification channels exist before anything fires.
        AlarmService.ensureChannels(getContext());
        // Notification permission is not requested here; the "granted" flag in the result only
        // reports the current state.
        resolveScheduled(call);
    }

    // Permission callback that rebuilds the same scheduling summary, so a permission request
    // routed here resolves with the same shape as setAlarms.
    @PermissionCallback
    private void afterPermission(PluginCall call) {
        resolveScheduled(call);
    }

    private void resolveScheduled(PluginCall call) {
        // scheduleAll both schedules and returns a count, which is reported as "scheduled".
        int n = AlarmScheduler.scheduleAll(getContext());
        JSObject r = new JSObject();
        r.put("scheduled", n);
        // Below API 33 there is no runtime notification permission, so this is reported as true;
        // on 33+ only GRANTED counts, and PROMPT or DENIED both give false.
        r.put("granted", android.os.Build.VERSION.SDK_INT < 33
            || getPermissionState("display") == com.getcapacitor.PermissionState.GRANTED);
        r.put("exact", exactAllowed(getContext()));
        // gentle and quiet are constant true flags, matching the standalone gentle() and quiet()
        // methods.
        r.put("gentle", true);
        r.put("quiet", true);
        call.resolve(r);
    }

    @PluginMethod
    public void gentle(PluginCall call) {
        JSObject r = new JSObject();
        r.put("gentle", true);
        call.resolve(r);
    }

    @PluginMethod
    public void quiet(PluginCall call) {
        JSObject r = new JSObject();
        r.put("quiet", true);
        call.resolve(r);
    }

    @PluginMethod
    public void stopRinging(PluginCall call) {
        // Without an "id", the currently ringing id is used. The stop happens only when the id
        // matches the ringing one, so naming an occurrence that is not ringing, or calling while
        // nothing rings, resolves without stopping anything.
        String id = call.getString("id", AlarmService.ringingId);
        if (id != null && id.equals(AlarmService.ringingId)) AlarmService.stop(getContext());
        call.resolve();
    }

    @PluginMethod
    public void snooze(PluginCall call) {
        // The id defaults to the ringing one and may be null when nothing rings; snoozeAlarm
        // receives it as is.
        String id = call.getString("id", AlarmService.ringingId);
        AlarmService.snoozeAlarm(getContext(), id);
        JSObject r = new JSObject();
        org.json.JSONObject a = id == null ? null : AlarmScheduler.find(getContext(), id);
        // The reported instant is computed here from the stored alarm's snoozeMinutes; for
        // example, 9 minutes gives now plus 540,000 ms. A null id, an unknown alarm or a missing
        // field gives 0, so "at" equals now. The long literal keeps the multiplication in long
        // arithmetic.
        r.put("at", System.currentTimeMillis() + (a == null ? 0 : a.optInt("snoozeMinutes", 0)) * 60_000L);
        call.resolve(r);
    }

    @PluginMethod
    public void getRinging(PluginCall call) {
        JSObject r = new JSObject();
        // nativeUi is always true. "id" is present only while an alarm rings, so its absence means
        // idle.
        r.put("nativeUi", true);
        if (AlarmService.ringingId != null) r.put("id", AlarmService.ringingId);
        call.resolve(r);
    }

    /** A read-only view of notification/exact/full-screen/battery status.
     *  It does NOT prompt; access is requested via {@link #openPermission}. */
    @PluginMethod
    public void permissionsStatus(PluginCall call) {
        Context c = getContext();
        JSObject r = new JSObject();
        r.put("notifications", androidx.core.app.NotificationManagerCompat.from(c).areNotificationsEnabled());
        r.put("exact", exactAllowed(c));
        r.put("fullScreen", fullScreenAllowed(c));
        android.os.PowerManager pm = (android.os.PowerManager) c.getSystemService(Context.POWER_SERVICE);
        // True only when the app is exempt from battery optimizations; a null PowerManager reports
        // false.
        r.put("battery", pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName()));
        r.put("sdk", android.os.Build.VERSION.SDK_INT);
        call.resolve(r);
    }

    /** Open the right screen for ONE permission
     *  (`which`: "notifications" | "exact" | "fullScreen" | "battery").
     *  POST_NOTIFICATIONS is prompted on API 33+ while still promptable;
     *  everything else opens the matching settings screen. */
    @PluginMethod
    public void openPermission(PluginCall call) {
        // A missing or unknown "which" falls through every branch and resolves empty at the end.
        String which = call.getString("which", "");
        if ("notifications".equals(which)) {
            // The system prompt is used only while the state is still PROMPT. Once the permission
            // is granted or denied, or below API 33, the app notification settings are opened
            // instead.
            if (android.os.Build.VERSION.SDK_INT >= 33
                && getPermissionState("display") == com.getcapacitor.PermissionState.PROMPT) {
                // Resolution is deferred to permissionOpened, which resolves empty whatever the
                // user chose.
                requestPermissionForAlias("display", call, "permissionOpened");
            } else {
                openAppSettings(call);
            }
            return;
        }
        if ("exact".equals(which)) {
            // Each delegate reuses this call and resolves it with its own "opened" result.
            openExactAlarmSettings(call);
            return;
        }
        if ("fullScreen".equals(which)) {
            openFullScreenSettings(call);
            return;
        }
        if ("battery".equals(which)) {
            openBatterySettings(call);
            return;
        }
        call.resolve();
    }

    @PermissionCallback
    private void permissionOpened(PluginCall call) {
        call.resolve();
    }

    /** Return the queued user actions; an empty list when the queue is unreadable. */
    @PluginMethod
    public void pendingActions(PluginCall call) {
        JSObject r = new JSObject();
        try {
            // The queue is stored as one JSON array string in the scheduler's preferences; a
            // missing key reads as an empty array.
            JSONArray a = new JSONArray(
                AlarmScheduler.prefs(getContext()).getString("actions", "[]"));
            r.put("actions", a);
        } catch (Exception e) {
            // A corrupt stored string yields an empty list instead of rejecting the call.
            r.put("actions", new JSONArray());
        }
        call.resolve(r);
    }

    /**
     * Record one user action on an occurrence with its instant (`at`), a
     * `count` and a random dedupe `token`. The action is queued first (only
     * the last 100 are kept), then pushed live. `adhan-*` ids are never
     * recorded.
     */
    static void action(Context c, String id, String kind, long at, int count) {
        // Null ids and any id starting with "adhan-" are dropped before anything is read or
        // written.
        if (id == null || id.startsWith("adhan-")) return;
        try {
            // This is a read-modify-write of the whole queue string; the new action is appended to
            // whatever is currently stored.
            JSONArray q = new JSONArray(
                AlarmScheduler.prefs(c).getString("actions", "[]"));
            JSONObject a = new JSONObject()
                .put("id", id).put("kind", kind).put("at", at).put("count", count)
                .put("token", java.util.UUID.randomUUID().toString());
            q.put(a);
            while (q.length() > 100) q.remove(0);
            // The queue is persisted before the live push, so the action survives even when no
            // plugin instance exists to notify.
            AlarmScheduler.prefs(c).edit().putString("actions", q.toString()).apply();
            TorvelixAlarmPlugin p = current.get();
            // The third argument asks Capacitor to retain the event until a listener consumes it.
            // With no loaded instance, only the queued copy remains.
            if (p != null) p.notifyListeners("alarmAction", new JSObject(a.toString()), true);
        } catch (Exception ignored) {}
    }

    /** Full-screen intents need a grant on API 34+. */
    static boolean fullScreenAllowed(Context c) {
        // Below API 34 this returns true without asking the system.
        if (android.os.Build.VERSION.SDK_INT < 34) return true;
        android.app.NotificationManager nm =
            (android.app.NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.canUseFullScreenIntent();
    }

    @PluginMethod
    public void fullScreenStatus(PluginCall call) {
        JSObject r = new JSObject();
        r.put("allowed", fullScreenAllowed(getContext()));
        call.resolve(r);
    }

    // ---- Permission assistant ----
    // Every launcher resolves immediately; its result is only whether it
    // opened something.

    private boolean launch(Intent intent) {
        try {
            // NEW_TASK is required to start an activity from a non-activity context. Note that
            // addFlags changes the intent that was passed in.
            getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            // Any failure to start, such as no activity handling the action, returns false, so
            // callers can chain alternatives with ||.
            return false;
        }
    }

    private Intent details() {
        // The package URI points the details screen at this app.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            android.net.Uri.parse("package:" + getContext().getPackageName()));
    }

    private Intent notifications() {
        // The per-app notification settings action exists from API 26; older releases get the app
        // details screen.
        return android.os.Build.VERSION.SDK_INT >= 26
            ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
            : details();
    }

    // Shared resolver for launchers: the result says only whether a screen was started, not
    // whether the user changed anything.
    private void opened(PluginCall call, boolean ok) {
        JSObject r = new JSObject();
        r.put("opened", ok);
        call.resolve(r);
    }

    // The Android Auto service component; its enabled state is the on/off switch.
    private ComponentName autoComponent() {
        // Identified by a class name string, so a renamed class breaks both getAutoStatus and
        // setAutoEnabled without a compile error.
        return new ComponentName(getContext(), "app.torvelix.fawz.auto.QuranLibraryService");
    }

    // ---- Android Auto ----

    @PluginMethod
    public void getAutoStatus(PluginCall call) {
        boolean on = false;
        try {
            // Only an explicit ENABLED setting counts. DEFAULT, meaning never changed at runtime,
            // reports false here whatever the manifest says.
            on = getContext().getPackageManager().getComponentEnabledSetting(autoComponent())
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (Exception ignored) {}
        JSObject r = new JSObject();
        r.put("enabled", on);
        call.resolve(r);
    }

    @PluginMethod
    public void setAutoEnabled(PluginCall call) {
        try {
            // Boolean.TRUE.equals turns a null or missing value into false.
            boolean on = Boolean.TRUE.equals(call.getBoolean("enabled", false));
            // DONT_KILL_APP keeps the app process running while the component state changes.
            getContext().getPackageManager().setComponentEnabledSetting(autoComponent(),
                on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                   : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
            if (!on) {
                // Disabling the component does not stop a running service; stop it explicitly.
                getContext().stopService(new Intent().setComponent(autoComponent()));
            }
        } catch (Exception ignored) {}
        // The read-back reflects the real state, so if the change above failed, the caller still
        // sees the unchanged value.
        getAutoStatus(call);   // return the read-back
    }

    // ---- Dream-surface digits ----
    // Latin digits are the default; only "arabic" is stored as the alternative.

    private static final String DREAM_PREFS = "fawz_dream";

    @PluginMethod
    public void getDreamDigits(PluginCall call) {
        String d = "latin";
        try {
            SharedPreferences sp = getContext().getSharedPreferences(DREAM_PREFS, Context.MODE_PRIVATE);
            // Any stored value other than "arabic" is normalised to "latin", so the caller only
            // ever sees these two.
            d = "arabic".equals(sp.getString("digits", "latin")) ? "arabic" : "latin";
        } catch (Exception ignored) {}
        JSObject r = new JSObject();
        r.put("digits", d);
        call.resolve(r);
    }

    @PluginMethod
    public void setDreamDigits(PluginCall call) {
        try {
            getContext().getSharedPreferences(DREAM_PREFS, Context.MODE_PRIVATE).edit()
                .putString("digits", "arabic".equals(call.getString("digits")) ? "arabic" : "latin").apply();
        } catch (Exception ignored) {}
        getDreamDigits(call);
    }

    // ---- Distribution source ----

    /** Was this installed from the Play Store? */
    @PluginMethod
    public void installSource(PluginCall call) {
        boolean fromPlay = false;
        try {
            PackageManager pm = getContext().getPackageManager();
            String pkg = getContext().getPackageName();
            // API 30+ uses install source info; older releases use the older installer lookup. Any
            // exception, such as the package not being found, leaves fromPlay false.
            String installer = android.os.Build.VERSION.SDK_INT >= 30
                ? pm.getInstallSourceInfo(pkg).getInstallingPackageName()
                : pm.getInstallerPackageName(pkg);
            fromPlay = "com.android.vending".equals(installer);
        } catch (Exception ignored) {}
        JSObject r = new JSObject();
        r.put("fromPlay", fromPlay);
        r.put("sdk", android.os.Build.VERSION.SDK_INT);
        call.resolve(r);
    }

    // ---- System screensaver ----

    private ComponentName dreamComponent() {
        return new ComponentName(getContext(), "app.torvelix.fawz.dream.FawzDream");
    }

    @PluginMethod
    public void getDreamStatus(PluginCall call) {
        boolean enabled = false;
        try {
            // MATCH_DISABLED_COMPONENTS lets the lookup succeed while the component is disabled,
            // so the flag can come back false instead of throwing; any failure also gives false.
            // The flag holds only the manifest value; a state set at runtime overrides it.
            int state = getContext().getPackageManager().getComponentEnabledSetting(dreamComponent());
            enabled = state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && getContext().getPackageManager()
                .getServiceInfo(dreamComponent(), PackageManager.MATCH_DISABLED_COMPONENTS).enabled;
        } catch (Exception ignored) {}
        JSObject r = new JSObject();
        r.put("enabled", enabled);
        call.resolve(r);
    }

    @PluginMethod
    public void setDreamEnabled(PluginCall call) {
        try {
            getContext().getPackageManager().setComponentEnabledSetting(dreamComponent(),
                Boolean.TRUE.equals(call.getBoolean("enabled", false))
                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        } catch (Exception ignored) {}
        // Resolves through the getter, so the caller sees the state actually read back after the
        // change.
        getDreamStatus(call);
    }

    /** Open the system screensaver settings, falling back to general display
     *  settings. */
    @PluginMethod
    public void openDreamSettings(PluginCall call) {
        // Short-circuit: the display settings are tried only when the screensaver settings screen
        // cannot be started.
        boolean ok = launch(new Intent(Settings.ACTION_DREAM_SETTINGS))
            || launch(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
        opened(call, ok);
    }

    // ---- Fallback screensaver ----

    /** Capability snapshot + the force flag. */
    @PluginMethod
    public void getDreamFallbackStatus(PluginCall call) {
        JSObject r = new JSObject();
        r.put("enabled", FallbackLauncher.enabled(getContext()));
        // Each value is read in its own try block, so one failure leaves that field false without
        // hiding the others.
        boolean force = false, battery = false;
        try {
            force = getContext().getSharedPreferences(DREAM_PREFS, Context.MODE_PRIVATE)
                .getBoolean("forceFallback", false);
        } catch (Exception ignored) {}
        try {
            android.os.PowerManager pm =
                (android.os.PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            battery = pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        } catch (Exception ignored) {}
        r.put("force", force);
        r.put("batteryExempt", battery);
        // systemDreamAvailable, overlayGranted and brand come straight from the helpers; the page
        // uses them with force to decide between the system screensaver and the fallback.
        r.put("systemDreamAvailable", DeviceCompatibilityHelper.isSystemDreamAvailable(getContext()));
        r.put("overlayGranted", FallbackLauncher.overlayGranted(getContext()));
        r.put("brand", DeviceCompatibilityHelper.brand());
        call.resolve(r);
    }

    /** Store the user's choice to force the fallback screensaver. */
    @PluginMethod
    public void setDreamForceFallback(PluginCall call) {
        try {
            getContext().getSharedPreferences(DREAM_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("forceFallback",
                    Boolean.TRUE.equals(call.getBoolean("enabled", false))).apply();
        } catch (Exception ignored) {}
        // Resolves with the full fallback status, not just the stored flag.
        getDreamFallbackStatus(call);
    }

    /** Enable/disable the fallback screensaver. */
    @PluginMethod
    public void setDreamFallbackEnabled(PluginCall call) {
        // Unlike the other setters, this call has no try block, so a failure inside
        // FallbackLauncher surfaces as an error instead of a read-back.
        FallbackLauncher.setEnabled(getContext(),
            Boolean.TRUE.equals(call.getBoolean("enabled", false)));
        getDreamFallbackStatus(call);
    }

    /** Open the fallback screensaver options screen. */
    @PluginMethod
    public void openDreamFallbackOptions(PluginCall call) {
        opened(call, launch(new Intent(getContext(), DreamSettingsActivity.class)));
    }

    /** Preview the fallback screensaver from the current activity,
     *  independent of the activation switch. */
    @PluginMethod
    public void testDreamFallback(PluginCall call) {
        boolean ok = false;
        try {
            // The activity is used directly rather than launch(), so no NEW_TASK flag is added.
            // With no current activity, nothing starts and "opened" is false.
            if (getActivity() != null) {
                getActivity().startActivity(
                    new Intent(getActivity(), FallbackDreamActivity.class)
                        .putExtra("preview", true));
                ok = true;
            }
        } catch (Exception ignored) {}
        opened(call, ok);
    }

    /** Ask for the battery-optimization exemption directly. When it is already
     *  granted there is no dialog at all; if the direct intent fails, the
     *  battery settings are opened instead. */
    @PluginMethod
    public void requestBatteryExemption(PluginCall call) {
        try {
            android.os.PowerManager pm =
                (android.os.PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // Already exempt: no dialog is shown, and the call resolves with opened false and
            // granted true.
            if (pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName())) {
                JSObject r = new JSObject();
                r.put("opened", false);
                r.put("granted", true);
                call.resolve(r);
                return;
            }
            // The direct exemption request for this package; success resolves with opened true and
            // no "granted" field.
            if (launch(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                android.net.Uri.parse("package:" + getContext().getPackageName())))) {
                opened(call, true);
                return;
            }
        } catch (Exception ignored) {}
        // Reached on any exception or when the request cannot start; openBatterySettings resolves
        // this same call.
        openBatterySettings(call);
    }

    @PluginMethod
    public void getOverlayStatus(PluginCall call) {
        boolean granted = false;
        // Any exception reports the overlay permission as not granted.
        try { granted = Settings.canDrawOverlays(getContext()); } catch (Exception ignored) {}
        JSObject r = new JSObject();
        r.put("granted", granted);
        call.resolve(r);
    }

    /** Opens THIS APPLICATION's own "draw over other apps" page directly,
     *  else the app details. */
    @PluginMethod
    public void openOverlaySettings(PluginCall call) {
        // Short-circuit chain: the app details screen is tried only when the per-app overlay page
        // cannot be started.
        boolean ok = launch(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            android.net.Uri.parse("package:" + getContext().getPackageName())))
            || launch(details());
        opened(call, ok);
    }

    /** The Xiaomi pop-up permission page, else the app details. */
    @PluginMethod
    public void openXiaomiPopupSettings(PluginCall call) {
        // The helper reports whether its own screen opened; the details screen is the fallback.
        boolean ok = DeviceCompatibilityHelper.openXiaomiPopup(getContext()) || launch(details());
        opened(call, ok);
    }

    // ---- Settings launchers — each resolves true when we could open
    //      SOMETHING the user can act from.

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        // Notification settings first, then the app details screen; "opened" is false only if
        // neither can start.
        boolean ok = launch(notifications()) || launch(details());
        opened(call, ok);
    }

    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        opened(call, DeviceCompatibilityHelper.openBatterySettings(getContext()));
    }

    @PluginMethod
    public void openFullScreenSettings(PluginCall call) {
        boolean ok = false;
        // The per-app full-screen intent page exists only from API 34.
        if (android.os.Build.VERSION.SDK_INT >= 34) {
            ok = launch(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                android.net.Uri.parse("package:" + getContext().getPackageName())));
        }
        // Older APIs / ROMs: fall back to the notification page, then the app details.
        if (!ok) ok = launch(notifications()) || launch(details());
        // Below 34, or when that page fails, this falls back to the notification page and then the
        // details screen.
        opened(call, ok);
    }

    /** The whole alert chain in ONE read. sdk+brand let the page say WHAT the
     *  next manual step is. */
    @PluginMethod
    public void getAlertStatus(PluginCall call) {
        JSObject r = new JSObject();
        // Every check is isolated and defaults to false, so the result always contains all fields
        // even if some checks throw.
        boolean notifications = false, exact = false, battery = false, full = false;
        try { notifications = androidx.core.app.NotificationManagerCompat.from(getContext()).areNotificationsEnabled(); } catch (Exception ignored) {}
        try { exact = exactAllowed(getContext()); } catch (Exception ignored) {}
        try {
            android.os.PowerManager pm = (android.os.PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            battery = pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        } catch (Exception ignored) {}
        try { full = fullScreenAllowed(getContext()); } catch (Exception ignored) {}
        r.put("notifications", notifications);
        r.put("exactAlarms", exact);
        r.put("batteryUnrestricted", battery);
        r.put("fullScreen", full);
        r.put("sdk", android.os.Build.VERSION.SDK_INT);
        // Lowercasing with Locale.ROOT gives the same text on every device language, so
        // comparisons on the page stay stable.
        r.put("brand", android.os.Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT));
        call.resolve(r);
    }

    /** Opt-in flag for the full-screen ringing screen on adhan alerts; default off. */
    @PluginMethod
    public void getFullScreenAdhan(PluginCall call) {
        JSObject r = new JSObject();
        // Stored in the scheduler's preferences, which makes it readable alongside the alarm data;
        // missing means off.
        r.put("enabled", AlarmScheduler.prefs(getContext()).getBoolean("fullScreenAdhan", false));
        call.resolve(r);
    }

    @PluginMethod
    public void setFullScreenAdhan(PluginCall call) {
        AlarmScheduler.prefs(getContext()).edit()
            .putBoolean("fullScreenAdhan", Boolean.TRUE.equals(call.getBoolean("enabled", false)))
            .apply();
        getFullScreenAdhan(call);   // return the read-back
    }

    /** Schedule a test alert after the given number of seconds (default 10). */
    @PluginMethod
    public void testAlert(PluginCall call) {
        // Defaults to 10 seconds; the value is passed on unchanged.
        int seconds = call.getInt("seconds", 10);
        JSObject r = new JSObject();
        r.put("scheduled", AlarmScheduler.testAlert(getContext(), seconds));
        call.resolve(r);
    }

    /** Autostart / app-launch management — separate from the battery exemption. */
    @PluginMethod
    public void openAutostartSettings(PluginCall call) {
        opened(call, DeviceCompatibilityHelper.openAutostartSettings(getContext()));
    }

    /**
     * Open the notification channel settings of one prayer's channel; without
     * a prayer, below API 26 or when that fails, open the app settings.
     */
    @PluginMethod
    public void openChannelSettings(PluginCall call) {
        Context c = getContext();
        String prayer = call.getString("prayer", "");
        // Channels are created first, so the channel screen opened below has an existing channel
        // to show.
        AlarmService.ensureChannels(c);
        if (android.os.Build.VERSION.SDK_INT >= 26 && prayer != null && !prayer.isEmpty()) {
            Intent i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, c.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, AlarmService.prayerChannel(prayer));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Success resolves empty and returns; any failure falls through to the app settings.
            try { c.startActivity(i); call.resolve(); return; } catch (Exception ignored) {}
        }
        // Also reached with an empty prayer or below API 26.
        openAppSettings(call);
    }

    /** Open the app's notification settings (API 26+) or app details, falling
     *  back to the app details. */
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        Context c = getContext();
        Intent i = android.os.Build.VERSION.SDK_INT >= 26
            ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, c.getPackageName())
            : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.parse("package:" + c.getPackageName()));
        // NEW_TASK is needed because the plugin context is not guaranteed to be an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(i);
        } catch (Exception e) {
            Intent d = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.parse("package:" + c.getPackageName()));
            d.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The details screen is the fallback when the first screen cannot be started.
            c.startActivity(d);
        }
        // Resolves empty in every path, so the caller cannot tell which screen opened.
        call.resolve();
    }

    @PluginMethod
    public void canScheduleExact(PluginCall call) {
        JSObject r = new JSObject();
        r.put("exact", exactAllowed(getContext()));
        call.resolve(r);
    }

    /** Open an available exact-alarm settings screen; older/no-screen ROMs fall back to app details. */
    @PluginMethod
    public void openExactAlarmSettings(PluginCall call) {
        // Short-circuit: below API 31 no launch is attempted, and the result goes straight to the
        // details screen.
        boolean ok = android.os.Build.VERSION.SDK_INT >= 31
            && launch(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                android.net.Uri.parse("package:" + getContext().getPackageName())));
        if (!ok) ok = launch(details());
        opened(call, ok);
    }

    /** Exact alarms need a grant on API 31+. */
    static boolean exactAllowed(Context c) {
        // Below API 31 exact alarms are reported as allowed without asking the system.
        if (android.os.Build.VERSION.SDK_INT < 31) return true;
        android.app.AlarmManager am =
            (android.app.AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // A null AlarmManager reports false.
        return am != null && am.canScheduleExactAlarms();
    }

    /**
     * Deliver the occurrence id of a ringing alarm to the page listening to
     * `alarmRing`.
     */
    static void ringing(String id) {
        TorvelixAlarmPlugin p = current.get();
        // With no loaded instance or no bridge the event is dropped, unlike action, which still
        // queues.
        if (p == null || p.getBridge() == null) return;
        JSObject data = new JSObject();
        data.put("id", id);
        // Retained until a listener consumes it, so a page that registers late still receives the
        // id.
        p.notifyListeners("alarmRing", data, true);
    }

    /** Route the WebView to the ringing page unless it is already on an alarm
     *  page, retrying after 1.5s and 4s, and notify listeners. */
    static void openRing(com.getcapacitor.Bridge bridge, String id) {
        android.webkit.WebView web = bridge.getWebView();
        if (web == null) return;
        // JSONObject.quote turns the id into an escaped JavaScript string literal, and
        // encodeURIComponent encodes it for the query. The path test makes each run a no-op once
        // the page is on an alarm path.
        String js = "if(!/^\\/islam\\/alarm\\//.test(location.pathname)){"
            + "location.href='/islam/alarm/?ring='+encodeURIComponent(" + org.json.JSONObject.quote(id) + ")}";
        // post runs the first attempt on the WebView's thread. The delayed repeats re-check the
        // path, so a later attempt routes the page if an earlier one ran before the page could
        // move, and does nothing otherwise.
        web.post(() -> web.evaluateJavascript(js, null));
        web.postDelayed(() -> web.evaluateJavascript(js, null), 1500);
        web.postDelayed(() -> web.evaluateJavascript(js, null), 4000);
        // Sends the alarmRing event as well, so a page that is already listening gets the id
        // without navigating.
        ringing(id);   // also tell anything already listening
    }
}
