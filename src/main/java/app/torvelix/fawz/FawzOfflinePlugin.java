/*
 * Exposes offline storage to the web layer: pack and reciter-audio downloads are handed to
 * FawzDownloads on short-lived background threads, while status, deletion and usage calls read
 * FawzOfflineStore directly. Pack paths pass through paths(), which normalizes and de-duplicates
 * them. Audio calls build their paths from a checked reciter id and surah numbers 1 to 114.
 * Cancel, status and delete consult both FawzDownloads and the jobs map keyed by pack id. A
 * separate synchronized method keeps one support token per device in an AtomicFile.
 */
package app.torvelix.fawz;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline storage and download bridge. Download work is handed to a background
 * thread so the bridge thread is never blocked.
 */
@CapacitorPlugin(name = "FawzOffline")
public class FawzOfflinePlugin extends Plugin {

  private static final int WORKERS = 4;

  /**
   * Per-pack state read by cancelPack, deletePack, packStatus and emit. Atomic counters and
   * volatile flags let one thread update them while another reads them without locking.
   */
  private static final class Job {
    final String id;
    final List<String> paths;
    final AtomicInteger done = new AtomicInteger();
    final AtomicInteger failed = new AtomicInteger();
    final AtomicInteger streak = new AtomicInteger();
    volatile boolean cancelled;
    volatile long lastEmit;
    volatile boolean offline;

    Job(String id, List<String> paths) {
      this.id = id;
      this.paths = paths;
    }
  }

  /**
   * Keyed by pack id; a concurrent map because bridge calls and background threads can touch it at
   * the same time.
   */
  private final Map<String, Job> jobs = new ConcurrentHashMap<>();

  /**
   * The support identity: a device-bound token kept in the no-backup files
   * dir. Synchronised so two first calls cannot mint two identities.
   */
  @PluginMethod
  public synchronized void getSupportIdentity(PluginCall call) {
    // AtomicFile writes through startWrite/finishWrite and keeps a backup, so a crash mid-write
    // leaves the previous token readable instead of a truncated one.
    final AtomicFile identity =
      new AtomicFile(new File(getContext().getNoBackupFilesDir(), "fawz-support-token.v1"));
    try {
      final String token = new String(identity.readFully(), StandardCharsets.UTF_8);
      // 32 random bytes encode to exactly 43 unpadded base64 characters (256 bits / 6 = 42.67,
      // rounded up). A stored value of any other shape is rejected rather than replaced, so a
      // damaged file never turns silently into a new identity.
      if (!token.matches("^[A-Za-z0-9_-]{43}$")) {
        call.reject("Support identity could not be read.");
        return;
      }

      final JSObject result = new JSObject();
      result.put("token", token);
      call.resolve(result);
      return;
    } catch (FileNotFoundException missing) {
      // First call: adopt the caller's token if it has the expected shape,
      // otherwise mint a new one.
      String fresh = call.getString("token", "");
      // The default "" fails the pattern, so a call with no token always mints one.
      if (!fresh.matches("^[A-Za-z0-9_-]{43}$")) {
        final byte[] entropy = new byte[32];
        new SecureRandom().nextBytes(entropy);
        // URL-safe alphabet, no padding and no newline give the 43-character form the pattern
        // above expects.
        fresh = Base64.encodeToString(entropy, Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP);
      }

      FileOutputStream out = null;
      try {
        out = identity.startWrite();
        out.write(fresh.getBytes(StandardCharsets.UTF_8));
        identity.finishWrite(out);
      } catch (IOException writeError) {
        // out is null when startWrite itself threw; failWrite discards the partial write and
        // leaves the old state in place.
        if (out != null) identity.failWrite(out);
        call.reject("Support identity could not be saved.");
        return;
      }

      final JSObject result = new JSObject();
      result.put("token", fresh);
      call.resolve(result);
    } catch (IOException readError) {
      // Never an empty token and never a silent mint on a read failure.
      call.reject("Support identity could not be read.");
    }
  }

  /**
   * Reads "urls", and falls back to "paths" only when "urls" is absent. Entries that normalize to
   * null are dropped, and two entries that normalize to the same path count once, in first-seen
   * order. With neither key present the result is an empty list.
   */
  private static List<String> paths(PluginCall call) {
    JSArray urls = call.getArray("urls");
    if (urls == null) urls = call.getArray("paths");
    LinkedHashSet<String> out = new LinkedHashSet<>();
    if (urls != null) {
      for (int i = 0; i < urls.length(); i++) {
        String path = FawzOfflineStore.normalize(urls.optString(i, null));
        if (path != null) out.add(path);
      }
    }
    return new ArrayList<>(out);
  }

