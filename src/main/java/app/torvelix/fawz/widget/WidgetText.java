package app.torvelix.fawz.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.RemoteViews;

/** Responsive text sizing and truncation for widgets. */
final class WidgetText {
    private WidgetText() {}

    /**
     * The 1.15 line-spacing multiplier here must match the one used for the line cap in fit().
     */
    static StaticLayout measure(String s, TextPaint p, int w, boolean ar) {
        return StaticLayout.Builder.obtain(s, 0, s.length(), p, w)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setTextDirection(ar ? TextDirectionHeuristics.RTL
                        : TextDirectionHeuristics.LTR)
                .setIncludePad(false).setLineSpacing(0f, 1.15f).build();
    }

    /**
     * Size {@code targetSp} down to 14sp until {@code s} fits {@code maxLines}
     * at {@code widthDp} x {@code heightDp}; ellipsise if it still overflows.
     * Returns whether the shown text was cut.
     */
    static boolean fit(Context c, RemoteViews views, int tv, int root, String s,
                       float targetSp, int widthDp, int heightDp, int maxLines, boolean ar) {
        float d = c.getResources().getDisplayMetrics().density;
        // Sizes are converted with scaledDensity, so the user's font-scale setting is honoured.
        float sDensity = c.getResources().getDisplayMetrics().scaledDensity;
        // Pixel bounds, with small minimums.
        int wPx = Math.max(24, Math.round(widthDp * d));
        int hPx = Math.max(14, Math.round(heightDp * d));
        TextPaint p = new TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        // A target below 14sp is raised to 14sp, so text is never drawn smaller than 14sp.
        float sp = Math.max(14f, targetSp);
        Layout ly;
        for (;;) {
            p.setTextSize(sp * sDensity);
            ly = WidgetText.measure(s, p, wPx, ar);
            boolean tooBig = ly.getHeight() > hPx || ly.getLineCount() > maxLines;
            if (!tooBig || sp <= 14f) break;
            // Shrinks in 0.5sp steps. For example, a 20sp target reaches the 14sp floor after at
            // most 12 passes.
            sp = Math.max(14f, sp - 0.5f);
        }
        views.setTextViewTextSize(tv, TypedValue.COMPLEX_UNIT_SP, sp);
        // Never ask the TextView for more lines than fit in the height.
        int cap = Math.max(1, Math.min(maxLines,
                (int) (hPx / (p.getFontSpacing() * 1.15f))));
        // If the text still overflows, cut it and add an ellipsis; the full
        // text stays in the content description.
        views.setInt(tv, "setMaxLines", cap);
        // Text that already ends in "…" also counts as cut, so the root still gets the "open full
        // text" hint; only text that overflows is shortened.
        boolean over = ly.getHeight() > hPx || ly.getLineCount() > cap;
        boolean cut = over || s.trim().endsWith("…");
        String shown = s;
        if (over) {
            // Keeps text up to the end of the last allowed line, minus 2 chars to make room for
            // the ellipsis.
            int keep = ly.getLineEnd(Math.min(cap, ly.getLineCount()) - 1);
            keep = Math.max(0, keep - 2);
            // Never split a surrogate pair.
            if (keep > 0 && Character.isHighSurrogate(s.charAt(keep - 1))) keep--;
            shown = s.substring(0, keep).trim() + "…";
            // Each pass removes the trailing "…" plus one more code point, then appends a new "…".
            // It stops when the text fits, or when only "…" remains.
            while (shown.length() > 1) {
                StaticLayout t = measure(shown, p, wPx, ar);
                if (t.getHeight() <= hPx && t.getLineCount() <= cap) break;
                int end = shown.offsetByCodePoints(0,
                        shown.codePointCount(0, shown.length()) - 2);
                shown = shown.substring(0, end).trim() + "…";
            }
        }
        views.setTextViewText(tv, shown);
        // The full text goes to accessibility; the root adds a hint only when
        // the text was cut.
        views.setContentDescription(tv, s);
        views.setContentDescription(root, s + (cut
                ? (ar ? ". افتح النص الكامل" : ". Open full text") : ""));
        return cut;
    }
}
