/*
 * Full-screen TV screen with a DreamPanel filling the top and a row of three focusable buttons
 * underneath. Each button starts MainActivity with a tvPage extra, which
 * MainActivity.handleAlarmIntent loads as a local page. It also enables the FawzDream component on
 * first creation. The panel animation, burn-in protection and keep-screen-on flag are tied to
 * onResume and onPause.
 */
package app.torvelix.fawz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.torvelix.fawz.dream.DreamPanel;
import app.torvelix.fawz.dream.OledBurnInProtector;

/**
 * The TV screen: the animated dream panel with three buttons
 * (Quran / Adhkar / Settings) that open the page in MainActivity.
 */
public final class TvActivity extends Activity {

    private DreamPanel panel;
    /**
     * Attached to the panel content in onCreate and detached in onDestroy.
     */
    private final OledBurnInProtector protector = new OledBurnInProtector();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable the FawzDream component if it is still in its default state.
        try {
            android.content.ComponentName dream = new android.content.ComponentName(this,
                app.torvelix.fawz.dream.FawzDream.class);
            android.content.pm.PackageManager pm = getPackageManager();
            // Only the default state is changed, so an explicitly set enabled state is kept.
            // DONT_KILL_APP stops the change from killing the running process, and any failure is
            // ignored so the screen still opens.
            if (pm.getComponentEnabledSetting(dream) ==
                    android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                pm.setComponentEnabledSetting(dream,
                    android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    android.content.pm.PackageManager.DONT_KILL_APP);
            }
        } catch (Exception ignored) {}

        // Immersive full screen.
        getWindow().getDecorView().setSystemUiVisibility(
            android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF000000);

        panel = new DreamPanel(this, true);
        // Height 0 with weight 1 gives the panel all the height the button row does not take.
        root.addView(panel, new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setGravity(android.view.Gravity.CENTER);
        row.setPadding(24, 8, 24, 24);

        // The two arrays are parallel by index: the button labelled labels[i] opens pages[i]. Each
        // page name must be one MainActivity accepts, or nothing loads.
        String[] labels = { "القرآن", "الأذكار", "الإعدادات" };
        String[] pages = { "quran", "adhkar", "settings" };
        for (int i = 0; i < labels.length; i++) {
            final String page = pages[i];
            android.widget.Button b = new android.widget.Button(this);
            b.setText(labels[i]);
            b.setTextSize(22f);
            b.setTextColor(0xFFF2B85B);
            b.setFocusable(true);
            // Distinct focused state (thicker stroke, lighter fill) for
            // D-pad navigation.
            android.graphics.drawable.StateListDrawable bg =
                new android.graphics.drawable.StateListDrawable();
            // The focused entry is added first because StateListDrawable uses the first matching
            // state. The empty state set matches any state and serves as the unfocused default.
            for (boolean focused : new boolean[] { true, false }) {
                android.graphics.drawable.GradientDrawable pill =
                    new android.graphics.drawable.GradientDrawable();
                pill.setColor(focused ? 0xFF282015 : 0xFF080808);
                pill.setCornerRadius(12f);
                pill.setStroke(focused ? 4 : 1, focused ? 0xFFF2B85B : 0xFF50402A);
                int[] state = focused
                    ? new int[] { android.R.attr.state_focused }
                    : new int[] {};
                bg.addState(state, pill);
            }
            b.setBackground(bg);
            // Sizes are in dp and converted to pixels; at density 2.0 each button is 360 by 112
            // px. Margins and row padding are raw pixels.
            int width = Math.round(180 * getResources().getDisplayMetrics().density);
            android.widget.LinearLayout.LayoutParams lp =
                new android.widget.LinearLayout.LayoutParams(width, Math.round(56 *
                    getResources().getDisplayMetrics().density));
            lp.setMargins(12, 0, 12, 0);
            row.addView(b, lp);
            // page is a per-iteration final copy, so each listener opens its own page.
            b.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)
                .putExtra("tvPage", page)));
        }
        root.addView(row);
        setContentView(root);

        // Focus lands on the first button for the Dpad, not the panel.
        row.getChildAt(0).requestFocus();
        // Burn-in protection applies to the panel content.
        protector.attach(panel.content());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is kept on only while this screen is in the foreground; onPause clears the
        // flag.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        panel.start();
        protector.start();
    }

    @Override
    protected void onPause() {
        // Stopped in the reverse order of onResume.
        protector.stop();
        panel.stop();
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        protector.attach(null);
        super.onDestroy();
    }
}
