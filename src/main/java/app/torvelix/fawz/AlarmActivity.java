/*
 * Shows the ringing screen for a regular (non-adhan) alarm over the lock screen and keeps the
 * display on. show() builds the whole view from the stored alert and runs from both onCreate and
 * onNewIntent. The screen closes whenever its id stops matching AlarmService.ringingId: show()
 * checks this, as do onResume, each ACTION_CHANGED broadcast and the Stop button. Snooze and Stop
 * or Start-mission are the only ways out, because back and the volume keys are swallowed.
 */
package app.torvelix.fawz;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextClock;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Full-screen ringing screen shown over the lock screen, built from plain
 * framework views.
 */
public class AlarmActivity extends Activity {
    /**
     * The id of the alarm on screen, replaced on each show(). The receiver, onResume and the
     * button handlers compare it with AlarmService.ringingId.
     */
    private String id;
    /**
     * The glow animator of the current view. It is cancelled before a rebuild and in onDestroy so
     * that no old animation keeps running.
     */
    private ObjectAnimator pulse;
    /**
     * Set only after registerReceiver succeeds, so onDestroy unregisters only a receiver that was
     * registered.
     */
    private boolean registered;
    /**
     * Any ACTION_CHANGED broadcast re-checks the ringing id, so the screen closes as soon as this
     * alarm is no longer the one ringing.
     */
    private final BroadcastReceiver changed = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (id == null || !id.equals(AlarmService.ringingId)) finish();
        }
    };

    /**
     * Rounds to the nearest pixel. For example, at density 2.75 dp(1) gives (int) 3.25 = 3.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * An oval with a 1dp outline, used for the glow, the moon badge and both round buttons.
     */
    private GradientDrawable circle(int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(fill);
        shape.setStroke(dp(1), stroke);
        return shape;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 33 and up a no-op back callback swallows back gestures. onBackPressed covers
        // older versions.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {});
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().setStatusBarColor(0xFF0D1B2A);
        getWindow().setNavigationBarColor(0xFF06281E);
        // The receiver is registered before show(), so a change that arrives while the view is
        // being built is not missed. On 33+ it is not exported, so only broadcasts from inside the
        // app reach it.
        IntentFilter filter = new IntentFilter(AlarmService.ACTION_CHANGED);
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(changed, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(changed, filter);
        registered = true;
        show(getIntent());
    }

    /**
     * setIntent keeps getIntent() pointing at the newest alarm. show() then rebuilds the screen
     * for the new id.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        show(intent);
    }

    /**
     * Runs on every return to the foreground, so a screen whose alarm has ended closes instead of
     * lingering.
     */
    @Override protected void onResume() {
        super.onResume();
        if (id == null || !id.equals(AlarmService.ringingId)) finish();
    }

    private void show(Intent intent) {
        id = intent.getStringExtra(AlarmService.EXTRA_ID);
        // Ids that start with "adhan-" are never shown here, even while ringing.
        if (id == null || !id.equals(AlarmService.ringingId) || id.startsWith("adhan-")) {
            finish();
            return;
        }
        // Stops the previous glow animation before its view is replaced.
        if (pulse != null) pulse.cancel();
        JSONObject alert = AlarmScheduler.find(this, id);
        // The alert was removed from storage, so there is nothing to show.
        if (alert == null) { finish(); return; }
        // Arabic is the default. Only a lang of exactly "en" switches to English, so a missing
        // lang shows Arabic.
        boolean arabic = !"en".equals(alert.optString("lang", "ar"));
        // Any mission value other than "none" turns Stop into a mission start.
        boolean mission = !"none".equals(alert.optString("mission", "none"));
        int gold = 0xFFD9BD78;
        int white = 0xFFF5F4EE;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(24), dp(28), dp(24), dp(28));
        root.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL
            : View.LAYOUT_DIRECTION_LTR);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] {0xFF0D1B2A, 0xFF06281E}));

        root.addView(text(arabic ? "فــوز  ·  المنبّه" : "F A W Z  ·  A L A R M",
            15, gold));
        // The weights .7 and 1 split the leftover height, so the content sits slightly above
        // centre.
        root.addView(new Space(this), new LinearLayout.LayoutParams(1, 0, .7f));

        TextClock clock = new TextClock(this);
        clock.setFormat12Hour("hh:mm");
        clock.setFormat24Hour("HH:mm");
        clock.setTextLocale(arabic ? new Locale("ar") : Locale.ENGLISH);
        clock.setTextSize(76);
        clock.setTextColor(white);
        clock.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        clock.setGravity(Gravity.CENTER);
        root.addView(clock, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        root.addView(text(alert.optString("title",
            arabic ? "حان وقت الاستيقاظ" : "Time to wake up"), 24, white));
        TextView date = text(new SimpleDateFormat("EEEE، d MMMM yyyy",
            arabic ? new Locale("ar") : Locale.ENGLISH)
            .format(new Date()), 14, 0xFFA6BDB3);
        date.setPadding(0, dp(16), 0, dp(24));
        root.addView(date);

        // A 168dp frame holds a full-size pulsing glow behind a centred 112dp moon badge.
        FrameLayout orb = new FrameLayout(this);
        View glow = new View(this);
        glow.setBackground(circle(0x123CAA88, 0x557EC4A0));
        orb.addView(glow, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView moon = text("☾", 62, gold);
        moon.setBackground(circle(0xFF103C32, gold));
        FrameLayout.LayoutParams moonLp = new FrameLayout.LayoutParams(dp(112),
            dp(112), Gravity.CENTER);
        orb.addView(moon, moonLp);
        root.addView(orb, new LinearLayout.LayoutParams(dp(168), dp(168)));

        // Alpha runs .25 to 1 over 1800 ms and then back, so one full pulse takes 3.6 s and
        // repeats until cancelled.
        pulse = ObjectAnimator.ofFloat(glow, View.ALPHA, .25f, 1f);
        pulse.setDuration(1800);
        pulse.setRepeatCount(ObjectAnimator.INFINITE);
        pulse.setRepeatMode(ObjectAnimator.REVERSE);
        pulse.start();

        TextView hint = text(arabic ? "بداية جديدة تنتظرك" : "A fresh beginning awaits",
            15, 0xFFA6BDB3);
        hint.setPadding(0, dp(24), 0, 0);
        root.addView(hint);
        root.addView(new Space(this), new LinearLayout.LayoutParams(1, 0, 1));

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        // Snooze is offered only while snoozeMinutes > 0 and fewer than 3 snoozes are counted for
        // this id. After the third snooze only the Stop button remains.
        int snooze = alert.optInt("snoozeMinutes", 0);
        if (snooze > 0 && AlarmService.snoozeCount(this, id) < 3) {
            Button later = button(arabic ? "غفوة\n" + snooze + " دقائق"
                : "Snooze\n" + snooze + " min", 0xFF164C40, gold);
            // This handler does not finish the screen. Closing is left to the ringing-id checks.
            later.setOnClickListener(v -> AlarmService.snoozeAlarm(this, id));
            actions.addView(later, buttonParams());
        }
        Button stop = button(mission ? (arabic ? "ابدأ المهمة" : "Start\nmission")
            : (arabic ? "إيقاف" : "Stop"),
            mission ? 0xFF18775B : 0xFFA54448, white);
        // The ringing id is checked first, so a stale screen closes without stopping some other
        // alarm. With a mission, MainActivity gets the id and the mission flag and this screen
        // finishes without stopping the sound. Otherwise AlarmService.stop runs, and the screen
        // closes through the change checks.
        stop.setOnClickListener(v -> {
            if (!id.equals(AlarmService.ringingId)) { finish(); return; }
            if (mission) {
                startActivity(new Intent(this, MainActivity.class)
                    .putExtra(AlarmService.EXTRA_ID, id).putExtra("mission", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            } else AlarmService.stop(this);
        });
        actions.addView(stop, buttonParams());
        root.addView(actions);
        setContentView(root);
    }

    /**
     * Each button is a 116dp square with 12dp side margins, so two buttons span 280dp across.
     */
    private LinearLayout.LayoutParams buttonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(116), dp(116));
        params.setMargins(dp(12), dp(8), dp(12), dp(8));
        return params;
    }

    /**
     * Turning all-caps off keeps labels such as "Start\nmission" as written, including the line
     * break.
     */
    private Button button(String label, int fill, int color) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(18);
        button.setTextColor(color);
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setBackground(circle(fill, 0x44FFFFFF));
        button.setElevation(dp(4));
        return button;
    }

    // This alarm cannot be silenced with the volume keys; an explicit tap on
    // Stop or Snooze is required.
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
            || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
            || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The matching key-up is consumed too, so neither half of a volume press reaches the default
     * handling.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
            || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
            || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) return true;
        return super.onKeyUp(keyCode, event);
    }

    @Override public void onBackPressed() {
        // Back is ignored while the alarm rings.
    }

    /**
     * Cancels the animator as well as the receiver, so nothing touches the view after destruction.
     */
    @Override protected void onDestroy() {
        if (registered) unregisterReceiver(changed);
        if (pulse != null) pulse.cancel();
        super.onDestroy();
    }
}
