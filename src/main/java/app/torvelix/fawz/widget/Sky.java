package app.torvelix.fawz.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Calendar;

/** Paints the widget sky: band-specific bitmap art (else a procedural gradient), the sun or moon on its arc,
 *  twinkling stars or passing birds, and a scrim for text legibility. */
final class Sky {
  private Sky() {}

  static final long MIN = 60000L, HOUR = 3600000L;
  static final String[] BANDS = { "dawn", "morning", "forenoon", "noon", "afternoon", "sunset", "night" };

  /** Map the prayer day to a sky band. {@code pt} is [fajr, sunrise, dhuhr, asr, maghrib, ...] epoch-ms;
   *  when the times are missing or Fajr/Maghrib are invalid, the local hour of day is used instead.
   *  Before Fajr or from Maghrib on is night. */
  static String band(double[] pt, long now) {
    // Falls back to the clock hour when times are missing, Fajr is unset, or Maghrib does not come
    // after Fajr.
    if (pt == null || pt.length < 5 || pt[0] <= 0.0 || pt[4] <= pt[0]) {
      Calendar c = Calendar.getInstance(); c.setTimeInMillis(now);
      int h = c.get(Calendar.HOUR_OF_DAY);
      // Clock fallback: night runs from 18:00 to before 05:00.
      if (h < 5 || h >= 18) return "night";
      if (h < 6) return "dawn"; if (h < 9) return "morning"; if (h < 12) return "forenoon";
      if (h < 15) return "noon"; if (h < 17) return "afternoon"; return "sunset";
    }
    long fajr = (long) pt[0], sunrise = (long) pt[1], dhr = (long) pt[2], asr = (long) pt[3];
    long maghrib = (long) pt[4];
    if (now >= maghrib || now < fajr) return "night";
    // Dawn lasts until 30 minutes after sunrise.
    if (now < sunrise + 30L * MIN) return "dawn";
    // Morning ends at whichever comes first: 3.5 h after sunrise or 1 h before Dhuhr. With sunrise
    // 06:00 and Dhuhr 12:00, morning ends 09:30, forenoon runs to 11:00, and noon runs until Asr.
    if (now < sunrise + 30L * MIN + 3L * HOUR && now < dhr - HOUR) return "morning";
    if (now < dhr - HOUR) return "forenoon";
    if (now < asr) return "noon";
    if (now < maghrib - HOUR) return "afternoon";     // sunset opens an hour before Maghrib
    return "sunset";
  }

  /** Deterministic hash of a (seed, slot) pair to a value in [0,1). */
  static double rnd(long seed, int slot) {
    // Long multiplication wraps on overflow, and the same (seed, slot) always yields the same
    // value, so star and bird positions stay fixed between redraws.
    long v = 374761393L * seed + (668265263L * slot);
    v = (v ^ (v >>> 13)); v = 1274126177L * v; v = (v ^ (v >>> 16));
    // The low 24 bits divided by 2^24 give a value in [0,1).
    return (v & 0x00ffffffL) / 16777216.0;
  }

  // Only the sky backgrounds are cached; sprites are decoded on each call.
  private static String cachedName; private static Bitmap cached;
  private static Bitmap art(Context c, String name) {
    // Single-entry cache: alternating between two background names decodes each one again.
    if (name.equals(cachedName) && cached != null && !cached.isRecycled()) return cached;
    try {
      int res = c.getResources().getIdentifier(name, "drawable", c.getPackageName());
      if (res == 0) return null;
      BitmapFactory.Options o = new BitmapFactory.Options(); o.inScaled = false; // no density scaling
      Bitmap bm = BitmapFactory.decodeResource(c.getResources(), res, o);
      // Only names starting with "fawz_sky" are cached, so a custom prefix without it decodes on
      // every draw.
      if (bm != null && name.startsWith("fawz_sky")) { cachedName = name; cached = bm; }
      return bm;
    } catch (Throwable t) { return null; }
  }

