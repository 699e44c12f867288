/*
 * Builds the RemoteViews content for the additional home-screen widget kinds listed in KINDS,
 * choosing Arabic right-to-left or English left-to-right text from the Look. A caller checks
 * supports(kind) and then calls build, which sends each kind to its own renderer. Every renderer
 * starts from base, which inflates the layout, paints the background and title, and sets the tap
 * target. It then fills named text views from prayer times, calendars, bundled content or saved
 * user records. Saved records come from one shared JSON blob, and WidgetText.fit shrinks long text
 * to the widget's current size.
 */
package app.torvelix.fawz.widget;

import android.content.Context;
import android.icu.util.IslamicCalendar;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import app.torvelix.fawz.R;

import java.util.Calendar;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers, so there is no state between renders beyond what is read from
 * Context, the Look and Render.
 */
final class ExtraRender {

  private ExtraRender() {}

  /**
   * Must stay in step with the switch in build: a kind listed here but not handled there makes
   * supports return true while build throws IllegalArgumentException.
   */
  static final String[] KINDS = {
    "prayercalendar", "monthcalendar", "routine", "wudu", "personal", "names",
    "ramadan", "fast", "readinggoal", "hifz", "clock"
  };

  static boolean supports(String kind) {
    for (String k : KINDS) if (k.equals(kind)) return true;
    return false;
  }

  /**
   * Looks views up by resource name, so that one helper can fill numbered views such as w_r0_time
   * to w_r5_time. Android's getIdentifier returns 0 when no resource has that name.
   */
  static int id(Context c, String name) {
    return c.getResources().getIdentifier(name, "id", c.getPackageName());
  }

  static void text(Context c, RemoteViews v, String view, String value, int color) {
    int id = id(c, view);
    v.setTextViewText(id, value);
    v.setTextColor(id, color);
  }

  static String tr(Look l, String ar, String en) {
    return l.arabic ? ar : en;
  }

  static String manual(Look l) {
    return tr(l, "سجل يدوي", "Self-reported");
  }

  /**
   * Each kind reads its own object out of the shared local widget store.
   */
  static JSONObject local(Context c, String kind) {
    return LocalData.object(WData.json(c, WData.K_LOCAL), kind);
  }

  /**
   * Every renderer calls this first, because it creates the RemoteViews that the later text()
   * calls write into. The layout name is built from the kind and the text direction, so kind
   * "wudu" in Arabic loads w_wudu_rtl. minW and minH are the fallback size handed to
   * Render.sizeDp. monthcalendar is the only kind that passes false as the last background
   * argument.
   */
  static RemoteViews base(
      Context c, Look l, String kind, Bundle o, String title, String path, int minW, int minH) {
    int layout = c.getResources().getIdentifier(
        "w_" + kind + (l.arabic ? "_rtl" : "_ltr"), "layout", c.getPackageName());
    RemoteViews v = new RemoteViews(c.getPackageName(), layout);
    WSizes.apply(v, layout, Render.K);
    Render.background(c, v, l, Render.sizeDp(o, minW, minH), !"monthcalendar".equals(kind));
    text(c, v, "w_x_title", title, l.accent);
    v.setOnClickPendingIntent(R.id.w_root, Render.open(c, path));
    return v;
  }

  static String edit(String kind) { return "/islam/widgets/?kind=" + kind; }
  static String full(String kind) { return edit(kind) + "&full=1"; }

  /**
   * Accepts a ci/zi pair only if both are in 0..9999 and some item in the m, e, sleep or prayer
   * adhkar sets has exactly that pair. A missing adhkar object or set simply yields false.
   */
  static boolean dhikrIdentity(Context c, int ci, int zi) {
    if (ci < 0 || ci > 9999 || zi < 0 || zi > 9999) return false;
    JSONObject all = Content.get(c).optJSONObject("adhkar");
    String[] sets = {"m", "e", "sleep", "prayer"};
    for (String set : sets) {
      JSONArray items = all == null ? null : all.optJSONArray(set);
      for (int i = 0; items != null && i < items.length(); i++) {
        JSONObject it = items.optJSONObject(i);
        if (it != null && it.optInt("ci", -1) == ci && it.optInt("zi", -1) == zi) return true;
      }
    }
    return false;
  }

