/*
 * Drives QuranLibraryService through a media3 MediaBrowser. start() creates the service and
 * registers its binder, browser() connects as a chosen package, and until() advances the main
 * looper until the session and the player answer. Tests cover the page's car settings over the
 * Host bridge, and browsing, paging and searching the library. They also cover queueing stored and
 * streamed surahs, saving and resuming the position, and what is spoken on connect. @After
 * destroys whatever service a test started, so no session carries into the next test.
 */
package app.torvelix.fawz.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionError;
import androidx.media3.session.SessionToken;

import app.torvelix.fawz.Host;
import app.torvelix.fawz.R;
import app.torvelix.fawz.widget.DreamData;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The page's car settings, the Quran library as Android Auto uses it, the car extras on
 * connect. Auto is a MediaBrowser bound to the service as the system binds it, from a context that
 * carries Android Auto's package name. The service reads the wall clock, which Robolectric moves with
 * its looper clock only in instrumented classes: tests that wait for the clock instrument this package.
 */
@RunWith(RobolectricTestRunner.class)
public class CarTest {
    /**
     * Package name that the wrapped client context reports. The greeting test shows that a client
     * with a different package gets no TextToSpeech at all.
     */
    private static final String AUTO = "com.google.android.projection.gearhead";
    /** 2024-03-15 16:00 UTC: 20:00 at the default place (24.05 N, 55.78 E), after Isha. */
    private static final long EVENING = 1710518400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName component = new ComponentName(app, QuranLibraryService.class);
    /**
     * Set by start() and destroyed by release() after each test. The resume test also destroys it
     * mid-test and then calls start() again.
     */
    private ServiceController<QuranLibraryService> service;

    /** Sessions are process-wide: the one a test started is released with its service. */
    @After
    public void release() {
        if (service != null) service.destroy();
    }

