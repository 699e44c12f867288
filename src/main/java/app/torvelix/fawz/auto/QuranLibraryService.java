/*
 * Serves a browsable, searchable Quran library through a media3 library session backed by one
 * ExoPlayer. While car features are on, it also offers adhkar queues, a travel dua, spoken hadith,
 * a greeting and auto-resume intro, and prayer-time announcements to car controllers. Browsing
 * goes through children and page, searching through normalize and search, and play requests
 * through onAddMediaItems and onSetMediaItems, which turn the chosen item into either a special
 * queue or a surah queue running to surah 114. Player events, a 15-second checkpoint and onDestroy
 * all call save, which stores reciter, surah and position; the resume folder, playback resumption
 * and the car intro read them back.
 */
package app.torvelix.fawz.auto;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionError;

import app.torvelix.fawz.FawzOfflineStore;
import app.torvelix.fawz.R;
import app.torvelix.fawz.widget.DreamData;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Media library service that exposes Quran recitations, and in car mode adhkar,
 * the travel dua and spoken hadith, to Android Auto and other media controllers.
 */
public final class QuranLibraryService extends MediaLibraryService {
    /**
     * Asset names for the morning adhkar queue. specialQueue turns each one into a streamed item
     * in this order, and the artist line shows its position out of the array length.
     */
    private static final String[] MORNING = {"h75", "h76", "h77m", "h78m",
            "h79", "h80m", "h81m", "h82", "h83", "h84", "h85", "h86", "h87",
            "h88", "h89m", "h90m", "h91", "h92", "h93", "h94", "h95", "h96",
            "h97", "h98"};
    /**
     * Evening counterpart, used when the id is "adhkar:e"; it is a separate, shorter list.
     */
    private static final String[] EVENING = {"h75", "h76", "h78e", "h79", "h82",
            "h83", "h84", "h85", "h86", "h87", "h88", "h91", "h92", "h93",
            "h94", "h95", "h96", "h97", "h98"};

    /**
     * Posts to the main looper; it runs the checkpoint, the prayer timer and the car connect and
     * disconnect bookkeeping.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds to seek to when a surah item next becomes current, or -1 for none. The car
     * intro sets it when the dua comes before the resumed surah. onMediaItemTransition consumes
     * it, and onSetMediaItems clears it when a controller picks a new queue.
     */
    private long pendingSeek = -1L;
    /**
     * Posted by schedulePrayer for the next prayer time; onDisconnected cancels it when the last
     * car leaves.
     */
    private final Runnable prayerTick = new Runnable() {
        @Override public void run() { announcePrayer(); }
    };
    /**
     * Saves every 15 s while playing, so progress is kept even without a state-change event. It
     * reposts itself unconditionally and keeps running until onDestroy removes all callbacks.
     */
    private final Runnable checkpoint = new Runnable() {
        @Override public void run() {
            if (player != null && player.isPlaying()) save();
            handler.postDelayed(this, 15000L);
        }
    };

    private SharedPreferences prefs;
    private CarPrefs car;
    private CarVoice voice;
    private ExoPlayer player;
    private MediaLibraryService.MediaLibrarySession session;
    /**
     * Parsed from a raw resource on the first speakHadith call, then reused.
     */
    private JSONArray hadith;
    /**
     * Car controllers currently connected. carConnected increments it, and onDisconnected
     * decrements it with a floor of zero; the prayer timer only runs while it is positive.
     */
    private int carClients;
    /**
     * Wall-clock time of the last car intro. A new intro is skipped if it comes within 20 minutes
     * of this one.
     */
    private long lastIntro;