  /**
   * Adds the dhikr identity to the full-view link only when dhikrIdentity confirms it. For
   * example, ci=2 and zi=5 give "/islam/widgets/?kind=clock&full=1&ci=2&zi=5", while an unknown
   * pair or a null item leaves the plain full link.
   */
  static String fullDhikr(Context c, String kind, JSONObject item) {
    int ci = item == null ? -1 : item.optInt("ci", -1);
    int zi = item == null ? -1 : item.optInt("zi", -1);
    return full(kind) + (dhikrIdentity(c, ci, zi) ? "&ci=" + ci + "&zi=" + zi : "");
  }

  /**
   * cfg is used only by the clock. personal and names do not depend on the time t.
   */
  static RemoteViews build(Context c, Look l, String kind, Bundle o, JSONObject cfg, long t) {
    switch (kind) {
      case "prayercalendar":
        return prayercalendar(c, l, o, t);
      case "monthcalendar":
        return monthcalendar(c, l, o, t);
      case "routine":
        return routine(c, l, o, t);
      case "wudu":
        return wudu(c, l, o, t);
      case "personal":
        return personal(c, l, o);
      case "names":
        return names(c, l, o);
      case "ramadan":
        return ramadan(c, l, o, t);
      case "fast":
        return fast(c, l, o, t);
      case "readinggoal":
        return readinggoal(c, l, o, t);
      case "hifz":
        return hifz(c, l, o, t);
      case "clock":
        return clock(c, l, o, cfg, t);
      default:
        throw new IllegalArgumentException("Unsupported extra widget");
    }
  }

  static RemoteViews prayercalendar(Context c, Look l, Bundle o, long t) {
    RemoteViews v = base(c, l, "prayercalendar", o,
        tr(l, "الصلاة والتقويم", "Prayer and calendar"), "/islam/prayer/", 320, 300);
    text(c, v, "w_x_date", Prayer.hijriLine(l, t), l.primary);
    text(c, v, "w_x_alt", Prayer.weekday(l, t) + " · " + Prayer.gregorian(l, t), l.secondary);
    double[] ts = Prayer.dayOf(l.settings, t, 0);
    Prayer.Moment m = Prayer.moment(l.settings, t);
    for (int i = 0; i < 6; i++) {
      // A row is accented only when it is the next prayer and its adhan time equals today's time
      // for that row. This keeps tomorrow's first prayer from lighting up today's row.
      int color = m != null && m.nextIndex == i && m.adhanAt == (long) m.today[i] ? l.accent : l.primary;
      text(c, v, "w_r" + i + "_name", Prayer.name(i, l.arabic), color);
      text(c, v, "w_r" + i + "_time", ts == null ? "—" : Prayer.shortTime(c, l, (long) ts[i]), color);
      // When the x_list setting is 5, the second row is hidden to show a five-row list.
      if (i == 1 && cfgFive()) v.setViewVisibility(id(c, "w_r1"), View.GONE);
    }
    text(c, v, "w_x_footer", ts == null
        ? tr(l, "المواقيت غير متاحة لهذا المكان", "Times unavailable for this place")
        : (Render.show("city") ? l.settings.placeName : ""), l.secondary);
    if (!Render.show("hijri")) v.setViewVisibility(R.id.w_x_date, View.GONE);
    return v;
  }

  static boolean cfgFive() { return Render.CFG.optInt("x_list", 6) == 5; }

