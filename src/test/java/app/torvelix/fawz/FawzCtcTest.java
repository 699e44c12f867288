package app.torvelix.fawz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs FawzCtc over the stand-in model the app ships (stubs/fawzctc): it keeps every SUB-th mel frame,
 * maps bin k to token k (MatMul by 10·I), takes LogSoftmax, and reports log_probs_len = x_lens / SUB.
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

  /** The stand-in model the build ships as the asset fawz-ctc.onnx (stubs/fawzctc). */
  static byte[] model() throws Exception {
    return Files.readAllBytes(Paths.get("target/assets/fawz-ctc.onnx"));
  }
}
