/*
 * Decides once per process whether the native speech-recognition library can run here, loads it if
 * so, and caches the result with a short reason. The native methods then work on the handle that
 * open returns.
 */
package app.torvelix.fawz;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

final class FawzAsrNative {
    /**
     * Null means the check has not run yet. After that, load() returns the cached value.
     */
    private static Boolean loaded;
    /**
     * Holds "cpu", "abi" or "lib" after a failure, and stays empty after a successful load.
     */
    private static String reason = "";
    private FawzAsrNative() {}

    static synchronized String unsupportedReason() {
        load();
        return reason;
    }

    static synchronized boolean load() {
        if (loaded != null) return loaded;
        // Only the primary ABI is checked.
        String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
        if (abi.equals("arm64-v8a")) {
            String features = cpuFeatures();
            // The spaces padded around each flag make these checks match whole flags, not parts of
            // longer ones.
            boolean dotProduct = features.contains(" asimddp ");
            boolean fp16 = features.contains(" fphp ") || features.contains(" asimdhp ");
            if (!dotProduct || !fp16) {
                reason = "cpu";
                loaded = false;
                return false;
            }
        } else if (!abi.equals("x86_64")) {
            reason = "abi";
            loaded = false;
            return false;
        }
        // Catching Throwable also covers UnsatisfiedLinkError.
        try {
            System.loadLibrary("fawzasr");
            loaded = true;
        } catch (Throwable error) {
            reason = "lib";
            loaded = false;
        }
        return loaded;
    }

    /**
     * Reads only the first "features" line. When it finds none or cannot read the file it returns
     * " ", so an arm64 device then fails with "cpu".
     */
    private static String cpuFeatures() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.toLowerCase(Locale.ROOT).startsWith("features")) {
                    int colon = line.indexOf(':');
                    String value = colon >= 0 ? line.substring(colon + 1) : line;
                    return " " + value.trim().replaceAll("\\s+", " ") + " ";
                }
            }
        } catch (Exception ignored) {}
        return " ";
    }

    static native long open(String emb, boolean w8, int contextMs);
    static native String transcribeWav(long ptr, byte[] wav, String arabicVerbs, int prompt);
    static native void setFitCtx(long ptr, int ms);
    static native void cancel(long ptr);
    static native void close(long ptr);
}