  static RemoteViews monthcalendar(Context c, Look l, Bundle o, long t) {
    RemoteViews v = base(c, l, "monthcalendar", o,
        tr(l, "تقويم الشهر", "Month calendar"), "/islam/calendar/", 320, 300);
    // Any stored system other than "gregorian", including a missing one, selects the Umm al-Qura
    // Hijri month.
    boolean hijri = !"gregorian".equals(local(c, "monthcalendar").optString("system", "hijri"));
    int day, days, blanks;
    String header;
    if (hijri) {
      IslamicCalendar ic = new IslamicCalendar(
          TimeZone.getDefault(), ULocale.ENGLISH);
      ic.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
      ic.setTimeInMillis(t);
      // The current day and the month length must be read before DAY_OF_MONTH is set to 1 below,
      // because that set moves the calendar to the first of the month.
      day = ic.get(Calendar.DAY_OF_MONTH); days = ic.getActualMaximum(Calendar.DAY_OF_MONTH);
      String[] hj = Prayer.hijri(l, t); header = hj[1] + " " + hj[2];
      // blanks is the weekday of the 1st minus one, with Sunday counted as 1. A month starting on
      // Wednesday (DAY_OF_WEEK 4) therefore leaves three empty cells before day 1.
      ic.set(Calendar.DAY_OF_MONTH, 1); blanks = ic.get(Calendar.DAY_OF_WEEK) - 1;
    } else {
      Calendar cal = Calendar.getInstance(); cal.setTimeInMillis(t);
      day = cal.get(Calendar.DAY_OF_MONTH); days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
      cal.set(Calendar.DAY_OF_MONTH, 1); blanks = cal.get(Calendar.DAY_OF_WEEK) - 1;
      header = Prayer.fmt("MMMM y", Prayer.locale(l), t);
    }
    text(c, v, "w_x_date", header, l.primary);
    String[] week = l.arabic
        ? new String[] {"ح", "ن", "ث", "ر", "خ", "ج", "س"}
        : new String[] {"S", "M", "T", "W", "T", "F", "S"};
    for (int i = 0; i < 7; i++) text(c, v, "w_mh" + i, week[i], l.secondary);
    // The 42 cells form a 6×7 grid. Cell i shows day i−blanks+1 when that day lies in 1..days.
    // With blanks 3 and 30 days, cell 3 shows 1, cell 32 shows 30, and cells 33 to 41 stay empty.
    for (int i = 0; i < 42; i++) {
      int num = i - blanks + 1;
      boolean valid = num >= 1 && num <= days, today = valid && num == day;
      text(c, v, "w_mc" + i, valid ? (today ? "[" + Prayer.num(num, l) + "]" : Prayer.num(num, l)) : "",
          today ? l.accent : l.primary);
    }
    text(c, v, "w_x_footer",
        tr(l, "اليوم بين قوسين · ", "Today in brackets · ")
            + tr(l, hijri ? "أم القرى" : "ميلادي", hijri ? "Umm al-Qura" : "Gregorian"),
        l.secondary);
    return v;
  }

