/*
 * Collects every generated layout resource whose name starts with "w_", and for each one queues on
 * a RemoteViews the calls that every CALLS row whose pattern matches the name prescribes. It then
 * inflates the result and checks that each targeted id exists, nested inside its named parent
 * where the spec says so. It also checks that the text sizes WSizes.BASE_SIZES records for the
 * layout equal the sizes of the inflated TextViews. id turns a name into a resource id, call turns
 * a call kind into RemoteViews actions, and the single test joins them.
 */
package app.torvelix.fawz.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.torvelix.fawz.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every widget layout inflates through RemoteViews, and the views the renderers act on are there
 * with a class that takes those calls (a wrong class is "Can't load widget" on the launcher).
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /** Layout name pattern, the call the renderers make, the ids it is made on ("a>b": b inside a). */
    private static final String[][] CALLS = {
        {"w_(?!board|dhikr_item|sc_)\\w+", "bitmap", "w_bg"},
        {"w_(?!board|dhikr_item|sc_four|sc_grid)\\w+", "view", "w_root"},
        {"w_next_\\w+", "bitmap", "w_arc"},
        {"w_(tasbih|quran)_\\w+", "bitmap", "w_ring"},
        {"w_streak_\\w+", "bitmap", "w_dots"},
        {"w_readinggoal_\\w+", "bitmap", "w_x_ring"},
        {"w_(next_\\w+|day_large|min_list_large(_sh)?)_(ltr|rtl)", "chrono", "w_count"},
        {"w_fast_\\w+", "chrono", "w_x_count"},
        {"w_clock_\\w+", "clock", "w_x_value"},
        {"w_board_\\w+", "chrono", "w_board_adhan w_board_iq"},
        {"w_board_(ar|latin)_ltr", "bitmap", "w_board_bg"},
        {"w_board_(ar|latin)_ltr", "clock", "w_board_clock"},
        {"w_board_(ar|latin)_ltr", "view", "android:id/background w_board_iq_col>w_board_iq"},
        {"w_dhikr_(ltr|rtl)", "stack", "w_stack"},
        {"w_dhikr_item_\\w+", "tint", "w_card"},
        {"w_dhikr_item_\\w+", "view", "w_item>w_ref w_item>w_next"},
        {"w_tasbih_medium_\\w+", "view", "w_tap"},
        {"w_quran_\\w+", "text", "w_line"},
        {"w_(next_large|day_large|prayercalendar)_\\w+", "view", "w_r1>w_r1_name w_r1>w_r1_time"},
        {"w_day_medium_\\w+", "view", "w_c1>w_c1_name w_c5>w_c5_time"},
        {"w_min_list_\\w+", "view", "w_m5>w_m5_name w_m5>w_m5_ap"},
        {"w_sc_\\w+", "image", "w_bg w_t0_ic"},
        {"w_sc_four_\\w+", "image", "w_t3_ic"},
        {"w_sc_grid_\\w+", "image", "w_t7_ic"},
        {"w_sc_(four|grid)_\\w+", "view", "w_t0>w_t0_ic w_t3>w_t3_ic"},
        {"w_sc_grid_\\w+", "view", "w_sc_r3>w_t7 w_t7>w_t7_name"},
    };

    /**
     * The Robolectric application supplies both the resources for id lookups and the package name
     * that RemoteViews inflates from.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A tiny bitmap is enough, because only the view's acceptance of setImageViewBitmap is under
     * test, not what it draws.
     */
    private final Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

    /**
     * A name such as "android:id/background" carries its own package, so the package argument is
     * null, and every other name resolves in the app's package.
     */
    private int id(String name) {
        return context.getResources().getIdentifier(name, "id",
                name.startsWith("android:") ? null : context.getPackageName());
    }

    /**
     * Each kind issues the same RemoteViews methods a renderer would, and these are reflective
     * calls replayed at apply time. "view" falls to default, so its ids are only recorded for the
     * existence and nesting checks.
     */
    private void call(RemoteViews rv, String what, int id) {
        switch (what) {
            case "bitmap": rv.setImageViewBitmap(id, bitmap); break;
            case "image": rv.setImageViewResource(id, R.drawable.fawz_sc_quran); break;
            case "tint": rv.setInt(id, "setColorFilter", 0xFF2E6B5E); break;
            // The chronometer is given base 0, no format and running, then switched to counting
            // down, as the countdown faces use it.
            case "chrono": rv.setChronometer(id, 0, null, true); rv.setChronometerCountDown(id, true); break;
            case "clock": rv.setCharSequence(id, "setFormat12Hour", "h:mm a"); rv.setCharSequence(id, "setFormat24Hour", "HH:mm"); break;
            case "stack": rv.setDisplayedChild(id, 0); rv.setEmptyView(id, R.id.w_empty); break;
            case "text": rv.setTextViewText(id, "2:255"); break;
            default: break;
        }
    }

    /**
     * The 98 pins the number of "w_" layouts, so adding or removing a widget layout without
     * revisiting CALLS and WSizes fails here first.
     */
    @Test
    public void everyLayoutTakesTheRenderersCallsAndDeclaresWSizesBases() throws Exception {
        List<String> names = new ArrayList<>();
        for (Field f : R.layout.class.getFields()) if (f.getName().startsWith("w_")) names.add(f.getName());
        assertEquals(98, names.size());
        for (String name : names) {
            // The R.layout field's static int value is the layout resource id that both
            // RemoteViews and BASE_SIZES are keyed by.
            int layout = R.layout.class.getField(name).getInt(null);
            RemoteViews rv = new RemoteViews(context.getPackageName(), layout);
            List<String> views = new ArrayList<>();
            for (String[] c : CALLS) {
                if (!name.matches(c[0])) continue;
                // Each space-separated spec is both recorded and acted on, and the call goes to
                // its last segment, so "w_item>w_ref" calls on w_ref.
                for (String spec : c[2].split(" ")) {
                    views.add(spec);
                    String[] p = spec.split(">");
                    call(rv, c[1], id(p[p.length - 1]));
                }
            }
            // apply inflates the layout and replays the queued actions, so a view whose class
            // lacks the called method makes this line throw.
            View root = rv.apply(context, new FrameLayout(context));
            for (String spec : views) {
                String[] p = spec.split(">");
                View v = root.findViewById(id(p[p.length - 1]));
                assertNotNull(name + " has no " + spec, v);
                // For a two-part spec the child is looked up again from inside the parent, which
                // fails if it exists elsewhere in the tree but not under that parent.
                if (p.length == 2) assertNotNull(name + ": " + spec, root.findViewById(id(p[0])).findViewById(v.getId()));
            }
            // Entries come in pairs of view id and size in tenths of sp. For example 140 becomes
            // 14 sp, which is converted to pixels with the display metrics and compared within
            // 0.01 px.
            int[] sizes = WSizes.BASE_SIZES.get(layout);
            for (int i = 0; sizes != null && i < sizes.length; i += 2) {
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizes[i + 1] / 10f,
                        context.getResources().getDisplayMetrics());
                assertEquals(name + " text size", px, ((TextView) root.findViewById(sizes[i])).getTextSize(), 0.01f);
            }
            // Only layouts named w_sc_four may lack a BASE_SIZES entry, and every other layout
            // must declare one.
            assertTrue(name, sizes != null || name.startsWith("w_sc_four"));
        }
    }
}
