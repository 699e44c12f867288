/*
 * Runs WidgetConfigActivity through Robolectric with a configure intent and checks its two paths.
 * The first open for a freshly bound id finishes at once with RESULT_OK and draws the widget with
 * its default Arabic hint. A later open stays up until Save, then stores the chosen language and
 * theme under "cfg_<id>" and redraws the widget in that language. It also covers cancelling when
 * no widget id is given, and the page's pinWidget bridge call, which reports UNAVAILABLE before it
 * validates the kind.
 */
package app.torvelix.fawz.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.torvelix.fawz.Host;
import app.torvelix.fawz.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widget's configure screen stores its choices and re-draws the widget; the page's pinWidget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private Activity configure(int id) {
        return Robolectric.buildActivity(WidgetConfigActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
                .setup().get();
    }

    /** Clicks the view showing this text. */
    private static boolean click(View v, String label) {
        // Searches depth-first and clicks the first TextView whose text equals the label, and it
        // returns false when none matches, so the caller can assert that the label was on screen.
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v.performClick();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (click(((ViewGroup) v).getChildAt(i), label)) return true;
        }
        return false;
    }

    /**
     * Reads the hint text from the view the provider last pushed for this id, which shows which
     * language the redraw used.
     */
    private String hint(int id) {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.w_hint)).getText().toString();
    }

    @Test
    public void placementDrawsAtOnceAndReconfigureStoresTheChoicesAndRedraws() throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, Widgets.Tasbih.class);
        // Registering provider info for id 5 is what lets the configure screen resolve which
        // widget it is configuring.
        widgets.putWidgetInfo(5, info);   // the launcher has bound the id and opens the configure screen
        Activity placed = configure(5);
        assertTrue(placed.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(placed).getResultCode());
        assertEquals("اضغط للتسبيح", hint(5));

        // Because id 5 was already configured once, this open keeps the screen showing instead of
        // finishing.
        Activity again = configure(5);
        assertFalse(again.isFinishing());
        View ui = again.getWindow().getDecorView();
        assertTrue(click(ui, "English"));
        // The labels are the on-screen Arabic and English texts, and Save both stores the choices
        // and finishes the screen.
        assertTrue(click(ui, "داكن"));
        assertTrue(click(ui, "حفظ"));
        assertTrue(again.isFinishing());
        JSONObject cfg = WData.json(app, "cfg_5");
        assertEquals("en", cfg.getString("language"));
        assertEquals("dark", cfg.getString("theme"));
        assertEquals("Tap to count", hint(5));
    }

    @Test
    public void withoutAWidgetIdTheScreenCancels() {
        // An intent with no widget id makes the screen finish with RESULT_CANCELED.
        Activity a = Robolectric.buildActivity(WidgetConfigActivity.class, new Intent()).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void pageAsksTheLauncherToPinAWidget() throws Exception {
        Host.launch();
        widgets.setRequestPinAppWidgetSupported(true);
        assertTrue(Host.data("FawzIslam", "pinWidget", "{\"kind\":\"dhikr\"}").getBoolean("requested"));
        // Each successful pin request for a kind leaves exactly one id bound to that kind's
        // provider.
        assertEquals(1, Widgets.ids(app, Widgets.Dhikr.class).length);
        assertTrue(Host.data("FawzIslam", "pinWidget", "{\"kind\":\"shortcuts\"}").getBoolean("requested"));
        assertEquals(1, Widgets.ids(app, Widgets.ShortcutsWidget.class).length);
    }

    @Test
    public void pinWidgetRejectsUnsupportedLaunchersFirstThenUnknownKinds() throws Exception {
        Host.launch();
        widgets.setRequestPinAppWidgetSupported(false);
        // With pinning unsupported, the unknown kind still yields UNAVAILABLE, which shows the
        // launcher check runs before the kind is validated.
        assertEquals("UNAVAILABLE", Host.call("FawzIslam", "pinWidget", "{\"kind\":\"nope\"}")
                .getJSONObject("error").getString("code"));
        widgets.setRequestPinAppWidgetSupported(true);
        assertEquals("INVALID_REQUEST", Host.call("FawzIslam", "pinWidget", "{\"kind\":\"nope\"}")
                .getJSONObject("error").getString("code"));
        // A rejected request binds no widget.
        assertEquals(0, Widgets.ids(app, Widgets.NextPrayer.class).length);
    }
}
