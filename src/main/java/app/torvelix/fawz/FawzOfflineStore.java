package app.torvelix.fawz;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * The offline store. Every downloaded file is kept at its page path under one directory, so
 * "/quran/audio/7/001.mp3" is &lt;root&gt;/quran/audio/7/001.mp3. A path is what follows the
 * content host in the file's URL.
 */
public final class FawzOfflineStore {
    /** The host offline files are downloaded from (FawzDownloads). */
    private static final String ORIGIN = "https://content.example";

    private FawzOfflineStore() {}

    /**
     * The store path of a page path or of a URL on the content host, without its query or
     * fragment. Null for anything else: another host, a relative path, a backslash, or an empty,
     * "." or ".." segment, any of which would name no file or one outside the store.
     */
    static String normalize(String raw) {
        if (raw == null) return null;
        String path = raw.startsWith(ORIGIN + "/") ? raw.substring(ORIGIN.length()) : raw;
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) end = query;
        int fragment = path.indexOf('#');
        if (fragment >= 0 && fragment < end) end = fragment;
        path = path.substring(0, end);
        if (!path.startsWith("/") || path.indexOf('\\') >= 0) return null;
        // The -1 limit keeps trailing empty segments, so "/quran/" is rejected too.
        for (String segment : path.substring(1).split("/", -1))
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) return null;
        return path;
    }

    /** Where the file for a path lives, whether or not it is there. */
    static File file(Context context, String path) {
        return new File(root(context), path.startsWith("/") ? path.substring(1) : path);
    }

    /** The stored file for a path, or null while it is not there. */
    static File stored(Context context, String path) {
        File file = file(context, path);
        return file.isFile() ? file : null;
    }

    /** The store's directory, created when missing. */
    static File root(Context context) {
        File root = new File(context.getFilesDir(), "offline");
        root.mkdirs();
        return root;
    }

    /** Bytes of every file under a file or directory; 0 when it is missing. */
    static long sizeOf(File file) {
        if (file.isFile()) return file.length();
        long bytes = 0;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) bytes += sizeOf(child);
        return bytes;
    }

    /** Number of files under a file or directory; 0 when it is missing. */
    static int countFiles(File file) {
        if (file.isFile()) return 1;
        int count = 0;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) count += countFiles(child);
        return count;
    }

    /** A reciter's downloaded surah, at the path audioEnqueue gives it, or null when absent. */
    public static File storedQuranAudio(Context context, int reciter, int surah) {
        return stored(context, String.format(Locale.ROOT, "/quran/audio/%d/%03d.mp3", reciter, surah));
    }
}