  static void draw(Context c, Canvas cv, RectF r, double[] pt, long now, String prefix, boolean rtl) {
    float w = r.width(), h = r.height(), shortSide = Math.min(w, h);
    String band = band(pt, now);
    // Layouts at 1.45:1 or wider use the "_wide" art; the max(1, h) keeps a zero height from
    // dividing by zero.
    boolean wide = (w / Math.max(1f, h)) >= 1.45f;
    String art = prefix + band + (wide ? "_wide" : "_sq");
    Bitmap bg = art(c, art);
    // Lookup order: same prefix and aspect, then same prefix with the other aspect, then the
    // default "fawz_sky_" art.
    if (bg == null) bg = art(c, prefix + band + (wide ? "_sq" : "_wide"));
    if (bg == null) bg = art(c, "fawz_sky_" + band + (wide ? "_wide" : "_sq"));
    Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    if (bg != null) { // cover-fit so nothing distorts at any size
      // The larger of the two ratios covers both sides. A 400x200 area with 200x200 art gives s=2,
      // so the art is drawn 400x400.
      float s = Math.max(w / bg.getWidth(), h / bg.getHeight());
      Matrix m = new Matrix(); m.setScale(s, s);
      // Centred horizontally and aligned to the bottom, so any crop comes off the top. In the
      // example above the art is shifted up by 200.
      m.postTranslate((w - bg.getWidth() * s) / 2f, h - bg.getHeight() * s);
      cv.drawBitmap(bg, m, p);
    } else { // procedural fallback
      int[] g = fallback(band);
      p.setShader(new LinearGradient(0, 0, 0, h, g[0], g[1], Shader.TileMode.CLAMP));
      cv.drawRect(r, p); p.setShader(null);
    }
    // The slot changes every 15 minutes. The day count is in whole 24 h epoch days, so it is
    // UTC-based, not local.
    long slot = now / (15L * MIN);
    long day = now / (24L * HOUR);
    sunMoon(c, cv, w, h, shortSide, band, pt, now, rtl);
    if (!("night".equals(band) || "dawn".equals(band))) birds(c, cv, w, h, shortSide, slot, "sunset".equals(band) ? 2 : (wide ? 4 : 3));
    else stars(c, cv, w, h, shortSide, slot, day, "dawn".equals(band) ? 0.45f : 1f, wide);
    // legibility scrim: densest at the top, with a stronger bottom hold on wide layouts
    p.setShader(new LinearGradient(0, 0, 0, h, new int[]{ 0x99000000, 0x4d000000, wide ? 0x66000000 : 0x14000000 },
        new float[]{ 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
    // Drawn last so the scrim darkens the sky, sun, stars and birds alike.
    cv.drawRect(r, p); p.setShader(null);
  }

  private static void sunMoon(Context c, Canvas cv, float w, float h, float shortSide, String band, double[] pt, long now, boolean rtl) {
    // The sun and moon need a valid sunrise and a Maghrib after it.
    if (pt == null || pt.length < 5 || pt[1] <= 0.0 || pt[4] <= pt[1]) return;
    long sunrise = (long) pt[1], maghrib = (long) pt[4], fajr = (long) pt[0];
    Bitmap body; float size; double t;
    if (now >= sunrise && now < maghrib) { // sun arc over daytime
      t = (double) (now - sunrise) / (maghrib - sunrise);
      body = art(c, "fawz_sun"); size = shortSide * 0.17f;
    } else if ("night".equals(band)) {     // moon arc from Maghrib to Fajr
      // The next or previous Fajr and Maghrib are estimated by shifting today's times by exactly
      // 24 h.
      long nStart = now >= maghrib ? maghrib : maghrib - 86400000L;
      long nEnd = now >= maghrib ? fajr + 86400000L : fajr;
      // max(1, …) avoids division by zero when the span is empty.
      t = (double) (now - nStart) / Math.max(1L, nEnd - nStart);
      body = art(c, "fawz_moon"); size = shortSide * 0.14f;
    } else return;
    if (body == null) return;
    t = Math.max(0, Math.min(1, t));
    // LTR moves from 0.60w to 0.90w; RTL mirrors this from 0.40w to 0.10w.
    float bx = w * (float) (rtl ? (0.40 - t * 0.30) : (0.60 + t * 0.30));
    // Starts and ends at half height and peaks at 0.20h when t=0.5.
    float by = h * (float) (0.50 - Math.sin(Math.PI * t) * 0.30);
    Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    cv.drawBitmap(body, null, new RectF(bx - size / 2, by - size / 2, bx + size / 2, by + size / 2), p);
  }

  private static void stars(Context c, Canvas cv, float w, float h, float shortSide, long slot, long day, float brightness, boolean wide) {
    int n = wide ? 22 : 14;
    Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    for (int i = 0; i < n; i++) {
      Bitmap s = art(c, "fawz_star_" + (1 + (i % 3)));
      if (s == null) continue;
      // Positions are seeded by the day, so stars keep their places all day and only drift per
      // slot.
      double ux = rnd(day, i * 2);
      double uy = rnd(day, i * 2 + 1) * 0.58;          // keep stars in the upper part of the sky
      ux += (Math.sin(slot * 0.7 + i) * 0.012);        // bounded micro-drift, mildly per-star
      uy += (Math.cos(slot * 0.5 + i * 1.3) * 0.008);
      // Sizes range from 3.5% to 7.5% of the shorter side.
      float base = (float) (0.035 + rnd(day + 7, i) * 0.04);
      float size = base * shortSide;
      // Alpha ranges from 0.45 to 1.0, multiplied by the dawn dimming factor.
      float alpha = (float) (0.45 + rnd(slot, i) * 0.55) * brightness;   // deterministic per-tick twinkle
      p.setAlpha(Math.round(Math.max(0f, Math.min(1f, alpha)) * 255));
      float x = (float) (ux - Math.floor(ux)) * w;     // wrap x into [0,1) — non-negative for negative drift
      // Only the upper edge is clamped.
      float y = (float) Math.max(0, uy) * h;
      cv.drawBitmap(s, null, new RectF(x - size / 2, y - size / 2, x + size / 2, y + size / 2), p);
    }
  }

  private static void birds(Context c, Canvas cv, float w, float h, float shortSide, long slot, int count) {
    Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    p.setAlpha(225);
    // The anchor changes every 8 slots, which is every 2 hours.
    double anchor = rnd(slot / 8, 99);
    for (int i = 0; i < count; i++) {
      Bitmap b = art(c, "fawz_bird_" + (1 + (int) ((slot + i) % 3)));
      if (b == null) continue;
      // each bird trails the leader, wrapped into [0,1)
      double gx = anchor + slot * 0.13 - i * 0.09 - rnd(slot / 8, i) * 0.05;
      gx -= Math.floor(gx);
      double gy = 0.16 + i * 0.07 + Math.sin(slot * 1.1 + i * 2.0) * 0.03;
      // Birds shrink by 0.008 per index: 7.5%, 6.7%, 5.9% and 5.1% of the shorter side.
      float size = (float) (0.075 - i * 0.008) * shortSide;
      // Keeps the sprite's aspect ratio.
      float ratio = b.getHeight() / (float) b.getWidth();
      float bh = size * ratio;
      float x = (float) gx * w, y = (float) gy * h;
      cv.drawBitmap(b, null, new RectF(x - size / 2, y - bh / 2, x + size / 2, y + bh / 2), p);
    }
  }

  /** Procedural fallback colours per band (top, bottom). */
  private static int[] fallback(String band) {
    switch (band) {
      case "dawn": return new int[]{ 0xff2b3a6b, 0xffe7a27a };      // deep blue -> peachy horizon
      case "morning": return new int[]{ 0xff4f8fd0, 0xffbfddf3 };
      case "forenoon": return new int[]{ 0xff3d82c9, 0xffa9d2f0 };
      case "noon": return new int[]{ 0xff2f74c0, 0xff9ccbee };
      case "afternoon": return new int[]{ 0xff3b6ead, 0xffe9cf9a };
      case "sunset": return new int[]{ 0xff3a2d5c, 0xffee8a4f };
      // Night, and any unknown band, uses these colours.
      default: return new int[]{ 0xff070b22, 0xff2a1f55 };
    }
  }
}