  /** Hand the pack to FawzDownloads on a background thread and return. */
  @PluginMethod
  public void downloadPack(PluginCall call) {
    String id = call.getString("id");
    if (id == null || id.isEmpty()) {
      call.reject("id is required", "INVALID_REQUEST");
      return;
    }
    // Paths are read on the bridge thread before the worker starts, so "total" below reports the
    // de-duplicated count, not the raw array length.
    final List<String> list = paths(call);
    new Thread(
      () -> {
        try {
          FawzDownloads.enqueue(
            getContext().getApplicationContext(),
            id,
            list,
            call.getBoolean("wifiOnly", false)
          );
          JSObject out = new JSObject();
          out.put("started", true);
          out.put("total", list.size());
          call.resolve(out);
        } catch (Exception error) {
          call.reject(error.getMessage());
        }
      },
      "fawz-enqueue"
    )
      .start();
  }

  // Reciter ids double as a directory component and arrive straight off the
  // web layer, so only this shape is accepted.
  private static final String RECITER_ID = "[0-9A-Za-z_-]{1,24}";
  /**
   * Audio job ids are "audio-" plus the reciter id; enqueue and delete build the same id, which
   * lets delete cancel the right job.
   */
  private static final String AUDIO_JOB = "audio-";

  /** Queue one reciter's surahs (audio plus JSON sidecar) for download. */
  @PluginMethod
  public void audioEnqueue(PluginCall call) {
    final String who = call.getString("who", "");
    // matches() tests the whole string, so the 1 to 24 character limit holds; the default "" fails
    // and is rejected.
    if (!who.matches(RECITER_ID)) {
      call.reject("Invalid reciter");
      return;
    }
    final JSArray surahs = call.getArray("list", new JSArray());
    final ArrayList<String> paths = new ArrayList<>();
    for (int i = 0; i < surahs.length(); i++) {
      // optInt gives 0 for a non-numeric entry, and the range check then skips it.
      int number = surahs.optInt(i);
      if (number < 1 || number > 114) continue;
      // For who "abc" and surah 7 this yields "/quran/audio/abc/007.mp3" and ".../007.json";
      // Locale.ROOT keeps the digits ASCII.
      String base = String.format(Locale.ROOT, "/quran/audio/%s/%03d", who, number);
      paths.add(base + ".mp3");
      paths.add(base + ".json");
    }
    new Thread(
      () -> {
        try {
          FawzDownloads.enqueue(getContext(), AUDIO_JOB + who, paths, call.getBoolean("wifiOnly", false));
          JSObject out = new JSObject();
          out.put("queued", true);
          out.put("id", AUDIO_JOB + who);
          call.resolve(out);
        } catch (Exception error) {
          call.reject(error.getMessage());
        }
      },
      "fawz-audio-enqueue"
    )
      .start();
  }

  @PluginMethod
  public void audioDelete(PluginCall call) {
    final String who = call.getString("who", "");
    if (!who.matches(RECITER_ID)) {
      call.reject("Invalid reciter");
      return;
    }
    final JSArray surahs = call.getArray("list", new JSArray());
    new Thread(
      () -> {
        try {
          // Cancel this reciter's download before deleting its files.
          FawzDownloads.control(getContext(), AUDIO_JOB + who, "cancel");
          // The same 1 to 114 filter as audioEnqueue, so only paths that enqueue could have
          // created are touched.
          for (int i = 0; i < surahs.length(); i++) {
            int number = surahs.optInt(i);
            if (number < 1 || number > 114) continue;
            String base = String.format(Locale.ROOT, "/quran/audio/%s/%03d", who, number);
            // A failed delete is not reported; the call resolves regardless.
            FawzOfflineStore.file(getContext(), base + ".mp3").delete();
            FawzOfflineStore.file(getContext(), base + ".json").delete();
          }
          call.resolve();
        } catch (Exception error) {
          call.reject(error.getMessage());
        }
      },
      "fawz-audio-delete"
    )
      .start();
  }

  /** The audio the phone holds, as { <reciter>: { <surah>: bytes } }. */
  @PluginMethod
  public void audioList(PluginCall call) {
    new Thread(
      () -> {
        try {
          // Refresh the download records before walking the store.
          FawzDownloads.status(getContext());
          JSObject reciters = new JSObject();
          // When the audio directory does not exist, listFiles returns null and "saved" comes back
          // empty.
          File root = new File(FawzOfflineStore.root(getContext()), "quran/audio");
          File[] dirs = root.listFiles();
          if (dirs != null) {
            for (File dir : dirs) {
              if (!dir.isDirectory()) continue;
              JSObject surahs = new JSObject();
              for (int n = 1; n <= 114; n++) {
                // Files are looked up by three-digit names, but keys are reported unpadded:
                // 007.mp3 appears under "7".
                String base = String.format(Locale.ROOT, "%03d", n);
                File mp3 = new File(dir, base + ".mp3");
                // A surah counts only with both its audio and its JSON sidecar.
                if (mp3.isFile() && new File(dir, base + ".json").isFile()) surahs.put(String.valueOf(n), mp3.length());
              }
              // Every reciter directory is listed, even with no complete surah.
              reciters.put(dir.getName(), surahs);
            }
          }
          JSObject result = new JSObject();
          result.put("saved", reciters);
          call.resolve(result);
        } catch (Exception error) {
          call.reject(error.getMessage());
        }
      },
      "fawz-audio-list"
    )
      .start();
  }

