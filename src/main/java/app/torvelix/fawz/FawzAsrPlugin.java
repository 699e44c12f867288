package app.torvelix.fawz;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bridge for the on-device speech recognition engine (FawzAsrNative). One engine is open at a
 * time; opening a model replaces it. Audio rides as a base64 WAV.
 */
@CapacitorPlugin(name = "FawzAsr")
public class FawzAsrPlugin extends Plugin {

  /**
   * One thread serializes open, transcription, fit context and close, so the handle needs no lock.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /** The open engine, 0 when none. Volatile because cancel reads it off the worker. */
  private volatile long ptr;

  @PluginMethod
  public void isAvailable(PluginCall call) {
    JSObject o = new JSObject();
    boolean ok = FawzAsrNative.load();
    o.put("available", ok);
    // "cpu", "abi" or "lib".
    if (!ok) o.put("reason", FawzAsrNative.unsupportedReason());
    call.resolve(o);
  }

  @PluginMethod
  public void open(PluginCall call) {
    String emb = call.getString("emb");
    boolean w8 = call.getBoolean("w8", false);
    int contextMs = call.getInt("contextMs", 0);
    worker.execute(() -> {
      try {
        if (!FawzAsrNative.load()) throw new IllegalStateException(FawzAsrNative.unsupportedReason());
        if (ptr != 0) { FawzAsrNative.close(ptr); ptr = 0; }
        long opened = FawzAsrNative.open(emb, w8, contextMs);
        if (opened == 0) throw new IllegalStateException("Model could not be opened");
        ptr = opened;
        call.resolve();
      } catch (Throwable t) {
        call.reject(String.valueOf(t.getMessage()), "ASR_FAILED");
      }
    });
  }

  @PluginMethod
  public void transcribeWav(PluginCall call) {
    String b64 = call.getString("wav", "");
    String arabicVerbs = call.getString("arabicVerbs", "");
    int prompt = call.getInt("prompt", 0);
    worker.execute(() -> {
      try {
        if (ptr == 0) throw new IllegalStateException("No model is open");
        String text = FawzAsrNative.transcribeWav(ptr, Base64.decode(b64, Base64.DEFAULT), arabicVerbs, prompt);
        // The engine gives null for audio it cannot read and for a cancelled transcription.
        if (text == null) throw new IllegalStateException("Transcription failed");
        JSObject res = new JSObject();
        res.put("text", text);
        call.resolve(res);
      } catch (Throwable t) {
        call.reject(String.valueOf(t.getMessage()), "ASR_FAILED");
      }
    });
  }

  @PluginMethod
  public void setFitCtx(PluginCall call) {
    int ms = call.getInt("ms", 0);
    worker.execute(() -> {
      if (ptr != 0) FawzAsrNative.setFitCtx(ptr, ms);
      call.resolve();
    });
  }

  /**
   * Runs on the calling thread, not the worker, so it reaches a transcription that is running.
   */
  @PluginMethod
  public void cancel(PluginCall call) {
    long p = ptr;
    if (p != 0) FawzAsrNative.cancel(p);
    call.resolve();
  }

  @PluginMethod
  public void close(PluginCall call) {
    worker.execute(() -> {
      if (ptr != 0) { FawzAsrNative.close(ptr); ptr = 0; }
      call.resolve();
    });
  }

  @Override
  protected void handleOnDestroy() {
    // Queued before shutdown(), which still runs already-submitted tasks, so the close happens.
    worker.execute(() -> { if (ptr != 0) { FawzAsrNative.close(ptr); ptr = 0; } });
    worker.shutdown();
  }
}
