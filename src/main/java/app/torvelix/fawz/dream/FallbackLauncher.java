/*
 * Decides when to start FallbackDreamActivity while the device charges, and keeps the background
 * machinery that retries that decision. Job and receiver entry points (onChargingJob, onRetryJob,
 * onUnplugJob, restore, setEnabled) lead through onChargingJob to maybeLaunch, which checks
 * eligible and starts the activity at most once per charge session. State is shared through the
 * "fawz_dream" preferences (dreamFallback, chargeConsumed, chargeRetryTries) and through static
 * fields holding runtime receivers and a pending screen-off callback. The methods that touch this
 * state are synchronized on the class, and the screen-off callbacks lock the same monitor.
 * unplugged ends a session by clearing that state and re-arming the charging job.
 */
package app.torvelix.fawz.dream;

import android.app.KeyguardManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

public final class FallbackLauncher {
    /**
     * Three job IDs, all served by ChargeJobService: JOB_ID waits for charging, UNPLUG_JOB_ID
     * rechecks power every 15 minutes, and RETRY_JOB_ID retries a launch blocked by a screen that
     * is on.
     */
    private static final int JOB_ID = 64002;
    static final int UNPLUG_JOB_ID = 64003, RETRY_JOB_ID = 64004;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static BroadcastReceiver unplugObserver, screenObserver;
    private static Runnable screenRetry;
    /**
     * Minimum latency of the retry job in milliseconds, which is two minutes.
     */
    private static final long RETRY_DELAY = 120_000;

