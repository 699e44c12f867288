/*
 * Draws the prayer board into a bitmap and wraps it in RemoteViews with live countdown and clock
 * views. build sizes the bitmap from the widget options and scales the canvas so every drawing
 * call uses a fixed 1000 x 750 space. It paints the background, header, current prayer block and a
 * five-point timeline, then hands the bitmap to the layout. The text helper centres and shrinks
 * labels to a width limit, and the timer helper sets up chronometers that keep ticking between
 * rebuilds.
 */
package app.torvelix.fawz.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import app.torvelix.fawz.R;

import org.json.JSONObject;

/** Prayer Board drawn onto a bitmap on a 1000 x 750 canvas. */
final class BoardRender {

    static final int WHITE = 0xFFF5F3ED, GREEN = 0xFFB1F399, GOLD = 0xFFD3B574;

    private BoardRender() {}

    /**
     * Draws centred bold text and cuts the size proportionally when the text is wider than max.
     * For example, a width of 500 at size 56 with max 380 becomes 56 * 380 / 500 ≈ 42.6. Each call
     * resets colour, style and size, so an earlier call leaves nothing behind for the next.
     */
    static void text(Canvas c, Paint p, String s, float x, float y, float sz, int col, float max) {
        p.setColor(col);
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(sz);
        p.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        p.setTextAlign(Paint.Align.CENTER);
        float w = p.measureText(s);
        if (w > max) p.setTextSize(sz * max / w);
        c.drawText(s, x, y, p);
    }