    /** Runs the main looper (and with it the session's and the player's answers) until done. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Runs at most 2000 rounds of 10 ms looper time, so one wait covers up to 20 s of
        // simulated time. The 2 ms real sleep gives the player's own threads time to post their
        // results.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        // Fails the test when the condition never held within that budget, rather than returning
        // silently.
        assertTrue(done.getAsBoolean());
    }

    private static <T> T get(Future<T> f) throws Exception {
        // Waiting first means f.get() returns at once instead of blocking the main looper that the
        // future depends on.
        until(f::isDone);
        return f.get();
    }

    /** The service created as the system creates it, and bindable with the binder it returns. */
    private void start() {
        // Enables the component as the page's car toggle does (the first test checks this), before
        // anything binds to it.
        app.getPackageManager().setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component);
        service = Robolectric.buildService(QuranLibraryService.class, bind).create();
        // The binder returned by onBind is what bindService hands to clients built afterwards, so
        // each browser reaches this same service instance.
        IBinder binder = service.get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
    }

    /** A media browser of the given package connected to the service. */
    private MediaBrowser browser(String pkg) throws Exception {
        // Only getPackageName is overridden and everything else goes to the application, so the
        // session sees the caller as this package.
        Context client = new ContextWrapper(app) {
            @Override public String getPackageName() { return pkg; }
        };
        return get(new MediaBrowser.Builder(client, new SessionToken(app, component)).buildAsync());
    }

    private Player player() {
        // Reads the player straight from the service's session, bypassing the browser, so
        // assertions see the queue exactly as the service built it.
        return service.get().onGetSession(null).getPlayer();
    }

    private static String ids(LibraryResult<ImmutableList<MediaItem>> r) {
        StringBuilder b = new StringBuilder();
        // Joins media ids with single spaces. An empty result gives the empty string, which the
        // search cases use to mean no match.
        for (MediaItem i : r.value) b.append(b.length() == 0 ? "" : " ").append(i.mediaId);
        return b.toString();
    }

    private File store(int surah) throws Exception {
        // %03d pads the surah number, so surah 36 becomes 036.mp3 in reciter 7's folder. This is
        // the file the player uses instead of the stream.
        File f = new File(app.getFilesDir(), String.format(Locale.ROOT, "offline/quran/audio/7/%03d.mp3", surah));
        f.getParentFile().mkdirs();
        // The raw travel dua is copied in as the surah's audio content.
        try (InputStream in = app.getResources().openRawResource(R.raw.fawz_travel_dua)) {
            Files.copy(in, f.toPath());
        }
        return f;
    }

    private void prefs(String file, String key, Object value) {
        android.content.SharedPreferences.Editor e = app.getSharedPreferences(file, 0).edit();
        // Picks the editor method by the value's runtime type. Any other type is cast to String,
        // so only Boolean, Integer, Long and String values work here.
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) e.putInt(key, (Integer) value);
        else if (value instanceof Long) e.putLong(key, (Long) value);
        else e.putString(key, (String) value);
        // commit writes synchronously, so a service started or queried right afterwards sees the
        // value.
        e.commit();
    }

    /** What CarVoice said through the host's TextToSpeech, after its engine reported ready. */
    private static List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // No instance means nothing created a TextToSpeech, which the greeting test reads as no
        // greeting having been made.
        return tts == null ? List.of() : shadowOf(tts).getSpokenTextList();
    }

    private static void engineReady(Locale voice) throws Exception {
        // The language must be registered as available before onInit fires. Idling afterwards runs
        // whatever the host queued for the now-ready engine.
        ShadowTextToSpeech.addLanguageAvailability(voice);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageTurnsCarModeOnAndEnablesTheAutoService() throws Exception {
        Host.launch();
        // The 50-character name comes back cut to 40. greet stays true even though the request did
        // not set it.
        JSONObject s = Host.data("FawzCar", "set", "{\"on\":true,\"dua\":false,\"name\":\"" + "n".repeat(50) + "\"}");
        assertTrue(s.getBoolean("on"));
        assertEquals(40, s.getString("name").length());
        assertEquals(false, s.getBoolean("dua"));
        assertTrue(s.getBoolean("greet"));
        assertTrue(s.getBoolean("autoEnabled"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(component));
        // A later get returns exactly what set answered, so the settings were stored as returned.
        assertEquals(s.toString(), Host.data("FawzCar", "get", null).toString());
    }

    @Test
    public void autoBrowsesSearchesQueuesAndPlaysTheStoredSurahThenResumesIt() throws Exception {
        // English app language, so titles are transliterated names such as Al-Qari'ah.
        prefs("fawz_widgets", "settings", "{\"language\":\"en\"}");
        // Only surahs 36 and 114 exist on disk. The queue uses the file for these two and the
        // stream URL for the rest.
        File s36 = store(36), s114 = store(114);
        start();
        MediaBrowser auto = browser(AUTO);
        assertEquals("Fawz", get(auto.getLibraryRoot(null)).value.mediaMetadata.title.toString());
        // With nothing saved yet, the root has no resume folder.
        assertEquals("reciters surahs", ids(get(auto.getChildren("root", 0, 20, null))));
        LibraryResult<ImmutableList<MediaItem>> folder = get(auto.getChildren("reciters", 0, 20, null));
        assertEquals(10, folder.value.size());
        assertEquals("Reciter 1", folder.value.get(0).mediaMetadata.title.toString());
        // Page 5 with a page size of 20 starts at item 100. It therefore holds surahs 101 to 114:
        // 14 items, the first Al-Qari'ah, all under the default reciter 7.
        folder = get(auto.getChildren("surahs", 5, 20, null));
        assertEquals(14, folder.value.size());
        assertEquals("Al-Qari'ah", folder.value.get(0).mediaMetadata.title.toString());
        assertEquals("Reciter 7", folder.value.get(0).mediaMetadata.artist.toString());
        assertEquals(LibraryResult.RESULT_SUCCESS, get(auto.search("play surah yasin", null)).resultCode);
        assertEquals("surah:7:36", ids(get(auto.getSearchResult("play surah yasin", 0, 10, null))));

        // Yasin to the end of the Quran: the stored file, then the stream (never loaded here).
        auto.setMediaItem(new MediaItem.Builder().setMediaId("surah:7:36").build());
        // Yasin is surah 36, so the queue runs from 36 through 114: 114 - 36 + 1 = 79 items.
        until(() -> player().getMediaItemCount() == 79);
        assertEquals(android.net.Uri.fromFile(s36), player().getMediaItemAt(0).localConfiguration.uri);
        assertEquals("https://media.example/quran/audio/7/037.mp3",
                player().getMediaItemAt(1).localConfiguration.uri.toString());
        // The last surah, stored, plays; leaving saves where it got to.
        auto.setMediaItem(new MediaItem.Builder().setMediaId("surah:7:114").build());
        auto.prepare();
        auto.play();
        // Plays for at least 300 ms so there is a nonzero position to save.
        until(() -> player().getCurrentPosition() >= 300);
        auto.pause();
        until(() -> !player().isPlaying());
        long at = player().getCurrentPosition();
        // Destroying the service is what stores the surah, which is checked right after.
        service.destroy();
        assertEquals(114, app.getSharedPreferences("fawz_auto", 0).getInt("surah", 0));

        start();
        auto = browser(AUTO);
        // After a save, the root gains the resume folder ahead of the other two.
        assertEquals("resume reciters surahs", ids(get(auto.getChildren("root", 0, 20, null))));
        folder = get(auto.getChildren("resume", 0, 20, null));
        assertEquals("An-Nas", folder.value.get(0).mediaMetadata.title.toString());
        auto.setMediaItem(folder.value.get(0));
        auto.prepare();
        // Resuming queues only the saved surah, from its stored file, and restores the saved
        // position before play starts.
        until(() -> player().getMediaItemCount() == 1);
        assertEquals(android.net.Uri.fromFile(s114), player().getMediaItemAt(0).localConfiguration.uri);
        assertEquals(at, player().getCurrentPosition());
        auto.play();
        until(() -> player().getCurrentPosition() > at);
    }

    @Test
    @Config(instrumentedPackages = "app.torvelix.fawz.auto")
    public void autoConnectGreetsQueuesTheDuaAndResumeAnnouncesThePrayerAndSpeaksAHadith() throws Exception {
        // The service reads the wall clock, so the clock is set to the fixed evening instant. This
        // takes effect only because the package is instrumented as configured above.
        SystemClock.setCurrentTimeMillis(EVENING);
        prefs("fawz_car", "on", true);
        prefs("fawz_car", "name", "Sara");
        // A saved surah 114 at 300 ms makes the connect queue the dua and then that surah.
        prefs("fawz_auto", "surah", 114);
        prefs("fawz_auto", "position", 300L);
        File s114 = store(114);
        start();
        MediaBrowser auto = browser(AUTO);
        // The greeting waits for the engine. With no language setting stored, the test expects the
        // Arabic greeting.
        engineReady(new Locale("ar"));
        // Two items: the dua from the raw resource first, then the saved surah from its stored
        // file.
        until(() -> player().getMediaItemCount() == 2);
        assertEquals(List.of("السلام عليكم يا Sara، رحلة موفقة بإذن الله"), spoken());
        assertEquals("android.resource://app.torvelix.fawz/" + R.raw.fawz_travel_dua,
                player().getMediaItemAt(0).localConfiguration.uri.toString());
        assertEquals("surah:7:114", player().getMediaItemAt(1).mediaId);
        assertEquals(android.net.Uri.fromFile(s114), player().getMediaItemAt(1).localConfiguration.uri);

        // Fajr is more than 6 h away: nothing is said until it comes.
        DreamData d = new DreamData(app);
        // DreamData computes the next prayer time from the same instant; d.next holds that time in
        // ms.
        d.update(EVENING);
        // Advances to one second before the prayer time; only the greeting has been spoken so far.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d.next - EVENING - 1000));
        assertEquals(spoken().toString(), 1, spoken().size());
        // Three more seconds pass the prayer time, and the announcement becomes the second
        // utterance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("حان الآن موعد صلاة الفجر", spoken().get(1));

        // Selecting the hadith item makes the service speak rather than play. The text must carry
        // the opening formula and one of two attributions.
        auto.setMediaItem(new MediaItem.Builder().setMediaId("hadith:random").build());
        until(() -> spoken().size() == 3);
        String hadith = spoken().get(2);
        assertTrue(hadith, hadith.startsWith("قال رسول الله صلى الله عليه وسلم: ")
                && (hadith.endsWith("، متفق عليه") || hadith.endsWith("، رواه مسلم")));
    }

    @Test
    public void searchFoldsSpellingsDigitsAndFillersAndTakesVoiceKeywordsOnlyInCarMode() throws Exception {
        start();
        MediaBrowser auto = browser(AUTO);
        // The cases cover Arabic names with the surah word or diacritics, Arabic-Indic digits,
        // English fillers around a name and spaced transliterations. A bare play surah matches
        // nothing; nas matches two surahs, while an nas please narrows to 114.
        String[][] cases = {{"سورة يس", "surah:7:36"}, {"٣٦", "surah:7:36"}, {"ابراهيم", "surah:7:14"},
                {"الرَّحْمٰن", "surah:7:55"}, {"play surah al-kahf on fawz", "surah:7:18"}, {"Al Fatiha", "surah:7:1"},
                {"nas", "surah:7:110 surah:7:114"}, {"an nas please", "surah:7:114"}, {"play surah", ""},
                {"play a hadith", ""}};
        // The query doubles as the assertion message, so a failure names the query.
        for (String[] c : cases) assertEquals(c[0], c[1], ids(get(auto.getSearchResult(c[0], 0, 20, null))));
        // Hadith and adhkar keywords match only once car mode is on. Turning voice off drops them
        // again while car mode stays on.
        prefs("fawz_car", "on", true);
        assertEquals("hadith:random", ids(get(auto.getSearchResult("play a hadith", 0, 20, null))));
        assertEquals("adhkar:m", ids(get(auto.getSearchResult("أذكار الصباح", 0, 20, null))));
        prefs("fawz_car", "voice", false);
        assertEquals("", ids(get(auto.getSearchResult("play a hadith", 0, 20, null))));
    }

    @Test
    public void foldersPageAndAnUnknownReciterFallsBackTo7() throws Exception {
        // Reciter 99 does not exist, so the surahs folder falls back to reciter 7.
        prefs("fawz_auto", "reciter", 99);
        start();
        MediaBrowser auto = browser(AUTO);
        LibraryResult<ImmutableList<MediaItem>> page = get(auto.getChildren("surahs", 0, 200, null));
        assertEquals(114, page.value.size());
        assertEquals("surah:7:1", page.value.get(0).mediaId);
        // Changed after the service started, yet the next request already uses reciter 3, so the
        // reciter is read at request time.
        prefs("fawz_auto", "reciter", 3);
        assertEquals("surah:3:1", ids(get(auto.getChildren("surahs", 0, 1, null))));
        // Page 1 with size 100 of one reciter starts at surah 101, leaving 14 surahs. Page 2
        // starts past 114 and is empty.
        page = get(auto.getChildren("reciter:2", 1, 100, null));
        assertEquals(14, page.value.size());
        assertEquals("surah:2:101", page.value.get(0).mediaId);
        assertEquals("", ids(get(auto.getChildren("reciter:2", 2, 100, null))));
        // A non-numeric id and an unknown reciter both give ERROR_BAD_VALUE, not the fallback that
        // the surahs folder uses.
        assertEquals(SessionError.ERROR_BAD_VALUE, get(auto.getChildren("reciter:abc", 0, 10, null)).resultCode);
        assertEquals(SessionError.ERROR_BAD_VALUE, get(auto.getChildren("reciter:99", 0, 10, null)).resultCode);
    }

    @Test
    @Config(instrumentedPackages = "app.torvelix.fawz.auto")
    public void aCarIsGreetedAtMostOnceIn20MinutesAndOtherClientsNever() throws Exception {
        SystemClock.setCurrentTimeMillis(EVENING);
        prefs("fawz_widgets", "settings", "{\"language\":\"en\"}");
        prefs("fawz_car", "on", true);
        // Prayer announcements are off, so only greetings reach the speech list.
        prefs("fawz_car", "prayers", false);
        start();
        // Another package connects first, and no TextToSpeech is even created.
        browser("com.example.player");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Releasing the browser right away does not cancel the greeting; it is spoken once the
        // engine reports ready.
        browser(AUTO).release();
        engineReady(Locale.ENGLISH);
        assertEquals(List.of("Peace be upon you. Have a safe trip."), spoken());
        // Ten minutes after the first greeting, reconnecting says nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        browser(AUTO).release();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, spoken().size());
        // Eleven more minutes puts this connect 21 minutes after the greeting, past the 20-minute
        // window, so it greets again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        browser(AUTO);
        until(() -> spoken().size() == 2);
    }
}
