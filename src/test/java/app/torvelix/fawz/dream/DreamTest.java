/*
 * Builds FawzDream as the system does and checks what its DreamPanel shows, from settings written
 * by settings(): clock, Gregorian and Hijri dates, next prayer, its time, a countdown and the
 * iqama time. dream() fakes the dream manager, binds and attaches the dream, then starts the
 * DreamActivity it asked for. panel() and row() dig the rows out of the resulting window. Other
 * tests cover the options screen's stored choices, the next-prayer rules on a bare DreamPanel and
 * OledBurnInProtector's timed shifts.
 */
package app.torvelix.fawz.dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.icu.util.IslamicCalendar;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.provider.Settings;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** The system screen saver, its options screen, the next-prayer text and the burn-in shift. */
@RunWith(RobolectricTestRunner.class)
public class DreamTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Advances the main looper's clock by d and runs everything due; Duration.ZERO runs only what
     * is already queued.
     */
    static void idle(Duration d) { shadowOf(Looper.getMainLooper()).idleFor(d); }

    /**
     * Starts FawzDream as the system does: binds it and attaches a dream token; the dream manager is asked
     * to start the DreamActivity that gives the dream its window, and is started here as it would be.
     */
    static FawzDream dream() throws Exception {
        // A one-element array so the proxy lambda can hand back the intent it receives.
        Intent[] window = new Intent[1];
        ShadowServiceManager.addBinderService("dreams", IDreamManager.class, (IDreamManager)
            Proxy.newProxyInstance(IDreamManager.class.getClassLoader(), new Class<?>[] {IDreamManager.class},
                (p, m, a) -> {
                    // Only startDreamActivity matters: its first argument is the intent for the
                    // window activity. Every other call is answered with false or null.
                    if (m.getName().equals("startDreamActivity")) window[0] = (Intent) a[0];
                    return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
        FawzDream dream = Robolectric.buildService(FawzDream.class).create().get();
        // Attaching with a fresh binder as the dream token, and a callback that ignores its
        // result, is what makes the dream ask for its window.
        IDreamService.Stub.asInterface(dream.onBind(new Intent(DreamService.SERVICE_INTERFACE))).attach(new Binder(),
            false, false, new IRemoteCallback.Stub() { @Override public void sendResult(Bundle b) {} });
        // Runs the attach work posted to the looper, so window[0] is set before the activity is
        // built.
        idle(Duration.ZERO);
        Robolectric.buildActivity(DreamActivity.class, window[0]).setup();
        // A second idle lets the dream finish setting up its content in the new window.
        idle(Duration.ZERO);
        return dream;
    }

    static DreamPanel panel(View v) {
        // Depth-first search that returns the first DreamPanel found, or null when the tree has
        // none.
        if (v instanceof DreamPanel) return (DreamPanel) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            DreamPanel p = panel(((ViewGroup) v).getChildAt(i));
            if (p != null) return p;
        }
        return null;
    }

    /** The block's rows: 1 clock, 2 date, 3 Hijri, 5 next prayer, 6 its time, 7 countdown, 8 iqama. */
    static TextView row(DreamPanel p, int i) { return (TextView) ((ViewGroup) p.content()).getChildAt(i); }

    static String arabic(String s) { return digits(s, '٠'); }

    static String digits(String s, char zero) {
        StringBuilder b = new StringBuilder();
        // Character.digit reads ASCII and Arabic-Indic digits alike, so the same helper converts
        // in either direction. With zero '0', an Arabic-Indic seven becomes ASCII 7.
        for (char c : s.toCharArray()) b.append(Character.isDigit(c) ? (char) (zero + Character.digit(c, 10)) : c);
        return b.toString();
    }

    static String clock(long ms) { return clock(ms, Locale.US); }

    /**
     * Formats hh:mm a in the given locale, then forces ASCII digits. An Arabic-locale time keeps
     * its day-period marker but uses 0-9.
     */
    static String clock(long ms, Locale l) { return digits(new SimpleDateFormat("hh:mm a", l).format(new Date(ms)), '0'); }

    /**
     * Stores the app settings with official times (minutes from the current minute, Fajr..Isha) for
     * yesterday, today and tomorrow, with a 12-hour clock; returns the current minute in ms.
     */
    static long settings(Context c, String language, JSONObject iqama, int... at) throws Exception {
        // n is the current time in whole minutes, so every offset below lands on a minute
        // boundary.
        long n = System.currentTimeMillis() / 60000;
        StringBuilder official = new StringBuilder();
        for (int day = -1; day <= 1; day++) {
            Calendar d = Calendar.getInstance();
            d.setTimeInMillis(n * 60000);
            d.add(Calendar.DATE, day);
            // Each day entry is its ISO date, a colon, then six comma-separated minute counts,
            // ending with a semicolon. day * 1440 moves the same offsets one day back or forward.
            official.append(String.format(Locale.US, "%tF:", d));
            for (int i = 0; i < 6; i++) official.append(i > 0 ? "," : "").append(n + at[i] + day * 1440);
            official.append(';');
        }
        // Sets the system to the 12-hour clock that the clock() helper formats with.
        Settings.System.putString(c.getContentResolver(), Settings.System.TIME_12_24, "12");
        c.getSharedPreferences("fawz_widgets", 0).edit().putString("settings", new JSONObject()
            .put("language", language).put("official", official).put("iqama", iqama).toString()).commit();
        return n * 60000;
    }

    @Test
    public void dreamShowsClockDatesAndNextPrayerInTheAppLanguageAndShiftsOverTime() throws Exception {
        // Asr is 40 minutes away and its iqama delay is 20, so the iqama row should read n plus 60
        // minutes.
        long n = settings(app, "en", new JSONObject().put("asr", 20), -300, -200, -100, 40, 120, 200);
        // Digits are set to arabic while the language stays English, so English text carries
        // Arabic-Indic digits.
        app.getSharedPreferences("fawz_dream", 0).edit().putString("digits", "arabic").commit();
        FawzDream dream = dream();
        assertFalse(dream.isInteractive());
        assertTrue(dream.isFullscreen());
        // Not bright, because the dim option is on by default; the options test turns it off and
        // then sees a bright screen.
        assertFalse(dream.isScreenBright());
        DreamPanel p = panel(dream.getWindow().getDecorView());
        long now = System.currentTimeMillis();
        assertTrue(row(p, 1).getText().toString(), row(p, 1).getText().toString().matches("[٠-٩]{2}:[٠-٩]{2} [AP]M"));
        assertEquals(arabic(new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.US).format(new Date(now))), row(p, 2).getText().toString());
        IslamicCalendar hijri = new IslamicCalendar();
        hijri.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
        hijri.setTimeInMillis(now);
        String months = "Muharram Safar Rabi_al-Awwal Rabi_al-Thani Jumada_al-Ula Jumada_al-Thani Rajab Shaban Ramadan"
            + " Shawwal Dhu_al-Qadah Dhu_al-Hijjah";
        assertEquals(arabic("☾ " + hijri.get(IslamicCalendar.DATE) + " " + months.split(" ")[hijri.get(IslamicCalendar.MONTH)]
            .replace('_', ' ') + " " + hijri.get(IslamicCalendar.YEAR) + " AH"), row(p, 3).getText().toString());
        assertEquals("Next prayer: Asr", row(p, 5).getText().toString());
        assertEquals(arabic(clock(n + 40 * 60000)), row(p, 6).getText().toString());
        // n is floored to the minute and time passes while the dream starts. The countdown to Asr
        // at n plus 40 minutes can therefore read from 38 minutes up to exactly 40:00.
        assertTrue(row(p, 7).getText().toString().matches("٠٠:٣[٨٩]:[٠-٥][٠-٩]|٠٠:٤٠:٠٠"));
        assertEquals(arabic("🕌 Iqama: " + clock(n + 60 * 60000)), row(p, 8).getText().toString());

        View block = p.content();
        // No shift at the start; the first burn-in move comes after 45 s.
        assertEquals(0f, block.getTranslationX(), 0);
        idle(Duration.ofSeconds(45));
        assertTrue(Math.abs(block.getTranslationX()) >= 5 && Math.abs(block.getTranslationX()) <= 15);
        assertTrue(Math.abs(block.getTranslationY()) >= 5 && Math.abs(block.getTranslationY()) <= 15);
    }

    @Test
    public void optionsScreenStoresWhatTheDreamReads() throws Exception {
        // The system's screen saver settings find the options screen through the dream's meta-data.
        ServiceInfo info = app.getPackageManager().getServiceInfo(new ComponentName(app, FawzDream.class),
            PackageManager.GET_META_DATA | PackageManager.MATCH_DISABLED_COMPONENTS);
        assertEquals(new ComponentName(app, DreamSettingsActivity.class), DreamService.getDreamMetadata(app, info).settingsActivity);
        ViewGroup root = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(DreamSettingsActivity.class).setup().get()
            .findViewById(android.R.id.content)).getChildAt(0);
        // Child 0 is the dim switch, child 2 the digits radio group whose second button is arabic,
        // and child 3 the force-fallback switch. Each click flips the stored value away from its
        // default.
        root.getChildAt(0).performClick();
        ((ViewGroup) root.getChildAt(2)).getChildAt(1).performClick();
        root.getChildAt(3).performClick();
        SharedPreferences prefs = app.getSharedPreferences("fawz_dream", 0);
        assertFalse(prefs.getBoolean("dim", true));
        assertEquals("arabic", prefs.getString("digits", null));
        assertTrue(prefs.getBoolean("forceFallback", false));
        // A fresh options screen must show the stored choices, so it reads them back from the
        // preferences.
        root = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(DreamSettingsActivity.class).setup().get()
            .findViewById(android.R.id.content)).getChildAt(0);
        assertFalse(((Switch) root.getChildAt(0)).isChecked());
        assertTrue(((RadioButton) ((ViewGroup) root.getChildAt(2)).getChildAt(1)).isChecked());
        assertTrue(((Switch) root.getChildAt(3)).isChecked());
        FawzDream dream = dream();
        // With dim off, the dream now asks for a bright screen, and the arabic digits choice
        // reaches the clock row.
        assertTrue(dream.isScreenBright());
        assertTrue(row(panel(dream.getWindow().getDecorView()), 1).getText().toString().matches("[٠-٩]{2}:[٠-٩]{2}.*"));
    }

    private String[] panelRows() {
        // A bare panel is enough: start() fills the rows on its first tick, which the idle runs,
        // and stop() ends further updates.
        DreamPanel p = new DreamPanel(app);
        p.start();
        idle(Duration.ZERO);
        p.stop();
        // Row 8 is the iqama line; null stands for a hidden row, as when the iqama is off or does
        // not apply.
        return new String[] {row(p, 5).getText().toString(), row(p, 6).getText().toString(),
            row(p, 7).getText().toString(), row(p, 8).getVisibility() == View.VISIBLE ? row(p, 8).getText().toString() : null};
    }

    @Test
    public void nextPrayerSkipsSunriseRunsPastIshaAndAddsTheIqamaDelay() throws Exception {
        // Times are Fajr at -120, sunrise at +10 and Dhuhr at +40 minutes. Sunrise is skipped, so
        // the next prayer is Dhuhr at n + 40, and with a 15-minute delay its iqama falls at n +
        // 55.
        long n = settings(app, "ar", new JSONObject().put("dhuhr", 15), -120, 10, 40, 200, 300, 400);
        String[] rows = panelRows();
        assertEquals("الصلاة القادمة: الظهر", rows[0]);
        assertEquals(clock(n + 40 * 60000, new Locale("ar")), rows[1]);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(n + 40 * 60000);
        // No iqama delay for Dhuhr on a Friday (the Jumu'ah).
        assertEquals(c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY ? null
            : "🕌 الإقامة: " + clock(n + 55 * 60000, new Locale("ar")), rows[3]);

        // Every prayer today has passed, Isha 60 minutes ago, so the next is tomorrow's Fajr at
        // -1000 + 1440 = 440 minutes. The countdown is near 7:20, and with a 25-minute delay the
        // iqama falls at 465 minutes.
        n = settings(app, "en", new JSONObject().put("fajr", 25), -1000, -900, -600, -400, -200, -60);
        rows = panelRows();
        assertEquals("Next prayer: Fajr", rows[0]);
        assertEquals(clock(n + 440 * 60000), rows[1]);
        assertTrue(rows[2], rows[2].matches("07:1[89]:[0-5][0-9]|07:20:00"));
        assertEquals("🕌 Iqama: " + clock(n + 465 * 60000), rows[3]);
        // With the iqama setting on false, the row is hidden even though a Fajr delay is given.
        settings(app, "en", new JSONObject().put("on", false).put("fajr", 25), -1000, -900, -600, -400, -200, -60);
        assertEquals(null, panelRows()[3]);
    }

    @Test
    public void burnInShiftComesEvery45sStaysInsideTheParentAndStops() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(a);
        View v = new View(a);
        // A 190x100 child centred in a 200x200 parent leaves 5 px free on each side in x and 50 px
        // in y.
        parent.addView(v, new FrameLayout.LayoutParams(190, 100, Gravity.CENTER));
        a.setContentView(parent, new ViewGroup.LayoutParams(200, 200));
        idle(Duration.ZERO);
        OledBurnInProtector protector = new OledBurnInProtector();
        protector.attach(v);
        protector.start();
        // Just under 45 s, so no move has happened yet.
        idle(Duration.ofMillis(44_900));
        assertEquals(0f, v.getTranslationY(), 0);
        float x = 0, y = 0;
        for (int i = 0; i < 5; i++) {
            // The first step crosses the 45 s mark, and each later loop waits one full period.
            // Every period must move the view.
            idle(Duration.ofMillis(i == 0 ? 100 : 45_000));
            assertTrue(x != v.getTranslationX() || y != v.getTranslationY());
            x = v.getTranslationX();
            y = v.getTranslationY();
            // Only 5 px are free on each side in x, so every x step is clamped to 5.
            assertEquals(5f, Math.abs(x), 0);
            assertTrue(Math.abs(y) >= 5 && Math.abs(y) <= 15);
        }
        // After stop, nothing moves over five minutes and the last position is kept.
        protector.stop();
        idle(Duration.ofMinutes(5));
        assertEquals(y, v.getTranslationY(), 0);
        assertEquals(x, v.getTranslationX(), 0);
    }
}
