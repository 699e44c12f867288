/*
 * Places every provider in Widgets.ALL the way a launcher would and checks that each one draws its
 * face from stored JSON written with WData.put. Every face is checked against the FACES regexes in
 * both English and Arabic. The static helpers place, read, at and official are also used by
 * WidgetJobsTest. place binds a provider info read from the manifest, sets its size and sends
 * APPWIDGET_UPDATE. read pulls text from the drawn view tree, and official builds three days of
 * official prayer rows from hour and minute pairs. The remaining tests call Render.build directly
 * to check which layout each size picks and how text scales, check the Friday name for Dhuhr, and
 * check the alarms that Widgets.schedule arms as widget kinds are added.
 */
package app.torvelix.fawz.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.torvelix.fawz.R;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Every widget kind placed and drawn from the stored data; then the faces, the ticks and Friday. */
@RunWith(RobolectricTestRunner.class)
public class WidgetDrawTest {
    /**
     * Alternation of the seven prayer names, pasted into the FACES regexes; the last name is the
     * one the Friday test expects in place of Dhuhr.
     */
    private static final String EN = "Fajr|Sunrise|Dhuhr|Asr|Maghrib|Isha|Jumuah";
    /**
     * Arabic names in the same order as EN, so a face matches in either language with the same
     * structure.
     */
    private static final String AR = "الفجر|الشروق|الظهر|العصر|المغرب|العشاء|الجمعة";
    /** Provider class, view ("@" = its content description), English text, Arabic text (regexes). */
    private static final String[][] FACES = {
        {"Board", "@w_board_bg", ".* AH, (" + EN + "), .*", ".* هـ, (" + AR + "), .*"},
        {"NextPrayer", "w_name", EN, AR}, {"SkyPrayer", "w_name", EN, AR}, {"SkyDunes", "w_name", EN, AR},
        {"PrayerDay", "w_c4_name", "Maghrib", "المغرب"}, {"PrayerDay", "w_c4_time", "18:40", "18:40"},
        {"HijriDate", "w_hyear", "\\d{4} AH", "\\d{4} هـ"},
        {"Ayah", "w_title", "Verse of the day", "آية اليوم"},
        {"Hadith", "w_title", "Hadith of the day", "حديث اليوم"},
        {"Dhikr", "w_title", "(Morning|Evening) adhkar", "أذكار (الصباح|المساء)"},
        {"Tasbih", "w_count", "7", "7"}, {"Tasbih", "w_hint", "Tap to count", "اضغط للتسبيح"},
        {"Quran", "w_pct", "4%", "4%"}, {"Quran", "w_line", "Al-Baqarah 2:255", "البقرة · 255"},
        {"Streak", "w_days", "3", "3"}, {"Streak", "w_unit", "days", "أيام"},
        {"MinimalDay", "w_m4_time", "18:40", "18:40"}, {"MinimalDay", "w_m4_name", "Maghrib", "المغرب"},
        {"MinimalNext", "w_city", "Testville", "Testville"},
        {"MinimalDate", "w_hyear", "\\d{4} AH", "\\d{4} هـ"},
        {"Occasion", "w_title", "[A-Z][A-Za-z' -]+", "[\\p{IsArabic} ]+"},
        {"ShortcutsWidget", "@w_t0", "Quran", "القرآن"},
        {"PrayerCalendar", "w_r5_name", "Isha", "العشاء"}, {"PrayerCalendar", "w_r5_time", "20:00", "20:00"},
        {"MonthCalendar", "w_x_footer", "Today in brackets · Gregorian", "اليوم بين قوسين · ميلادي"},
        {"Routine", "w_check0", "✓", "✓"}, {"Routine", "w_check_label0", "Fajr", "الفجر"},
        {"Wudu", "w_x_value", "Recorded: yes", "سجلت: نعم"},
        {"Personal", "w_x_body", "Call mother", "Call mother"},
        {"Personal", "w_x_title", "Personal reminder", "تذكيري الشخصي"},
        {"Names", "w_x_footer", "5 / 99", "5 / 99"}, {"Names", "w_x_title", "Names of Allah", "أسماء الله الحسنى"},
        {"Ramadan", "w_x_footer", "Umm al-Qura · moon sighting may differ", "أم القرى · قد يختلف بالرؤية"},
        {"Fast", "w_x_right", "18:40", "18:40"}, {"Fast", "w_x_rightlabel", "Maghrib", "المغرب"},
        {"ReadingGoal", "@w_x_value", "3 / 10", "3 / 10"}, {"ReadingGoal", "w_x_title", "Reading goal", "هدف القراءة"},
        {"Hifz", "w_x_left", "40", "40"}, {"Hifz", "w_x_leftlabel", "Recorded verses", "آية مسجلة"},
        {"Clock", "w_x_title", "Clock and dhikr", "الساعة والذكر"},
    };
    /**
     * Hour and minute pairs for the six daily times in order, fed to official(). Index 4 (18:40)
     * is the time the FACES rows expect beside Maghrib, and index 5 (20:00) is the time they
     * expect beside Isha.
     */
    static final int[][] TIMES = {{4, 10}, {5, 30}, {12, 5}, {15, 20}, {18, 40}, {20, 0}};
    /**
     * Static counter for the widget ids that place() hands out; place pre-increments it, so the
     * first id is 1001 and each call gets a new one.
     */
    private static int nextId = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    /**
     * Builds an options bundle holding only the minimum width and the maximum height, both in dp;
     * the sizing tests choose each face through these two values alone.
     */
    static Bundle size(int w, int h) {
        Bundle o = new Bundle();
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w);
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, h);
        return o;
    }

    /** Places a widget as a launcher does: bound with the provider info its manifest entry names, sized
     *  to that info's minimum, then sent APPWIDGET_UPDATE. Returns its id. */
    static int place(Context app, Class<?> cls) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, cls);
        // The receiver's meta-data names the XML resource for the appwidget provider; the lookup
        // fails if the class has no manifest entry.
        int xml = app.getPackageManager().getReceiverInfo(info.provider, PackageManager.GET_META_DATA)
                .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        XmlResourceParser p = app.getResources().getXml(xml);
        // Advances to the first start tag, the root element, so that its attributes can be read as
        // an AttributeSet.
        while (p.next() != XmlResourceParser.START_TAG) { }
        TypedArray a = app.getResources().obtainAttributes(Xml.asAttributeSet(p),
                new int[] {android.R.attr.minWidth, android.R.attr.minHeight});
        // Density converts the pixel minimums back to dp for the options bundle; for example, 440
        // px at density 2.75 gives 160 dp.
        float d = app.getResources().getDisplayMetrics().density;
        info.minWidth = a.getDimensionPixelSize(0, 0);
        info.minHeight = a.getDimensionPixelSize(1, 0);
        int id = ++nextId;
        // Registers the info under the new id so that the shadow manager treats the id as bound to
        // this provider and can later return its view.
        shadowOf(manager).putWidgetInfo(id, info);
        // The options are set before the update broadcast, so the first draw already sees the
        // widget's minimum size.
        manager.updateAppWidgetOptions(id, size(Math.round(info.minWidth / d), Math.round(info.minHeight / d)));
        ((AppWidgetProvider) cls.getDeclaredConstructor().newInstance()).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        return id;
    }

    /** A view's text, or with "@" its content description. */
    static String read(View root, String name) {
        // A leading "@" selects the content description instead of the text, for views such as
        // Board's background that carry no TextView text.
        boolean desc = name.startsWith("@");
        View v = root.findViewById(root.getResources().getIdentifier(name.replace("@", ""), "id",
                root.getContext().getPackageName()));
        // String.valueOf turns a missing content description into "null" instead of throwing, so
        // the assertion message still shows what was found.
        return String.valueOf(desc ? v.getContentDescription() : ((TextView) v).getText());
    }

    /** The local time h:m, dayOffset days from the day of base. */
    static long at(long base, int dayOffset, int h, int m) {
        // Calendar.add rolls over months and years, so an offset of -1 on the first of a month
        // lands on the previous month's last day.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(base);
        c.add(Calendar.DATE, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        // Seconds and milliseconds are zeroed, so every result divides evenly into epoch minutes
        // in official().
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The official rows setPrayerSettings takes (epoch minutes) for the days around base. */
    static String official(long base, int[][] times) {
        // Writes "key:m1,...,m6" for yesterday, today and tomorrow, joined by ";". Each key is
        // taken at noon of its day, and each m is that day's time from the table in epoch minutes.
        StringBuilder s = new StringBuilder();
        for (int day = -1; day <= 1; day++) {
            s.append(day < 0 ? "" : ";").append(WData.dayKey(at(base, day, 12, 0))).append(':');
            for (int i = 0; i < 6; i++) s.append(i == 0 ? "" : ",").append(at(base, day, times[i][0], times[i][1]) / 60_000);
        }
        return s.toString();
    }

    /**
     * Seeds four stores so that each FACES row has a known value to show. For example, names index
     * 4 shows "5 / 99", a reading goal of 3 done out of 10 shows "3 / 10", and a routine with only
     * fajr checked ticks the first box.
     */
    private void store(String lang) throws Exception {
        // The current time is read once, so every day key below names the same day as the routine
        // and reading-goal entries.
        long now = System.currentTimeMillis();
        String day = WData.dayKey(now);
        WData.put(app, "settings", new JSONObject().put("language", lang).put("clock", "24")
                .put("placeName", "Testville").put("official", official(now, TIMES)));
        WData.put(app, "progress", new JSONObject().put("quranSurah", 2).put("quranAyah", 255)
                .put("streakDays", new JSONArray().put(day).put(WData.dayKey(at(now, -1, 12, 0)))
                        .put(WData.dayKey(at(now, -2, 12, 0))))
                .put("hifzAyahs", 40));
        // One tasbih phrase whose current count is 7, which is the number the Tasbih rows in FACES
        // expect.
        WData.put(app, "tasbih", new JSONObject().put("items", new JSONArray().put(new JSONObject()
                .put("id", "p0").put("t", "سبحان الله").put("target", 33)))
                .put("cur", new JSONObject().put("p0", new JSONArray().put(7).put(1))));
        WData.put(app, "torvelix.widgets.local.v1", new JSONObject().put("v", 1).put("display", new JSONObject())
                .put("routine", new JSONObject().put("day", day).put("checks", new JSONObject().put("fajr", true)))
                .put("wudu", new JSONObject().put("state", "yes").put("at", now))
                .put("personal", new JSONObject().put("type", "text").put("text", "Call mother").put("title", "Family"))
                .put("names", new JSONObject().put("index", 4))
                .put("readinggoal", new JSONObject().put("day", day).put("target", 10).put("done", 3))
                .put("monthcalendar", new JSONObject().put("system", "gregorian")));
    }

    /**
     * For each language the stores are rewritten and every kind is placed again. Every FACES row
     * for that class must match the regex for the language, and a drawn_<id> flag must be set.
     * Afterwards the reading position is moved and the tick alarm is fired, and the Quran widget
     * must be redrawn.
     */
    @Test
    public void everyKindDrawsItsFaceFromTheStoredDataInBothLanguagesAndItsTickRedrawsIt() throws Exception {
        // Keeps the id of the Quran widget from the last pass of the language loop, so the tick
        // check reads a widget that has already been placed.
        int quran = 0;
        for (String lang : new String[] {"en", "ar"}) {
            store(lang);
            for (Class<?> cls : Widgets.ALL) {
                int id = place(app, cls);
                if (cls == Widgets.Quran.class) quran = id;
                View root = shadowOf(manager).getViewFor(id);
                for (String[] f : FACES) {
                    if (!f[0].equals(cls.getSimpleName())) continue;
                    String shown = read(root, f[1]);
                    assertTrue(f[0] + " " + lang + " " + f[1] + ": " + shown, shown.matches(f[lang.equals("en") ? 2 : 3]));
                }
                // The provider records drawn_<id> after a successful draw; the message names the
                // class whose flag is missing.
                assertTrue(cls.getSimpleName(), WData.sp(app).getBoolean("drawn_" + id, false));
            }
        }
        // The tick: the stored reading position moves, the alarm fires, the Quran widget follows.
        WData.put(app, "progress", new JSONObject().put("quranSurah", 114).put("quranAyah", 1));
        // Request code 7301 is the tick alarm whose intent carries ACTION_TICK, as the tick test
        // asserts; sending it runs the same path a real alarm would.
        alarm(7301).operation.send();
        shadowOf(Looper.getMainLooper()).idle();                // Tick.onReceive: updateAll on its own thread
        // The redraw runs on a thread named fawz-widgets. Joining it, for at most 20 seconds,
        // waits until the Quran widget is redrawn before its text is read; a thread that has
        // already ended is not listed.
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("fawz-widgets".equals(t.getName())) t.join(20_000);
        // At surah 114, ayah 1, the face must show 99%, showing that the redraw read the new
        // progress store.
        assertEquals("99%", read(shadowOf(manager).getViewFor(quran), "w_pct"));
    }

    /** Kind, width and height in dp, the layout that face inflates (the language adds _ltr or _rtl). */
    private static final String[] SIZES = {
        "next 160 160 w_next_small", "next 300 160 w_next_medium", "next 300 300 w_next_large",
        "day 320 160 w_day_medium", "day 320 300 w_day_large",
        "date 160 160 w_date_small", "date 300 160 w_date_medium",
        "dhikr 160 160 w_text", "dhikr 320 160 w_dhikr", "tasbih 160 160 w_tasbih_small",
        "tasbih 300 160 w_tasbih_medium", "quran 160 160 w_quran_small", "quran 300 160 w_quran_medium",
        "streak 160 160 w_streak_small", "streak 300 160 w_streak_medium", "mday 160 160 w_min_list_small",
        "mday 300 160 w_min_list_medium", "mday 300 300 w_min_list_large", "mnext 160 160 w_min_next_small",
        "mnext 300 160 w_min_next_medium", "mdate 160 160 w_min_date_small", "mdate 300 160 w_min_date_medium",
        "occasion 160 160 w_occasion_small", "shortcuts 160 160 w_sc_four", "shortcuts 300 160 w_sc_grid",
        "shortcuts 160 300 w_sc_grid", "board 320 240 w_board_latin_ltr", "names 160 200 w_names",
    };

    /**
     * Builds and inflates a face with widget id 1 into a throwaway parent. This returns the view
     * tree directly, without placing a widget or going through the manager.
     */
    private View draw(String kind, int w, int h, JSONObject cfg, long now) {
        return Render.build(app, kind, 1, size(w, h), cfg, now).apply(app, new FrameLayout(app));
    }

    /**
     * Each SIZES row must resolve to its named layout, with _ltr for English and _rtl for Arabic;
     * after that the text size of w_name is checked for three combinations of size and setting.
     */
    @Test
    public void sizePicksTheFaceLanguageItsDirectionAndTextScalesWithK() throws Exception {
        long now = System.currentTimeMillis();
        for (String lang : new String[] {"en", "ar"}) {
            WData.put(app, "settings", new JSONObject().put("language", lang));
            for (String row : SIZES) {
                String[] f = row.split(" ");
                int layout = Render.build(app, f[0], 1, size(Integer.parseInt(f[1]), Integer.parseInt(f[2])),
                        new JSONObject(), now).getLayoutId();
                // Rows that already end in _ltr, such as Board's Latin face, keep one fixed
                // direction in both languages; every other row gets a suffix that follows the
                // language.
                String want = f[3].endsWith("_ltr") ? f[3] : f[3] + (lang.equals("en") ? "_ltr" : "_rtl");
                assertEquals(row + " " + lang, want, app.getResources().getResourceEntryName(layout));
            }
        }
        // The "clear" mode on the small day face switches to its _sh layout. The settings still
        // hold Arabic from the last pass of the loop, which is why the expected name ends in _rtl.
        assertEquals("w_min_list_small_sh_rtl", app.getResources().getResourceEntryName(Render.build(app, "mday", 1,
                size(160, 160), new JSONObject().put("mode", "clear"), now).getLayoutId()));
        // w_name is 28 sp on the medium face, 26 sp on the small one; K = text size x fit, the small face caps it by height.
        TextView name = draw("next", 300, 160, new JSONObject(), now).findViewById(R.id.w_name);
        // With the default setting the factor is 1.10, so 28 × 1.10 gives 30.8; "xl" raises the
        // factor to 1.45, giving 40.6.
        assertEquals(28 * 1.10f, name.getTextSize(), 0.01f);
        name = draw("next", 300, 160, new JSONObject().put("textSize", "xl"), now).findViewById(R.id.w_name);
        assertEquals(28 * 1.45f, name.getTextSize(), 0.01f);
        // A height of 100 dp picks the small face, and the height caps the factor at 0.75, so 26 ×
        // 0.75 gives 19.5.
        name = draw("next", 160, 100, new JSONObject(), now).findViewById(R.id.w_name);
        assertEquals(26 * 0.75f, name.getTextSize(), 0.01f);
    }

    @Test
    public void theWideDateFaceNamesFridaysDhuhrJumuah() throws Exception {
        Calendar friday = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so now is exactly 10:00 local time on
        // Friday, 15 March 2024.
        friday.clear();
        friday.set(2024, Calendar.MARCH, 15, 10, 0);
        long now = friday.getTimeInMillis();
        WData.put(app, "settings", new JSONObject().put("language", "en").put("clock", "24").put("official", official(now, TIMES)));
        // At 10:00 the next prayer is Dhuhr, whose official time in TIMES is 12:05. The wide face
        // must name it Jumuah and show 12:45.
        assertEquals("Next: Jumuah · 12:45", read(draw("date", 300, 160, new JSONObject(), now), "w_next"));
    }

    @Test
    public void ticksComeAtMidnightOrTheHalfHourOrTheQuarterAndAtTheNextPrayer() throws Exception {
        // With no widget placed, schedule arms no tick at all.
        Widgets.schedule(app);
        assertNull(alarm(7301));
        long t0 = System.currentTimeMillis();
        place(app, Widgets.Quran.class);
        assertEquals(AlarmManager.RTC, alarm(7301).type);
        // A Quran widget alone gets an RTC tick one second after the next local midnight and no
        // alarm at the next prayer.
        assertEquals(at(t0, 1, 0, 0) + 1000, alarm(7301).triggerAtTime);
        assertNull(alarm(7302));
        assertEquals(Widgets.ACTION_TICK, shadowOf(alarm(7301).operation).getSavedIntent().getAction());
        place(app, Widgets.Clock.class);
        long t1 = System.currentTimeMillis();
        // Adding a Clock moves the tick to the next half-hour boundary of epoch time; for example,
        // t = 10:07 UTC floors to the 10:00 slot, and +1 gives 10:30. Either time taken around the
        // placement is accepted, in case the clock crossed a boundary in between.
        assertTrue(alarm(7301).triggerAtTime == (t0 / 1_800_000 + 1) * 1_800_000
                || alarm(7301).triggerAtTime == (t1 / 1_800_000 + 1) * 1_800_000);
        place(app, Widgets.NextPrayer.class);
        long t2 = System.currentTimeMillis();
        // NextPrayer tightens the tick to a quarter-hour and is the first kind shown here to add
        // the wake-up alarm 7302 at the next prayer time.
        assertTrue(alarm(7301).triggerAtTime == (t1 / 900_000 + 1) * 900_000
                || alarm(7301).triggerAtTime == (t2 / 900_000 + 1) * 900_000);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm(7302).type);
        assertEquals(Prayer.nextPrayerAt(WData.settings(app), t2), alarm(7302).triggerAtTime);
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent has this request code, or null if none
     * has it.
     */
    private ScheduledAlarm alarm(int request) {
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == request) return a;
        }
        return null;
    }
}