    private FallbackLauncher() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("fawz_dream", Context.MODE_PRIVATE);
    }

    public static boolean enabled(Context c) {
        try {
            return prefs(c).getBoolean("dreamFallback", false);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED broadcast without registering a receiver; a nonzero
     * EXTRA_PLUGGED means some power source is attached. Any failure counts as not charging.
     */
    public static boolean charging(Context c) {
        try {
            Intent battery = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean overlayGranted(Context c) {
        try {
            return Settings.canDrawOverlays(c);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean eligible(Context c) {
        return eligible(c, false, false);
    }

    /**
     * Logs each eligibility outcome with its reason and returns the value, so each check can log
     * and return in one statement.
     */
    private static boolean decision(String reason, boolean value) {
        Log.i("FawzDream", "eligible=" + value + " reason=" + reason);
        return value;
    }

    /**
     * Checks run in order and the first failure decides: disabled, not charging, overlay
     * permission missing on API 29+, then screen state. connected skips the battery read for
     * callers that just saw ACTION_POWER_CONNECTED. Only when the screen is on and observe is set
     * does it arm the screen-off observer and the retry job, so the launch is tried again later.
     */
    private static boolean eligible(Context c, boolean connected, boolean observe) {
        if (!enabled(c)) return decision("disabled", false);
        if (!connected && !charging(c)) return decision("not-charging", false);
        if (Build.VERSION.SDK_INT >= 29 && !overlayGranted(c)) return decision("no-overlay", false);
        PowerManager power = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguard = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
        // Only launch while the screen is off or the device is locked
        boolean ready = (power != null && !power.isInteractive()) || (keyguard != null && keyguard.isKeyguardLocked());
        if (ready) {
            // Even with the screen off or the device locked, the fallback declines when
            // DeviceCompatibilityHelper reports a system dream, unless "forceFallback" is set.
            if (DeviceCompatibilityHelper.isSystemDreamAvailable(c)
                && !prefs(c).getBoolean("forceFallback", false)) return decision("system-dream", false);
            return decision("ready", true);
        }
        if (observe) { observeScreenOff(c); scheduleRetry(c); }
        return decision("screen-on", false);
    }

    /**
     * A narrower check used by the activity itself, covering only enabled and charging, so an
     * activity that has already started is not closed by screen or overlay conditions.
     */
    public static boolean stillEligible(Context c) {
        try {
            if (!enabled(c)) return decision("disabled", false);
            if (!charging(c)) return decision("not-charging", false);
            return decision("still-ok", true);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean maybeLaunch(Context c) {
        return maybeLaunch(c, false);
    }

    /**
     * chargeConsumed makes this one-shot per charge session: it is set right after startActivity
     * and cleared only by unplugged or setEnabled. Any exception yields false.
     */
    private static synchronized boolean maybeLaunch(Context c, boolean connected) {
        try {
            if (prefs(c).getBoolean("chargeConsumed", false)) return decision("charge-consumed", false);
            if (!eligible(c, connected, true)) return false;
            c.startActivity(new Intent(c, FallbackDreamActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // commit writes synchronously, so the flag is stored before the method returns.
            prefs(c).edit().putBoolean("chargeConsumed", true).commit();
            // Cleanup has its own catch, so a failure here does not turn a started launch into a
            // false result.
            try {
                cancelRetry(c);
            } catch (Exception error) {
                Log.w("FawzDream", "launch retry cleanup failed", error);
            }
            Log.i("FawzDream", "launch requested; charge consumed");
            return true;
        } catch (Exception error) {
            Log.w("FawzDream", "launch failed", error);
            return false;
        }
    }

    /**
     * Keeps at most one retry job pending; while one is pending, further screen-on rejections
     * leave its timing alone. The counter is only read here and is incremented in onRetryJob, so
     * the cap of 30 limits cold retries per charge session.
     */
    private static void scheduleRetry(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        int attempt = prefs(c).getInt("chargeRetryTries", 0);
        if (attempt >= 30) { Log.i("FawzDream", "retry cap reached: " + attempt); return; }
        JobScheduler scheduler = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null && scheduler.getPendingJob(RETRY_JOB_ID) == null) {
            int result = scheduler.schedule(new JobInfo.Builder(RETRY_JOB_ID, new ComponentName(c, ChargeJobService.class))
                .setMinimumLatency(RETRY_DELAY).setPersisted(true).build());
            Log.i("FawzDream", "retry scheduled result=" + result + " tries=" + attempt);
        }
    }

    /**
     * Registers one SCREEN_OFF receiver on the application context. Each screen-off cancels any
     * pending callback and posts a new one 1500 ms later, so several screen-offs in a row lead to
     * a single onChargingJob call 1.5 s after the last one. The callback clears screenRetry first,
     * under the same class lock the synchronized methods use.
     */
    private static void observeScreenOff(Context context) {
        if (screenObserver != null) return;
        Context app = context.getApplicationContext();
        BroadcastReceiver observer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                synchronized (FallbackLauncher.class) {
                    if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) return;
                    if (screenRetry != null) handler.removeCallbacks(screenRetry);
                    screenRetry = () -> { synchronized (FallbackLauncher.class) {
                        screenRetry = null; Log.i("FawzDream", "screen-off delayed retry"); onChargingJob(app); } };
                    handler.postDelayed(screenRetry, 1500);
                    Log.i("FawzDream", "screen-off retry in 1500ms");
                }
            }
        };
        try {
            if (Build.VERSION.SDK_INT >= 33)
                app.registerReceiver(observer, new IntentFilter(Intent.ACTION_SCREEN_OFF),
                    Context.RECEIVER_NOT_EXPORTED);
            else app.registerReceiver(observer, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            screenObserver = observer;
            Log.i("FawzDream", "screen-off observer registered");
        } catch (Exception error) { Log.w("FawzDream", "screen-off observer failed", error); }
    }

    /**
     * Clears both retry paths: the retry job, plus the pending screen-off callback and its
     * receiver.
     */
    private static void cancelRetry(Context c) {
        JobScheduler scheduler = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) scheduler.cancel(RETRY_JOB_ID);
        if (screenRetry != null) { handler.removeCallbacks(screenRetry); screenRetry = null; }
        if (screenObserver != null) { c.getApplicationContext().unregisterReceiver(screenObserver); screenObserver = null; }
        Log.i("FawzDream", "pending retries cleared");
    }

    /**
     * Runs one cold retry. It stops retrying when the fallback is disabled or the session already
     * launched, and resets the session if power is gone. Otherwise it counts the attempt and
     * reruns onChargingJob; at 30 attempts and a 2-minute minimum latency, retries span at least
     * an hour.
     */
    public static synchronized void onRetryJob(Context c) {
        try {
            if (!enabled(c)) { cancelRetry(c); decision("disabled", false); return; }
            if (!charging(c)) { unplugged(c); return; }
            if (prefs(c).getBoolean("chargeConsumed", false)) {
                cancelRetry(c); decision("charge-consumed", false); return;
            }
            int attempt = prefs(c).getInt("chargeRetryTries", 0);
            if (attempt >= 30) { Log.i("FawzDream", "retry cap reached: " + attempt); return; }
            prefs(c).edit().putInt("chargeRetryTries", attempt + 1).commit();
            Log.i("FawzDream", "cold retry attempt=" + (attempt + 1));
            JobScheduler scheduler = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Cancelled before the rerun so that scheduleRetry, which skips while a retry is
            // pending, can queue the next one if the screen is still on.
            if (scheduler != null) scheduler.cancel(RETRY_JOB_ID);
            onChargingJob(c);
        } catch (Exception error) {
            Log.w("FawzDream", "retry failed", error);
        }
    }

    public static void schedule(Context c) {
        schedule(c, false);
    }

    /**
     * With cancelFirst false, an existing pending charging job is kept; with true, it is replaced,
     * since scheduling with the same ID replaces the pending job. The only constraint is charging,
     * so the job runs once the device charges. Does nothing below API 26 or when disabled.
     */
    private static void schedule(Context c, boolean cancelFirst) {
        try {
            if (Build.VERSION.SDK_INT < 26 || !enabled(c)) return;
            JobScheduler scheduler = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null || (!cancelFirst && scheduler.getPendingJob(JOB_ID) != null)) return;
            scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, ChargeJobService.class))
                .setRequiresCharging(true).setPersisted(true).build());
        } catch (Exception ignored) {
        }
    }

    /**
     * Schedules a job with a 15-minute (900000 ms) minimum latency, which onUnplugJob renews while
     * charging. This polls power as a backup for the runtime disconnect receiver, which exists
     * only while the process runs.
     */
    private static void watchUnplug(Context c, boolean cancelFirst) {
        if (Build.VERSION.SDK_INT < 26 || !enabled(c)) return;
        JobScheduler scheduler = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null || (!cancelFirst && scheduler.getPendingJob(UNPLUG_JOB_ID) != null)) return;
        scheduler.schedule(new JobInfo.Builder(UNPLUG_JOB_ID, new ComponentName(c, ChargeJobService.class))
            .setMinimumLatency(900000).setPersisted(true).build());
    }

    /**
     * Ends a charge session: clears chargeConsumed and the retry count, drops the retry paths and
     * the unplug poll, and replaces the charging job so the next plug-in triggers again.
     */
    public static synchronized void unplugged(Context c) {
        try {
            prefs(c).edit().putBoolean("chargeConsumed", false).putInt("chargeRetryTries", 0).commit();
            cancelRetry(c);
            Log.i("FawzDream", "unplugged; charge session reset");
            JobScheduler scheduler = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) scheduler.cancel(UNPLUG_JOB_ID);
            schedule(c, true);
        } catch (Exception ignored) {
        }
    }

    /**
     * One poll step: while charging it schedules the next poll with cancelFirst true; otherwise it
     * treats the device as unplugged.
     */
    public static synchronized void onUnplugJob(Context c) {
        try {
            if (enabled(c)) {
                if (charging(c)) watchUnplug(c, true);
                else unplugged(c);
            }
        } catch (Exception ignored) {
        }
    }

    public static void onChargingJob(Context c) {
        onChargingJob(c, false);
    }

    /**
     * The main trigger, where order matters. The disconnect receiver is ensured first, and a loss
     * of power resets the session. An already-consumed session only keeps the unplug poll.
     * Otherwise the poll is armed before maybeLaunch, so the session still ends after a launch
     * even if no disconnect broadcast arrives.
     */
    public static synchronized void onChargingJob(Context c, boolean connected) {
        try {
            if (!enabled(c)) { decision("disabled", false); return; }
            observeUnplug(c);
            if (!connected && !charging(c)) { unplugged(c); return; }
            if (prefs(c).getBoolean("chargeConsumed", false)) {
                decision("charge-consumed", false); watchUnplug(c, false); return;
            }
            watchUnplug(c, false);
            Log.i("FawzDream", "charging trigger powerConnected=" + connected);
            maybeLaunch(c, connected);
        } catch (Exception error) {
            Log.w("FawzDream", "charging trigger failed", error);
        }
    }

    /**
     * One runtime receiver for both connect and disconnect, on the application context;
     * setEnabled(false) is the only place that clears it. A connect passes connected as true, so
     * the launch does not depend on the battery broadcast.
     */
    private static void observeUnplug(Context context) {
        if (unplugObserver != null) return;
        Context app = context.getApplicationContext();
        BroadcastReceiver observer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) unplugged(receiverContext);
                else if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()))
                    onChargingJob(receiverContext, true);
            }
        };
        try {
            IntentFilter powerFilter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
            powerFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            if (Build.VERSION.SDK_INT >= 33)
                app.registerReceiver(observer, powerFilter, Context.RECEIVER_NOT_EXPORTED);
            else app.registerReceiver(observer, powerFilter);
            unplugObserver = observer;
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the background state. When not charging it resets via unplugged; when charging it
     * ensures the charging job and, for a session that already launched, the unplug poll.
     */
    public static synchronized void restore(Context c) {
        try {
            if (!enabled(c)) return;
            observeUnplug(c);
            if (!charging(c)) unplugged(c);
            else {
                schedule(c);
                if (prefs(c).getBoolean("chargeConsumed", false)) watchUnplug(c, false);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores the flag, resets the session, and enables or disables PowerConnectionReceiver and
     * ChargeJobService in the manifest without killing the app. Enabling restores state. Disabling
     * cancels all three jobs, both runtime receivers and the pending callback, and closes any
     * running dream activity.
     */
    public static synchronized void setEnabled(Context c, boolean enabled) {
        try {
            prefs(c).edit().putBoolean("dreamFallback", enabled)
                .putBoolean("chargeConsumed", false).putInt("chargeRetryTries", 0).commit();
            int state = enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            for (Class<?> component : new Class<?>[]{PowerConnectionReceiver.class, ChargeJobService.class})
                c.getPackageManager().setComponentEnabledSetting(new ComponentName(c, component),
                    state, PackageManager.DONT_KILL_APP);
            if (enabled) restore(c);
            else {
                cancelRetry(c);
                JobScheduler scheduler = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (scheduler != null) {
                    scheduler.cancel(JOB_ID);
                    scheduler.cancel(UNPLUG_JOB_ID);
                }
                if (unplugObserver != null) {
                    c.getApplicationContext().unregisterReceiver(unplugObserver);
                    unplugObserver = null;
                }
                FallbackDreamActivity.close();
            }
        } catch (Exception ignored) {
        }
    }
}
