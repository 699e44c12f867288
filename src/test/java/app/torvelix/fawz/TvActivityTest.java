/*
 * Launches TvActivity as the TV launcher would and checks that this leaves the FawzDream screen
 * saver component enabled. It then clicks each of the three buttons in order. For each click it
 * takes the MainActivity intent that was started, launches it through Host and checks which page
 * the WebView loaded.
 */
package app.torvelix.fawz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import app.torvelix.fawz.dream.FawzDream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The TV launcher screen opens MainActivity on the Quran, Adhkar or Settings page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvActivityTest {
    @Test
    public void tvButtonsOpenTheQuranAdhkarAndSettingsPages() {
        TvActivity tv = Robolectric.buildActivity(TvActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)).setup().get();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            tv.getPackageManager().getComponentEnabledSetting(new ComponentName(tv, FawzDream.class)));
        // The content root's first child is the screen layout. Its second child holds the buttons,
        // in the same order as the pages array.
        ViewGroup root = (ViewGroup) ((ViewGroup) tv.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup buttons = (ViewGroup) root.getChildAt(1);
        assertTrue(buttons.getChildAt(0).isFocused());
        String[] pages = {"quran", "adhkar", "settings"};
        for (int i = 0; i < 3; i++) {
            buttons.getChildAt(i).performClick();
            // Reading the next started intent right after each click pairs that intent with the
            // button just clicked.
            Intent open = shadowOf(tv).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("https://localhost/islam/" + pages[i] + "/",
                shadowOf(Host.launch(open).get().getBridge().getWebView()).getLastLoadedUrl());
        }
    }
}
