/*
 * Runs one alarm at a time as a foreground service. A start intent carrying an alarm id looks up
 * the stored alarm, posts an ongoing notification, then plays sound, vibrates and opens an alarm
 * screen; stop and snooze intents tear that down. The static ringingId marks which alarm is
 * ringing and gates each stop, snooze, timer and player callback, so stale events for an earlier
 * alarm do nothing. Ids starting with "adhan-" take a separate prayer path that can turn into a
 * quiet notice and ends itself through adhanDone. Player, vibrator, wake-lock and timer state
 * lives on the main-looper handler, and stopSound releases it.
 */
package app.torvelix.fawz;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;

/**
 * Plays the ringing alarm — sound, vibration, and full-screen UI — inside a foreground service, so it
 * keeps sounding when the app is closed or the screen is off.
 */
public class AlarmService extends Service {

  static final String EXTRA_ID = "fawzAlarm";
  static final String ACTION_SNOOZE = "app.torvelix.fawz.ALARM_SNOOZE";
  static final String ACTION_STOP = "app.torvelix.fawz.ALARM_STOP";
  static final String CHANNEL = "fawz_alarm";
  /**
   * The id of the alarm now ringing, or null when none rings. It is static so the static stop and
   * snooze helpers can check it without a service instance.
   */
  static volatile String ringingId = null;

  /**
   * PRAYERS and PRAYER_NAMES are parallel by index; ensureChannels pairs each key with its display
   * name.
   */
  static final String[] PRAYERS = { "fajr", "dhuhr", "asr", "maghrib", "isha" };
  static final String[] PRAYER_NAMES = { "أذان الفجر · Fajr", "أذان الظهر · Dhuhr",
      "أذان العصر · Asr", "أذان المغرب · Maghrib", "أذان العشاء · Isha" };
  static final String ACTION_CHANGED = "app.torvelix.fawz.ALARM_CHANGED";

  static final String REMOTE = "https://audio-relay.example";
  static final int NOTIFICATION_ID = 7301;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private MediaPlayer player;
  private Vibrator vibrator;
  private PowerManager.WakeLock wakeLock;
  private PowerManager.WakeLock screenWakeLock;
  private float volume = 1f;
  private boolean ramp = true;
  /**
   * Quran ranges to play in turn, each stored as {surah, from verse, to verse}. quranIndex picks
   * the current one and wraps around the list.
   */
  private final java.util.List<int[]> quranParts = new java.util.ArrayList<>();
  private int quranIndex = 0;

  /**
   * On API 26 and later a service started this way must call startForeground promptly, which is
   * why every path in onStartCommand that keeps running posts a foreground notification.
   */
  static void start(Context c, String id) {
    Intent i = new Intent(c, AlarmService.class).putExtra(EXTRA_ID, id);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
    else c.startService(i);
  }

  /**
   * Sends a stop only when something is ringing, tagged with that id so onStartCommand can ignore
   * it if a newer alarm took over first.
   */
  static void stop(Context c) {
    if (ringingId == null) return;
    c.startService(new Intent(c, AlarmService.class).setAction(ACTION_STOP).putExtra(EXTRA_ID, ringingId));
  }

  @Override public IBinder onBind(Intent i) { return null; }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Stop and snooze intents that carry the id of a different alarm are dropped, so an action on
    // an old notification cannot silence a newer ring. The adhan Stop action carries no id and
    // therefore always applies.
    if (intent != null && (ACTION_STOP.equals(intent.getAction()) || ACTION_SNOOZE.equals(intent.getAction()))) {
      String targetId = intent.getStringExtra(EXTRA_ID);
      if (targetId != null && !targetId.equals(ringingId)) return START_NOT_STICKY;
      // Snooze acts on the alarm now ringing; performSnooze checks its own limits and may do
      // nothing.
      if (ACTION_SNOOZE.equals(intent.getAction())) { performSnooze(ringingId); return START_NOT_STICKY; }
    }
    // A null intent means the system restarted the service with no command. There is nothing to
    // ring, so the service shuts down.
    if (intent == null || ACTION_STOP.equals(intent.getAction())) {
      stopRinging();
      return START_NOT_STICKY;
    }

    String id = intent.getStringExtra(EXTRA_ID);
    if (id == null) { stopRinging(); return START_NOT_STICKY; }

    // A different alarm goes off while one is already ringing: report the earlier one as stopped.
    if (ringingId != null) {
      TorvelixAlarmPlugin.action(this, ringingId, "stop", 0, 0);
    }
    // stopSound also clears every pending handler callback, so the old alarm's auto-stop, ramp and
    // part timers cannot fire against the new one.
    stopSound(); // a firing that reuses an id must not leave the old one playing under it
    ringingId = id;
    // Tell listeners the ringing alarm changed, and refresh an open alarm window.
    sendBroadcast(new Intent(ACTION_CHANGED).setPackage(getPackageName()));
    MainActivity.refreshAlarmWindow();

