package app.torvelix.fawz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONObject;

/**
 * Full-screen "it's time for prayer" card, shown over the lock screen. It
 * only opens for the adhan alert it was started for, and vanishes on its own
 * when the adhan ends or the alert is stopped.
 */
public class AdhanActivity extends Activity {
    /**
     * Main-thread handler so the watch loop can call finish() directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        id = getIntent().getStringExtra(AlarmService.EXTRA_ID);
        // Opens only for the alert that is ringing right now, and only with full-screen adhan
        // switched on. A late or repeated intent for another alert closes at once.
        if (id == null || !id.equals(AlarmService.ringingId)
            || !AlarmScheduler.prefs(this).getBoolean("fullScreenAdhan", false)) {
            finish();
            return;
        }
        JSONObject alert = AlarmScheduler.find(this, id);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(32, 48, 32, 48);
        root.setBackgroundColor(0xFF0D4A37);

        TextView title = new TextView(this);
        // The test id always gets the fixed test title. Otherwise the stored title is used, and a
        // missing alert or title falls back to the generic adhan text.
        title.setText("adhan-test".equals(id) ? "اختبار الأذان · Test adhan"
            : (alert != null ? alert.optString("title", "حان وقت الصلاة · Adhan") : "حان وقت الصلاة · Adhan"));
        String prayer = alert == null ? null : AlarmService.prayerOf(id, alert);
        // A known prayer replaces the title with the name at the same index in PRAYER_NAMES. An
        // unknown prayer keeps the title chosen above.
        if (prayer != null) {
            for (int i = 0; i < AlarmService.PRAYERS.length; i++)
                if (prayer.equals(AlarmService.PRAYERS[i]))
                    title.setText(AlarmService.PRAYER_NAMES[i]);
        }
        title.setTextColor(Color.WHITE);
        title.setTextSize(30);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView time = new TextView(this);
        time.setText(DateFormat.getTimeFormat(this)
            .format(new Date()));
        time.setTextColor(Color.WHITE);
        time.setTextSize(24);
        root.addView(time);

        String[] labels = new String[] {"إيقاف / Stop", "كتم / Mute"};
        for (String label : labels) {
            Button button = new Button(this);
            button.setText(label);
            button.setTextSize(24);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = 24;
            root.addView(button, lp);
            button.setOnClickListener(v -> {
                AlarmService.stop(this);
                finish();
            });
        }
        setContentView(root);
        // Starts the 500 ms poll that closes the card once this id stops ringing.
        handler.post(watch);
    }

    /** A second adhan replaces the open card — never two on top of each
     *  other — but turning full-screen adhan off closes it. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String next = intent.getStringExtra(AlarmService.EXTRA_ID);
        if (next == null || !next.equals(AlarmService.ringingId)
            || !AlarmScheduler.prefs(this).getBoolean("fullScreenAdhan", false)) {
            finish();
            return;
        }
        // The same id arriving again leaves the open card as it is.
        if (!next.equals(id)) {
            setIntent(intent);
            recreate(); // onCreate re-reads the extra and rebuilds for the new id
        }
    }

    /** The ringing alarm is the source of truth: the card never outlives the
     *  adhan it represents. */
    private final Runnable watch = new Runnable() {
        @Override
        public void run() {
            if (id == null || !id.equals(AlarmService.ringingId)) finish();
            else handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onDestroy() {
        // Drops the pending watch post so the loop stops with the activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
