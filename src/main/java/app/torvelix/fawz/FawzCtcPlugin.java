/*
 * Loads the ONNX model from the app's assets on first use and runs every engine call on one
 * single-thread executor, so the lazily built FawzCtc and its buffered frames are touched in
 * submission order on that thread. step decodes base64 frames, passes them to FawzCtc.step and
 * adds the int16 log-prob grid when present. reset clears the frame buffer, and unload frees the
 * session so the next step reloads the model. A load failure is recorded and reported by
 * isAvailable.
 */
package app.torvelix.fawz;

import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bridge for the on-device CTC engine. One model instance is loaded lazily
 * and shared by all calls.
 *
 * All ONNX work runs off the UI thread. Audio rides as raw f32 little-endian
 * base64 frames; results come back as the word-timing blob plus the int16
 * log-prob grid.
 */
@CapacitorPlugin(name = "FawzCtc")
public class FawzCtcPlugin extends Plugin {

  /**
   * One thread serializes the tasks, so frames from consecutive step calls reach the buffer in the
   * order they were submitted.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private FawzCtc ctc;           // guarded: only ever touched on `worker`
  private String failed;         // permanent load failure — never retried

  private FawzCtc open() throws Exception {
    if (ctc != null) return ctc;
    if (failed != null) throw new IllegalStateException(failed);
    try (InputStream in = getContext().getAssets().open("fawz-ctc.onnx")) {
      ByteArrayOutputStream b = new ByteArrayOutputStream(20 * 1024 * 1024);
      byte[] buf = new byte[65536];
      // The whole asset is copied into memory because the session is built from a byte array; the
      // 20 MB figure only presizes the buffer.
      for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
      // Half the cores, clamped to 1..4: 8 cores give 4 threads, 2 cores give 1.
      int threads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
      ctc = new FawzCtc(b.toByteArray(), threads);
      return ctc;
    } catch (Throwable t) {
      // Once this is set, open throws at its start without reading the asset again, even after
      // unload.
      failed = String.valueOf(t.getMessage());
      throw t instanceof Exception ? (Exception) t : new Exception(t);
    }
  }

  private boolean hasModel() {
    try {
      InputStream in = getContext().getAssets().open("fawz-ctc.onnx");
      if (in != null) in.close();
      return true;
    }
    catch (Exception e) { return false; }
  }

  @PluginMethod
  public void isAvailable(PluginCall call) {
    JSObject o = new JSObject();
    // Requires the asset to exist, no earlier load failure and a 64-bit ABI; the model itself is
    // not loaded here.
    boolean ok = hasModel() && failed == null && Build.SUPPORTED_64_BIT_ABIS.length > 0;
    o.put("available", ok);
    if (!ok) o.put("reason", failed != null ? failed : "unsupported");
    call.resolve(o);
  }

  @PluginMethod
  public void step(PluginCall call) {
    String b64 = call.getString("frames", "");
    int at = call.getInt("at", -1);
    // at defaults to -1, which appends; from defaults to 0, which runs the encoder over the whole
    // buffer.
    int from = call.getInt("from", 0);
    worker.execute(() -> {
      try {
        byte[] frames = b64.isEmpty() ? new byte[0] : Base64.decode(b64, Base64.DEFAULT);
        FawzCtc c = open();
        JSObject res = new JSObject(c.step(frames, at, from));
        // int16 log-prob grid of the same step.
        if (c.lastLp != null) {
          res.put("lp", Base64.encodeToString(c.lastLp, Base64.NO_WRAP));
          res.put("lpLen", c.lastLen);
          res.put("lpV", c.lastV);
        }
        call.resolve(res);
      } catch (Throwable t) {
        call.reject(String.valueOf(t.getMessage()), "CTC_FAILED");
      }
    });
  }

  @PluginMethod
  public void reset(PluginCall call) {
    worker.execute(() -> { if (ctc != null) ctc.reset(); call.resolve(); });
  }

  @PluginMethod
  public void unload(PluginCall call) {
    worker.execute(() -> {
      if (ctc != null) { ctc.close(); ctc = null; }
      call.resolve();
    });
  }

  @Override
  protected void handleOnDestroy() {
    // The close is queued behind any pending steps, and shutdown still lets queued tasks run.
    worker.execute(() -> { if (ctc != null) { ctc.close(); ctc = null; } });
    worker.shutdown();
  }
}
