/*
 * Supplies the rows of the dhikr list widget. On each onDataSetChanged, the factory reloads the
 * config, size, scale, card colour and selected dhikr list. getViewAt then renders each row from
 * that state through Render.dhikrCard.
 */
package app.torvelix.fawz.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.json.JSONArray;
import org.json.JSONObject;

public class DhikrService extends RemoteViewsService {
    @Override public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A missing widget id extra falls back to 0.
        return new Factory(getApplicationContext(), intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    static final class Factory implements RemoteViewsFactory {
        private final Context c; private final int id; private JSONArray list; private Look look;
        private float k = 1f; private int[] dp = { 320, 170 }; private int card;
        Factory(Context c, int id) { this.c = c; this.id = id; }
        @Override public void onCreate() {}
        @Override public void onDataSetChanged() {
            // Any failure here logs and empties the list, so getCount reports no rows.
            try {
                JSONObject cfg = KindPrefs.merge(c, "dhikr", Widgets.config(c, id));
                Bundle b = AppWidgetManager.getInstance(c).getAppWidgetOptions(id);
                // The scale is the user scale times the fit scale, clamped to 0.75–1.8.
                look = new Look(c, cfg); k = Math.max(.75f, Math.min(1.8f, Render.userScale(c, cfg) * Render.fitScale(b)));
                // Card height is the widget height less 30 dp, never below 80.
                int[] raw = Render.sizeDp(b, 320, 170); dp = new int[] { raw[0], Math.max(80, raw[1] - 30) };
                card = Render.cardColor(c, look);
                // The auto set is chosen from the time of this refresh, so it changes only when
                // the data set is refreshed again.
                list = Content.dhikrList(c, Content.setKey(cfg.optString("adhkar", "auto"), System.currentTimeMillis()));
            } catch (Throwable t) { Log.w("FawzWidgets", "dhikr cards", t); list = null; }
        }
        @Override public void onDestroy() { list = null; }
        @Override public int getCount() { return list == null ? 0 : list.length(); }
        @Override public RemoteViews getViewAt(int position) {
            // Returns null before a refresh has built look, and for positions outside the list.
            if (list == null || position < 0 || position >= list.length() || look == null) return null;
            JSONObject item = list.optJSONObject(position);
            return Render.dhikrCard(c, look, k, dp, item == null ? new JSONObject() : item,
                    position, list.length(), card);
        }
        @Override public RemoteViews getLoadingView() { return null; }
        @Override public int getViewTypeCount() { return 2; }
        /**
         * Ids equal positions and are reported as stable.
         */
        @Override public long getItemId(int position) { return position; }
        @Override public boolean hasStableIds() { return true; }
    }
}
