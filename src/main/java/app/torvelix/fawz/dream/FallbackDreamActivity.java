/*
 * Shows the DreamPanel as a full-screen activity over the lock screen while the device charges,
 * when FallbackLauncher starts it in place of a system dream, or as a preview when started with
 * the "preview" extra. onCreate checks eligibility, sets the window flags and brightness, attaches
 * the burn-in protector to the panel and registers a power and unlock receiver. onStart and onStop
 * run and halt the panel and protector. Outside preview the activity closes on power loss, on a
 * tap (after the keyguard is dismissed if it is locked), or when a keyguard that was locked at
 * start becomes unlocked. A static weak reference lets FallbackLauncher close the live instance.
 */
package app.torvelix.fawz.dream;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class FallbackDreamActivity extends Activity {
    /**
     * Weak reference to the newest created instance, so close() can reach it without keeping a
     * destroyed activity alive; onDestroy clears it only when it still points at that instance.
     */
    private static WeakReference<FallbackDreamActivity> current = new WeakReference<>(null);
    private final OledBurnInProtector protector = new OledBurnInProtector();
    private DreamPanel panel;
    private boolean preview;
    private boolean lockedAtStart;
    private KeyguardManager keyguard;
    private boolean registered;
    /**
     * Handles both actions registered in onCreate. USER_PRESENT closes the activity only when the
     * device was locked as it opened, so unlocking counts as leaving the dream. A power disconnect
     * drops the keep-screen-on flag, closes the activity and resets the charge session in
     * FallbackLauncher.
     */
    private final BroadcastReceiver unplug = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                if (!preview && lockedAtStart) {
                    Log.d("FawzDream", "User unlocked; closing dream");
                    finish();
                }
                return;
            }
            if (!Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) return;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            finish();
            FallbackLauncher.unplugged(context);
        }
    };

    /**
     * Callable from any thread: it posts finish to the UI thread, and does nothing if no instance
     * is alive.
     */
    public static void close() {
        FallbackDreamActivity activity = current.get();
        if (activity != null) activity.runOnUiThread(activity::finish);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        preview = getIntent().getBooleanExtra("preview", false);
        keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Captured before anything else, so later unlock checks compare against the lock state at
        // launch.
        lockedAtStart = keyguard != null && keyguard.isKeyguardLocked();
        // Previews skip this check; otherwise the launch is abandoned if the fallback was disabled
        // or power was lost while the start request was in flight.
        if (!preview && !FallbackLauncher.stillEligible(this)) {
            finish();
            return;
        }
        current = new WeakReference<>(this);
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The screen is kept on only while charging; the disconnect receiver clears the flag
        // again.
        if (FallbackLauncher.charging(this)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams parameters = getWindow().getAttributes();
        // With the "dim" preference on (the default), window brightness is forced to 0.10 of
        // maximum; otherwise the system brightness applies.
        parameters.screenBrightness = getSharedPreferences("fawz_dream", MODE_PRIVATE)
            .getBoolean("dim", true) ? 0.10f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(parameters);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        panel = new DreamPanel(this);
        panel.setOnClickListener(view -> dismissFromTap());
        setContentView(panel);
        protector.attach(panel.content());
        // If registration fails, power loss would go unnoticed, so a real dream closes while a
        // preview stays.
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(unplug, filter, RECEIVER_NOT_EXPORTED);
            else registerReceiver(unplug, filter);
            registered = true;
        } catch (Exception ignored) {
            if (!preview) finish();
        }
        // Catches an unplug that happened before the receiver was registered, and resets the
        // session just as the receiver would.
        if (!preview && !FallbackLauncher.charging(this)) {
            finish();
            FallbackLauncher.unplugged(this);
        }
    }

    /**
     * Shared by onResume and focus changes, since an unlock can show up at either point.
     */
    private void finishIfUnlocked() {
        if (!preview && lockedAtStart && keyguard != null && !keyguard.isKeyguardLocked()) {
            Log.d("FawzDream", "Keyguard unlocked; closing dream");
            finish();
        }
    }

    private void dismissFromTap() {
        if (preview) {
            finish();
            return;
        }
        // An unlocked device closes at once. With a locked keyguard the dream closes only after a
        // successful dismissal; below API 26 a tap on a locked screen does nothing.
        if (keyguard == null || !keyguard.isKeyguardLocked()) {
            finish();
            return;
        } else if (Build.VERSION.SDK_INT >= 26) {
            keyguard.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override
                public void onDismissSucceeded() {
                    Log.d("FawzDream", "Keyguard dismissed; closing dream");
                    finish();
                }

                @Override
                public void onDismissCancelled() {
                    Log.d("FawzDream", "Keyguard dismissal cancelled");
                }

                @Override
                public void onDismissError() {
                    Log.d("FawzDream", "Keyguard dismissal failed");
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        finishIfUnlocked();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        finishIfUnlocked();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // panel is null when onCreate returned early, so nothing is started then.
        if (panel != null) { panel.start(); protector.start(); }
    }

    @Override
    protected void onStop() {
        protector.stop();
        if (panel != null) panel.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Attaching null drops the protector's view reference after destruction.
        protector.stop(); protector.attach(null);
        if (panel != null) panel.stop();
        // registered prevents unregistering a receiver whose registration failed.
        if (registered) try { unregisterReceiver(unplug); } catch (Exception ignored) {}
        if (current.get() == this) current.clear();
        super.onDestroy();
    }
}
