/*
 * Exercises the FawzOffline and FawzMedia plugins end to end through Host calls from a launched
 * MainActivity, with Robolectric's shadow DownloadManager in place of the system's. download plays
 * the system's part for one request: it writes that request's destination file and sets its
 * status. completeBroadcast then delivers the completion broadcast and waits for the
 * fawz-download-finish thread, so later assertions see files moved into the store and job states
 * settled. job reads one pack's record from downloadStatus, and the WebView client is called
 * directly to check what the store serves.
 */
package app.torvelix.fawz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/** Support identity, offline packs, Quran audio, stored pages, verse images. */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Request ids count from 0 in enqueue order, which download and getRequest rely on.
     */
    private final ShadowDownloadManager dm =
        shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    private WebView web;

    @Before
    public void start() {
        // Each test launches afresh, so the bridge and its WebView client exist before any plugin
        // call.
        web = Host.launch().get().getBridge().getWebView();
    }

    @Test
    public void supportIdentityIsOneTokenKeptOnTheDevice() throws Exception {
        String token = offline("getSupportIdentity", null).getString("token");
        // A 43-character URL-safe token is made once and saved in the no-backup files; a later
        // call offering another token still gets the saved one.
        assertTrue(token.matches("[A-Za-z0-9_-]{43}"));
        assertEquals(token, offline("getSupportIdentity", "{\"token\":\"" + "a".repeat(43) + "\"}").getString("token"));
        assertEquals(token, text(new File(app.getNoBackupFilesDir(), "fawz-support-token.v1")));
    }

    @Test
    public void supportIdentityAdoptsAWellFormedTokenAndRefusesAStoredOneOfAnotherShape() throws Exception {
        // 14 × 3 + 1 = 43 characters from the allowed set, so the offered token is adopted while
        // nothing is stored.
        String mine = "b-_".repeat(14) + "c";
        assertEquals(mine, offline("getSupportIdentity", "{\"token\":\"" + mine + "\"}").getString("token"));
        File stored = new File(app.getNoBackupFilesDir(), "fawz-support-token.v1");
        // A stored file of the wrong shape makes the call fail, and the file is left as it was
        // rather than replaced.
        write(stored, "bad");
        assertEquals("Support identity could not be read.", error("FawzOffline", "getSupportIdentity", null).getString("message"));
        assertEquals("bad", text(stored));
    }

    @Test
    public void packIsDownloadedByTheSystemMovedIntoTheStoreAndAnnounced() throws Exception {
        JSONObject r = offline("downloadPack", "{\"id\":\"mushaf\",\"urls\":[\"/mushaf/page/001.png\",\"/mushaf/page/002.png\"]}");
        assertTrue(r.getBoolean("started"));
        assertEquals(2, r.getInt("total"));
        // Two missing paths make two system requests, one per file.
        assertEquals(2, dm.getRequestCount());
        download(0, "one", DownloadManager.STATUS_SUCCESSFUL);
        download(1, "two!", DownloadManager.STATUS_SUCCESSFUL);
        // Files move into the store only when the completion broadcast is handled, so their
        // content is checked after it.
        completeBroadcast();
        assertEquals("two!", text(FawzOfflineStore.file(app, "/mushaf/page/002.png")));
        JSONObject job = job("mushaf");
        assertEquals("done", job.getString("state"));
        assertEquals(2, job.getInt("done"));
        assertFalse(job.getBoolean("running"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The completion notification's id is the pack id's hashCode, and its title and text are
        // in Arabic and English.
        Notification note = shadowOf(nm).getNotification("mushaf".hashCode());
        assertEquals("اكتمل التنزيل · Download complete", shadowOf(note).getContentTitle());
        assertEquals("صفحات المصحف · Mushaf", shadowOf(note).getContentText());
    }

    @Test
    public void failedDownloadPutsThePackInError() throws Exception {
        // This pack lists its files under paths rather than urls.
        offline("downloadPack", "{\"id\":\"tafsir\",\"paths\":[\"/tafsir/1.json\"]}");
        download(0, null, DownloadManager.STATUS_FAILED);
        completeBroadcast();
        // After the failure the request no longer counts in DownloadManager.
        assertEquals(0, dm.getRequestCount());
        JSONObject job = job("tafsir");
        assertEquals("error", job.getString("state"));
        assertEquals("DownloadManager 0", job.getString("error"));
    }

    @Test
    public void pathsAreNormalisedDedupedAndOnlyMissingFilesRequested() throws Exception {
        // 003 is already stored, so it must not be requested again.
        write(FawzOfflineStore.file(app, "/en/003.json"), "x");
        String pack = "{\"id\":\"en\",\"wifiOnly\":true,\"urls\":[\"https://content.example/en/001.json?v=2#a\",\"/en/001.json\","
            + "\"/en/../etc\",\"https://other.example/en/002.json\",\"/en/002.json\",\"/en/003.json\"],\"paths\":[\"/en/009.json\"]}";
        // From the six urls, the URL and path spellings of 001 merge, the dot-segment path and the
        // other host are dropped, and 002 and 003 remain, for a total of 3. paths is not read
        // while urls is present, and only 001 and 002 are requested because 003 exists.
        assertEquals(3, offline("downloadPack", pack).getInt("total"));
        assertEquals(2, dm.getRequestCount());
        assertEquals(Uri.parse("https://content.example/en/001.json"), shadowOf(dm.getRequest(0)).getUri());
        assertEquals(Uri.parse("https://content.example/en/002.json"), shadowOf(dm.getRequest(1)).getUri());
        // wifiOnly limits the request to Wi-Fi networks.
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(dm.getRequest(0)).getAllowedNetworkTypes());
        // The same pack again asks for nothing new; without urls, paths are read.
        offline("downloadPack", pack);
        // The same pack again adds no request, because both files are still outstanding or stored.
        assertEquals(2, dm.getRequestCount());
        // With no urls the paths list is used, giving a total of 1.
        assertEquals(1, offline("downloadPack", "{\"id\":\"x\",\"paths\":[\"/x/1\"]}").getInt("total"));
        // A pack with an empty urls list and no id is refused with INVALID_REQUEST.
        assertEquals("INVALID_REQUEST", error("FawzOffline", "downloadPack", "{\"urls\":[]}").getString("code"));
    }

    @Test
    public void pauseResumeCancelAndDelete() throws Exception {
        String both = "\"id\":\"hadith\",\"urls\":[\"/hadith/1.json\",\"/hadith/2.json\"]";
        offline("downloadPack", "{" + both + "}");
        download(0, "first", DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("running", job("hadith").getString("state"));
        // A partial file at request 1's destination shows what pausing must clean up.
        File part = new File(shadowOf(dm.getRequest(1)).getDestination().getPath());
        write(part, "half");
        // controlDownload without an action pauses: the outstanding request is removed and its
        // partial file deleted.
        offline("controlDownload", "{\"id\":\"hadith\"}");
        assertEquals("paused", job("hadith").getString("state"));
        assertNull(dm.getRequest(1));
        assertFalse(part.exists());
        offline("controlDownload", "{\"id\":\"hadith\",\"action\":\"resume\"}");
        assertEquals("running", job("hadith").getString("state"));
        // Resume enqueues only the missing second file, as request 2; the stored first file is not
        // asked for again.
        assertEquals(Uri.parse("https://content.example/hadith/2.json"), shadowOf(dm.getRequest(2)).getUri());
        assertNull(dm.getRequest(3));
        assertFalse(offline("cancelPack", "{\"id\":\"hadith\"}").getBoolean("cancelled"));
        // Cancelling removes the resumed request.
        assertNull(dm.getRequest(2));
        JSONObject pack = offline("packStatus", "{" + both + "}");
        // packStatus counts what is stored for the listed urls: one file of 5 bytes (first), and
        // the job reads cancelled.
        assertEquals(1, pack.getInt("stored"));
        assertEquals(5, pack.getInt("bytes"));
        assertEquals("cancelled", pack.getString("state"));
        // deletePack removes the stored file and reports one deletion.
        assertEquals(1, offline("deletePack", "{" + both + "}").getInt("deleted"));
        assertNull(FawzOfflineStore.stored(app, "/hadith/1.json"));
    }

    @Test
    public void progressCountsStoredFilesAndWhatTheSystemReports() throws Exception {
        // seven!! is 7 bytes, so the stored file gives done 1 and 7 bytes of storage.
        write(FawzOfflineStore.file(app, "/tajweed/0.json"), "seven!!");
        offline("downloadPack", "{\"id\":\"tajweed\",\"urls\":[\"/tajweed/0.json\",\"/tajweed/1.json\",\"/tajweed/2.json\"]}");
        // Request 0 reports 40 of 100 bytes; request 1 reports 10 bytes with an unknown size (-1).
        shadowOf(dm.getRequest(0)).setBytesSoFar(40);
        shadowOf(dm.getRequest(0)).setTotalSize(100);
        shadowOf(dm.getRequest(1)).setBytesSoFar(10);
        shadowOf(dm.getRequest(1)).setTotalSize(-1);
        JSONObject job = job("tajweed");
        assertEquals(1, job.getInt("done"));
        assertEquals(3, job.getInt("total"));
        // got = 7 stored + 40 + 10 reported = 57; fileTotal is 100, the one size the system knew.
        assertEquals(57, job.getLong("got"));
        assertEquals(100, job.getLong("fileTotal"));
        JSONObject usage = offline("storageUsage", null);
        // storageUsage counts only the store: one file of 7 bytes, plus some free space.
        assertEquals(7, usage.getLong("bytes"));
        assertEquals(1, usage.getInt("files"));
        assertTrue(usage.getLong("free") > 0);
    }

    @Test
    public void surahAudioIsQueuedListedAndDeleted() throws Exception {
        JSONObject r = offline("audioEnqueue", "{\"who\":\"7\",\"list\":[1,114,0,\"x\"]}");
        // Surahs 1 and 114 are kept and 0 and x are skipped. Each surah queues an mp3 and a json
        // under reciter 7 with three-digit numbers, giving four requests.
        assertEquals("audio-7", r.getString("id"));
        assertEquals(4, dm.getRequestCount());
        assertEquals(Uri.parse("https://content.example/quran/audio/7/001.mp3"), shadowOf(dm.getRequest(0)).getUri());
        assertEquals(Uri.parse("https://content.example/quran/audio/7/114.json"), shadowOf(dm.getRequest(3)).getUri());
        download(0, "mp3!", DownloadManager.STATUS_SUCCESSFUL);
        download(1, "{}", DownloadManager.STATUS_SUCCESSFUL);
        completeBroadcast();
        // Only surah 1's mp3 counts as saved, under reciter then surah; its value 4 matches the
        // byte count of mp3!.
        assertEquals("{\"7\":{\"1\":4}}", offline("audioList", null).getJSONObject("saved").toString());
        // Deleting surah 1 removes its file and cancels the reciter's job, which drops the
        // still-pending request 2.
        offline("audioDelete", "{\"who\":\"7\",\"list\":[1]}");
        assertNull(FawzOfflineStore.stored(app, "/quran/audio/7/001.mp3"));
        assertEquals("cancelled", job("audio-7").getString("state"));
        assertNull(dm.getRequest(2));
        assertEquals("{\"7\":{}}", offline("audioList", null).getJSONObject("saved").toString());
        // A reciter value with path characters is refused.
        assertEquals("Invalid reciter", error("FawzOffline", "audioEnqueue", "{\"who\":\"../7\",\"list\":[1]}").getString("message"));
    }

    @Test
    public void storedPagesAreServedFromTheStoreAndOthersAsBefore() throws Exception {
        // The png mapping is registered so the stored page's response can carry image/png.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        write(FawzOfflineStore.file(app, "/mushaf/page/001.png"), "png!");
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // A stored page is served from the store whatever its query string, as image/png with an
        // open CORS header.
        WebResourceResponse stored = client.shouldInterceptRequest(web, get("https://content.example/mushaf/page/001.png?v=1"));
        assertEquals("png!", text(stored.getData()));
        assertEquals("image/png", stored.getMimeType());
        assertEquals("*", stored.getResponseHeaders().get("Access-Control-Allow-Origin"));
        // A page not in the store gives null, so the WebView loads it from the network itself.
        assertNull(client.shouldInterceptRequest(web, get("https://content.example/mushaf/page/002.png")));
        WebResourceResponse page = client.shouldInterceptRequest(web, get("https://localhost/"));
        // The bridge's own server answers the app's page, with its script put in.
        assertTrue(text(page.getData()).contains("window.Capacitor = {"));
    }

    @Test
    public void verseImageIsSavedInTheCacheAndItsUriReturned() throws Exception {
        // saveImage decodes the base64 PNG, writes it as verse-<UUID>.png in the cache's
        // fawz-verse-images folder and returns a file URI; the saved bytes must match exactly.
        byte[] png = image("png", 3, 2);
        JSONObject r = Host.data("FawzMedia", "saveImage", "{\"base64\":\"" + Base64.getEncoder().encodeToString(png) + "\"}");
        File saved = new File(URI.create(r.getString("uri")));
        assertEquals(new File(app.getCacheDir(), "fawz-verse-images"), saved.getParentFile());
        assertTrue(saved.getName().matches("verse-[0-9a-f-]{36}\\.png"));
        assertEquals(text(png), text(saved));
    }

    @Test
    public void imageChecksRefuseNonPngsOversizeAndAFullCache() throws Exception {
        // A JPEG, a PNG 14001 pixels wide, and empty data are each refused as INVALID_IMAGE.
        for (byte[] bad : new byte[][] {image("jpg", 3, 2), image("png", 14001, 1), new byte[0]})
            assertEquals("INVALID_IMAGE", saveImage(bad).getString("code"));
        File dir = new File(app.getCacheDir(), "fawz-verse-images");
        File old = null;
        // 64 fresh entries fill the cache, so the next save is refused; old keeps the last one
        // written.
        for (int i = 0; i < 64; i++) write(old = new File(dir, "verse-" + UUID.randomUUID() + ".png"), "x");
        assertEquals("IMAGE_CACHE_FULL", saveImage(image("png", 3, 2)).getString("code"));
        // An entry older than a day is dropped and frees its place.
        old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        // old is now 25 hours old, so it is removed and this save succeeds.
        assertTrue(saveImage(image("png", 3, 2)).getBoolean("success"));
        assertFalse(old.exists());
    }

    private static JSONObject offline(String method, String options) throws Exception {
        return Host.data("FawzOffline", method, options);
    }

    private static JSONObject error(String plugin, String method, String options) throws Exception {
        // Asserts that the call failed and returns its error object.
        JSONObject m = Host.call(plugin, method, options);
        assertFalse(m.getBoolean("success"));
        return m.getJSONObject("error");
    }

    private static JSONObject saveImage(byte[] data) throws Exception {
        JSONObject m = Host.call("FawzMedia", "saveImage", "{\"base64\":\"" + Base64.getEncoder().encodeToString(data) + "\"}");
        // Returns the whole answer on success and the error object otherwise, so callers read code
        // or success from one result.
        return m.getBoolean("success") ? m : m.getJSONObject("error");
    }

    /** The job's record as the page's downloadStatus reports it. */
    private static JSONObject job(String id) throws Exception {
        JSONArray jobs = offline("downloadStatus", null).getJSONArray("jobs");
        for (int i = 0; i < jobs.length(); i++) if (id.equals(jobs.getJSONObject(i).getString("id"))) return jobs.getJSONObject(i);
        throw new AssertionError("no job " + id);
    }

    /** What the system does for a request: writes the file where the request said and sets its status. */
    private void download(long id, String body, int status) throws Exception {
        // The body is written only when given, since a failed download leaves no file.
        if (body != null) write(new File(shadowOf(dm.getRequest(id)).getDestination().getPath()), body);
        shadowOf(dm.getRequest(id)).setStatus(status);
    }

    /** The system's DOWNLOAD_COMPLETE broadcast, and the receiver's work off the main thread. */
    private void completeBroadcast() throws Exception {
        // The broadcast reaches the receiver on the main looper; the join waits up to 10 s for
        // each finishing thread so the store and job state are settled.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if ("fawz-download-finish".equals(t.getName())) t.join(10_000);
    }

    private static WebResourceRequest get(String url) {
        // A plain GET without headers, enough for shouldInterceptRequest to decide by URL.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A blank RGB image in the given ImageIO format, used to vary the file type and the size.
     */
    private static byte[] image(String format, int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    private static void write(File file, String body) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(File file) throws Exception {
        // ISO-8859-1 maps each byte to one char, so binary content compares byte for byte.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    private static String text(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    private static String text(InputStream in) throws Exception {
        try (InputStream s = in) { return text(s.readAllBytes()); }
    }
}
