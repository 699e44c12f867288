package app.torvelix.fawz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs FawzCtc over a tiny ONNX model built here: it keeps every SUB-th mel frame (Slice), maps
 * bin k to token k (MatMul by 10·I), takes LogSoftmax, and reports log_probs_len = x_lens / SUB.
 * A frame with bin k set thus decodes as VOCAB[k]; an all-zero frame as blank.
 */
public class FawzCtcTest {

  // Encoder steps of "بسم الله": ب س م م(collapses) ␣ ا ل blank ل ه blank, after a leading blank.
  static final int[] BISMILLAH = {0, 3, 13, 25, 25, 30, 2, 24, 0, 24, 27, 0};
  static final String WORDS = "{\"words\":[{\"w\":\"بسم\",\"f0\":4,\"f1\":12},{\"w\":\"الله\",\"f0\":24,\"f1\":40}]";

  private FawzCtc ctc;

  @Before public void open() throws Exception { ctc = new FawzCtc(model(), 1); }
  @After public void close() { ctc.close(); }

  @Test public void stepDecodesWordsWithFrameTimingsAndKeepsInt16Grid() throws Exception {
    assertEquals(WORDS, words(ctc.step(frames(BISMILLAH), -1, 0)));
    assertEquals(12, ctc.lastLen);
    assertEquals(31, ctc.lastV);
    ByteBuffer lp = ByteBuffer.wrap(ctc.lastLp).order(ByteOrder.LITTLE_ENDIAN);
    double norm = Math.log(Math.exp(10) + 30);
    assertEquals(Math.round((10 - norm) * 500), lp.getShort(0));       // step 0, blank
    assertEquals(Math.round(-norm * 500), lp.getShort(2));             // step 0, ء
    assertEquals(Math.round((10 - norm) * 500), lp.getShort((31 + 3) * 2)); // step 1, ب
  }

  @Test public void windowUnderEightFramesSkipsTheModel() throws Exception {
    assertEquals("{\"words\":[]", words(ctc.step(new byte[7 * FawzCtc.BINS * 4], -1, 0)));
    assertNull(ctc.lastLp);
    ctc.step(frames(BISMILLAH), -1, 0);
    // Buffer now 55 frames: a 7-frame window and a window past the end both clear the last grid.
    assertEquals("{\"words\":[]", words(ctc.step(null, -1, 48)));
    assertNull(ctc.lastLp);
    ctc.step(null, -1, 0);
    assertEquals(13, ctc.lastLen);   // 14 rows trimmed to log_probs_len = 55 / 4
    assertEquals("{\"words\":[]", words(ctc.step(new byte[0], -1, 90)));
    assertNull(ctc.lastLp);
  }

  @Test public void atReplacesTheTailAndFromShiftsTimings() throws Exception {
    ctc.step(frames(BISMILLAH), -1, 0);
    // Sixteen frames written at 24 (ن ␣ و blank) drop the old 40..47 (ه); the window starts at 24.
    String both = "{\"w\":\"ن\",\"f0\":24,\"f1\":24},{\"w\":\"و\",\"f0\":32,\"f1\":32}]";
    assertEquals("{\"words\":[" + both, words(ctc.step(frames(26, 30, 28, 0), 24, 24)));
    assertEquals(4, ctc.lastLen);
    // Rerun over the whole buffer: the first word stands, then the two new ones.
    assertEquals("{\"words\":[{\"w\":\"بسم\",\"f0\":4,\"f1\":12}," + both, words(ctc.step(null, -1, 0)));
  }

  @Test public void growsThenRestartsPastMaxFrames() throws Exception {
    ctc.step(frames(BISMILLAH), -1, 0);
    // Growing the buffer well past its first size keeps the frames already there.
    assertEquals(WORDS, words(ctc.step(new byte[5950 * FawzCtc.BINS * 4], -1, 0)));
    // 5998 + 48 > MAX_FRAMES: the stream restarts with the new frames, from reset to 0.
    assertEquals(WORDS, words(ctc.step(frames(BISMILLAH), -1, 5990)));
    assertEquals(12, ctc.lastLen);
  }

  /** The result up to its "ms" field (the timing varies). */
  private static String words(String r) { return r.substring(0, r.indexOf(",\"ms\":")); }

  /** SUB frames per token: the first one-hot at the token's bin, the rest at ي, which the model skips. */
  static byte[] frames(int... tokens) {
    ByteBuffer b = ByteBuffer.allocate(tokens.length * FawzCtc.SUB * FawzCtc.BINS * 4).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < tokens.length * FawzCtc.SUB; i++)
      b.putFloat((i * FawzCtc.BINS + (i % FawzCtc.SUB == 0 ? tokens[i / FawzCtc.SUB] : 29)) * 4, 1f);
    return b.array();
  }

  static byte[] model() {
    ByteBuffer w = ByteBuffer.allocate(80 * 31 * 4).order(ByteOrder.LITTLE_ENDIAN);
    for (int k = 0; k < 31; k++) w.putFloat((k * 31 + k) * 4, 10f);
    Pb graph = new Pb().s(2, "ctc")
        .m(1, node("Slice", "xs", "x", "zero", "end", "one", "sub"))
        .m(1, node("MatMul", "logits", "xs", "W"))
        .m(1, node("LogSoftmax", "log_probs", "logits"))
        .m(1, node("Div", "log_probs_len", "x_lens", "sub"))
        .m(5, tensor("W", 1, w.array(), 80, 31))
        .m(5, i64("zero", 0)).m(5, i64("end", Long.MAX_VALUE)).m(5, i64("one", 1)).m(5, i64("sub", FawzCtc.SUB))
        .m(11, value("x", 1, 1, "T", 80)).m(11, value("x_lens", 7, 1))
        .m(12, value("log_probs", 1, 1, "U", 31)).m(12, value("log_probs_len", 7, 1));
    return new Pb().v(1, 8).m(7, graph).m(8, new Pb().v(2, 17)).o.toByteArray();
  }

  private static Pb node(String op, String out, String... in) {
    Pb n = new Pb();
    for (String i : in) n.s(1, i);
    return n.s(2, out).s(4, op);
  }

  private static Pb tensor(String name, int type, byte[] raw, long... dims) {
    Pb t = new Pb();
    for (long d : dims) t.v(1, d);
    return t.v(2, type).s(8, name).b(9, raw);
  }

  private static Pb i64(String name, long v) {
    return tensor(name, 7, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array(), 1);
  }

  /** ValueInfoProto of a tensor; a String dim is symbolic. */
  private static Pb value(String name, int type, Object... dims) {
    Pb shape = new Pb();
    for (Object d : dims) shape.m(1, d instanceof String ? new Pb().s(2, (String) d) : new Pb().v(1, (Integer) d));
    return new Pb().s(1, name).m(2, new Pb().m(1, new Pb().v(1, type).m(2, shape)));
  }

  /** Minimal protobuf writer: varint (wire type 0) and length-delimited (wire type 2) fields. */
  private static final class Pb {
    final ByteArrayOutputStream o = new ByteArrayOutputStream();
    Pb v(int f, long x) { var(f << 3); var(x); return this; }
    Pb b(int f, byte[] x) { var(f << 3 | 2); var(x.length); o.write(x, 0, x.length); return this; }
    Pb s(int f, String x) { return b(f, x.getBytes(StandardCharsets.UTF_8)); }
    Pb m(int f, Pb x) { return b(f, x.o.toByteArray()); }
    private void var(long x) {
      for (; (x & ~0x7FL) != 0; x >>>= 7) o.write((int) (x & 0x7F) | 0x80);
      o.write((int) x);
    }
  }
}
