/*
 * Runs the same DreamPanel and burn-in shifting as the fallback activity, but as a system
 * DreamService. The view is built in onAttachedToWindow, animated only between dreaming start and
 * stop, and released on detach.
 */
package app.torvelix.fawz.dream;

import android.service.dreams.DreamService;

public class FawzDream extends DreamService {
    private final OledBurnInProtector protector = new OledBurnInProtector();
    private DreamPanel panel;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setInteractive(false);
        setFullscreen(true);
        // Full brightness applies only when the "dim" preference is off; it defaults to on.
        setScreenBright(!getSharedPreferences("fawz_dream", MODE_PRIVATE).getBoolean("dim", true));
        panel = new DreamPanel(this);
        setContentView(panel);
        protector.attach(panel.content());
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        if (panel != null) { panel.start(); protector.start(); }
    }

    @Override
    public void onDreamingStopped() {
        stop();
        super.onDreamingStopped();
    }

    @Override
    public void onDetachedFromWindow() {
        stop();
        protector.attach(null);
        panel = null;
        super.onDetachedFromWindow();
    }

    private void stop() {
        protector.stop();
        if (panel != null) panel.stop();
    }
}
