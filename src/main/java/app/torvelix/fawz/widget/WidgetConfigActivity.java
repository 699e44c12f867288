/*
 * Shows a settings screen for one home-screen widget and previews it live. onCreate reads the
 * widget id and kind, loads that widget's config object, builds the UI and draws the first
 * preview. Each chip tap writes one key into the shared config object, repaints that chip row and
 * rebuilds the preview through refresh, which renders the same RemoteViews the launcher receives.
 * Nothing is persisted until Save, which stores the config, redraws the real widget, reschedules
 * updates and finishes.
 */
package app.torvelix.fawz.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Per-widget customisation with a live preview. The preview builds the real
 * widget layout by applying the same RemoteViews the launcher gets inside
 * this process.
 */
public class WidgetConfigActivity extends Activity {

    /**
     * Stays invalid when the launching intent carries no id, and onCreate then finishes at once.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Fallback kind, kept when neither the provider class nor the intent extra yields one.
     */
    private String kind = "next";
    /**
     * In-memory config that chips edit; only the Save button writes it out, so leaving any other
     * way discards the edits.
     */
    private JSONObject cfg = new JSONObject();
    /**
     * Chooses the label language and the layout direction of the whole column.
     */
    private boolean ar = true;
    private FrameLayout preview;
    /**
     * Stays null for minimal kinds, which get no picture section, so refresh has to null-check it.
     */
    private LinearLayout pictureRow;
    /**
     * Fill shared by the Save button and the selected chips.
     */
    private final int green = 0xFF0D4A37;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Extras can be null, in which case widgetId keeps its invalid default.
        Bundle ex = getIntent().getExtras();
        if (ex != null) widgetId = ex.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // Finishing before any setResult leaves the platform default, cancelled, as the host's
        // answer.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }
        // Setting OK this early means every later finish reports success for this id, including
        // the early exit below and a back press.
        setResult(RESULT_OK, new Intent().putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // Skip the dialog when Widgets reports the widget as added just now.
        if (Widgets.addedNow(this, widgetId)) { finish(); return; }
        // The app's own page background, light or dark.
        boolean night = nightUi();
        // Uses the same two colours as bg(), so the window behind the scroll view matches the
        // page.
        getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(
                night ? 0xFF0B0F0D : 0xFFF4F3EE));
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this)
                .getAppWidgetInfo(widgetId);
        // Without provider info the kind rides in the add-intent extra.
        if (info != null && info.provider != null) {
            // Any lookup or mapping failure is swallowed and kind keeps its default.
            try { kind = Widgets.kindOf(Class.forName(
                    info.provider.getClassName())); } catch (Exception ignored) {}
        } else if (getIntent().getStringExtra("fawzKind") != null) {
            kind = getIntent().getStringExtra("fawzKind");
        }
        // Loaded before buildUi because the chips are painted from this object as they are
        // created.
        cfg = Widgets.config(this, widgetId);
        ar = WData.settings(this).arabic();
        // buildUi must run before refresh, since refresh draws into preview and toggles
        // pictureRow, both created there.
        setContentView(buildUi());
        refresh();
    }

    /**
     * Scales by screen density and rounds; at density 2.0, dp(16) gives 32 px.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics()));
    }
    /**
     * Re-reads the configuration on each call, so fg and bg follow the current night mode.
     */
    private boolean nightUi() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
    private int fg() { return nightUi() ? 0xFFF2F2EE : 0xFF16241E; }
    private int bg() { return nightUi() ? 0xFF0B0F0D : 0xFFF4F3EE; }

    private View buildUi() {
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(bg());
        sv.setFitsSystemWindows(true);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(16), dp(20), dp(16), dp(24));
        col.setLayoutDirection(ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        sv.addView(col);

        TextView title = text(ar ? "تخصيص الودجة" : "Customise widget", 22, true);
        col.addView(title);
        TextView note = text(ar
                ? "«كما في التطبيق» يتبع ما تختاره في الإعدادات › الودجات."
                : "\"As in the app\" follows Settings › Widgets in Al Mutawwa.", 13, false);
        note.setAlpha(0.7f);
        col.addView(note);

        // The 200 dp height is only a placeholder; refresh replaces it with the preview height
        // plus 8 dp.
        preview = new FrameLayout(this);
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(200));
        pl.topMargin = dp(16);
        pl.bottomMargin = dp(8);
        col.addView(preview, pl);

        // Kind-specific options first.
        if ("dhikr".equals(kind))
            section(col, ar ? "الأذكار" : "Adhkar", "adhkar", opts(
                    "auto", ar ? "حسب الوقت" : "By time",
                    "morning", ar ? "الصباح" : "Morning",
                    "evening", ar ? "المساء" : "Evening",
                    "sleep", ar ? "النوم" : "Sleep",
                    "prayer", ar ? "بعد الصلاة" : "After prayer"), "auto");
        // Kinds handled by ExtraRender get a link into the app's editor, since their content is
        // not set on this screen.
        if (ExtraRender.supports(kind)) {
            // These widgets' content is chosen inside the app.
            TextView go = text(ar ? "اختيار المحتوى والسجل اليومي في التطبيق"
                    : "Choose content and daily records in the app", 15, true);
            go.setPadding(0, dp(12), 0, dp(12));
            go.setOnClickListener(v -> startActivity(Render.openIntent(this,
                    ExtraRender.edit(kind))));
            col.addView(go);
        }

        // Minimal kinds offer an appearance mode in place of the style and picture sections;
        // occasion gets both its own section and the mode section.
        boolean minimal = isMinimal();
        if ("occasion".equals(kind))
            section(col, ar ? "المناسبة" : "Occasion", "occasion", opts(
                    "auto", ar ? "الأقرب" : "Nearest",
                    "ramadan", ar ? "رمضان" : "Ramadan",
                    "fitr", ar ? "عيد الفطر" : "Eid al-Fitr",
                    "arafah", ar ? "يوم عرفة" : "Arafah",
                    "adha", ar ? "عيد الأضحى" : "Eid al-Adha",
                    "newYear", ar ? "رأس السنة الهجرية" : "New Year",
                    "ashura", ar ? "عاشوراء" : "Ashura",
                    "white", ar ? "الأيام البيض" : "White days",
                    "monThu", ar ? "الاثنين والخميس" : "Mon / Thu"), "auto");
        // Minimal tiles pick an appearance mode instead of a style and picture.
        if (minimal)
            section(col, ar ? "المظهر" : "Appearance", "mode", opts(
                    "auto", ar ? "حسب النظام" : "Automatic",
                    "dark", ar ? "داكن" : "Dark",
                    "light", ar ? "فاتح" : "Light",
                    "clear", ar ? "شفاف" : "Clear",
                    "blur", ar ? "ضبابي" : "Frosted",
                    "tint", ar ? "ملوّن" : "Tinted"), "auto");

        if (!minimal) section(col, ar ? "النمط" : "Style", "theme", opts(
                "app", ar ? "كما في التطبيق" : "As in the app",
                "green", ar ? "بطاقة خضراء" : "Green card",
                "light", ar ? "فاتح" : "Light",
                "dark", ar ? "داكن" : "Dark",
                "gold", ar ? "ذهبي" : "Gold",
                "glass", ar ? "زجاجي" : "Glass",
                "image", ar ? "صورة" : "Picture"), "app");
        // Keeps the container so refresh can hide the picture chooser when no picture theme
        // applies.
        if (!minimal) pictureRow = section(col, ar ? "الصورة" : "Picture", "image", opts(
                "app", ar ? "كما في التطبيق" : "As in the app",
                "night", ar ? "سماء الليل" : "Night sky",
                "dunes", ar ? "كثبان" : "Dunes",
                "arabesque", ar ? "زخرفة" : "Arabesque",
                "dawn", ar ? "فجر" : "Dawn",
                "mosque", ar ? "مسجد عند الغروب" : "Mosque at dusk",
                "oasis", ar ? "واحة النخيل" : "Palm oasis",
                "lanterns", ar ? "فوانيس رمضان" : "Ramadan lanterns",
                "mountain", ar ? "جبال الحجاز" : "Hijaz mountains",
                "sea", ar ? "بحر الليل" : "Night sea",
                "zellige", ar ? "زليج" : "Zellige tiles",
                "photo", ar ? "صورتي" : "My photo"), "app");

        section(col, ar ? "لون التمييز" : "Accent", "accent", opts(
                "app", ar ? "كما في التطبيق" : "As in the app",
                "gold", ar ? "ذهبي" : "Gold",
                "mint", ar ? "نعناعي" : "Mint",
                "sky", ar ? "سماوي" : "Sky",
                "rose", ar ? "وردي" : "Rose",
                "lavender", ar ? "بنفسجي" : "Lavender",
                "sand", ar ? "رملي" : "Sand",
                "white", ar ? "أبيض" : "White"), "app");

        section(col, ar ? "حجم الخط" : "Text size", "textSize", opts(
                "s", ar ? "صغير" : "Small", "m", ar ? "عادي" : "Normal",
                "l", ar ? "كبير" : "Large", "xl", ar ? "كبير جدًا" : "Extra large"), "m");

        section(col, ar ? "الأرقام" : "Digits", "digits", opts(
                "app", ar ? "كما في التطبيق" : "As in the app",
                "latin", "123", "arabic", "١٢٣"), "app");

        section(col, ar ? "اللغة" : "Language", "language", opts(
                "app", ar ? "كما في التطبيق" : "As in the app",
                "ar", "العربية", "en", "English"), "app");

        TextView save = text(ar ? "حفظ" : "Save", 17, true);
        save.setGravity(Gravity.CENTER);
        save.setTextColor(0xFFFFFFFF);
        android.graphics.drawable.GradientDrawable sb =
                new android.graphics.drawable.GradientDrawable();
        sb.setColor(green);
        sb.setCornerRadius(dp(14));
        save.setBackground(sb);
        save.setPadding(0, dp(14), 0, dp(14));
        LinearLayout.LayoutParams spar = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spar.topMargin = dp(20);
        col.addView(save, spar);
        // Order matters: the config is stored under the widget's key first, so the redraw and the
        // scheduled updates that follow can use the new choices.
        save.setOnClickListener(v -> {
            WData.put(this, "cfg_" + widgetId, cfg);
            Widgets.draw(this, AppWidgetManager.getInstance(this),
                    kind, widgetId);
            Widgets.schedule(this);
            finish();
        });
        return sv;
    }

    private TextView text(String s, float sp, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(fg());
        if (bold) t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        return t;
    }

    /**
     * Turns a flat key, label, key, label list into rows; an odd count drops the last item, so 5
     * arguments give 2 rows.
     */
    private String[][] opts(String... kv) {
        String[][] out = new String[kv.length / 2][2];
        for (int i = 0; i < out.length; i++) { out[i][0] = kv[i * 2]; out[i][1] = kv[i * 2 + 1]; }
        return out;
    }

    /** A labelled chip group; returns its container so it can be hidden. */
    private LinearLayout section(LinearLayout col, String label, String key,
                                 String[][] options, String def) {
        // Builds a label above a horizontally scrolling row of chips, one per option, and adds the
        // whole box to the column.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView l = text(label, 14, true);
        l.setPadding(0, dp(14), 0, dp(6));
        box.addView(l);
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        hs.addView(row);
        box.addView(hs);
        for (String[] o : options) {
            TextView chip = text(o[1], 14, false);
            chip.setPadding(dp(14), dp(8), dp(14), dp(8));
            // The tag holds the stored value, which paintChips compares against the config.
            chip.setTag(o[0]);
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cl.setMarginEnd(dp(8));
            row.addView(chip, cl);
            // Each listener captures its own key, value, row and default, so a tap only repaints
            // its own section.
            chip.setOnClickListener(v -> {
                // A failed put is ignored, leaving the previous value in place.
                try { cfg.put(key, o[0]); } catch (Exception ignored) {}
                paintChips(row, key, def);
                refresh();
            });
        }
        // The initial paint shows the saved choice, or the default when the key is absent.
        paintChips(row, key, def);
        col.addView(box);
        return box;
    }

    private void paintChips(LinearLayout row, String key, String def) {
        // A missing key counts as the default; with no "textSize" stored, "m" is used and the
        // Normal chip is highlighted.
        String cur = cfg.optString(key, def);
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView chip = (TextView) row.getChildAt(i);
            boolean on = cur.equals(chip.getTag());
            android.graphics.drawable.GradientDrawable d =
                    new android.graphics.drawable.GradientDrawable();
            d.setCornerRadius(dp(20));
            if (on) d.setColor(green);
            else {
                d.setColor(0x00000000);
                // Keeps the text colour's RGB and replaces its alpha with 0x40, so unselected
                // chips get a faint outline in the text colour.
                d.setStroke(dp(1), (fg() & 0x00FFFFFF) | 0x40000000);
            }
            // The accent chips show their own colour.
            if ("accent".equals(key) && !"app".equals(chip.getTag())) {
                // Swatch colour comes from Look.bright for the chip's stored value; the "app" chip
                // gets no swatch.
                int sw = Look.bright(String.valueOf(chip.getTag()));
                chip.setCompoundDrawablePadding(dp(6));
                android.graphics.drawable.GradientDrawable dot =
                        new android.graphics.drawable.GradientDrawable();
                dot.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                dot.setColor(sw);
                dot.setStroke(dp(1), 0x33000000);
                dot.setSize(dp(14), dp(14));
                // A relative start drawable puts the swatch on the right when the layout is RTL.
                chip.setCompoundDrawablesRelativeWithIntrinsicBounds(dot, null, null, null);
            }
            chip.setBackground(d);
            // White text is readable on the green fill; unselected chips keep the page text
            // colour.
            chip.setTextColor(on ? 0xFFFFFFFF : fg());
        }
    }

    /** Rebuild the preview; the picture picker shows only when a picture theme applies. */
    private void refresh() {
        // Theme "app" defers to the app's own preference, which is why the check below reads the
        // app prefs as well.
        String theme = cfg.optString("theme", "app");
        // The picker shows for theme "image", or for "app" when the app's own theme is "image";
        // with "app" and an app theme of "dark" it is hidden.
        if (pictureRow != null) pictureRow.setVisibility(
                ("image".equals(theme) || ("app".equals(theme)
                        && "image".equals(WData.json(this, WData.K_PREFS).optString("theme"))))
                        ? View.VISIBLE : View.GONE);
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(this);
            // A copy, since the size options are overwritten below.
            Bundle opts = new Bundle(mgr.getAppWidgetOptions(widgetId));
            // Falls back to this kind's default size when the widget options supply none.
            int[] size = Render.sizeDp(opts,
                    defaultW(), defaultH());
            // An explicit preview size from the intent overrides the widget's own.
            int qw = getIntent().getIntExtra("fawzPreviewW", 0);
            int qh = getIntent().getIntExtra("fawzPreviewH", 0);
            // Both extras must be positive, so a single extra is ignored.
            if (qw > 0 && qh > 0) size = new int[]{qw, qh};
            // The chosen size is written into the width-min and height-max keys of the copy passed
            // to Render.build.
            opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, size[0]);
            opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, size[1]);
            // Rendered for the current moment, so each refresh shows time-dependent content as of
            // now.
            RemoteViews rv = Render.build(this, kind, widgetId, opts, cfg,
                    System.currentTimeMillis());
            // Clears the previous preview and shield before applying the new views.
            preview.removeAllViews();
            // Inflates the RemoteViews inside this activity, giving the same layout the launcher
            // would show.
            View v = rv.apply(this, preview);
            // dp to px, with the width clamped to the screen.
            int maxW = getResources().getDisplayMetrics().widthPixels - dp(32);
            int w = Math.min(maxW, dp(size[0]));
            int h = dp(size[1]);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h,
                    Gravity.CENTER);
            preview.addView(v, lp);
            // A transparent shield swallows taps on the preview.
            View shield = new View(this);
            shield.setClickable(true);
            preview.addView(shield, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ViewGroup.LayoutParams pl = preview.getLayoutParams();
            // The frame grows or shrinks to the preview height plus 8 dp, replacing the
            // placeholder height.
            pl.height = dp(8) + h;
            preview.setLayoutParams(pl);
        } catch (Throwable t) {
            android.util.Log.w("FawzWidgets", "preview failed", t);
        }
    }

    /**
     * These four kinds count as minimal tiles.
     */
    private boolean isMinimal() {
        return "mday".equals(kind) || "mnext".equals(kind) || "mdate".equals(kind)
                || "occasion".equals(kind);
    }
    /**
     * Listed kinds default to 320 dp wide, every other kind to 160 dp.
     */
    private int defaultW() {
        switch (kind) {
            case "monthcalendar": case "prayercalendar": case "clock": case "fast":
            case "board": case "routine": case "personal": case "day": case "hifz": return 320;
            case "ayah": case "hadith": case "dhikr": return 320;
            default: return 160;
        }
    }
    /**
     * Calendar and routine kinds default to 300 dp high, board and personal to 240, three more to
     * 200, every other kind to 160.
     */
    private int defaultH() {
        switch (kind) {
            case "monthcalendar": case "prayercalendar": case "routine": return 300;
            case "board": return 240;
            case "personal": return 240;
            case "readinggoal": case "names": case "wudu": return 200;
            default: return 160;
        }
    }
}
