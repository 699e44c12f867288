/*
 * Checks the offline store's path rules and file layout. normalize turns a content-host URL or a
 * rooted page path into one canonical path and returns null for anything else; file, stored,
 * storedQuranAudio, sizeOf and countFiles must then agree on where that path lives below root. The
 * second test writes files directly on disk and reads them back through each lookup.
 */
package app.torvelix.fawz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FawzOfflineStoreTest {

    @Test
    public void urlsAndPagePathsShareOnePathAndNothingLeavesTheStore() {
        // The download URL is the content host plus this path, so both spellings must agree.
        assertEquals("/mushaf/page/001.png",
            FawzOfflineStore.normalize("https://content.example/mushaf/page/001.png?v=2#top"));
        assertEquals("/mushaf/page/001.png", FawzOfflineStore.normalize("/mushaf/page/001.png"));
        // Each of these must give null: no input, an empty or relative path, another host or a
        // look-alike host suffix, a bare host, dot segments, a double slash, a path ending in a
        // slash, and backslash dot segments.
        for (String bad : new String[] {null, "", "mushaf/001.png", "https://other.example/a.png",
                "https://content.example", "https://content.example.evil/a.png", "/quran/../x",
                "/quran/./x", "//evil/x", "/quran/", "/", "/a\\..\\b"})
            assertNull(bad, FawzOfflineStore.normalize(bad));
    }

    @Test
    public void downloadsLandWhereTheCarAndTheCountsLook() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File root = FawzOfflineStore.root(context);
        // audioEnqueue's hand-built path for reciter 7, surah 1.
        File mp3 = FawzOfflineStore.file(context, "/quran/audio/7/001.mp3");
        assertEquals(new File(root, "quran/audio/7/001.mp3"), mp3);
        // Nothing is written yet, so both lookups must report no file rather than the computed
        // path.
        assertNull(FawzOfflineStore.stored(context, "/quran/audio/7/001.mp3"));
        assertNull(FawzOfflineStore.storedQuranAudio(context, 7, 1));

        // The sizes 5, 2 and 3 bytes give the expected totals further down: 10 bytes in 3 files.
        write(mp3, 5);
        write(FawzOfflineStore.file(context, "/quran/audio/7/001.json"), 2);
        write(FawzOfflineStore.file(context, "/mushaf/page/001.png"), 3);
        assertEquals(mp3, FawzOfflineStore.stored(context, "/quran/audio/7/001.mp3"));
        assertEquals(mp3, FawzOfflineStore.storedQuranAudio(context, 7, 1));
        // Surah 2 was never written, so its lookup stays null even though surah 1 of the same
        // reciter exists.
        assertNull(FawzOfflineStore.storedQuranAudio(context, 7, 2));
        // A directory is not a stored file.
        assertNull(FawzOfflineStore.stored(context, "/quran/audio/7"));
        assertEquals(10, FawzOfflineStore.sizeOf(root));
        assertEquals(3, FawzOfflineStore.countFiles(root));
    }

    private static void write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[bytes]); }
    }
}
