/*
 * Nudges a view a few pixels every 45 seconds on the main thread to spread wear across an OLED
 * screen. attach sets the target view, start schedules the first shift, and each shift reschedules
 * itself until stop, a new attach, or the view leaving its window.
 */
package app.torvelix.fawz.dream;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Random;

public final class OledBurnInProtector {
    private static final long INTERVAL = 45_000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    /**
     * Weak, so a protector that outlives its screen does not keep the view alive.
     */
    private WeakReference<View> target = new WeakReference<>(null);
    private boolean running;
    private final Runnable shift = new Runnable() {
        @Override
        public void run() {
            View view = target.get();
            if (!running || view == null || !view.isAttachedToWindow()) { stop(); return; }
            if (view.getParent() instanceof View) {
                View parent = (View) view.getParent();
                // Slack added by scaling: a 1000 px wide view at scale 0.9 is drawn 50 px in from
                // each edge, so it can move 50 px further before leaving the parent.
                float extraX = view.getWidth() * (1 - view.getScaleX()) / 2;
                float extraY = view.getHeight() * (1 - view.getScaleY()) / 2;
                // These bounds are the translations that put the view's drawn edges on the
                // parent's edges.
                float minX = -view.getLeft() - extraX;
                float maxX = parent.getWidth() - view.getRight() + extraX;
                float minY = -view.getTop() - extraY;
                float maxY = parent.getHeight() - view.getBottom() + extraY;
                // Walk a 22x22 grid of offsets (5..15 px either way) from a random cell until one moves the view
                int start = random.nextInt(484);
                for (int i = 0; i < 484; i++) {
                    int index = (start + i) % 484;
                    // Example: index 30 gives x = -(30 % 11 + 5) = -13 and y = -(30 / 22 % 11 + 5)
                    // = -6. A cell equal to the current translation after clamping is skipped; if
                    // none differ, the view stays put and the next shift is still posted.
                    float cx = clamp((index % 22 < 11 ? -1 : 1) * (index % 11 + 5), minX, maxX);
                    float cy = clamp((index / 22 < 11 ? -1 : 1) * (index / 22 % 11 + 5), minY, maxY);
                    if (cx != view.getTranslationX() || cy != view.getTranslationY()) {
                        view.setTranslationX(cx);
                        view.setTranslationY(cy);
                        break;
                    }
                }
            }
            handler.postDelayed(this, INTERVAL);
        }
    };

    public void attach(View view) {
        stop();
        target = new WeakReference<>(view);
    }

    public void start() {
        // Pending shifts are cleared first, so repeated start calls leave a single callback.
        stop();
        running = true;
        handler.postDelayed(shift, INTERVAL);
    }

    public void stop() {
        running = false;
        // The handler belongs to this instance only, so removing all its messages affects only
        // shifts.
        handler.removeCallbacksAndMessages(null);
    }

    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
