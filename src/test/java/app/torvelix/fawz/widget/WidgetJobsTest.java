/*
 * Drives the FawzIslam calls that a page makes through Host and checks what each call leaves
 * behind: stored JSON, redrawn widgets, the notification, alarms and the photo file. Each test
 * calls Host.launch first; widgets are placed with WidgetDrawTest.place before the calls that
 * should redraw them. Host.data is used to read the data of a call that should succeed. Host.call
 * is used where the whole answer, with its success flag and error code, is asserted.
 */
package app.torvelix.fawz.widget;

import static app.torvelix.fawz.widget.WidgetDrawTest.place;
import static app.torvelix.fawz.widget.WidgetDrawTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;

import app.torvelix.fawz.Host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The page's FawzIslam calls for prayer settings, widget data, the notice and the photo. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    private static final String ISLAM = "FawzIslam";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    /**
     * Formats epoch milliseconds as local 24-hour HH:mm, the form the drawn faces use; the double
     * from Times.get is truncated to whole milliseconds.
     */
    private static String hhmm(double ms) {
        return new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date((long) ms));
    }

    /**
     * Reports whether any scheduled alarm carries this request code; 7301 is the tick and 7302 is
     * the alarm at the next prayer.
     */
    private boolean alarmed(int request) {
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == request) return true;
        }
        return false;
    }

    /**
     * Sending identical options twice gives changed true, then false. Read back, the place name is
     * trimmed, an Isha adjustment of 90 comes back as 60, and a jumua iqama of "9:30" comes back
     * empty.
     */
    @Test
    public void prayerSettingsAreStoredAndTheWidgetsShowTheEngineOrTheOfficialTimes() throws Exception {
        Host.launch();
        int day = place(app, Widgets.PrayerDay.class);
        String opts = "{\"latitude\":21.4225,\"longitude\":39.8262,\"placeName\":\"  Makkah \",\"method\":\"UmmAlQura\","
                + "\"madhab\":\"hanafi\",\"clock\":\"24\",\"language\":\"en\",\"adjustments\":{\"isha\":90},"
                + "\"iqama\":{\"fajr\":20,\"jumua\":\"9:30\"}}";
        assertTrue(Host.data(ISLAM, "setPrayerSettings", opts).getBoolean("changed"));
        assertFalse(Host.data(ISLAM, "setPrayerSettings", opts).getBoolean("changed"));
        JSONObject s = Host.data(ISLAM, "getPrayerSettings", null);
        assertEquals("Makkah", s.getString("placeName"));
        assertEquals(60, s.getJSONObject("adjustments").getInt("isha"));
        assertEquals("", s.getJSONObject("iqama").getString("jumua"));

        // The expected times are recomputed from the same inputs for today's local date: Umm
        // al-Qura, Hanafi Asr, the recommended high-latitude rule and 60 minutes added to index 5,
        // which is Isha.
        Calendar c = Calendar.getInstance();
        FawzAdhan.Params p = FawzAdhan.method("UmmAlQura");
        p.hanafi = true;
        p.highLatitudeRule = FawzAdhan.recommendedRule(21.4225);
        p.adjustments[5] += 60;
        FawzAdhan.Times t = FawzAdhan.compute(21.4225, 39.8262, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), p);
        // The PrayerDay widget placed earlier was redrawn by the settings call itself, with no
        // further update broadcast.
        View v = shadowOf(manager).getViewFor(day);
        assertEquals("⌖ Makkah", read(v, "w_place"));
        // Index 3 checks the Hanafi Asr, and index 5 checks Isha with the stored 60-minute
        // adjustment rather than the 90 that was sent.
        assertEquals(hhmm(t.get(3)), read(v, "w_c3_time"));
        assertEquals(hhmm(t.get(5)), read(v, "w_c5_time"));

        // Sending official rows must override the engine, so the fourth column must then show
        // 18:40 from TIMES.
        String rows = WidgetDrawTest.official(System.currentTimeMillis(), WidgetDrawTest.TIMES);
        Host.data(ISLAM, "setPrayerSettings", "{\"official\":\"" + rows + "\"}");
        assertEquals("18:40", read(shadowOf(manager).getViewFor(day), "w_c4_time"));
    }

    @Test
    public void badLocationOrMethodIsRejectedAndNothingIsStored() throws Exception {
        Host.launch();
        for (String bad : new String[] {"{\"latitude\":95,\"longitude\":10,\"language\":\"en\"}",
                "{\"method\":\"Foo\",\"language\":\"en\"}"}) {
            JSONObject answer = Host.call(ISLAM, "setPrayerSettings", bad);
            assertFalse(answer.getBoolean("success"));
            assertEquals("INVALID_REQUEST", answer.getJSONObject("error").getString("code"));
        }
        assertEquals(0, Host.data(ISLAM, "getPrayerSettings", null).length());
    }

    @Test
    public void widgetDataIsStoredDrawnReloadedAndTheInstalledWidgetsListed() throws Exception {
        Host.launch();
        int quran = place(app, Widgets.Quran.class), streak = place(app, Widgets.Streak.class);
        int routine = place(app, Widgets.Routine.class), tasbih = place(app, Widgets.Tasbih.class);
        String today = WData.dayKey(System.currentTimeMillis());
        // prefs.digits "arabic" switches every number to Arabic-Indic digits. Two streak days give
        // 2, tasbih c 4 gives the count ٤, and the selected item's phrase is shown.
        String data = "{\"prefs\":{\"digits\":\"arabic\"},\"local\":{\"routine\":{\"day\":\"" + today
                + "\",\"checks\":{\"fajr\":true}}},\"quran\":{\"s\":2,\"a\":255},\"streak\":{\"days\":[\""
                + WData.dayKey(System.currentTimeMillis() - 86_400_000L) + "\",\"" + today + "\"],\"best\":9},"
                + "\"tasbih\":{\"items\":[{\"id\":\"a\",\"t\":\"الحمد لله\",\"target\":10}],\"sel\":\"a\","
                + "\"cur\":{\"a\":{\"c\":4,\"r\":2}}}}";
        assertTrue(Host.data(ISLAM, "setWidgetData", data).getBoolean("changed"));
        // The same data sent again reports no change.
        assertFalse(Host.data(ISLAM, "setWidgetData", data).getBoolean("changed"));
        assertEquals("٤٪", read(shadowOf(manager).getViewFor(quran), "w_pct"));
        assertEquals("٢", read(shadowOf(manager).getViewFor(streak), "w_days"));
        assertEquals("✓", read(shadowOf(manager).getViewFor(routine), "w_check0"));
        assertEquals("٤", read(shadowOf(manager).getViewFor(tasbih), "w_count"));
        assertEquals("الحمد لله", read(shadowOf(manager).getViewFor(tasbih), "w_phrase"));

        // Writing the progress store directly does not redraw anything; reloadWidgets does, and
        // surah 1, ayah 1 then shows ٠٪.
        WData.put(app, "progress", WData.json(app, "progress").put("quranSurah", 1).put("quranAyah", 1));
        Host.data(ISLAM, "reloadWidgets", null);
        assertEquals("٠٪", read(shadowOf(manager).getViewFor(quran), "w_pct"));

        JSONObject installed = Host.data(ISLAM, "getInstalledWidgets", null);
        // Each installed widget is listed with its kind and id, in the order tasbih, quran,
        // streak, routine rather than the order of placement.
        assertEquals("[{\"kind\":\"tasbih\",\"id\":" + tasbih + "},{\"kind\":\"quran\",\"id\":" + quran
                + "},{\"kind\":\"streak\",\"id\":" + streak + "},{\"kind\":\"routine\",\"id\":" + routine + "}]",
                installed.getJSONArray("widgets").toString());
        assertEquals(27, installed.getJSONArray("supportedKinds").length());
    }

    /**
     * With no language set yet, turning the notice on posts an ongoing countdown titled with an
     * Arabic prayer name. The notice is timed to Prayer.moment's target and posted on a
     * low-importance channel. Tapping it opens /islam/prayer/. Changing the language re-posts it
     * in English, and turning it off removes the notice and both alarms.
     */
    @Test
    public void lockNoticePostsTheNextPrayerRefreshesWithTheSettingsAndGoesOff() throws Exception {
        Host.launch();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        JSONObject on = Host.data(ISLAM, "setLockNotice", "{\"on\":true}");
        assertTrue(on.getBoolean("supported") && on.getBoolean("on") && on.getBoolean("allowed"));
        Notification n = shadowOf(nm).getNotification(LockNotice.ID);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).matches("الفجر|الشروق|الظهر|العصر|المغرب|العشاء|الجمعة"));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        assertEquals(Prayer.moment(WData.settings(app), System.currentTimeMillis()).target(), n.when);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("fawz_next_prayer").getImportance());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("app.torvelix.fawz.WIDGET_OPEN", open.getAction());
        assertEquals("/islam/prayer/", open.getStringExtra("fawzPath"));
        assertTrue(alarmed(7301) && alarmed(7302));                // kept armed with no widget placed

        // A settings call that only changes the language must refresh the notice that is already
        // posted.
        Host.data(ISLAM, "setPrayerSettings", "{\"language\":\"en\"}");
        assertTrue(shadowOf(nm).getNotification(LockNotice.ID).extras.getString(Notification.EXTRA_TITLE)
                .matches("Fajr|Sunrise|Dhuhr|Asr|Maghrib|Isha|Jumuah"));
        assertTrue(Host.data(ISLAM, "getLockNotice", null).getBoolean("on"));

        assertFalse(Host.data(ISLAM, "setLockNotice", "{\"on\":false}").getBoolean("on"));
        assertNull(shadowOf(nm).getNotification(LockNotice.ID));
        assertFalse(alarmed(7301) || alarmed(7302));
    }

    @Test
    public void lockNoticeIsNotPostedWhenNotificationsAreBlocked() throws Exception {
        Host.launch();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // With notifications blocked the call still records the notice as on, but reports allowed
        // as false and posts nothing.
        shadowOf(nm).setNotificationsEnabled(false);
        JSONObject on = Host.data(ISLAM, "setLockNotice", "{\"on\":true}");
        assertTrue(on.getBoolean("on"));
        assertFalse(on.getBoolean("allowed"));
        assertNull(shadowOf(nm).getNotification(LockNotice.ID));
    }

    @Test
    public void widgetPhotoIsSavedForThePhotoLookAndCleared() throws Exception {
        Host.launch();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", out);
        byte[] jpeg = out.toByteArray();
        String b64 = Base64.getEncoder().encodeToString(jpeg);
        assertTrue(Host.data(ISLAM, "setWidgetPhoto", "{\"jpeg\":\"data:image/jpeg;base64," + b64 + "\"}").getBoolean("saved"));
        assertArrayEquals(jpeg, Files.readAllBytes(WData.photo(app).toPath()));
        assertEquals(8, BitmapFactory.decodeFile(WData.photo(app).getPath()).getWidth());
        assertEquals(1, WData.json(app, "prefs").getInt("photoVersion"));

        // 200 zero bytes without the data-URL prefix are rejected as INVALID_REQUEST, and the
        // saved photo is left unchanged.
        JSONObject bad = Host.call(ISLAM, "setWidgetPhoto", "{\"jpeg\":\"" + Base64.getEncoder().encodeToString(new byte[200]) + "\"}");
        assertFalse(bad.getBoolean("success"));
        assertEquals("INVALID_REQUEST", bad.getJSONObject("error").getString("code"));
        assertArrayEquals(jpeg, Files.readAllBytes(WData.photo(app).toPath()));

        // Clearing deletes the file but still bumps photoVersion, to 2.
        assertTrue(Host.data(ISLAM, "setWidgetPhoto", "{\"clear\":true}").getBoolean("saved"));
        assertFalse(WData.photo(app).exists());
        assertEquals(2, WData.json(app, "prefs").getInt("photoVersion"));
    }
}
