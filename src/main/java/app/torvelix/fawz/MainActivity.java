package app.torvelix.fawz;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.torvelix.fawz.widget.FawzWidgetsPlugin;

import com.getcapacitor.BridgeActivity;

import java.lang.ref.WeakReference;

/**
 * Capacitor host activity. It registers the native plugins before the bridge loads, holds the
 * lock-screen and wake flags only while a mission alarm rings, and routes TV page and
 * alarm-notification intents.
 */
public class MainActivity extends BridgeActivity {

    // The live activity the alarm window flags are applied to (null when none).
    private static WeakReference<MainActivity> alarmWindowOwner = new WeakReference<>(null);

    /** Re-apply the alarm window flags against the current alarm state. */
    static void refreshAlarmWindow() {
        // A weak reference, so this static never keeps a destroyed activity alive; get() returns
        // null once it is gone.
        MainActivity a = alarmWindowOwner.get();
        // Window flag changes go through runOnUiThread, so this can be called from any thread.
        if (a != null) a.runOnUiThread(a::applyAlarmWindowFlags);
    }

    /**
     * The alarm id whose lock-screen "mission" was reported through the
     * launch intent (MainActivity#handleAlarmIntent). While it equals
     * AlarmService.ringingId the lock-screen and wake flags stay applied.
     * Cleared as soon as that alarm is no longer the ringing one.
     */
    private String missionId;

    /**
     * Shows the activity over the lock screen, turns the screen on and keeps
     * it on while the ringing alarm is the one whose mission is in progress;
     * otherwise clears those flags.
     */
    private void applyAlarmWindowFlags() {
        String ringing = AlarmService.ringingId;
        // Once a different alarm (or none) is ringing, the marker is dropped. If the same id rings
        // again later, the flags return only after a new mission intent.
        if (missionId != null && !missionId.equals(ringing)) missionId = null;
        boolean ringTakeover = ringing != null && ringing.equals(missionId);
        // On API 27+ the activity methods are set. The window flags below are applied on every
        // level, and FLAG_KEEP_SCREEN_ON has no activity-method counterpart.
        if (android.os.Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(ringTakeover);
            setTurnScreenOn(ringTakeover);
        }
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        if (ringTakeover) getWindow().addFlags(flags);
        else getWindow().clearFlags(flags);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-apply the alarm flags on every return to the foreground.
        applyAlarmWindowFlags();
        // Mosque mode can change while Fawz is in the background.
        MosqueMode.refresh(this);
    }

    @Override
    public void onDestroy() {
        // Clear only when this instance is still the owner, so a newer MainActivity that
        // registered itself keeps its entry.
        if (alarmWindowOwner.get() == this) alarmWindowOwner.clear();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must register before super.onCreate loads the bridge.
        registerPlugin(TorvelixAlarmPlugin.class);
        registerPlugin(FawzMosqueModePlugin.class);
        registerPlugin(FawzWidgetsPlugin.class);
        registerPlugin(FawzOfflinePlugin.class);
        registerPlugin(FawzMediaPlugin.class);
        registerPlugin(FawzAsrPlugin.class);
        registerPlugin(FawzCtcPlugin.class);
        registerPlugin(FawzIconPlugin.class);
        registerPlugin(FawzBlockerPlugin.class);
        registerPlugin(FawzQuickPlugin.class);
        registerPlugin(FawzCarPlugin.class);
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so refreshAlarmWindow never targets an activity whose window
        // is not created yet.
        alarmWindowOwner = new WeakReference<>(this);
        // Apply the flags right away; the launch intent is handled below
        // once the bridge is up.
        applyAlarmWindowFlags();
        // Without a bridge there is no WebView to configure and no plugin to call, so intent
        // handling is skipped too.
        if (bridge == null) return;

        bridge.setWebViewClient(new FawzWebViewClient(bridge));
        WebView web = bridge.getWebView();
        if (web != null) {
            // On TV, keep the WebView focused so D-pad keys reach the page.
            android.app.UiModeManager uiMode =
                (android.app.UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (uiMode != null && uiMode.getCurrentModeType()
                    == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
                web.setFocusable(true);
                web.setFocusableInTouchMode(true);
                web.requestFocus();
            }

            WebSettings settings = web.getSettings();
            // Let media play without a user gesture.
            settings.setMediaPlaybackRequiresUserGesture(false);
            // Ignore the system font scale so the page's own font size
            // control decides the text size.
            settings.setTextZoom(100);
        }
        // Handled last because it may load a URL in the WebView or call into TorvelixAlarmPlugin
        // through the bridge.
        handleAlarmIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleAlarmIntent(intent);
    }

    // Opens a TV page (Quran/Adhkar/Settings) requested by TvActivity, and
    // handles an alarm notification tap: stops an adhan, or opens the ring
    // screen for the alarm that is still ringing.
    private void handleAlarmIntent(Intent intent) {
        if (intent == null || bridge == null) return;
        String tvPage = intent.getStringExtra("tvPage");
        if (tvPage != null) {
            // Removed so that handling the same Intent object again (for example via getIntent())
            // does not reload the page.
            intent.removeExtra("tvPage");
            // Only these three page names are loaded; any other value is ignored.
            if ("quran".equals(tvPage) || "adhkar".equals(tvPage) || "settings".equals(tvPage)) {
                bridge.getWebView().loadUrl("https://localhost/islam/" + tvPage + "/");
            }
        }
        String ringing = intent.getStringExtra(AlarmService.EXTRA_ID);
        // Record the mission marker before applying the flags, so they are
        // already held for that alarm.
        if (intent.getBooleanExtra("mission", false)) {
            // With mission=true but no fawzAlarm extra, this sets the marker to null, which clears
            // it.
            missionId = ringing;
            // Removed like the other extras: BridgeActivity.load() already handed this intent to
            // onNewIntent, and the second pass must not clear the marker.
            intent.removeExtra("mission");
        }
        applyAlarmWindowFlags();
        // The flags are re-evaluated for every intent, even one without an alarm extra.
        if (ringing == null) return;
        intent.removeExtra(AlarmService.EXTRA_ID);

        // Tapping an adhan notification stops the alarm service.
        if (ringing.startsWith("adhan-")) {
            AlarmService.stop(this);
            return;
        }

        // Only delegate to the alarm UI when it still needs a decision.
        if (ringing.equals(AlarmService.ringingId)) {
            TorvelixAlarmPlugin.openRing(bridge, ringing);
        }
    }
}
