/*
 * Robolectric tests of how theme settings shape the UI: light, dark or automatic colours, the row
 * layout, the image position and the font, plus the fallbacks Globals and ThemeVariables use. Two
 * tests launch the full activity against a local server, read colours, positions and typefaces off
 * list rows, then change settings by returning a result as the settings screen would. The others
 * call loadDarkModeSetting and the ThemeVariables constructor directly. Globals is a shared
 * singleton, so tearDown resets darkModeEnabled and the last test restores defaultImagePosition
 * itself.
 */
package it.lannorio.globals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import io.github.inflationx.calligraphy3.TypefaceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import it.lannorio.AppDriver;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.Utils;
import localserver.LocalNewsServer;

/** Light, dark and automatic themes, row layouts and image position, the font choice. */
@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

    @After
    public void tearDown() {
        // This flag lives on the singleton and would otherwise carry into the next test.
        Globals.getInstance().darkModeEnabled = false;
    }

    @Test
    public void themeImagePositionAndFontFollowTheSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Stored before launch, so the first layout already uses dark colours, the "R" app theme
        // and the image on the left.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("appColorTheme", "D")
                .putString("appTheme", "R").putString("imgPosition", "L").commit();
        LocalNewsServer server = AppDriver.startServer();
        try {
            ActivityController<LannorioRssReaderActivity> c = AppDriver.launch().visible();
            LannorioRssReaderActivity a = c.get();
            assertTrue(AppDriver.waitForFeeds(a, 20000));
            AppDriver.idle(500);
            // dark theme, image left of the title, the regular font of the default "L" choice
            View row = AppDriver.currentList(a).getChildAt(0);
            TextView title = (TextView) row.findViewById(R.id.itemTitle);
            // Light grey title text on the dark background.
            assertEquals(0xFFEEEEEE, title.getCurrentTextColor());
            TabLayout tabs = (TabLayout) a.findViewById(R.id.tabs); // labels on the dark bar
            assertEquals(0xFFFFFFFF, tabs.getTabTextColors().getColorForState(new int[]{android.R.attr.state_selected}, 0));
            // Window x coordinates: the image starts left of the title.
            assertTrue(x(row.findViewById(R.id.itemImage)) < x(title));
            // The test expects the very Typeface object the loader gives for this asset path.
            assertSame(TypefaceUtils.load(a.getAssets(), "fonts/NotoSansUI-Regular.ttf"), title.getTypeface());

            // in the settings: automatic theme (the system is in day mode), bold font, image on top
            NavigationView nav = (NavigationView) a.findViewById(R.id.navigation_view);
            nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
            // The settings intent is taken so that a result can be sent back for it as if the
            // settings screen closed.
            Intent settings = shadowOf(a).getNextStartedActivity();
            // The choices are written straight to the preferences, in place of the settings
            // screen.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("appColorTheme", "A")
                    .putString("fontText", "B").putString("imgPosition", "T").commit();
            // Three flags in one result code: reload the feeds, recreate the UI and change the
            // fonts.
            shadowOf(a).receiveResult(settings, Utils.RESULT_PREFERENCE_FEEDS_RELOAD
                    | Utils.RESULT_PREFERENCE_RECREATE_UI | Utils.RESULT_PREFERENCE_FONTS_CHANGE, null);
            AppDriver.idle(300);
            // The activity is read again from the controller after the recreate.
            a = c.get();
            assertTrue(AppDriver.waitForFeeds(a, 20000));
            AppDriver.idle(500);
            row = AppDriver.currentList(a).getChildAt(0);
            title = (TextView) row.findViewById(R.id.itemTitle);
            // Dark grey title, as the automatic theme follows the day mode.
            assertEquals(0xFF212121, title.getCurrentTextColor());
            // Window y coordinates: with the image on top it sits above the title.
            assertTrue(y(row.findViewById(R.id.itemImage)) < y(title));
            assertSame(TypefaceUtils.load(a.getAssets(), "fonts/NotoSansUI-Bold.ttf"), title.getTypeface());
        } finally {
            server.stop();
        }
    }

    /** A row bound again to another item, as the list does while scrolling, shows that item only. */
    @Test
    public void reboundRowKeepsNothingOfItsLastItem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only the Economia feed is enabled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("EnabledFEEDS", "Economia").commit();
        LocalNewsServer server = AppDriver.startServer();
        try {
            LannorioRssReaderActivity a = AppDriver.launch().visible().get();
            assertTrue(AppDriver.waitForFeeds(a, 20000));
            ((ViewPager) a.findViewById(R.id.viewflow)).setCurrentItem(1, false);
            assertTrue(AppDriver.waitForFeeds(a, 20000));
            AppDriver.idle(500);
            // The holder for position 0 is kept so that it can be bound again below.
            RecyclerView.ViewHolder row = AppDriver.currentList(a).findViewHolderForAdapterPosition(0);
            assertTrue(AppDriver.texts(row.itemView).contains("Mercati"));
            assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.itemImage).getVisibility());
            // images off in the settings; the row then shows the last item: no date, no category
            NavigationView nav = (NavigationView) a.findViewById(R.id.navigation_view);
            nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ImagesDownload", "N").commit();
            // Only the preferences are reloaded; the list is not rebuilt.
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Utils.RESULT_PREFERENCE_PREFS_RELOAD, null);
            // Binds the same holder to position 4, as a recycled row would be.
            AppDriver.currentList(a).getAdapter().bindViewHolder(row, 4);
            // texts lists every text shown, so a date, category or title left from item 0 would
            // make the list longer.
            assertEquals("[Convegno annuale delle imprese]", AppDriver.texts(row.itemView).toString());
            assertEquals(View.GONE, row.itemView.findViewById(R.id.itemImage).getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    public void darkModeFollowsTheChoiceOrTheSystem() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Globals g = Globals.getInstance();
        // Each case gives the stored choice, the system night qualifier and the expected dark
        // flag.
        String[][] cases = { // choice, system night mode, dark?
                {"L", "night", "false"}, {"D", "notnight", "true"}, {"A", "notnight", "false"},
                {null, "night", "true"}};
        for (String[] k : cases) {
            // "+night" or "+notnight" switches the system night mode for the next read.
            RuntimeEnvironment.setQualifiers("+" + k[1]);
            prefs.edit().putString("appColorTheme", k[0]).commit();
            g.loadDarkModeSetting(RuntimeEnvironment.getApplication(), prefs);
            // The message names the case that failed.
            assertEquals(k[0] + " " + k[1], Boolean.valueOf(k[2]), g.darkModeEnabled);
        }
        // an unknown value keeps the current mode
        prefs.edit().putString("appColorTheme", "X").commit();
        g.loadDarkModeSetting(RuntimeEnvironment.getApplication(), prefs);
        // The last case left dark mode on, and "X" keeps it.
        assertTrue(g.darkModeEnabled);
    }

    @Test
    public void imagePositionAndFontSizeFallBacks() {
        Activity a = Robolectric.buildActivity(Activity.class).create().get();
        a.setTheme(R.style.myapp_lightTheme);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        // image position: the stored choice, else Globals' remote default, else the stored
        // remote default, where an empty one means right; an unparsable font size is ignored
        Globals g = Globals.getInstance();
        // Saved and restored in finally, since the singleton is shared with other tests.
        String before = g.defaultImagePosition;
        try {
            // Starts from no stored choices, an empty remote default and a font size that is not a
            // number.
            prefs.edit().clear().putString("ImagePosDefaultFromRemoteConfig", "").putString("fontSize", "big").commit();
            g.defaultImagePosition = "T";
            // No stored choice, so Globals' "T" wins.
            assertEquals("T", new ThemeVariables(a).imgPosition);
            g.defaultImagePosition = null;
            ThemeVariables tv = new ThemeVariables(a);
            // Globals has none and the stored remote default is empty, so the result is right.
            assertEquals("R", tv.imgPosition);
            // "big" does not parse, so the size stays -1.
            assertEquals(-1, tv.fontsize);
            assertEquals(R.layout.list_item, tv.rowLayout);
            prefs.edit().putString("imgPosition", "L").putString("fontSize", "18").commit();
            g.defaultImagePosition = "T";
            tv = new ThemeVariables(a);
            // The stored choice wins over Globals' "T".
            assertEquals("L", tv.imgPosition);
            // "18" parses to 18.
            assertEquals(18, tv.fontsize);
        } finally {
            g.defaultImagePosition = before;
        }
    }

    private static int x(View v) {
        // Position in the window, so views in the same row compare by their left edge.
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        return xy[0];
    }

    private static int y(View v) {
        // Position in the window, so views in the same row compare by their top edge.
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        return xy[1];
    }
}