    static void timer(RemoteViews rv, int id, long target, long now, boolean show, float sz) {
        // INVISIBLE rather than GONE keeps the view's space in the layout.
        rv.setViewVisibility(id, show ? View.VISIBLE : View.INVISIBLE);
        // The base is elapsed realtime plus the time remaining, so a countdown chronometer reaches
        // zero at target. A past target gives zero remaining, and the chronometer is not started.
        rv.setChronometer(id,
                SystemClock.elapsedRealtime() + Math.max(0L, target - now),
                null, show && target > now);
        rv.setChronometerCountDown(id, true);
        rv.setTextColor(id, GREEN);
        rv.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, sz);
    }

    static RemoteViews build(Context ctx, Look look, Bundle opts, JSONObject cfg, long now) {
        int[] dp = Render.sizeDp(opts, 320, 240);
        // Caps the bitmap at about 600,000 pixels and at twice the dp size. 320 x 240 dp gives
        // sqrt(7.81) ≈ 2.8, capped to 2, for a 640 x 480 bitmap; 500 x 400 dp gives 1.73, for 866
        // x 693.
        float s = Math.min(2f, (float) Math.sqrt(600_000d / ((double) dp[0] * dp[1])));
        int tw = Math.max(1, Math.round(dp[0] * s)), th = Math.max(1, Math.round(dp[1] * s));
        Bitmap bmp = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.scale(tw / 1000f, th / 750f);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        BitmapFactory.Options bo = new BitmapFactory.Options();
        // Decodes the background at half resolution; it is stretched over the whole canvas and
        // recycled right after drawing.
        bo.inSampleSize = 2;
        boolean tall = dp[1] > dp[0] * 0.85f;
        Bitmap back = BitmapFactory.decodeResource(ctx.getResources(),
                tall ? R.drawable.fawz_board_sq : R.drawable.fawz_board_wide, bo);
        c.drawColor(0xFF151B28);
        if (back != null) {
            c.drawBitmap(back, null, new RectF(0, 0, 1000, 750), p);
            back.recycle();
        }

        // Widgets under 190 dp high skip the sunrise and previous-time lines.
        boolean narrow = dp[1] < 190;
        boolean ar = look.arabic;
        RemoteViews rv = new RemoteViews(ctx.getPackageName(),
                look.arabicDigits ? R.layout.w_board_ar_ltr : R.layout.w_board_latin_ltr);
        Prayer.Moment m = Prayer.moment(look.settings, now);
        text(c, p, Prayer.weekday(look, now), 730, 114, 56, GOLD, 380);
        if (Render.show("city")) {
            p.setColor(0xFF303745); c.drawRoundRect(new RectF(90, 64, 360, 115), 26, 26, p);
            text(c, p, look.settings.placeName, 215, 100, 28, WHITE, 205);
            p.setColor(GOLD); c.drawCircle(327, 83, 9, p);
            android.graphics.Path pin = new android.graphics.Path();
            pin.moveTo(319, 87); pin.lineTo(327, 103); pin.lineTo(335, 87); pin.close();
            c.drawPath(pin, p); p.setColor(0xFF303745); c.drawCircle(327, 82, 3, p);
        }
        if (Render.show("hijri")) {
            text(c, p, Prayer.hijriLine(look, now) + " | " + Prayer.gregorian(look, now), 650, 171, 25, WHITE, 560);
        }
        int pi = -1; long target = 0, iq = -1; boolean hasIq = false;
        if (m != null) {
            // During an iqama window the board shows that prayer's adhan and iqama; otherwise it
            // shows the next prayer. Index 1 is swapped for index 2 with today's time, and its
            // iqama is computed here.
            pi = m.iqIndex >= 0 ? m.iqIndex : m.nextIndex;
            target = m.iqIndex >= 0 ? m.iqAdhan : m.adhanAt;
            iq = m.iqIndex >= 0 ? m.iqAt : m.nextIqAt;
            if (pi == 1) { pi = 2; target = (long) m.today[2]; iq = Prayer.iqamaAt(look.settings, 2, target); }
            // The iqama column appears only while the iqama is still ahead and
            // Render.show("iqama") holds. It moves the adhan block from x 500 to 740.
            hasIq = iq > now && Render.show("iqama");
            text(c, p, Prayer.pname(pi, target, ar), 500, 285, 70, WHITE, 380);
            if (!narrow) {
                text(c, p, (ar ? "الشروق " : "Sunrise ") + Prayer.time(ctx, look, (long) m.today[1]), 225, 244, 24, GOLD, 275);
                text(c, p, (ar ? "السابق " : "Previous ") + Prayer.time(ctx, look, m.prevAt), 780, 244, 24, GOLD, 265);
            }
            float xa = hasIq ? 740 : 500;
            p.setColor(GOLD); c.drawArc(new RectF(xa + 145, 380, xa + 167, 404), 180, 180, true, p);
            c.drawRect(xa + 145, 391, xa + 167, 405, p); c.drawCircle(xa + 156, 409, 3, p);
            if (hasIq) { p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2); c.drawCircle(408, 396, 12, p); c.drawLine(408, 396, 408, 388, p); c.drawLine(408, 396, 414, 400, p); p.setStyle(Paint.Style.FILL); }
            text(c, p, (ar ? "الأذان: " : "Adhan: ") + Prayer.time(ctx, look, target), xa, 355, 38, GOLD, 400);
            text(c, p, ar ? "متبقي على الأذان" : "Adhan in", xa, 414, 29, GOLD, 390);
            if (hasIq) {
                text(c, p, (ar ? "الإقامة: " : "Iqama: ") + Prayer.time(ctx, look, iq), 260, 355, 38, GOLD, 400);
                text(c, p, ar ? "متبقي على الإقامة" : "Iqama in", 260, 414, 29, GOLD, 390);
                p.setColor(GOLD); p.setStrokeWidth(1.5f); c.drawLine(500, 325, 500, 500, p);
                p.setStyle(Paint.Style.STROKE); c.drawOval(new RectF(490, 390, 510, 430), p); p.setStyle(Paint.Style.FILL);
            }
            // The timeline skips index 1 and runs right to left for Arabic, from x 840 down to 160
            // in steps of 170, along the arc given by ys.
            int[] order = {0,2,3,4,5}; float[] ys = {566,540,530,540,566};
            android.graphics.Path q = new android.graphics.Path();
            for (int i = 0; i < 5; i++) { float x = ar ? 840 - i * 170 : 160 + i * 170; if (i == 0) q.moveTo(x, ys[i]); else q.lineTo(x, ys[i]); }
            p.setColor(0xFF7F806F); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3); p.setPathEffect(new DashPathEffect(new float[]{7,10},0)); c.drawPath(q,p); p.setPathEffect(null); p.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 5; i++) {
                int idx = order[i]; float x = ar ? 840 - i * 170 : 160 + i * 170;
                // A point is highlighted only when the target equals today's time for that index,
                // so no point is active when the shown prayer falls on another day.
                boolean active = idx == pi && target == (long) m.today[idx];
                boolean past = m.today[idx] <= now;
                if (active) { p.setColor(0x445FF786); c.drawCircle(x, ys[i], 23, p); p.setColor(0x665FF786); c.drawCircle(x, ys[i], 17, p); }
                p.setColor(active ? GREEN : past ? 0xFF77766E : GOLD); c.drawCircle(x, ys[i], 9, p);
                int col = past ? 0xFF87888C : GOLD;
                text(c, p, idx >= 3 ? "☾" : "☀", x, ys[i] + 42, 27, col, 100);
                text(c, p, Prayer.name(idx, ar), x, ys[i] + 85, 32, col, 150);
                text(c, p, Prayer.shortTime(ctx, look, (long) m.today[idx]), x, ys[i] + 125, 34, past ? 0xFF87888C : WHITE, 150);
            }
        } else {
            text(c, p, ar ? "لا تتوفر مواقيت لهذا المكان" : "No prayer times for this location", 500, 340, 36, WHITE, 800);
        }
        rv.setImageViewBitmap(R.id.w_board_bg, bmp);
        rv.setContentDescription(R.id.w_board_bg, Prayer.weekday(look, now) + ", "
                + Prayer.hijriLine(look, now) + (m == null ? "" : ", "
                + Prayer.pname(pi, target, ar) + ", " + Prayer.time(ctx, look, target)));
        rv.setViewVisibility(R.id.w_board_iq_col, hasIq ? View.VISIBLE : View.GONE);
        // Countdown size is the width divided by 14 with an iqama column, or by 10 without one,
        // clamped to 12–26 sp. For example, 320 dp gives 22.9 or 26.
        float size = Math.max(12, Math.min(26, dp[0] / (hasIq ? 14.0f : 10.0f)));
        timer(rv, R.id.w_board_adhan, target, now, m != null && Render.show("countdown"), size);
        timer(rv, R.id.w_board_iq, iq, now, hasIq && Render.show("countdown"), size);
        String f = Prayer.uses24h(ctx, look.settings) ? "HH:mm" : "h:mm a";
        // The same pattern is set for both formats, so the device's 24-hour setting does not
        // change it.
        rv.setCharSequence(R.id.w_board_clock, "setFormat12Hour", f);
        rv.setCharSequence(R.id.w_board_clock, "setFormat24Hour", f);
        rv.setTextColor(R.id.w_board_clock, GOLD); rv.setTextViewTextSize(R.id.w_board_clock, TypedValue.COMPLEX_UNIT_SP, Math.min(28, dp[0] / 12f));
        rv.setOnClickPendingIntent(android.R.id.background, Render.open(ctx, "/islam/prayer/"));
        return rv;
    }
}
