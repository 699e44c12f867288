/*
 * Downloads offline content packs through Android's DownloadManager and tracks each pack as a job
 * in one JSON object saved to SharedPreferences. enqueue merges a job's paths and starts one
 * download per path that is neither stored nor already queued. status polls those downloads, moves
 * finished temp files into FawzOfflineStore, totals progress and raises a notification once a job
 * completes. control pauses, cancels or resumes a job, and Receiver runs status in the background.
 * All public entry points synchronize on the class, so each read–modify–write of the saved JSON is
 * serialized.
 */
package app.torvelix.fawz;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline pack downloads.  Each file is fetched by Android's DownloadManager
 * into a temporary file under the app's external files directory, then moved
 * into the offline store once the download has succeeded.  JS polls status().
 */
public final class FawzDownloads {

    private static DownloadManager manager(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Missing or unparsable data yields an empty job map, so a corrupt store starts over instead
     * of throwing.
     */
    private static JSONObject read(Context context) {
        try {
            return new JSONObject(context.getSharedPreferences("fawz-downloads-v2", Context.MODE_PRIVATE)
                    .getString("jobs", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * commit writes synchronously, so the store is saved before the caller continues.
     */
    private static void write(Context context, JSONObject all) {
        context.getSharedPreferences("fawz-downloads-v2", Context.MODE_PRIVATE)
                .edit().putString("jobs", all.toString()).commit();
    }

    public static synchronized void enqueue(Context context, String id, List<String> paths,
            boolean wifiOnly) throws Exception {
        JSONObject all = read(context);
        JSONObject job = all.optJSONObject(id);
        if (job == null) {
            job = new JSONObject().put("id", id).put("paths", new JSONArray())
                    .put("tasks", new JSONObject());
        }
        // New paths are only appended, never reordered, because a task is keyed by its path's
        // index. Example: paths [/a,/b] then [/b,/c] give [/a,/b,/c], and only index 2 needs a new
        // task.
        JSONArray knownPaths = job.getJSONArray("paths");
        for (String path : paths) {
            boolean exists = false;
            for (int i = 0; i < knownPaths.length(); i++) exists = exists || path.equals(knownPaths.getString(i));
            if (!exists) knownPaths.put(path);
        }
        // Re-enqueueing clears an earlier error and marks the job running, even when no new
        // download starts.
        job.put("state", "running").put("wifiOnly", wifiOnly).put("error", "");
        JSONObject tasks = job.getJSONObject("tasks");
        for (int i = 0; i < knownPaths.length(); i++) {
            String path = knownPaths.getString(i);
            // Skips paths already in the offline store and indices that already have a live task,
            // so repeated calls never duplicate downloads.
            if (FawzOfflineStore.stored(context, path) != null || tasks.has(String.valueOf(i))) continue;
            File tmp = new File(context.getExternalFilesDir("fawz-downloads"),
                    UUID.randomUUID() + ".part");
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse("https://content.example" + path));
            request.setDestinationUri(Uri.fromFile(tmp))
                    .setTitle("Fawz · " + id)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // With wifiOnly only Wi-Fi is allowed; otherwise Wi-Fi or mobile data.
            request.setAllowedNetworkTypes(wifiOnly
                    ? DownloadManager.Request.NETWORK_WIFI
                    : DownloadManager.Request.NETWORK_WIFI
                    | DownloadManager.Request.NETWORK_MOBILE);
            long task = manager(context).enqueue(request);
            tasks.put(String.valueOf(i), new JSONObject().put("task", task)
                    .put("tmp", tmp.getAbsolutePath()));
            // Saves after each enqueued download so a task id is recorded even if a later request
            // throws.
            all.put(id, job);
            write(context, all);
        }
        all.put(id, job);
        write(context, all);
    }

    /**
     * Returns per-job progress snapshots and, as a side effect, completes successful downloads and
     * records failures.
     */
    public static synchronized JSONArray status(Context context) throws Exception {
        JSONObject all = read(context);
        for (Iterator<String> keys = all.keys(); keys.hasNext(); ) {
            String id = keys.next();
            JSONObject job = all.getJSONObject(id);
            JSONObject tasks = job.getJSONObject("tasks");
            JSONArray paths = job.getJSONArray("paths");
            int done = 0;
            long got = 0, total = 0;
            for (int i = 0; i < paths.length(); i++) {
                String path = paths.getString(i);
                File existing = FawzOfflineStore.stored(context, path);
                // Stored files count as done and add their size. Example: one stored 1000-byte
                // file, one task at 200 of 500 bytes and one path with no task give done 1, got
                // 1200, fileTotal 500, total 3.
                if (existing != null) { done++; got += existing.length(); continue; }
                JSONObject task = tasks.optJSONObject(String.valueOf(i));
                if (task == null) continue;
                DownloadManager manager = manager(context);
                try (Cursor cursor = manager.query(new DownloadManager.Query()
                        .setFilterById(task.getLong("task")))) {
                    // A task no longer known to DownloadManager is skipped; continue still closes
                    // the cursor.
                    if (cursor == null || !cursor.moveToFirst()) continue;
                    int statusCode = cursor.getInt(cursor.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_STATUS));
                    got += cursor.getLong(cursor.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    // DownloadManager reports -1 while the size is unknown, so negatives are
                    // clamped to 0.
                    total += Math.max(0, cursor.getLong(cursor.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
                    if (statusCode == DownloadManager.STATUS_SUCCESSFUL) {
                        File dest = FawzOfflineStore.file(context, path);
                        dest.getParentFile().mkdirs();
                        // REPLACE_EXISTING lets a finished download overwrite an older copy at the
                        // destination.
                        Files.move(new File(task.getString("tmp")).toPath(), dest.toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                        done++;
                        tasks.remove(String.valueOf(i));
                    } else if (statusCode == DownloadManager.STATUS_FAILED) {
                        // One failed file puts the whole job in the error state with the
                        // DownloadManager reason code; other tasks keep running.
                        job.put("state", "error").put("error", "DownloadManager " + cursor.getInt(
                                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)));
                        tasks.remove(String.valueOf(i));
                        manager(context).remove(task.getLong("task"));
                    }
                }
            }
            // The state check ensures the notification is raised only once per completion. A job
            // with no paths counts as done.
            if (done == paths.length() && !"done".equals(job.optString("state"))) {
                job.put("state", "done");
                NotificationManager nm =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        nm.createNotificationChannel(new NotificationChannel(
                                "fawz-downloads", "Downloads", NotificationManager.IMPORTANCE_DEFAULT));
                    }
                    Notification.Builder note = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? new Notification.Builder(context, "fawz-downloads")
                            : new Notification.Builder(context);
                    note.setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setContentTitle("اكتمل التنزيل · Download complete")
                            .setContentText(label(id)).setAutoCancel(true);
                    // Using the id's hash as the notification id makes a repeat notification for
                    // the same job replace the earlier one.
                    nm.notify(id.hashCode(), note.build());
                } catch (SecurityException ignored) {}
            }
            // running is true only in the running state, so paused, cancelled, error and done jobs
            // report false.
            job.put("done", done).put("total", paths.length()).put("got", got)
                    .put("fileTotal", total).put("running", "running".equals(job.optString("state")));
        }
        write(context, all);
        return snapshots(all);
    }

    private static JSONArray snapshots(JSONObject all) throws Exception {
        JSONArray result = new JSONArray();
        for (Iterator<String> keys = all.keys(); keys.hasNext(); ) {
            // Copies through a string so that removing tasks and paths does not alter the saved
            // job.
            JSONObject value = new JSONObject(all.getJSONObject(keys.next()).toString());
            value.remove("tasks"); value.remove("paths"); result.put(value);
        }
        return result;
    }

    /**
     * resume re-enqueues every saved path with the saved network setting. Any other action drops
     * all tasks and their temp files, and marks the job paused for pause and cancelled otherwise.
     * Files already stored are kept. Unknown ids are ignored.
     */
    public static synchronized void control(Context context, String id, String action) throws Exception {
        JSONObject all = read(context);
        JSONObject job = all.optJSONObject(id);
        if (job == null) return;
        if ("resume".equals(action)) {
            JSONArray paths = job.getJSONArray("paths");
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < paths.length(); i++) list.add(paths.getString(i));
            // enqueue re-reads the store itself; the class lock is reentrant, so this nested call
            // does not block.
            enqueue(context, id, list, job.optBoolean("wifiOnly"));
            return;
        }
        JSONObject tasks = job.getJSONObject("tasks");
        for (Iterator<String> keys = tasks.keys(); keys.hasNext(); ) {
            JSONObject task = tasks.getJSONObject(keys.next());
            manager(context).remove(task.getLong("task"));
            new File(task.getString("tmp")).delete();
        }
        job.put("tasks", new JSONObject())
                .put("state", "pause".equals(action) ? "paused" : "cancelled");
        write(context, all);
    }

    /** Updates and notifies when a background download finishes. */
    public static class Receiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // goAsync keeps the broadcast alive while status runs off the main thread; finish in
            // finally releases it even on error.
            final PendingResult pending = goAsync();
            new Thread(() -> {
                try { status(context.getApplicationContext()); } catch (Exception ignored) {}
                finally { pending.finish(); }
            }, "fawz-download-finish").start();
        }
    }

    /**
     * Maps a job id to a bilingual notification label, with any audio- prefix grouped as
     * recitations and unknown ids falling back to a generic label.
     */
    private static String label(String id) {
        if (id.startsWith("audio-")) return "التلاوات · Recitations";
        switch (id) {
            case "mushaf": return "صفحات المصحف · Mushaf";
            case "tafsir":
            case "tafsir-extra": return "التفاسير · Tafsir";
            case "mukhtasar": return "التفسير المختصر · Tafsir";
            case "tajweed": return "التجويد · Tajweed";
            case "en": return "الترجمة الإنجليزية · English translation";
            case "hadith": return "الأحاديث · Hadith";
            default: return "التنزيلات · Downloads";
        }
    }
}