    org.json.JSONObject alarm = AlarmScheduler.find(this, id);
    if (alarm == null) {
      // No stored record: ring with the id alone.
      alarm = new org.json.JSONObject();
      // With no stored record, every later opt lookup on this object falls back to its default.
      try { alarm.put("id", id); } catch (Exception ignore) {}
    }

    // A test alert is consumed once it fires.
    if ("adhan-test".equals(id)) {
      AlarmScheduler.prefs(this).edit().remove("testAlert").apply();
    }

    // A quiet state leaves a silent tray notice instead of waking the phone or playing the adhan.
    if (id.startsWith("adhan-") && quietNow(alarm)) {
      // ringingId is cleared first so no ringing state outlives this branch. startForeground is
      // still required because the service may have been launched with startForegroundService.
      // DETACH then keeps the silent, non-ongoing notice in the tray after the service stops.
      ringingId = null;
      Notification quiet = notification(id, alarm, false, true);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTIFICATION_ID, quiet, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
      } else {
        startForeground(NOTIFICATION_ID, quiet);
      }
      stopForeground(STOP_FOREGROUND_DETACH);
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.notify(NOTIFICATION_ID, quiet);
      stopSelf();
      return START_NOT_STICKY;
    }

    Notification n = notification(id, alarm);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    } else {
      startForeground(NOTIFICATION_ID, n);
    }

    // Hold the CPU for the ring so playback survives a dozing device.
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // The ten-minute timeout matches the auto-stop posted at the end of the ordinary path, so the
    // CPU lock cannot outlast the ring even if stopSound never runs.
    if (pm != null) { wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fawz:alarm"); wakeLock.acquire(10 * 60 * 1000L); }

    if (id.startsWith("adhan-")) {
      // With full-screen adhan alerts enabled and overlay permission granted, open the
      // adhan screen directly as well as through the notification.
      ramp = false; // a prayer call plays at full volume from the start
      final org.json.JSONObject ringingAlarm = alarm;
      // playPrayer returns true only while the bundled adhan plays. Otherwise a short tone has
      // already been started and timed to end, so the ringing report, overlay screen and screen
      // wake are skipped.
      if (playPrayer(id, alarm)) {
        TorvelixAlarmPlugin.ringing(id);
        try {
          if (AlarmScheduler.prefs(this).getBoolean("fullScreenAdhan", false)
              && Settings.canDrawOverlays(this)) {
            startActivity(new Intent(this, AdhanActivity.class).putExtra(EXTRA_ID, id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
          }
        } catch (Exception ignore) {}
        wakePrayerScreen();
      }
      // Hard cap: six minutes (360,000 ms) after firing, adhanDone ends the call. An earlier end
      // from completion or a short-length timer either clears pending callbacks or leaves
      // ringingId unmatched, so only the first end acts.
      handler.postDelayed(() -> adhanDone(id, ringingAlarm), 360_000);
      return START_NOT_STICKY;
    }

    // Tell the plugin the alarm is ringing.
    TorvelixAlarmPlugin.action(this, id, "ring", 0, 0);

    // Ordinary alarms fade in unless their record sets "ramp" to false; a missing key means the
    // sound fades in.
    ramp = alarm.optBoolean("ramp", true);
    play(alarm);
    vibrate();
    // Bring up the full-screen alarm UI where this install is allowed to.
    if (TorvelixAlarmPlugin.fullScreenAllowed(this)) {
      try {
        PendingIntent pi = ringIntent(id);
        // From API 34 the sender must opt in to background activity starts when sending a pending
        // intent, and the options bundle grants that. Older versions send plainly. Failures are
        // swallowed because the notification's full-screen intent still offers the screen.
        if (Build.VERSION.SDK_INT >= 34) {
          ActivityOptions opts = ActivityOptions.makeBasic();
          opts.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
          pi.send(this, 0, null, null, null, null, opts.toBundle());
        } else {
          pi.send();
        }
      } catch (Exception ignore) {}
    }
    // Auto-stop after ten minutes (600,000 ms), so an unanswered alarm does not ring forever.
    handler.postDelayed(this::stopRinging, 10 * 60 * 1000);
    return START_NOT_STICKY;
  }

  /**
   * Runs after stopRinging, adhanDone or the quiet path stops the service. It repeats the stop
   * report and the broadcast so listeners see the ring end.
   */
  @Override
  public void onDestroy() {
    // Report the stopped state on every exit path.
    TorvelixAlarmPlugin.action(this, ringingId, "stop", 0, 0);
    ringingId = null;
    sendBroadcast(new Intent(ACTION_CHANGED).setPackage(getPackageName()));
    MainActivity.refreshAlarmWindow();
    stopSound();
    super.onDestroy();
  }

  /**
   * Full teardown for an ordinary stop: report, clear ringingId, notify listeners, silence, drop
   * timers, remove the notification, then stop the service. Snooze also passes through here before
   * rescheduling.
   */
  private void stopRinging() {
    TorvelixAlarmPlugin.action(this, ringingId, "stop", 0, 0);
    ringingId = null;
    sendBroadcast(new Intent(ACTION_CHANGED).setPackage(getPackageName()));
    MainActivity.refreshAlarmWindow();
    stopSound();
    handler.removeCallbacksAndMessages(null);
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  /** Briefly wakes the screen for a prayer call. */
  @SuppressWarnings("deprecation")
  private void wakePrayerScreen() {
    try {
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      if (pm == null || pm.isInteractive()) return; // an already-awake screen needs no help
      screenWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
          "fawz:adhan-screen");
      // The lock times out on its own after ten seconds, and the posted release also clears the
      // field. stopSound releases it sooner if the call ends first.
      screenWakeLock.acquire(10_000L);
      handler.postDelayed(() -> {
        if (screenWakeLock != null && screenWakeLock.isHeld()) screenWakeLock.release();
        screenWakeLock = null;
      }, 10_000L);
    } catch (Exception ignore) {}
  }

  /**
   * Releases everything a ring holds but leaves ringingId and the notification to the caller; it
   * also runs before a new ring starts. Removing all callbacks here cancels the auto-stop, the
   * adhan timers, the volume ramp and the watchEnd polling together.
   */
  private void stopSound() {
    if (screenWakeLock != null && screenWakeLock.isHeld()) screenWakeLock.release();
    screenWakeLock = null;
    handler.removeCallbacksAndMessages(null);
    if (player != null) {
      try { player.stop(); } catch (Exception ignore) {}
      player.release();
      player = null;
    }
    if (vibrator != null) vibrator.cancel();
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = null;
  }

  // ── Snooze ────────────────────────────────────────────────────────────────
  static int snoozeCount(Context c, String baseId) {
    // The stored count applies only to the same id and within 30 minutes (1,800,000 ms) of
    // snoozeAt; otherwise the chain resets to 0. For example, a stored count of 2 read 40 minutes
    // after snoozeAt returns 0.
    long at = AlarmScheduler.prefs(c).getLong("snoozeAt", 0);
    return baseId != null && baseId.equals(AlarmScheduler.prefs(c).getString("snoozeId", ""))
        && System.currentTimeMillis() - at < 30 * 60_000L ? AlarmScheduler.prefs(c).getInt("snoozeCount", 0) : 0;
  }

  static void snoozeAlarm(Context c, String id) {
    org.json.JSONObject a = id == null ? null : AlarmScheduler.find(c, id);
    int minutes = a == null ? 0 : a.optInt("snoozeMinutes", 0);
    int count = snoozeCount(c, id);
    // Allows at most three snoozes per chain, and only for the alarm that is actually ringing. A
    // null id gives minutes 0 and returns before id.equals is reached.
    if (minutes <= 0 || count >= 3 || !id.equals(ringingId)) return;
    c.startService(new Intent(c, AlarmService.class).setAction(ACTION_SNOOZE).putExtra(EXTRA_ID, id));
  }

  private void performSnooze(String id) {
    org.json.JSONObject a = id == null ? null : AlarmScheduler.find(this, id);
    int minutes = a == null ? 0 : a.optInt("snoozeMinutes", 0);
    int count = snoozeCount(this, id);
    if (minutes <= 0 || count >= 3) return;
    // stopRinging runs first, so the snooze report follows the stop report. snoozeAt is read from
    // preferences after AlarmScheduler.snooze has been called. Example: with count 1, the stored
    // count becomes 2 and the plugin receives 2.
    stopRinging();
    AlarmScheduler.snooze(this, id, minutes);
    AlarmScheduler.prefs(this).edit().putInt("snoozeCount", count + 1).apply();
    TorvelixAlarmPlugin.action(this, id, "snooze", AlarmScheduler.prefs(this).getLong("snoozeAt", 0), count + 1);
  }

  /** The prayer key — "fajr" etc — for an adhan's alarm id, or null for every other alarm. */
  static String prayerOf(String id, org.json.JSONObject alarm) {
    // Example: id "adhan-maghrib" with no "prayer" field takes substring(6) = "maghrib", which is
    // in PRAYERS. Any key outside that list yields null, and the alarm then uses the general
    // channel.
    String p = alarm.optString("prayer", "");
    if (!id.startsWith("adhan-")) return null;
    if (p.isEmpty()) p = id.substring(6);
    for (String k : PRAYERS) if (k.equals(p)) return p;
    return null;
  }

  /** The notification channel for one prayer, so a tone picked in Settings applies to that prayer alone. */
  static String prayerChannel(String key) { return "fawz_adhan_" + key; }

  /**
   * Creates the general alarm channel and one channel per prayer, each only when it is missing, so
   * a channel that already exists is left as it is. All channels are created without sound because
   * the service plays audio itself. Below API 26 nothing is done.
   */
  static void ensureChannels(Context c) {
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || nm == null) return;
    if (nm.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel ch = new NotificationChannel(CHANNEL,
          "المنبّه · Alarms", NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("Alarms from the Al Mutawwa alarm page");
      ch.setSound(null, null); // the service plays its own spec
      ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(ch);
    }
    // One channel per prayer, so a tone can be picked for each.
    for (int i = 0; i < PRAYERS.length; i++) {
      if (nm.getNotificationChannel(prayerChannel(PRAYERS[i])) != null) continue;
      NotificationChannel ch = new NotificationChannel(prayerChannel(PRAYERS[i]),
          PRAYER_NAMES[i], NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("الأذان من التطبيق، أو اختر نغمة هنا · Adhan from the app, or pick a tone here");
      ch.setSound(null, null); // the service plays the prayer's sound itself
      ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(ch);
    }
  }

  /** A tone the user picked in Settings for this prayer's channel. */
  private Uri userTone(String key) {
    // Returns the sound now set on the prayer's channel. Because channels are created with no
    // sound, a non-null value means a tone was chosen in the system settings.
    if (key == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel ch = nm == null ? null : nm.getNotificationChannel(prayerChannel(key));
    return ch == null ? null : ch.getSound();
  }

  private Notification notification(String id, org.json.JSONObject alarm) {
    return notification(id, alarm, true);
  }

  private Notification notification(String id, org.json.JSONObject alarm, boolean ongoing) {
    return notification(id, alarm, ongoing, false);
  }

  /** The intent that opens the ringing alarm's screen. */
  private PendingIntent ringIntent(String id) {
    // Adhan ids open AdhanActivity only when the full-screen preference is on, else MainActivity;
    // every other alarm opens AlarmActivity. Request code 11 with FLAG_UPDATE_CURRENT makes each
    // call replace the extras of the same pending intent, so it carries the latest id.
    Class<?> target = id.startsWith("adhan-")
        ? (AlarmScheduler.prefs(this).getBoolean("fullScreenAdhan", false) ? AdhanActivity.class : MainActivity.class)
        : AlarmActivity.class;
    Intent open = new Intent(this, target).putExtra(EXTRA_ID, id)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    ActivityOptions opts = ActivityOptions.makeBasic();
    // From API 35 the creator must also opt in before the pending intent may start an activity
    // from the background.
    if (Build.VERSION.SDK_INT >= 35)
      opts.setPendingIntentCreatorBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
    return PendingIntent.getActivity(this, 11, open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT, opts.toBundle());
  }

  private Notification notification(String id, org.json.JSONObject alarm, boolean ongoing,
      boolean quietOverride) {
    // Ongoing notifications are the live ring. Non-ongoing ones are the after-notice, which is
    // silent, auto-cancels and gets no actions or full-screen intent. Each prayer posts on its own
    // channel so the tone chosen for it applies.
    ensureChannels(this);
    String key = prayerOf(id, alarm);
    PendingIntent pi = ringIntent(id);
    String title = alarm.optString("title", "");
    // An empty title or the literal "Torvelix" is replaced by a fixed display title.
    if (title.isEmpty() || "Torvelix".equals(title)) title = "المطوع";
    boolean adhan = id.startsWith("adhan-");
    NotificationCompat.Builder b = new NotificationCompat.Builder(this,
            key != null ? prayerChannel(key) : CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_fawz).setColor(0xFF0D4A37)
        .setContentTitle(title)
        .setContentText(adhan ? (quietOverride ? "حان وقت الصلاة · تنبيه صامت" : "حان وقت الصلاة")
            : "اضغط لإيقاف المنبّه")
        .setCategory(adhan && !AlarmScheduler.prefs(this).getBoolean("fullScreenAdhan", false)
            ? NotificationCompat.CATEGORY_REMINDER : NotificationCompat.CATEGORY_ALARM)
        .setPriority(NotificationCompat.PRIORITY_MAX).setVisibility(Notification.VISIBILITY_PUBLIC)
        .setOngoing(ongoing).setAutoCancel(!ongoing).setSilent(!ongoing)
        .setContentIntent(pi);
    // Ordinary alarms always get a full-screen intent while ringing. An adhan gets one only when
    // the full-screen preference is on and it is not in the quiet state.
    if (ongoing && (!adhan || (!quietOverride && AlarmScheduler.prefs(this).getBoolean("fullScreenAdhan", false)))) b.setFullScreenIntent(pi, true);
    // A mission alarm's action opens its screen instead of stopping the alarm directly.
    if (ongoing && !adhan) {
      // A missing "mission" counts as "none", which gives a plain Stop action. Request codes 13
      // and 14 keep the stop and snooze pending intents distinct from each other and from the
      // screen intent.
      boolean mission = !"none".equals(alarm.optString("mission", "none"));
      PendingIntent explicitStop = mission ? pi : PendingIntent.getService(this, 13,
          new Intent(this, AlarmService.class).setAction(ACTION_STOP).putExtra(EXTRA_ID, id),
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      b.addAction(0, mission ? "ابدأ المهمة · Start mission" : "إيقاف · Stop", explicitStop);
      // Snooze is offered only with a positive snoozeMinutes and fewer than three snoozes in the
      // current chain, the same limits performSnooze checks.
      if (alarm.optInt("snoozeMinutes", 0) > 0 && snoozeCount(this, id) < 3) {
        PendingIntent snz = PendingIntent.getService(this, 14,
          new Intent(this, AlarmService.class).setAction(ACTION_SNOOZE).putExtra(EXTRA_ID, id),
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        b.addAction(0, "غفوة · Snooze", snz);
      }
    }
    if (ongoing && adhan) {
      // Without an id, this stop passes the id check in onStartCommand for whichever alarm is
      // ringing. Using it as the delete intent means swiping the notice away also stops the call.
      PendingIntent stop = PendingIntent.getService(this, 12,
          new Intent(this, AlarmService.class).setAction(ACTION_STOP),
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      b.addAction(0, "إيقاف · Stop", stop).setDeleteIntent(stop);
    }
    return b.build();
  }

  private void play(org.json.JSONObject alarm) {
    org.json.JSONObject s = alarm.optJSONObject("sound");
    // A missing sound object or kind means rain.
    String kind = s != null ? s.optString("kind", "rain") : "rain";
    String id = alarm.optString("id", "");

    // A tone the user picked for this prayer wins.
    Uri userTone = userTone(prayerOf(id, alarm));
    // The picked tone loops like any alarm sound. If it cannot play, selection continues with the
    // alarm's own kind.
    if (userTone != null && playUri(userTone, true)) return;

    // The bundled adhan in the chosen voice, played once; a short one ends after 30 seconds.
    if ("adhan".equals(kind)) {
      // In this branch s is non-null, since kind "adhan" can only come from a sound object. Any
      // voice other than "madinah" uses the other recording.
      int res = "madinah".equals(s.optString("voice", ""))
          ? R.raw.fawz_adhan_madinah : R.raw.fawz_adhan_adam;
      String adhan = "android.resource://" + getPackageName() + "/" + res;
      if (playUri(Uri.parse(adhan), false)) {
        // The adhan plays once, and its completion ends the ring through adhanDone instead of
        // looping until stopped.
        if (player != null) player.setOnCompletionListener(done -> adhanDone(id, alarm));
        if ("short".equals(s.optString("length", ""))) {
          handler.postDelayed(() -> adhanDone(id, alarm), 30_000);
        }
        return;
      }
    }

    if ("quran".equals(kind) && s != null) {
      // Parts: a sūrah with a verse range each.
      quranParts.clear();
      JSONArray parts = s.optJSONArray("parts");
      if (parts != null) for (int i = 0; i < parts.length(); i++) {
        org.json.JSONObject p = parts.optJSONObject(i);
        if (p != null) quranParts.add(new int[] { p.optInt("surah", 1), p.optInt("from", 1), p.optInt("to", p.optInt("from", 1)) });
      }
      // With no usable parts, the single range on the sound object is used, defaulting to sūrah 1,
      // verse 1.
      if (quranParts.isEmpty()) quranParts.add(new int[] { s.optInt("surah", 1), s.optInt("from", 1), s.optInt("to", s.optInt("from", 1)) });
      quranIndex = 0;
      // The reciter defaults to 7, and the first part starts with a fresh volume ramp.
      playQuranPart(s.optInt("reciter", 7), kind, true);
      return;
    }
    // Every other kind, and an adhan that failed to load, plays a looping bundled sound.
    playRaw(kind);
  }

  /** Plays a prayer's sound once; returns true only when the bundled adhan is playing. */
  private boolean playPrayer(String id, org.json.JSONObject alarm) {
    org.json.JSONObject s = alarm.optJSONObject("sound");
    // The prayer path defaults the kind to note rather than rain and always gives a short
    // vibration first.
    String kind = s != null ? s.optString("kind", "note") : "note";
    Uri tone = userTone(prayerOf(id, alarm));
    vibrateOnce();
    // A chosen channel tone replaces the bundled adhan, so only the bundled adhan makes this
    // method return true.
    if ("adhan".equals(kind) && tone == null) {
      int res = "madinah".equals(s.optString("voice", "")) ? R.raw.fawz_adhan_madinah : R.raw.fawz_adhan_adam;
      if (playUri(Uri.parse("android.resource://" + getPackageName() + "/" + res), false)) {
        if (player != null) player.setOnCompletionListener(done -> adhanDone(id, alarm));
        if ("short".equals(s.optString("length", ""))) handler.postDelayed(() -> adhanDone(id, alarm), 30_000);
        return true;
      }
    }
    // The fallback sound is the channel tone, or else the bundled beeps or note. It plays once
    // with notification usage rather than alarm usage.
    Uri uri = tone != null ? tone : Uri.parse("android.resource://" + getPackageName() + "/" +
        ("beeps".equals(kind) ? R.raw.fawz_alarm_beeps : R.raw.fawz_note));
    MediaPlayer p = null;
    try {
      p = new MediaPlayer();
      p.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
      p.setDataSource(this, uri); p.setLooping(false); p.prepare();
      p.setOnCompletionListener(done -> adhanDone(id, alarm)); startPlayer(p, true);
    } catch (Exception ignored) { if (player == p) player = null; if (p != null) p.release(); }
    // Ends the call after 6 seconds for the note, 10 for beeps or 30 for a channel tone, unless
    // its completion ended it first.
    handler.postDelayed(() -> adhanDone(id, alarm), tone == null ? ("beeps".equals(kind) ? 10_000 : 6_000) : 30_000);
    return false;
  }

  /**
   * Checks in a fixed order: a manual flag or a future "until" time wins first, then a muted
   * phone, and only alarms with "mosque" set consult location. Example: an until one minute from
   * now returns true; a missing until reads as 0 and never does.
   */
  private boolean quietNow(org.json.JSONObject alarm) {
    org.json.JSONObject q = alarm.optJSONObject("quiet");
    // A manual or still-running timed quiet request silences the alert.
    if (q != null) {
      if (q.optBoolean("manual", false)) return true;
      if (System.currentTimeMillis() <= q.optLong("until", 0)) return true;
    }
    // A silenced phone or an active Do Not Disturb also counts as quiet.
    if (phoneMuted()) return true;
    if (q == null || !q.optBoolean("mosque", false)) return false;
    return nearMosque(q);
  }

  private boolean phoneMuted() {
    try {
      AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      // Vibrate and silent ringer modes both count as muted. A failed check counts as not muted.
      if (am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return true;
    } catch (Exception ignore) {}
    try {
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) {
        int filter = nm.getCurrentInterruptionFilter();
        // Alarms-only, total-silence and priority-only Do Not Disturb filters all count as quiet;
        // other filter values do not.
        if (filter == NotificationManager.INTERRUPTION_FILTER_ALARMS
            || filter == NotificationManager.INTERRUPTION_FILTER_NONE
            || filter == NotificationManager.INTERRUPTION_FILTER_PRIORITY) return true;
      }
    } catch (Exception ignore) {}
    return false;
  }

  private boolean nearMosque(org.json.JSONObject q) {
    JSONArray list = q.optJSONArray("mosques");
    if (list == null || list.length() == 0) return false;
    android.location.Location best = null;
    try {
      LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      if (lm == null) return false;
      // Takes the newest last-known location among enabled providers. A provider that throws for
      // lack of permission is skipped, and any other failure means the location is unknown, so the
      // alert is not quieted.
      for (String p : lm.getProviders(true)) {
        android.location.Location l;
        try { l = lm.getLastKnownLocation(p); }
        catch (SecurityException denied) { continue; }
        if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
      }
    } catch (Exception treatAsUnknown) { return false; }
    // A location older than 20 minutes, or with accuracy worse than 250 m, is ignored. The radius
    // defaults to 150 m. Each mosque is a [latitude, longitude] array, and shorter entries are
    // skipped. Example: a reading 120 m from a listed mosque with r 150 counts as near.
    if (best == null || System.currentTimeMillis() - best.getTime() > 20 * 60_000L
        || best.getAccuracy() > 250f) return false;
    double r = q.optDouble("r", 150);
    float[] out = new float[1];
    for (int i = 0; i < list.length(); i++) {
      JSONArray m = list.optJSONArray(i);
      if (m == null || m.length() < 2) continue;
      android.location.Location.distanceBetween(best.getLatitude(), best.getLongitude(),
          m.optDouble(0), m.optDouble(1), out);
      if (out[0] <= r) return true;
    }
    return false;
  }

  private void vibrateOnce() {
    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    if (vibrator == null || !vibrator.hasVibrator()) return;
    // The pattern is 0 ms delay, 350 ms on, 180 ms off, 350 ms on. Repeat index -1 plays it once.
    long[] pat = { 0, 350, 180, 350 };
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      vibrator.vibrate(VibrationEffect.createWaveform(pat, -1));
    else vibrator.vibrate(pat, -1);
  }

  /** The raw resource for a sound kind; rain for an unknown one. */
  static int rawFor(String kind) {
    switch (kind) {
      case "beeps": return R.raw.fawz_alarm_beeps;
      case "rain": return R.raw.fawz_rain;
      case "window": return R.raw.fawz_window;
      case "waves": return R.raw.fawz_waves;
      case "stream": return R.raw.fawz_stream;
      case "wind": return R.raw.fawz_wind;
      case "birds": return R.raw.fawz_birds;
      case "thunder_rain": return R.raw.fawz_thunder_rain;
      case "roof_rain": return R.raw.fawz_roof_rain;
      case "crickets": return R.raw.fawz_crickets;
      case "forest": return R.raw.fawz_forest;
      case "cave": return R.raw.fawz_cave;
      case "fire": return R.raw.fawz_fire;
      default: return R.raw.fawz_rain;
    }
  }

  /**
   * Alarm usage routes playback through the alarm audio stream.
   */
  private AudioAttributes alarmAudio() {
    return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
  }

  private void playRaw(String kind) {
    boolean played = playUri(Uri.parse("android.resource://" + getPackageName() + "/" + rawFor(kind)), true);
    // If the kind's resource fails, rain is tried once, unless rain was the one that failed.
    if (!played && rawFor(kind) != R.raw.fawz_rain)
      playUri(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.fawz_rain), true);
  }

  private boolean playUri(Uri uri, boolean looping) {
    MediaPlayer p = null;
    try {
      p = new MediaPlayer();
      p.setAudioAttributes(alarmAudio());
      p.setDataSource(this, uri);
      p.setLooping(looping);
      // startPlayer may already have stored p in player before start throws, so the catch clears
      // that reference before releasing p.
      p.prepare(); startPlayer(p, true); return true;
    } catch (Exception e) { if (player == p) player = null; if (p != null) p.release(); return false; }
  }

  private void adhanDone(String id, org.json.JSONObject alarm) {
    // Only the first end for the id that is still ringing acts. Later timers or completions for
    // it, or for an older alarm, return here.
    if (ringingId == null || !ringingId.equals(id)) return;
    ringingId = null;
    stopSound();
    // DETACH keeps the notification after the service stops, so notify can replace it with the
    // non-ongoing version.
    stopForeground(STOP_FOREGROUND_DETACH);
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Replace the ongoing notification with a dismissible one without actions.
    if (nm != null) nm.notify(NOTIFICATION_ID, notification(id, alarm, false));
    stopSelf();
  }

  private void startPlayer(MediaPlayer p, boolean first) {
    // Release any previous player; MediaPlayer holds native resources.
    if (player != null && player != p) {
      try { player.stop(); } catch (Exception ignore) {}
      player.release();
    }
    // Only a first start resets the volume. Later Quran parts pass false and keep the
    // current level, so the fade does not restart between parts.
    player = p; if (first) volume = ramp ? 0.4f : 1f;
    // On a first start with ramp on, playback begins at 0.4 and rampUp raises it; with ramp off it
    // starts at full volume.
    p.setVolume(volume, volume); p.start(); if (first && ramp) rampUp();
  }

  /** Fades the alarm up from 40% in small steps every two seconds so it rouses gently. */
  private void rampUp() {
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        if (player == null) return;
        // Each step adds 0.06, capped at 1, so 0.4 reaches full volume in about ten steps, roughly
        // twenty seconds. The loop ends when the player is gone or the level hits 1.
        volume = Math.min(1f, volume + 0.06f);
        try { player.setVolume(volume, volume); } catch (Exception ignore) {}
        if (volume < 1f) handler.postDelayed(this, 2000);
      }
    }, 2000);
  }

  /** Loads one sūrah range's timings, then streams it, chaining to the next part when it ends. */
  private void playQuranPart(int reciter, String fallbackKind, boolean first) {
    // The index wraps, so with two parts the third call plays the first again. The path uses the
    // reciter and a three-digit sūrah number, such as 036 for sūrah 36.
    int[] p = quranParts.get(quranIndex % quranParts.size());
    String base = String.format(java.util.Locale.US, "%s/quran/audio/%d/%03d", REMOTE, reciter, p[0]);
    // Timings are fetched on a worker thread, and the result is posted to the main-looper handler
    // so player state is only touched on the main thread.
    new Thread(() -> {
      long seekTo = 0, stopAt = -1;
      boolean online = false;
      try {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
            new java.net.URL(base + ".json").openConnection();
        // Eight-second connect and read timeouts; any failure leaves online false.
        c.setConnectTimeout(8000); c.setReadTimeout(8000);
        try (java.util.Scanner sc = new java.util.Scanner(c.getInputStream(), "UTF-8")
            .useDelimiter("\\A")) {
          // The whole body is read as one token. "timings" is indexed by verse minus one, each
          // entry holding a start at 0 and an end at 1. Example: from 3 to 5 seeks to
          // timings[2][0] and stops at timings[4][1]. Missing entries keep seek 0 and stop -1,
          // which means the whole file plays.
          JSONArray t = new org.json.JSONObject(sc.hasNext() ? sc.next() : "{}").optJSONArray("timings");
          if (t != null) {
            JSONArray a = t.optJSONArray(p[1] - 1), b = t.optJSONArray(p[2] - 1);
            if (a != null) seekTo = a.optLong(0, 0);
            if (b != null) stopAt = b.optLong(1, -1);
          }
        }
        online = true;
      } catch (Exception offline) { /* no network: local fallback below */ }
      final long seek = seekTo, stop = stopAt; final boolean start = online;
      handler.post(() -> {
        if (ringingId == null) return; // stopped while loading timings
        if (!start) {
          // play passes kind "quran", which maps to rain here. Once a player from an earlier part
          // exists, no fallback starts.
          if (player == null) playRaw(fallbackKind.equals("quran") ? "rain" : fallbackKind);
          return;
        }
        try {
          MediaPlayer q = new MediaPlayer();
          q.setAudioAttributes(alarmAudio()); q.setDataSource(base + ".mp3");
          q.setOnPreparedListener(mp -> {
            // The ring may have stopped while the stream was preparing.
            if (ringingId == null) { mp.release(); return; }
            // For later parts first is false, so the current volume carries over.
            mp.seekTo((int) seek); startPlayer(mp, first); watchEnd(mp, stop, reciter, fallbackKind);
          });
          // A file that reaches its end without a stop point moves on to the next part.
          q.setOnCompletionListener(done -> nextPart(reciter, fallbackKind));
          q.setOnErrorListener((mp, what, extra) -> {
            // Fall back only if the failed player still owns playback; never interrupt a newer part.
            if (player == null || player == mp) { player = null; playRaw("rain"); }
            mp.release();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
          });
          q.prepareAsync();
        } catch (Exception fallback) { playRaw("rain"); }
      });
    }).start();
  }

  private void watchEnd(MediaPlayer p, long stop, int reciter, String fallback) {
    // Without a positive stop time the whole file plays, and its completion listener moves on.
    if (stop <= 0) return;
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        // Polling stops once another player has taken over, the ring has ended, or the file ended
        // first (its completion listener moved on). Reaching the stop point moves on once: the
        // completion listener is cleared.
        if (player != p || ringingId == null || !p.isPlaying()) return;
        try { if (p.getCurrentPosition() >= stop) { p.setOnCompletionListener(null); nextPart(reciter, fallback); return; } }
        catch (Exception ignore) { return; }
        handler.postDelayed(this, 250);
      }
    }, 250);
  }

  private void nextPart(int reciter, String fallback) {
    if (ringingId == null) return;
    // Advances only while ringing, so the parts loop until the ring is stopped or the ten-minute
    // auto-stop fires.
    quranIndex++; playQuranPart(reciter, fallback, false);
  }

  private void vibrate() {
    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    if (vibrator == null || !vibrator.hasVibrator()) return;
    // The pattern is 0 ms delay, 600 ms on, 900 ms off, repeating from index 0 until stopSound
    // cancels the vibrator.
    long[] pat = { 0, 600, 900 };
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      vibrator.vibrate(VibrationEffect.createWaveform(pat, 0), alarmAudio());
    else vibrator.vibrate(pat, 0);
  }
}