    @Override public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("fawz_auto", MODE_PRIVATE);
        car = new CarPrefs(this);
        player = new ExoPlayer.Builder(this).build();
        // The true flag lets the player manage audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(), true);
        player.setHandleAudioBecomingNoisy(true);
        // Keeps the CPU and Wi-Fi awake while streaming, since surahs are often remote.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.addListener(new Player.Listener() {
            // Saves on play/pause, state and playing changes and on discontinuities such as seeks
            // and automatic transitions, so the stored position follows what the user does.
            @Override public void onEvents(Player p, Player.Events e) {
                if (e.contains(Player.EVENT_PLAY_WHEN_READY_CHANGED)
                        || e.contains(Player.EVENT_PLAYBACK_STATE_CHANGED)
                        || e.contains(Player.EVENT_IS_PLAYING_CHANGED)
                        || e.contains(Player.EVENT_POSITION_DISCONTINUITY)) save();
            }
            // Applies the deferred position only when a surah item becomes current. Example: an
            // intro queue of [dua, surah 18, …] with pendingSeek 90000 plays the dua from 0, then
            // seeks to 90 s when surah 18 starts. pendingSeek is reset before seeking, so it fires
            // once.
            @Override public void onMediaItemTransition(MediaItem item, int reason) {
                if (item == null || pendingSeek < 0 || !item.mediaId.startsWith("surah:")) return;
                long at = pendingSeek; pendingSeek = -1; player.seekTo(at);
            }
            @Override public void onPlayerError(PlaybackException error) {
                // Saves before reporting, so a failed stream still keeps the last good position
                // for resuming.
                save();
                session.sendError(new SessionError(SessionError.ERROR_IO,
                        label("تعذّر تشغيل التلاوة، تحقق من الإنترنت",
                                "Unable to play recitation. Check your internet connection."), Bundle.EMPTY));
            }
        });
        DefaultMediaNotificationProvider n = new DefaultMediaNotificationProvider.Builder(this).build();
        n.setSmallIcon(R.drawable.fawz_auto_notification);
        setMediaNotificationProvider(n);
        // Controllers read errors through this wrapper. They get the localized message, while the
        // original error is kept as the cause along with its error code.
        Player sessionPlayer = new ForwardingPlayer(player) {
            @Override public PlaybackException getPlayerError() {
                PlaybackException error = super.getPlayerError();
                if (error == null) return null;
                return new PlaybackException(label("تعذّر تشغيل التلاوة، تحقق من الإنترنت",
                        "Unable to play recitation. Check your internet connection."),
                        error, error.errorCode);
            }
        };
        session = new MediaLibrarySession.Builder(this, sessionPlayer, new LibraryCallback()).build();
        // Starts the checkpoint loop, which then reschedules itself.
        handler.postDelayed(checkpoint, 15000L);
    }

    @Override public MediaLibrarySession onGetSession(MediaSession.ControllerInfo controller) {
        return session;
    }

    @Override public void onDestroy() {
        // Drops the checkpoint, the prayer tick and any pending car callbacks first, so none of
        // them runs against a released player.
        handler.removeCallbacksAndMessages(null);
        if (voice != null) { voice.release(); voice = null; }
        // Must come before the player is released, because save reads the current item and
        // position from it.
        save();
        if (session != null) session.release();
        if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }

    /**
     * Reads the language from the widget settings JSON. Any value other than "en", as well as
     * missing or unparsable settings, gives Arabic.
     */
    private boolean arabic() {
        try {
            SharedPreferences widget = getSharedPreferences("fawz_widgets", MODE_PRIVATE);
            return !"en".equals(new JSONObject(widget.getString("settings", "{}"))
                    .optString("language", "ar"));
        } catch (Exception unused) { return true; }
    }
    private String label(String ar, String en) { return arabic() ? ar : en; }
    /**
     * Saved reciter id, falling back to 7 when it is absent or not in the catalog.
     */
    private int defaultReciter() {
        int r = prefs.getInt("reciter", 7);
        return QuranCatalog.reciterIndex(r) >= 0 ? r : 7;
    }

    /**
     * Persists only surah items; adhkar and dua ids fail parse, so the last surah state is left
     * untouched. Ended playback is stored as 0, so resuming restarts the surah rather than landing
     * at its end.
     */
    private void save() {
        if (player == null || player.getCurrentMediaItem() == null) return;
        int[] id = parse(player.getCurrentMediaItem().mediaId);
        if (id == null) return;
        long at = Math.max(0L, player.getCurrentPosition());
        if (player.getPlaybackState() == Player.STATE_ENDED) at = 0L;
        prefs.edit().putInt("reciter", id[0])
                .putInt("surah", id[1])
                .putLong("position", at).apply();
    }

    /**
     * Accepts only "surah:<reciter>:<surah>" with a catalogued reciter and a surah from 1 to 114.
     * For example, "surah:7:18" gives {7, 18}, while "surah:7:115" or "adhkar:m:0" give null. Any
     * parse error, including a null id, also yields null.
     */
    private int[] parse(String id) {
        try {
            String[] parts = id.split(":");
            if (parts.length != 3 || !"surah".equals(parts[0])) return null;
            int r = Integer.parseInt(parts[1]), s = Integer.parseInt(parts[2]);
            return QuranCatalog.reciterIndex(r) >= 0 && s >= 1 && s <= 114 ? new int[]{r, s} : null;
        } catch (Exception unused) { return null; }
    }

    private MediaItem folder(String id, String title) {
        return new MediaItem.Builder().setMediaId(id)
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(title)
                        .setIsBrowsable(true).setIsPlayable(false).build()).build();
    }

    /**
     * The title comes from the localized name array at surah - 1, and the artist from the
     * reciter's catalog index. A URI is attached only when resolve is true. Browse and search
     * results carry none and are resolved later into queues.
     */
    private MediaItem surah(int reciter, int surah, boolean resolve) {
        String[] names = arabic() ? QuranCatalog.AR : QuranCatalog.EN;
        MediaItem.Builder b = new MediaItem.Builder().setMediaId("surah:" + reciter + ":" + surah)
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(names[surah - 1])
                        .setArtist((arabic() ? QuranCatalog.RECITERS : QuranCatalog.RECITERS_EN)[QuranCatalog.reciterIndex(reciter)])
                        .setIsBrowsable(false).setIsPlayable(true).build());
        if (resolve) {
            // Prefer a downloaded copy, otherwise stream.
            File local = FawzOfflineStore.storedQuranAudio(this, reciter, surah);
            // The surah number is zero-padded to three digits, so surah 2 becomes 002 in the file
            // name.
            b.setUri(local != null ? Uri.fromFile(local) : Uri.parse(String.format(
                    Locale.ROOT, "https://media.example/quran/audio/%d/%03d.mp3", reciter, surah)));
            b.setMimeType(MimeTypes.AUDIO_MPEG);
        }
        return b.build();
    }

    /**
     * Builds a queue from first through 114 inclusive, so picking surah 110 gives 5 items. Callers
     * pass only parsed or clamped surah numbers.
     */
    private List<MediaItem> queue(int reciter, int first) {
        List<MediaItem> items = new ArrayList<>();
        for (int s = first; s <= 114; s++) items.add(surah(reciter, s, true));
        return items;
    }

    /**
     * Returns null for an unknown parent, which onGetChildren maps to ERROR_BAD_VALUE. An empty
     * list is a valid answer, for example a resume folder with nothing saved.
     */
    private List<MediaItem> children(String parent) {
        List<MediaItem> items = new ArrayList<>();
        if ("root".equals(parent)) {
            // The resume folder appears only once a surah has been saved. The adhkar and dua
            // entries need car mode, and the hadith entry also needs the "voice" feature.
            if (prefs.contains("surah")) items.add(folder("resume",
                    label("متابعة الاستماع", "Continue listening")));
            items.add(folder("reciters", label("القرّاء", "Reciters")));
            items.add(folder("surahs", label("السور", "Surahs")));
            if (car.on()) {
                items.add(folder("adhkar", label("الأذكار", "Adhkar")));
                items.add(playable("dua:travel", label("دعاء السفر", "Travel dua")));
                if (car.has("voice"))
                    items.add(playable("hadith:random", label("حديث", "A hadith")));
            }
        } else if ("adhkar".equals(parent) && car.on()) {
            items.add(playable("adhkar:m", label("أذكار الصباح", "Morning adhkar")));
            items.add(playable("adhkar:e", label("أذكار المساء", "Evening adhkar")));
            items.add(playable("dua:travel", label("دعاء السفر", "Travel dua")));
        } else if ("resume".equals(parent)) {
            int s = prefs.getInt("surah", 1);
            if (prefs.contains("surah") && s >= 1 && s <= 114)
                items.add(surah(defaultReciter(), s, false).buildUpon().setMediaId("resume:play").build());
        } else if ("reciters".equals(parent)) {
            String[] names = arabic() ? QuranCatalog.RECITERS : QuranCatalog.RECITERS_EN;
            // One folder per catalog reciter, in catalog order, with ids of the form
            // "reciter:<id>".
            for (int i = 0; i < QuranCatalog.IDS.length; i++)
                items.add(folder("reciter:" + QuranCatalog.IDS[i], names[i]));
        } else {
            int reciter = defaultReciter();
            if ("surahs".equals(parent)) {
                // surahs of the default reciter
            } else if (parent.startsWith("reciter:")) {
                // The substring skips the 8-character "reciter:" prefix. A non-numeric or
                // uncatalogued id yields null.
                try { reciter = Integer.parseInt(parent.substring(8)); }
                catch (Exception unused) { return null; }
                if (QuranCatalog.reciterIndex(reciter) < 0) return null;
            } else return null;
            // Both "surahs" and a valid reciter folder list all 114 surahs without URIs.
            for (int s = 1; s <= 114; s++) items.add(surah(reciter, s, false));
        }
        return items;
    }

    /**
     * Builds a loose matching key. It lowercases the text, decomposes it and strips combining
     * marks, folds hamza and madda alef forms to bare alef and alef maqsura to ya, and maps any
     * Unicode decimal digit to ASCII, so ١٨ becomes "18". Finally it removes everything that is
     * not a letter or digit, spaces included.
     */
    private String normalize(String s) {
        s = Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").replace('أ', 'ا').replace('إ', 'ا')
                .replace('آ', 'ا').replace('ى', 'ي');
        StringBuilder digits = new StringBuilder();
        for (char c : s.toCharArray()) {
            int d = Character.digit(c, 10);
            digits.append(d >= 0 ? (char) ('0' + d) : c);
        }
        return digits.toString().replaceAll("[^\\p{L}\\p{N}]", "");
    }

    private List<MediaItem> search(String query) {
        List<MediaItem> out = new ArrayList<>();
        if (query == null || query.trim().isEmpty()) return out;
        // Removes spoken command words first: English ones as whole words, Arabic ones by plain
        // replacement. So "play surah 18" reduces to "18".
        String spoken = query.toLowerCase(Locale.ROOT).replaceAll("\\b(play|surah|surat|sura|on|fawz)\\b", " ")
                .replace("سورة", " ").replace("شغل", " ").replace("المطوع", " ");
        String q = normalize(spoken);
        if (q.isEmpty()) return out;
        // With the voice feature on, keyword checks on the full normalized query come first and
        // return a single special item. Hadith wins over travel, travel over morning, and morning
        // over evening.
        if (car.has("voice")) {
            String raw = normalize(query);
            if (raw.contains("حديث") || raw.contains("hadith")) {
                out.add(playable("hadith:random", label("حديث", "A hadith")));
                return out;
            }
            if (raw.contains("سفر") || raw.contains("travel")) {
                out.add(playable("dua:travel", label("دعاء السفر", "Travel dua")));
                return out;
            }
            if (raw.contains("صباح") || raw.contains("morning")) {
                out.add(playable("adhkar:m", label("أذكار الصباح", "Morning adhkar")));
                return out;
            }
            if (raw.contains("مساء") || raw.contains("evening")) {
                out.add(playable("adhkar:e", label("أذكار المساء", "Evening adhkar")));
                return out;
            }
        }
        for (int s = 1; s <= 114; s++) {
            String ar = normalize(QuranCatalog.AR[s - 1]), en = normalize(QuranCatalog.EN[s - 1]);
            // A surah matches on its exact number, on a name that contains the query, or on a
            // query that contains the name. The three-character floors stop very short queries or
            // names from matching almost everything. Example: "18" matches surah 18 by number.
            if (q.equals(String.valueOf(s)) || ar.contains(q) || en.contains(q)
                    || (q.length() >= 3 && ((ar.length() >= 3 && q.contains(ar)) || q.contains(en))))
                out.add(surah(defaultReciter(), s, false));
        }
        return out;
    }

    private List<MediaItem> page(List<MediaItem> items, int page, int size) {
        // Computed in long so a large page times size cannot overflow. With 114 items, page 2 of
        // size 50 gives items 100–113, and page 3 gives an empty list.
        long start = (long) page * size;
        if (page < 0 || size < 1 || start >= items.size()) return Collections.emptyList();
        return items.subList((int) start, (int) Math.min(items.size(), start + size));
    }

    /**
     * Resolves in this order: the resume id, using the default reciter and saved surah; then a
     * direct surah id; then the top search hit for the item's search query. A null query makes
     * search return an empty list, and so yields null.
     */
    private int[] requested(MediaItem item) {
        if ("resume:play".equals(item.mediaId) && prefs.contains("surah"))
            return parse("surah:" + defaultReciter() + ":" + prefs.getInt("surah", 1));
        int[] id = parse(item.mediaId);
        if (id != null) return id;
        List<MediaItem> hit = search(item.requestMetadata.searchQuery);
        return hit.isEmpty() ? null : parse(hit.get(0).mediaId);
    }

    /**
     * Playable leaf with no URI; specialQueue or duaItem supplies the actual audio when it is
     * played.
     */
    private MediaItem playable(String id, String title) {
        return new MediaItem.Builder().setMediaId(id)
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(title)
                        .setArtist(label("المطوع", "Fawz")).setIsBrowsable(false)
                        .setIsPlayable(true).build()).build();
    }

    private String specialId(MediaItem item) {
        String id = item.mediaId;
        // Known special ids count only in car mode. Otherwise null is returned, and callers try to
        // resolve the item as a surah instead.
        if ("dua:travel".equals(id) || "adhkar:m".equals(id)
                || "adhkar:e".equals(id) || "hadith:random".equals(id))
            return car.on() ? id : null;
        // A voice search whose top hit is not a surah is treated as that special item.
        if (car.has("voice") && item.requestMetadata.searchQuery != null) {
            List<MediaItem> m = search(item.requestMetadata.searchQuery);
            if (!m.isEmpty() && !m.get(0).mediaId.startsWith("surah:")) return m.get(0).mediaId;
        }
        return null;
    }

    private MediaItem duaItem() {
        // Points at the bundled raw audio through an android.resource URI, so the dua plays
        // without a network.
        return playable("dua:travel", label("دعاء السفر", "Travel dua"))
                .buildUpon().setUri(Uri.parse("android.resource://" + getPackageName()
                        + "/" + R.raw.fawz_travel_dua)).setMimeType(MimeTypes.AUDIO_MPEG).build();
    }

    /**
     * Returns an empty list for ids it does not handle, including "hadith:random", which has no
     * audio. Adhkar items get ids "adhkar:m:<i>" or "adhkar:e:<i>", which parse rejects, so save
     * ignores them.
     */
    private List<MediaItem> specialQueue(String id) {
        List<MediaItem> q = new ArrayList<>();
        if ("dua:travel".equals(id)) q.add(duaItem());
        else if ("adhkar:m".equals(id) || "adhkar:e".equals(id)) {
            boolean morning = "adhkar:m".equals(id);
            String title = label(morning ? "أذكار الصباح" : "أذكار المساء",
                    morning ? "Morning adhkar" : "Evening adhkar");
            String[] files = morning ? MORNING : EVENING;
            for (int i = 0; i < files.length; i++) q.add(new MediaItem.Builder()
                    .setMediaId("adhkar:" + (morning ? "m" : "e") + ":" + i)
                    .setUri(Uri.parse("https://media.example/islam/adhkar/audio/" + files[i] + ".mp3?v=1"))
                    .setMimeType(MimeTypes.AUDIO_MPEG)
                    .setMediaMetadata(new MediaMetadata.Builder().setTitle(title)
                            .setArtist((i + 1) + " / " + files.length)
                            .setIsBrowsable(false).setIsPlayable(true).build()).build());
        }
        return q;
    }

    /**
     * Copies the player's current playlist, so onSetMediaItems can hand it back unchanged.
     */
    private List<MediaItem> currentItems() {
        List<MediaItem> items = new ArrayList<>();
        for (int i = 0; i < player.getMediaItemCount(); i++) items.add(player.getMediaItemAt(i));
        return items;
    }

    private final class LibraryCallback implements MediaLibrarySession.Callback {
        @Override public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
                MediaLibrarySession s, MediaSession.ControllerInfo c, MediaLibraryService.LibraryParams p) {
            return Futures.immediateFuture(LibraryResult.ofItem(folder("root", label("المطوع", "Fawz")), p));
        }

        @Override public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
                MediaLibrarySession s, MediaSession.ControllerInfo c, String parent, int page, int size,
                MediaLibraryService.LibraryParams p) {
            List<MediaItem> items = children(parent);
            return Futures.immediateFuture(items == null ? LibraryResult.ofError(SessionError.ERROR_BAD_VALUE)
                    : LibraryResult.ofItemList(page(items, page, size), p));
        }

        @Override public ListenableFuture<LibraryResult<MediaItem>> onGetItem(
                MediaLibrarySession s, MediaSession.ControllerInfo c, String id) {
            // Lookup order: surah ids first, then the resume entry, then the root. Anything else
            // is searched for among the children of root, reciters and adhkar.
            int[] resolved = parse(id);
            if (resolved != null)
                return Futures.immediateFuture(LibraryResult.ofItem(surah(resolved[0], resolved[1], false), null));
            if ("resume:play".equals(id) && prefs.contains("surah")) {
                List<MediaItem> resume = children("resume");
                if (!resume.isEmpty()) return Futures.immediateFuture(LibraryResult.ofItem(resume.get(0), null));
            }
            if ("root".equals(id))
                return Futures.immediateFuture(LibraryResult.ofItem(folder("root", label("المطوع", "Fawz")), null));
            for (String parent : new String[]{"root", "reciters", "adhkar"}) {
                for (MediaItem item : children(parent)) if (item.mediaId.equals(id))
                    return Futures.immediateFuture(LibraryResult.ofItem(item, null));
            }
            return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE));
        }

        @Override public MediaSession.ConnectionResult onConnect(
                MediaSession s, MediaSession.ControllerInfo c) {
            // Counting and the intro are posted to the main handler rather than run inside
            // onConnect. The connection itself is accepted with the default result.
            if (isCar(c)) handler.post(() -> carConnected());
            return MediaLibrarySession.Callback.super.onConnect(s, c);
        }

        @Override public void onDisconnected(MediaSession s, MediaSession.ControllerInfo c) {
            if (isCar(c)) handler.post(() -> {
                // The last car leaving stops the prayer timer.
                carClients = Math.max(0, carClients - 1);
                if (carClients == 0) handler.removeCallbacks(prayerTick);
            });
        }

        @Override public ListenableFuture<List<MediaItem>> onAddMediaItems(
                MediaSession s, MediaSession.ControllerInfo c, List<MediaItem> items) {
            // Only the first item is considered. Hadith is excluded because it has no queue to
            // return, so it falls through to surah resolution. A surah request expands to the rest
            // of the book from that surah.
            String special = items.isEmpty() ? null : specialId(items.get(0));
            if (special != null && !"hadith:random".equals(special)) {
                List<MediaItem> q = specialQueue(special);
                if (!q.isEmpty()) return Futures.immediateFuture(q);
            }
            int[] id = items.isEmpty() ? null : requested(items.get(0));
            return id == null ? Futures.immediateFailedFuture(new IllegalArgumentException("Unknown surah"))
                    : Futures.immediateFuture(queue(id[0], id[1]));
        }

        @Override public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onSetMediaItems(
                MediaSession s, MediaSession.ControllerInfo c, List<MediaItem> items, int start, long at) {
            // C.INDEX_UNSET means the first item. An out-of-range index leaves selected null and
            // fails the request.
            int index = start == C.INDEX_UNSET ? 0 : start;
            MediaItem selected = index >= 0 && index < items.size() ? items.get(index) : null;
            String special = selected == null ? null : specialId(selected);
            if (special != null) {
                if ("hadith:random".equals(special)) {
                    // Speak the hadith and keep the current queue unchanged.
                    speakHadith();
                    // Index and position are clamped to non-negative before being returned.
                    return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(
                            currentItems(), Math.max(0, player.getCurrentMediaItemIndex()),
                            Math.max(0L, player.getCurrentPosition())));
                }
                List<MediaItem> q = specialQueue(special);
                // A special queue always starts at its first item from 0. pendingSeek is cleared
                // so a leftover intro seek cannot hit a later surah.
                if (!q.isEmpty()) { pendingSeek = -1L; return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(q, 0, 0L)); }
            }
            int[] id = selected == null ? null : requested(selected);
            if (id == null) return Futures.immediateFailedFuture(new IllegalArgumentException("Unknown surah"));
            // A newly chosen queue drops the car intro's saved position for the resumed surah.
            pendingSeek = -1L;
            // The resume entry restores the saved position; any other pick uses the controller's
            // start position. The index is always 0 because the queue begins at the resolved
            // surah.
            long position = "resume:play".equals(selected.mediaId) ? Math.max(0L,
                    prefs.getLong("position", 0L)) : at;
            return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(
                    queue(id[0], id[1]), 0, position));
        }

        @Override public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onPlaybackResumption(
                MediaSession s, MediaSession.ControllerInfo c) {
            int surah = prefs.getInt("surah", 1);
            // An out-of-range saved surah falls back to 1. The reciter is the current default, not
            // necessarily the one that was playing.
            if (surah < 1 || surah > 114) surah = 1;
            return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(
                    queue(defaultReciter(), surah), 0, Math.max(0, prefs.getLong("position", 0L))));
        }

        @Override public ListenableFuture<LibraryResult<Void>> onSearch(
                MediaLibrarySession s, MediaSession.ControllerInfo c, String query,
                MediaLibraryService.LibraryParams p) {
            // Runs the search only to report the result count. Nothing is cached, so
            // onGetSearchResult searches again for each page.
            s.notifySearchResultChanged(c, query, search(query).size(), p);
            return Futures.immediateFuture(LibraryResult.ofVoid(p));
        }

        @Override public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(
                MediaLibrarySession s, MediaSession.ControllerInfo c, String query, int page, int size,
                MediaLibraryService.LibraryParams p) {
            return Futures.immediateFuture(LibraryResult.ofItemList(page(search(query), page, size), p));
        }
    }

    private static boolean isCar(MediaSession.ControllerInfo c) {
        // A car controller is recognised only by these three package names. A null controller
        // gives "", which is not a car.
        String p = c == null ? "" : c.getPackageName();
        return "com.google.android.projection.gearhead".equals(p)
                || "com.google.android.carassistant".equals(p)
                || "com.android.car.media".equals(p);
    }

    private CarVoice voice() {
        if (voice == null) voice = new CarVoice(this);
        return voice;
    }

    /**
     * Every car connection is counted, even when car features are off, so disconnects stay
     * balanced. The intro is skipped if one ran less than 20 minutes earlier or if audio is
     * already playing. For example, connecting at minute 0 plays the intro, at minute 15 skips it,
     * and at minute 25 plays it again.
     */
    private void carConnected() {
        carClients++;
        if (!car.on()) return;
        schedulePrayer();
        long now = System.currentTimeMillis();
        if (now - lastIntro < 20L * 60_000L || player.isPlaying()) return;
        // Stamped before the intro runs, so an intro with an empty queue still starts the
        // 20-minute wait.
        lastIntro = now;
        Runnable start = () -> {
            // The queue holds the dua, then the resumed surah through 114; each part is included
            // only if its feature is on. If neither is on, nothing plays.
            List<MediaItem> q = new ArrayList<>();
            boolean dua = car.has("dua");
            boolean resume = car.has("resume") && prefs.contains("surah");
            if (dua) q.add(duaItem());
            long seek = 0;
            if (resume) {
                int surah = prefs.getInt("surah", 1);
                if (surah < 1 || surah > 114) surah = 1;
                q.addAll(queue(defaultReciter(), surah));
                seek = Math.max(0L, prefs.getLong("position", 0L));
            }
            if (q.isEmpty()) return;
            // With the dua first, the saved position is applied once the surah starts.
            pendingSeek = dua && resume ? seek : -1L;
            // Without the dua, the saved position applies directly to the first item.
            player.setMediaItems(q, 0, dua ? 0L : seek);
            player.prepare();
            player.play();
        };
        if (car.has("greet")) {
            String n = car.name();
            String line = arabic() ? (n.isEmpty()
                    ? "السلام عليكم، رحلة موفقة بإذن الله"
                    : "السلام عليكم يا " + n + "، رحلة موفقة بإذن الله")
                    : (n.isEmpty() ? "Peace be upon you. Have a safe trip."
                    : "Peace be upon you, " + n + ". Have a safe trip.");
            // The greeting is spoken first, and the start runnable runs as its completion
            // callback, so playback begins after the speech.
            voice().say(line, arabic(), start);
        } else start.run();
    }

    private void schedulePrayer() {
        // Any earlier tick is cleared first, so only one is ever pending.
        handler.removeCallbacks(prayerTick);
        if (carClients <= 0 || !car.has("prayers")) return;
        try {
            DreamData d = new DreamData(this);
            long now = System.currentTimeMillis();
            d.update(now);
            // The delay is the time until the next prayer plus 1.5 s, capped at 6 h. A prayer 2 h
            // away fires 2 h 1.5 s later; one 9 h away wakes at 6 h, and announcePrayer then
            // reschedules. Any DreamData failure leaves no timer.
            if (d.next > now)
                handler.postDelayed(prayerTick, Math.min(d.next - now + 1500, 6L * 60L * 60L * 1000L));
        } catch (Exception ignored) {}
    }

    private void announcePrayer() {
        if (carClients <= 0 || !car.has("prayers")) return;
        String name = "";
        // The lookup time is one minute before now. With no prayer name, it only reschedules; a
        // wake at the 6-h cap, before the prayer has come, finds none.
        try { DreamData d = new DreamData(this); long now = System.currentTimeMillis(); d.update(now - 60_000L); if (d.next <= now) name = d.prayer; }
        catch (Exception ignored) {}
        if (name == null || name.isEmpty()) { schedulePrayer(); return; }
        // Playback pauses for the announcement and resumes only if it had been playing. The next
        // prayer is then scheduled.
        boolean wasPlaying = player.isPlaying();
        if (wasPlaying) player.pause();
        // The Arabic line removes a leading "صلاة " from the name, so the word is not said twice.
        String line = arabic() ? "حان الآن موعد صلاة " + name.replace("صلاة ", "")
                : "It is now time for " + name + " prayer";
        voice().say(line, arabic(), () -> {
            if (wasPlaying && player != null) player.play();
            schedulePrayer();
        });
    }

    /**
     * Speaks a randomly chosen hadith, so repeats are possible. It reads the "t" text and the "g"
     * field joined by an Arabic comma, always in Arabic. The honorific symbol is replaced by its
     * spoken words and quotes are removed before speaking. Any failure, such as a bad resource or
     * an empty array, makes nextInt throw; the error is caught and nothing plays or pauses.
     */
    private void speakHadith() {
        try {
            if (hadith == null) {
                InputStream in = getResources().openRawResource(R.raw.fawz_car_hadith);
                hadith = new JSONArray(new String(readAll(in), StandardCharsets.UTF_8));
            }
            JSONObject h = hadith.getJSONObject(new Random().nextInt(hadith.length()));
            String text = h.optString("t").replace("-ﷺ-",
                    "صلى الله عليه وسلم").replace("ﷺ", "صلى الله عليه وسلم").replace("\"", "");
            boolean wasPlaying = player.isPlaying();
            if (wasPlaying) player.pause();
            voice().say(text + "، " + h.optString("g"), true, () -> {
                if (wasPlaying && player != null) player.play();
            });
        } catch (Exception ignored) {}
    }

    /**
     * Reads the whole stream in 8 KB chunks, and try-with-resources closes it.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