  /** Every download job FawzDownloads reports. */
  @PluginMethod
  public void downloadStatus(PluginCall call) {
    new Thread(
      () -> {
        try {
          JSObject out = new JSObject();
          // The service's JSONArray is converted to a JSArray by re-parsing its string form.
          out.put("jobs", new JSArray(FawzDownloads.status(getContext()).toString()));
          call.resolve(out);
        } catch (Exception error) {
          call.reject(error.getMessage());
        }
      },
      "fawz-status"
    )
      .start();
  }

  @PluginMethod
  public void controlDownload(PluginCall call) {
    new Thread(
      () -> {
        try {
          // A missing action defaults to "pause" and a missing id to "".
          FawzDownloads.control(getContext(), call.getString("id", ""), call.getString("action", "pause"));
          call.resolve();
        } catch (Exception error) {
          call.reject(error.getMessage());
        }
      },
      "fawz-control"
    )
      .start();
  }

  @PluginMethod
  public void cancelPack(PluginCall call) {
    // Both halves: the download service's job and any in-process one.
    try {
      FawzDownloads.control(getContext(), call.getString("id", ""), "cancel");
    } catch (Exception ignore) {
      // The in-process half below still runs.
    }
    Job job = jobs.get(call.getString("id", ""));
    if (job != null) job.cancelled = true;
    JSObject result = new JSObject();
    // Reports only whether an in-process job was found; the service-side cancel result does not
    // affect this value.
    result.put("cancelled", job != null);
    call.resolve(result);
  }

  @PluginMethod
  public void packStatus(PluginCall call) {
    String id = call.getString("id", "");
    List<String> paths = paths(call);
    Context context = getContext();
    // Runs on the bridge thread. A path counts as stored when FawzOfflineStore.stored returns a
    // file, and bytes sums those files' lengths.
    int stored = 0;
    long bytes = 0;
    for (String path : paths) {
      File file = FawzOfflineStore.stored(context, path);
      if (file != null) {
        stored += 1;
        bytes += file.length();
      }
    }
    JSObject out = new JSObject();
    out.put("id", id);
    out.put("stored", stored);
    out.put("total", paths.size());
    out.put("bytes", bytes);
    Job job = jobs.get(id);
    out.put("running", job != null);
    // The download service's record, when it has one for this id, wins.
    try {
      JSONArray all = FawzDownloads.status(context);
      // If several records carry the same id, the last one read sets running and state.
      for (int i = 0; i < all.length(); i += 1) {
        JSONObject state = all.getJSONObject(i);
        if (id.equals(state.optString("id"))) {
          out.put("running", state.optBoolean("running"));
          out.put("state", state.optString("state"));
        }
      }
    } catch (Exception ignore) {
      // No service-side record: the in-process answer above stands.
    }
    // done and failed appear only when an in-process job exists for the id.
    if (job != null) {
      out.put("done", job.done.get());
      out.put("failed", job.failed.get());
    }
    call.resolve(out);
  }

  @PluginMethod
  public void deletePack(PluginCall call) {
    // Cancel the pack first, as cancelPack does, then delete its stored files.
    String id = call.getString("id", "");
    try {
      // A failed cancel is ignored so that deletion still goes ahead.
      FawzDownloads.control(getContext(), id, "cancel");
    } catch (Exception ignore) {}
    Job activeJob = jobs.get(id);
    if (activeJob != null) activeJob.cancelled = true;
    Context context = getContext();
    int deleted = 0;
    for (String path : paths(call)) {
      File file = FawzOfflineStore.stored(context, path);
      // Counts only files that were actually removed, so deleted can be lower than the number of
      // paths.
      if (file != null && file.delete()) deleted += 1;
    }
    JSObject out = new JSObject();
    out.put("deleted", deleted);
    call.resolve(out);
  }

  @PluginMethod
  public void storageUsage(PluginCall call) {
    File root = FawzOfflineStore.root(getContext());
    JSObject out = new JSObject();
    out.put("bytes", FawzOfflineStore.sizeOf(root));
    out.put("files", FawzOfflineStore.countFiles(root));
    // Usable space on the filesystem holding the store root, not a quota of the store.
    out.put("free", root.getUsableSpace());
    call.resolve(out);
  }

  /** Progress events, throttled to one per 250 ms unless forced. */
  private void emit(Job job, String state, boolean force) {
    long now = System.currentTimeMillis();
    // With lastEmit 1000 and now 1200, the 200 ms gap is under 250 and the event is dropped; force
    // skips the check. lastEmit starts at 0, so the first event always goes out.
    if (!force && now - job.lastEmit < 250) return;
    job.lastEmit = now;
    JSObject data = new JSObject();
    data.put("id", job.id);
    data.put("state", state);
    data.put("done", job.done.get());
    data.put("failed", job.failed.get());
    data.put("total", job.paths.size());
    data.put("offline", job.offline);
    notifyListeners("packProgress", data);
  }
}
