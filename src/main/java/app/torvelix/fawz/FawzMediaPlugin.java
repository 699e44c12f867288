/*
 * Saves a base64 PNG sent from JS into a bounded cache folder and returns its file URI. The image
 * is checked for length, PNG signature and pixel size. Files older than a day are pruned on each
 * call, and the save is refused when the cache is still over its count or byte limit.
 */
package app.torvelix.fawz;

import android.graphics.BitmapFactory;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

@CapacitorPlugin(name = "FawzMedia")
public class FawzMediaPlugin extends Plugin {
    private static final int MAX_CACHED = 64;
    private static final long MAX_CACHED_BYTES = 128L * 1024 * 1024;
    /**
     * Cached images older than 24 hours are deleted on the next save.
     */
    private static final long MAX_AGE_MS = 24L * 60 * 60 * 1000;

    @PluginMethod public synchronized void saveImage(PluginCall call) {
        String base64 = call.getString("base64");
        // Rejects before decoding if the string exceeds 24 M characters, which caps the memory
        // used by decoding.
        if (base64 == null || base64.isEmpty() || base64.length() > 24 * 1024 * 1024) {
            call.reject("Invalid image", "INVALID_IMAGE"); return;
        }
        try {
            byte[] data = Base64.decode(base64, Base64.NO_WRAP);
            byte[] pngMagic = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
            // 24 bytes is the least that can hold the signature and the dimension header; the
            // decoded upper bound is 18 MiB.
            if (data.length < 24 || data.length > 18 * 1024 * 1024) throw new IllegalArgumentException();
            for (int i = 0; i < pngMagic.length; i++) if (data[i] != pngMagic[i]) throw new IllegalArgumentException();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // inJustDecodeBounds reads only the dimensions without allocating pixels; on failure
            // they stay below 1, which rejects the image.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            // Caps each side at 14000 and the area at 20 million pixels; the long product prevents
            // int overflow.
            if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 14000 ||
                    bounds.outHeight > 14000 || (long) bounds.outWidth * (long) bounds.outHeight > 20_000_000L)
                throw new IllegalArgumentException();
            File directory = new File(getContext().getCacheDir(), "fawz-verse-images");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
            long cutoff = System.currentTimeMillis() - MAX_AGE_MS;
            int count = 0; long bytes = 0;
            File[] files = directory.listFiles();
            if (files != null) for (File old : files) {
                // Only files named like this method's own output and sitting directly in the
                // folder are pruned or counted; others are ignored.
                if (!old.getName().matches("verse-[0-9a-fA-F-]{36}\\.png") || !old.isFile() ||
                        !old.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())) continue;
                // An expired file that is deleted is not counted; one that fails to delete still
                // counts toward the limits.
                if (old.lastModified() > 0 && old.lastModified() < cutoff && old.delete()) continue;
                count++; bytes += old.length();
            }
            // Example: 63 cached files and 100 MiB plus a 30 MiB image exceeds 128 MiB and is
            // rejected.
            if (count >= MAX_CACHED || bytes + data.length > MAX_CACHED_BYTES) {
                call.reject("Image cache is full; try again later", "IMAGE_CACHE_FULL"); return;
            }
            File output = new File(directory, "verse-" + UUID.randomUUID() + ".png");
            try (FileOutputStream stream = new FileOutputStream(output)) { stream.write(data); }
            JSObject result = new JSObject(); result.put("uri", output.toURI().toString());
            call.resolve(result);
        } catch (Exception e) {
            // Any failure, including an I/O error, is reported as INVALID_IMAGE.
            call.reject("Could not save image", "INVALID_IMAGE");
        }
    }
}