  static RemoteViews routine(Context c, Look l, Bundle o, long t) {
    RemoteViews v = base(c, l, "routine", o,
        tr(l, "سجلي اليومي", "My daily record"), edit("routine"), 320, 300);
    JSONObject local = local(c, "routine"), checks = LocalData.object(local, "checks");
    String day = local.optString("day", "");
    LocalData.day(day);
    // Ticks are shown only when the saved record belongs to today's day key. A record from an
    // earlier day renders every item unchecked.
    boolean today = WData.dayKey(t).equals(day);
    text(c, v, "w_x_date", WData.dayKey(t), l.secondary);
    String[] names = l.arabic
        ? new String[] {"الفجر", "الظهر", "العصر", "المغرب", "العشاء", "القرآن", "الذكر"}
        : new String[] {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha", "Quran", "Dhikr"};
    for (int i = 0; i < 7; i++) {
      // LocalData.CHECKS supplies the stored keys in the same order as the seven labels above.
      boolean checked = today && checks.optBoolean(LocalData.CHECKS[i], false);
      text(c, v, "w_check" + i, checked ? "✓" : "○", checked ? l.accent : l.secondary);
      text(c, v, "w_check_label" + i, names[i], l.primary);
    }
    text(c, v, "w_x_footer", manual(l) + " · " + (today
        ? tr(l, "اليوم", "Today")
        : tr(l, "لا توجد سجلات لليوم", "No records for today")), l.secondary);
    return v;
  }

  static RemoteViews wudu(Context c, Look l, Bundle o, long t) {
    RemoteViews v = base(c, l, "wudu", o,
        tr(l, "سجل الوضوء", "Wudu record"), edit("wudu"), 160, 200);
    JSONObject local = local(c, "wudu");
    String state = local.optString("state", "unknown"); long at = local.optLong("at", 0);
    boolean dated = at > 0;
    // A state counts only when it has a positive timestamp and is not "unknown". Any state other
    // than "yes" is then shown as "Recorded: no".
    boolean has = dated && !"unknown".equals(state);
    String value = has
        ? tr(l, "yes".equals(state) ? "سجلت: نعم" : "سجلت: لا",
            "yes".equals(state) ? "Recorded: yes" : "Recorded: no")
        : tr(l, "غير مسجل", "Not recorded");
    text(c, v, "w_x_value", value, l.primary);
    int[] s = Render.sizeDp(o, 160, 200);
    WidgetText.fit(c, v, R.id.w_x_value, R.id.w_root, value, 28 * Render.K, s[0] - 28, 68, 2, l.arabic);
    text(c, v, "w_x_body", dated
        ? Prayer.fmt("yyyy-MM-dd", Prayer.locale(l), at) + " · " + Prayer.time(c, l, at)
        : tr(l, "افتح التطبيق لتسجيل الحالة", "Open the app to record a state"), l.secondary);
    // "Not today" is added when the saved timestamp falls on a different day key than the render
    // time.
    text(c, v, "w_x_footer", manual(l) + (dated && !WData.dayKey(t).equals(WData.dayKey(at))
        ? tr(l, " · ليس اليوم", " · Not today") : ""), l.secondary);
    return v;
  }

  static RemoteViews personal(Context c, Look l, Bundle o) {
    JSONObject local = local(c, "personal");
    String type = local.optString("type", "verse");
    // A type other than "verse" or "text" is treated as a dua. The content lookup below runs even
    // for custom text, but its result is not used in that case.
    boolean verse = "verse".equals(type), custom = "text".equals(type);
    JSONObject item = verse ? ExtraContent.verse(c, local.optString("verse"))
        : ExtraContent.dua(c, local.optString("dua"));
    String body = tr(l, "اختر آية أو دعاء من التطبيق", "Choose a verse or dua in the app"),
        ref = "", state = "";
    String path = full("personal");
    String title = custom ? tr(l, "تذكيري الشخصي", "Personal reminder")
        : tr(l, "اختياري", "My selection");
    if (custom) {
      body = LocalData.display(c, "personal", local.optString("text", ""));
      ref = local.optString("title", "");
      if (body.isEmpty()) body = tr(l, "اكتب تذكيرك في التطبيق", "Write your reminder in the app");
    } else if (item != null) {
      body = item.optString("text");
      if (verse) {
        ref = item.optString("reference");
        // Verses open the Quran screen anchored at the verse reference instead of the full widget
        // view.
        path = "/islam/quran/#" + ref;
      } else {
        body = LocalData.display(c, "personal", body);
        ref = item.optString("title");
        path = full("personal");
      }
    }
    RemoteViews v = base(c, l, "personal", o, title, path, 320, 240);
    text(c, v, "w_x_body", body, l.primary);
    text(c, v, "w_x_alt", ref, l.secondary);
    int[] s = Render.sizeDp(o, 320, 240);
    // The body may use up to 12 lines within the width minus 32 and the height minus 104. A
    // truncated body changes the footer to "Open full text", which takes priority over the
    // "Personal text" note.
    boolean cut = WidgetText.fit(c, v, R.id.w_x_body, R.id.w_root, body, 20 * Render.K,
        s[0] - 32, s[1] - 104, 12, l.arabic);
    if (cut) state = tr(l, "افتح النص الكامل", "Open full text");
    else if (custom) state = tr(l, "نص شخصي", "Personal text");
    text(c, v, "w_x_footer", state, l.accent);
    return v;
  }

  static RemoteViews names(Context c, Look l, Bundle o) {
    RemoteViews v = base(c, l, "names", o,
        tr(l, "أسماء الله الحسنى", "Names of Allah"), full("names"), 160, 200);
    JSONObject local = local(c, "names");
    // The stored index is zero-based, so index 4 shows the footer "5 / 99".
    int i = local.optInt("index", 0);
    JSONObject item = ExtraContent.name(c, i);
    text(c, v, "w_x_value", item == null ? "—" : item.optString("name"), l.primary);
    String meaning = item == null ? tr(l, "افتح التطبيق لاختيار اسم", "Open the app to choose a name")
        : item.optString("meaning");
    text(c, v, "w_x_body", meaning, l.secondary);
    int[] s = Render.sizeDp(o, 160, 200);
    boolean cut = WidgetText.fit(c, v, R.id.w_x_body, R.id.w_root, meaning, 14 * Render.K,
        s[0] - 28, s[1] - 114, 4, l.arabic);
    // Both the meaning and the name are fitted, and the footer switches to "Open full text" if
    // either one was cut. Using |= keeps the second fit from being skipped by short-circuiting.
    cut |= WidgetText.fit(c, v, R.id.w_x_value, R.id.w_root,
        item == null ? "—" : item.optString("name"), 30 * Render.K, s[0] - 28, 66, 2, l.arabic);
    text(c, v, "w_x_footer", cut ? tr(l, "افتح النص الكامل", "Open full text")
        : (item == null ? "" : Prayer.num(i + 1, l) + " / " + Prayer.num(99L, l)), l.accent);
    return v;
  }

  static RemoteViews ramadan(Context c, Look l, Bundle o, long t) {
    RemoteViews v = base(c, l, "ramadan", o, tr(l, "رمضان", "Ramadan"), "/islam/calendar/", 160, 160);
    Occasions.Info ramadan = Occasions.next("ramadan", t, l.arabic);
    if (ramadan == null) {
      text(c, v, "w_x_value", "—", l.primary);
      text(c, v, "w_x_body", tr(l, "التاريخ غير متاح", "Date unavailable"), l.secondary);
    } else {
      text(c, v, "w_x_value",
          Prayer.num(ramadan.ramadanDay > 0 ? ramadan.ramadanDay : ramadan.days, l), l.primary);
      int[] s = Render.sizeDp(o, 160, 160);
      WidgetText.fit(c, v, R.id.w_x_value, R.id.w_root,
          Prayer.num(ramadan.ramadanDay > 0 ? ramadan.ramadanDay : ramadan.days, l),
          32 * Render.K, s[0] - 28, 46, 1, l.arabic);
      text(c, v, "w_x_body", ramadan.ramadanDay > 0
          ? tr(l, "اليوم من رمضان", "Day of Ramadan")
          : tr(l, "يوم حتى رمضان", "Days until Ramadan"), l.secondary);
    }
    text(c, v, "w_x_footer",
        tr(l, "أم القرى · قد يختلف بالرؤية", "Umm al-Qura · moon sighting may differ"),
        l.accent);
    return v;
  }

  static RemoteViews fast(Context c, Look l, Bundle o, long t) {
    RemoteViews v = base(c, l, "fast", o,
        tr(l, "الفجر والمغرب", "Fajr and Maghrib"), "/islam/prayer/", 320, 160);
    double[] ts = Prayer.dayOf(l.settings, t, 0);
    long target = -1; boolean maghrib = false;
    text(c, v, "w_x_leftlabel", Prayer.name(0, l.arabic), l.secondary);
    text(c, v, "w_x_rightlabel", Prayer.name(4, l.arabic), l.secondary);
    text(c, v, "w_x_left", ts == null ? "—" : Prayer.shortTime(c, l, (long) ts[0]), l.primary);
    text(c, v, "w_x_right", ts == null ? "—" : Prayer.shortTime(c, l, (long) ts[4]), l.primary);
    int[] s = Render.sizeDp(o, 320, 160);
    WidgetText.fit(c, v, R.id.w_x_left, R.id.w_root,
        ts == null ? "—" : Prayer.shortTime(c, l, (long) ts[0]), 25 * Render.K,
        (s[0] - 28) / 2, 42, 1, l.arabic);
    WidgetText.fit(c, v, R.id.w_x_right, R.id.w_root,
        ts == null ? "—" : Prayer.shortTime(c, l, (long) ts[4]), 25 * Render.K,
        (s[0] - 28) / 2, 42, 1, l.arabic);
    // The countdown target is the next boundary. Before Fajr it is today's Fajr. Between Fajr and
    // index 4 it is that time, labelled Maghrib. After that it is tomorrow's Fajr, taken from the
    // next day's table. Without a table the target stays −1.
    if (ts != null) {
      if (t < (long) ts[0]) target = (long) ts[0];
      else if (t < (long) ts[4]) { target = (long) ts[4]; maghrib = true; }
      else { double[] next = Prayer.dayOf(l.settings, t, 1); if (next != null) target = (long) next[0]; }
    }
    text(c, v, "w_x_body", target < 0
        ? tr(l, "المواقيت غير متاحة", "Times unavailable")
        : (maghrib ? tr(l, "المغرب بعد", "Maghrib in") : tr(l, "الفجر بعد", "Fajr in")), l.accent);
    if (target > t && Render.show("countdown")) {
      // The chronometer runs on the elapsedRealtime clock, so the wall-clock distance is added to
      // it. For example, if t is 10:00 and the target is 18:30, the base is now plus 8.5 hours and
      // the count reaches zero at the target.
      v.setChronometer(R.id.w_x_count, SystemClock.elapsedRealtime() + target - t, null, true);
      v.setChronometerCountDown(R.id.w_x_count, true);
      v.setTextColor(R.id.w_x_count, l.accent);
    } else {
      v.setViewVisibility(R.id.w_x_count, View.GONE);
    }
    text(c, v, "w_x_footer",
        tr(l, "حدود وقت فقط · ", "Time boundaries only · ") + WData.dayKey(t), l.secondary);
    return v;
  }

  static RemoteViews readinggoal(Context c, Look l, Bundle o, long t) {
    RemoteViews v = base(c, l, "readinggoal", o,
        tr(l, "هدف القراءة", "Reading goal"), edit("readinggoal"), 160, 200);
    JSONObject local = local(c, "readinggoal");
    String day = local.optString("day", "");
    boolean valid = LocalData.day(day), today = WData.dayKey(t).equals(day);
    // done falls back to 0 when the saved day is not today, so a new day starts empty. The target
    // defaults to 2 pages.
    int target = local.optInt("target", 2), done = today ? local.optInt("done", 0) : 0;
    float density = c.getResources().getDisplayMetrics().density;
    // The ring is filled to done/target, capped at 1, with the divisor at least 1. So 3 of 2 draws
    // a full ring, a target of 0 cannot divide by zero, and an invalid saved day draws an empty
    // ring.
    v.setImageViewBitmap(R.id.w_x_ring, l.ring(Math.round(58 * density),
        valid ? Math.min(1, done / (double) Math.max(1, target)) : 0, Math.max(2, 4 * density)));
    text(c, v, "w_x_value", Prayer.num(done, l) + " / " + Prayer.num(target, l), l.primary);
    int[] s = Render.sizeDp(o, 160, 200);
    WidgetText.fit(c, v, R.id.w_x_value, R.id.w_root,
        Prayer.num(done, l) + " / " + Prayer.num(target, l), 24 * Render.K, s[0] - 24, 34, 1, l.arabic);
    text(c, v, "w_x_body",
        tr(l, "صفحات · ", "pages · ") + WData.dayKey(t), l.secondary);
    text(c, v, "w_x_footer", manual(l) + (valid && !day.equals(WData.dayKey(t))
        ? tr(l, " · اليوم يبدأ من صفر", " · Today starts at zero") : ""), l.accent);
    return v;
  }

  static RemoteViews hifz(Context c, Look l, Bundle o, long t) {
    RemoteViews v = base(c, l, "hifz", o,
        tr(l, "الحفظ", "Memorization"), "/islam/hifz/", 320, 160);
    JSONObject progress = WData.json(c, WData.K_PROGRESS);
    JSONArray source = progress.optJSONArray("hifzDays");
    HashSet<Long> days = new HashSet<>();
    // Only positive whole numbers up to 1,000,000 are counted, and the HashSet removes duplicates.
    // For example, [3, 3, 2.5, "4", -1] counts as one day.
    for (int i = 0; source != null && i < source.length(); i++) {
      if (source.opt(i) instanceof Number) {
        double value = ((Number) source.opt(i)).doubleValue();
        if (value > 0 && value <= 1_000_000 && value == Math.floor(value)) days.add((long) value);
      }
    }
    // The recorded verse count is clamped to 0..6236 before it is shown.
    int ayahs = Math.max(0, Math.min(6236, progress.optInt("hifzAyahs", 0)));
    text(c, v, "w_x_left", Prayer.num(ayahs, l), l.primary);
    text(c, v, "w_x_leftlabel", tr(l, "آية مسجلة", "Recorded verses"), l.secondary);
    text(c, v, "w_x_right", Prayer.num(days.size(), l), l.primary);
    text(c, v, "w_x_rightlabel", tr(l, "يوم مسجل", "Recorded days"), l.secondary);
    text(c, v, "w_x_body", tr(l, "من سجل الحفظ في التطبيق", "From the app’s memorization record"), l.secondary);
    text(c, v, "w_x_footer", WData.dayKey(t), l.accent);
    return v;
  }

  static RemoteViews clock(Context c, Look l, Bundle o, JSONObject cfg, long t) {
    Object[] selected = Content.dhikr(c, Content.setKey(cfg.optString("adhkar", "auto"), t), t, 0);
    JSONObject item = selected == null ? null : (JSONObject) selected[0];
    RemoteViews v = base(c, l, "clock", o,
        tr(l, "الساعة والذكر", "Clock and dhikr"), fullDhikr(c, "clock", item), 320, 160);
    v.setTextColor(R.id.w_x_value, l.primary);
    String clockFormat = Prayer.uses24h(c, l.settings) ? "HH:mm" : "h:mm a";
    if (Render.show("seconds")) clockFormat = Prayer.uses24h(c, l.settings) ? "HH:mm:ss" : "h:mm:ss a";
    // The same pattern is given to both the 12-hour and 24-hour setters, so the choice made from
    // Prayer.uses24h applies whatever the system setting is.
    v.setCharSequence(R.id.w_x_value, "setFormat12Hour", clockFormat);
    v.setCharSequence(R.id.w_x_value, "setFormat24Hour", clockFormat);
    int[] clockSize = Render.sizeDp(o, 320, 160);
    // The size is the usable width divided by an estimated character count: 7.3 with seconds, 5.8
    // without. It is then clamped between 14 and 38×K sp, so a 320dp width gives 292/5.8 ≈ 50.3
    // before the upper cap applies.
    v.setTextViewTextSize(R.id.w_x_value, TypedValue.COMPLEX_UNIT_SP,
        Math.max(14, Math.min(38 * Render.K, (clockSize[0] - 28) / (Render.show("seconds") ? 7.3f : 5.8f))));
    text(c, v, "w_x_date", Prayer.weekday(l, t) + " · " + Prayer.hijriLine(l, t), l.secondary);
    String body = item == null ? tr(l, "افتح الأذكار", "Open adhkar")
        : LocalData.display(c, "clock", item.optString("t"));
    text(c, v, "w_x_body", body, l.primary);
    int[] s = Render.sizeDp(o, 320, 160);
    // The dhikr body may use up to 5 lines. If it was cut, the footer invites the user to open the
    // full text through the link built by fullDhikr.
    boolean cut = WidgetText.fit(c, v, R.id.w_x_body, R.id.w_root, body, 15 * Render.K,
        s[0] - 28, s[1] - 108, 5, l.arabic);
    text(c, v, "w_x_footer", cut ? tr(l, "افتح النص الكامل", "Open full text") : "", l.accent);
    return v;
  }

}
