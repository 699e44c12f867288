/*
 * Drives the tasbih and dhikr widget providers through Robolectric's AppWidgetManager shadow and
 * broadcasts, then checks the rendered faces, the JSON that WData stores, and what the page reads
 * back through Host.data bridge calls. send chooses the receiver class from the action name and
 * runs Host.idle before the test reads any state. The tests cover taps being counted and handed
 * over once, page pushes merging with queued taps, rounds wrapping or stopping at the target, the
 * daily total resetting, and the dhikr card stack with its step and open paths.
 */
package app.torvelix.fawz.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import app.torvelix.fawz.Host;
import app.torvelix.fawz.MainActivity;
import app.torvelix.fawz.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Tasbih taps on the widget handed to the page, and the dhikr card stack, next and go. */
@RunWith(RobolectricTestRunner.class)
public class TasbihDhikrTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow lets the tests create widget ids bound to a provider and layout, and then read
     * the view that the provider last pushed for an id.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private JSONObject tasbih() {
        return WData.json(app, "tasbih");
    }

    private void send(String action, int id) {
        // Actions containing "TASBIH" go to the tasbih provider and all others to the dhikr
        // provider.
        Class<?> to = action.contains("TASBIH") ? Widgets.Tasbih.class : Widgets.Dhikr.class;
        app.sendBroadcast(new Intent(app, to).setAction(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        Host.idle();
    }

    @Test
    public void widgetTapsAreCountedAndHandedToThePageOnce() throws Exception {
        Host.launch();
        int id = widgets.createWidget(Widgets.Tasbih.class, R.layout.w_tasbih_small_ltr);
        for (int i = 0; i < 3; i++) {
            // Clicking w_root on the small face fires its pending intent, and each click is idled
            // so the taps are processed one by one.
            widgets.getViewFor(id).findViewById(R.id.w_root).performClick();   // the small face's canvas counts
            Host.idle();
        }
        assertEquals("3", text(widgets.getViewFor(id), R.id.w_count));
        // TASBIH_NEXT moves the selection from p0 to p1, which the face shows as that item's
        // phrase.
        send(Widgets.ACTION_TASBIH_NEXT, id);
        assertEquals("الحمد لله", text(widgets.getViewFor(id), R.id.w_phrase));
        String day = WData.adhkarKey(System.currentTimeMillis());
        // takeTasbihTaps returns the taps queued per adhkar day key and item, here 3 for p0, along
        // with the selection p1.
        JSONObject got = Host.data("FawzIslam", "takeTasbihTaps", null);
        assertEquals(3, got.getJSONObject("taps").getJSONObject(day).getInt("p0"));
        assertEquals("p1", got.getString("sel"));
        // A second take returns an empty tap map and no "sel", so the page receives each tap only
        // once.
        got = Host.data("FawzIslam", "takeTasbihTaps", null);
        assertEquals(0, got.getJSONObject("taps").length());
        assertFalse(got.has("sel"));
    }

    @Test
    public void aPagePushWithoutCountersKeepsTheWidgetCount() throws Exception {
        Host.launch();
        int id = widgets.createWidget(Widgets.Tasbih.class, R.layout.w_tasbih_small_ltr);
        for (int i = 0; i < 3; i++) send(Widgets.ACTION_TASBIH_TAP, id);
        // The page changes only its selection; the taps are still queued.
        Host.data("FawzIslam", "setWidgetData", "{\"tasbih\":{\"sel\":\"p0\"}}");
        // Neither of these pushes carries "cur" or "today", so the widget's counts of 3 must
        // survive them.
        Host.data("FawzIslam", "setWidgetData", "{\"tasbih\":{\"cont\":true}}");
        assertEquals("[3,0]", tasbih().getJSONObject("cur").getJSONArray("p0").toString());
        assertEquals(3, tasbih().getJSONObject("today").getInt("p0"));
        assertEquals("3", text(widgets.getViewFor(id), R.id.w_count));
        // The page's own counters (which lack the queued taps) get them replayed on top.
        Host.data("FawzIslam", "setWidgetData",
                "{\"tasbih\":{\"cur\":{\"p0\":{\"c\":10,\"r\":0}},\"today\":{\"p0\":10}}}");
        // The page's pushed count of 10 gets the 3 still-queued taps replayed on top, giving 13
        // for both cur and today, while the queue itself keeps its 3 for the next take.
        assertEquals("[13,0]", tasbih().getJSONObject("cur").getJSONArray("p0").toString());
        assertEquals(13, tasbih().getJSONObject("today").getInt("p0"));
        assertEquals(3, Host.data("FawzIslam", "takeTasbihTaps", null).getJSONObject("taps")
                .getJSONObject(WData.adhkarKey(System.currentTimeMillis())).getInt("p0"));
    }

    @Test
    public void tapsWrapIntoRoundsOrStopAtTheTarget() throws Exception {
        // "cont" is absent here, and the four taps against a target of 3 wrap into a second round,
        // leaving cur as [count 1, round 1].
        WData.put(app, "tasbih", new JSONObject("{\"items\":[{\"id\":\"a\",\"t\":\"x\",\"target\":3}],\"sel\":\"a\"}"));
        for (int i = 0; i < 4; i++) WData.tasbihTap(app);
        assertEquals("[1,1]", tasbih().getJSONObject("cur").getJSONArray("a").toString());
        // With "cont" false the count stops at the target, so cur stays [3,0] and only 3 taps are
        // queued as pending, because the fourth is not counted.
        WData.put(app, "tasbih", new JSONObject("{\"items\":[{\"id\":\"a\",\"t\":\"x\",\"target\":3}],\"sel\":\"a\",\"cont\":false}"));
        for (int i = 0; i < 4; i++) WData.tasbihTap(app);
        JSONObject t = tasbih();
        assertEquals("[3,0]", t.getJSONObject("cur").getJSONArray("a").toString());
        assertEquals(3, t.getJSONObject("pending").getJSONObject(WData.adhkarKey(System.currentTimeMillis())).getInt("a"));
    }

    @Test
    public void todaysTotalStartsAgainOnANewDay() throws Exception {
        long now = System.currentTimeMillis();
        // The stored todayKey is an old date, so todayTotal ignores the stale today map and reads
        // 0.
        WData.put(app, "tasbih", new JSONObject("{\"todayKey\":\"2000-01-01\",\"today\":{\"p0\":5,\"p1\":2},"
                + "\"pending\":{\"2000-1-1\":{\"p0\":4}}}"));
        assertEquals(0, WData.todayTotal(tasbih(), now));
        // The first tap on the new day resets today to the current dayKey, and its only entry is
        // this tap.
        WData.tasbihTap(app);
        JSONObject t = tasbih();
        assertEquals(WData.dayKey(now), t.getString("todayKey"));
        assertEquals("{\"p0\":1}", t.getJSONObject("today").toString());
        // Replayed onto the page's counters, yesterday's queued taps count on the item but not today.
        t.put("cur", new JSONObject()).put("today", new JSONObject());
        // cur for p0 becomes 5, the 4 taps pending from 2000-1-1 plus today's 1 tap, but today
        // counts only the 1 tap whose day key is today.
        WData.replayPending(t, true, true);
        assertEquals(1, t.getJSONObject("today").getInt("p0"));
        assertEquals("[5,0]", t.getJSONObject("cur").getJSONArray("p0").toString());
    }

    @Test
    public void dhikrStackShowsTheSetsCardsAndNextAndGoStep() throws Exception {
        int id = widgets.createWidget(Widgets.Dhikr.class, R.layout.w_dhikr_ltr);
        // The config is stored before the NEXT broadcast, so the face that broadcast redraws uses
        // the morning set in English.
        WData.put(app, "cfg_" + id, new JSONObject("{\"adhkar\":\"morning\",\"language\":\"en\"}"));
        send(Widgets.ACTION_DHIKR_NEXT, id);
        assertEquals(1, WData.sp(app).getInt("dhikrStep", 0));
        View face = widgets.getViewFor(id);
        assertEquals("Morning adhkar", text(face, R.id.w_title));
        assertNotNull(face.findViewById(R.id.w_stack));

        Intent adapter = new Intent(app, DhikrService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The factory is obtained as a launcher would get it, through the service's
        // onGetViewFactory with the widget id, and onDataSetChanged loads the cards before they
        // are counted.
        RemoteViewsService.RemoteViewsFactory cards = Robolectric.buildService(DhikrService.class, adapter)
                .create().get().onGetViewFactory(adapter);
        cards.onDataSetChanged();
        int n = Content.dhikrList(app, "m").length();
        assertEquals(n, cards.getCount());
        View last = cards.getViewAt(n - 1).apply(app, new FrameLayout(app));
        // For n cards the last card's counter reads "n/n".
        assertEquals(n + "/" + n, text(last, R.id.w_counter));
        assertTrue(text(last, R.id.w_body).length() > 0);

        // A card's tap goes to the next card; from the last one that is the first.
        send(Widgets.ACTION_DHIKR_GO, 0);
        // A GO broadcast sent to widget id 0 with no card index leaves the stored step at the 1
        // set by the earlier NEXT.
        assertEquals(1, WData.sp(app).getInt("dhikrStep", 0));
        app.sendBroadcast(new Intent(app, Widgets.Dhikr.class).setAction(Widgets.ACTION_DHIKR_GO)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(Widgets.EXTRA_DHIKR_GO, n - 1));
        Host.idle();
        long now = System.currentTimeMillis();
        // With index n - 1 the step now selects the last card, so the NEXT that follows wraps to
        // card 0.
        assertEquals(n - 1, (int) Content.dhikr(app, "m", now, WData.sp(app).getInt("dhikrStep", 0))[1]);
        send(Widgets.ACTION_DHIKR_NEXT, id);
        assertEquals(0, (int) Content.dhikr(app, "m", now, WData.sp(app).getInt("dhikrStep", 0))[1]);
    }

    @Test
    public void aCutCardOpensTheDhikrScreenAtThatCard() {
        JSONObject first = Content.dhikrList(app, "m").optJSONObject(0);
        // With EXTRA_DHIKR_OPEN the broadcast carries the first card's ci and zi and starts an
        // activity instead of changing the step.
        app.sendBroadcast(new Intent(app, Widgets.Dhikr.class).setAction(Widgets.ACTION_DHIKR_GO)
                .putExtra(Widgets.EXTRA_DHIKR_OPEN, true).putExtra("ci", first.optInt("ci")).putExtra("zi", first.optInt("zi")));
        Host.idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("app.torvelix.fawz.WIDGET_OPEN", open.getAction());
        // The path opens the full dhikr view at the card given by the ci and zi query values.
        assertEquals("/islam/widgets/?kind=dhikr&full=1&ci=" + first.optInt("ci") + "&zi=" + first.optInt("zi"),
                open.getStringExtra("fawzPath"));
    }
}
