package app.torvelix.fawz;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Streaming CTC engine run through onnxruntime. The caller supplies 80-bin
 * mel frames; this runs the model over the buffered frames and does the
 * greedy argmax. The model's "log_probs" output is also kept (as int16) for
 * callers that need the full per-frame distribution.
 */
final class FawzCtc {

  // Index 0 is the blank, index 30 (" ") is the word separator.
  static final String[] VOCAB = {"", "ء", "ا", "ب", "ت", "ث", "ج", "ح", "خ", "د", "ذ", "ر", "ز", "س", "ش", "ص", "ض", "ط", "ظ", "ع", "غ", "ف", "ق", "ك", "ل", "م", "ن", "ه", "و", "ي", " "};
  static final int BINS = 80;
  static final int SUB = 4;                  // mel frames per encoder step
  static final int MAX_FRAMES = 6000;        // buffer ceiling; exceeding it resets the stream
  static final int SEP = 30;                 // the " " vocab id — word split
  private static final float LP_SCALE = 500f; // log-prob → int16 scale

  private final OrtEnvironment env;
  private final OrtSession session;
  int lastLen, lastV;                        // shape of the last step's log-probs

  /** The last step's log_probs [1, T, V] flattened frame-major as int16
   *  (LP_SCALE), or null. */
  byte[] lastLp;

  FawzCtc(byte[] model, int threads) throws Exception {
    env = OrtEnvironment.getEnvironment();
    OrtSession.SessionOptions opts = new OrtSession.SessionOptions();
    opts.setIntraOpNumThreads(Math.max(1, threads));
    opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
    session = env.createSession(model, opts);
  }

  void close() { try { session.close(); } catch (Exception ignored) {} }

  /**
   * Holds frameCount frames of BINS floats, frame-major. It grows by at least doubling and never
   * shrinks.
   */
  private float[] buf = new float[BINS * 1000];
  private int frameCount;

  void reset() { frameCount = 0; }

  /**
   * @param frames new mel frames (f32 LE, BINS per frame) to append
   * @param at     frame index these belong at; negative or past the end = append
   * @param from   first mel frame to run the encoder over; negative = 0
   * @return the compact word-timing blob:
   *         {"words":[{"w":"كلمة","f0":.,"f1":.}],"ms":..}
   */
  String step(byte[] frames, int at, int from) throws Exception {
    int nNew = (frames == null) ? 0 : frames.length / (BINS * 4);
    // Clamping at to frameCount keeps the buffer gap-free. Writing at an earlier index replaces
    // from there and drops everything after the new frames, e.g. 500 frames, at=480, 30 new gives
    // 510.
    if (at < 0 || at > frameCount) at = frameCount;   // append / defensive
    int need = (at + nNew) * BINS;
    // Past MAX_FRAMES the old audio is discarded and the new frames start the stream again.
    if (need > MAX_FRAMES * BINS) { reset(); at = 0; need = nNew * BINS; from = 0; }
    if (need > buf.length) {
      float[] nb = new float[Math.max(need, buf.length * 2)];
      // Only the filled frames are copied; the new ones are written afterwards.
      System.arraycopy(buf, 0, nb, 0, frameCount * BINS);
      buf = nb;
    }
    if (nNew > 0)
      ByteBuffer.wrap(frames).order(ByteOrder.LITTLE_ENDIAN)
        .asFloatBuffer().get(buf, at * BINS, nNew * BINS);
    frameCount = at + nNew;
    // Window = only the eval hint onward; a negative `from` degrades to the
    // full buffer.
    if (from < 0) from = 0;
    int total = frameCount, T = total - from;
    StringBuilder out = new StringBuilder("{\"words\":[");
    boolean first = true;
    // Cleared first so a skipped run never leaves the previous step's grid behind.
    lastLp = null; lastLen = 0;
    // Timing covers only the model run and decode, not the buffer work above.
    long t0 = System.nanoTime();
    // A window under 8 frames skips the model, giving an empty word list and a null lastLp. This
    // includes a from past the end, where T is negative.
    if (T >= 8) {
      Map<String, OnnxTensor> in = new HashMap<>();
      // slice() makes the view start at from, so the tensor sees only the window.
      try (OnnxTensor x = OnnxTensor.createTensor(env,
             FloatBuffer.wrap(buf, from * BINS, T * BINS).slice(), new long[]{1, T, BINS});
           OnnxTensor xl = OnnxTensor.createTensor(env, LongBuffer.wrap(new long[]{T}), new long[]{1})) {
        in.put("x", x);
        in.put("x_lens", xl);
        try (OrtSession.Result res = session.run(in)) {
          float[][][] lp = (float[][][]) res.get("log_probs").get().getValue();
          int len = lp[0].length;
          try {
            // Trim to the model's reported valid length when that output is readable; otherwise
            // all rows are used.
            len = (int) Math.min(len, ((long[]) res.get("log_probs_len").get().getValue())[0]);
          } catch (Exception ignored) {}
          // Greedy CTC over the grid, emitting words at the separator.
          int prev = 0, f0 = -1, f1 = -1;
          StringBuilder w = new StringBuilder();
          for (int i = 0; i < len; i++) {
            float[] r = lp[0][i];
            int arg = 0; float best = r[0];
            for (int j = 1; j < r.length; j++) if (r[j] > best) { best = r[j]; arg = j; }
            // A blank between two equal ids lets a doubled letter emit twice; a repeated id
            // without a blank collapses to one.
            if (arg != 0 && arg != prev) {
              if (arg == SEP) {
                // Encoder step i maps back to mel frame from + i*SUB, e.g. from=100, i=3 gives
                // 112.
                if (w.length() > 0) { first = word(out, first, w, from + f0 * SUB, from + f1 * SUB); w.setLength(0); }
                f0 = -1;
              } else {
                if (f0 < 0) f0 = i;
                w.append(VOCAB[arg]); f1 = i;
              }
            }
            prev = arg;
          }
          if (w.length() > 0) word(out, first, w, from + f0 * SUB, from + f1 * SUB);
          // int16 quantization of the log-probs.
          int V = lp[0][0].length;
          ByteBuffer bb = ByteBuffer.allocate(len * V * 2).order(ByteOrder.LITTLE_ENDIAN);
          for (int i = 0; i < len; i++)
            for (int j = 0; j < V; j++)
              bb.putShort((short) Math.max(-32000, Math.min(32000, Math.round(lp[0][i][j] * LP_SCALE))));
          lastLp = bb.array(); lastLen = len; lastV = V;
        }
      }
    }
    return out.append("],\"ms\":").append((System.nanoTime() - t0) / 1_000_000L).append('}').toString();
  }

  private static boolean word(StringBuilder out, boolean first, CharSequence w, int fr0, int fr1) {
    if (!first) out.append(',');
    out.append("{\"w\":\"").append(w).append("\",\"f0\":").append(fr0)
       .append(",\"f1\":").append(fr1).append('}');
    // Returns false so the caller's first flag flips after the first word.
    return false;
  }
}
