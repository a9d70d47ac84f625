package it.lannorio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.realm.Realm;
import it.lannorio.Ads.NativeAds;
import it.lannorio.DataBase.NotifiedItemManager;
import it.lannorio.DataBase.ReadItemManager;
import it.lannorio.globals.Globals;

import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import localserver.LocalNewsServer;

/**
 * Drives the app as its host does: the local server from stubs/, the launcher activity that the
 * manifest names, the main looper run until the feeds have arrived, and the screen read back.
 */
public class AppDriver {

    /** The port the app's resources (burl, fallbackServers) name. */
    public static final int PORT = 8089;

    /** A rule: each test begins as a new process of the app would, with the server up till its end. */
    public static class Server extends ExternalResource {
        public LocalNewsServer server;

        @Override
        protected void before() throws Exception {
            // The server starts after freshProcess, so the app never sees the previous test's
            // state.
            server = startServer();
        }

        @Override
        protected void after() {
            // This is null when startServer threw, and there is then nothing to stop.
            if (server != null)
                server.stop();
        }
    }

    /** Each test begins as a new process of the app would, with the server up. */
    public static LocalNewsServer startServer() throws Exception {
        freshProcess();
        // The path is relative to the working directory the tests run in.
        return LocalNewsServer.start(PORT, new File("stubs/feeds"));
    }

    /**
     * The Realm stand-in's stores and the app's singletons live for the whole JVM, where a phone
     * would start a new process: empty them.
     */
    public static void freshProcess() throws Exception {
        // The stores are a static map, so without this every test would see the data of the tests
        // before it.
        Field stores = Realm.class.getDeclaredField("stores");
        stores.setAccessible(true);
        ((Map<?, ?>) stores.get(null)).clear();
        // Every static field whose type is the class itself is set to null.
        for (Class<?> c : new Class<?>[]{ReadItemManager.class, NotifiedItemManager.class, NativeAds.class})
            for (Field f : c.getDeclaredFields())
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
        for (String f : new String[]{"userNotifiedFavorite", "userNotifiedReadLater"}) {
            Field n = Globals.class.getDeclaredField(f);
            n.setAccessible(true);
            // Both counters start every test at 2, whatever an earlier test left in them.
            n.setInt(Globals.getInstance(), 2);
        }
        // material's snackbar queue would wait for a snackbar of an earlier test's activity
        Field sm = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        sm.setAccessible(true);
        sm.set(null, null);
        Field nb = Globals.class.getDeclaredField("showNewButton");
        nb.setAccessible(true);
        nb.set(Globals.getInstance(), null);
    }

    /** Starts the activity the manifest declares as launcher, through its launch intent. */
    @SuppressWarnings("unchecked")
    public static ActivityController<LannorioRssReaderActivity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launcher entry. A missing launcher would make the
        // intent null and throw here.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The cast goes through a wildcard because buildActivity on a Class<? extends Activity>
        // gives no LannorioRssReaderActivity controller.
        return (ActivityController<LannorioRssReaderActivity>) (ActivityController<?>) Robolectric.buildActivity(cls, intent).setup();
    }

    /** Runs the main looper until the tab on screen has its data (or the time runs out). */
    public static boolean waitForFeeds(LannorioRssReaderActivity a, long millis) throws InterruptedException {
        // The deadline is wall-clock time, because feeds arrive from real threads and sockets, not
        // on the looper's clock.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            ViewPager pager = (ViewPager) a.findViewById(R.id.viewflow);
            // The index is checked before get, since the pager can be ahead of a feed list that is
            // still loading.
            if (a.state != null && a.state.feeds != null && pager.getCurrentItem() < a.state.feeds.size()
                    && a.state.feeds.get(pager.getCurrentItem()).feedData != null)
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Runs the main looper for a while, letting background threads post their results. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // With do-while the looper runs at least once, even for 0 ms.
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** The list of the tab on screen. */
    public static RecyclerView currentList(Activity a) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewflow);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The ViewPager keeps neighbouring pages as children. The one whose left edge equals
            // the scroll offset is the one on screen. Before layout no page matches, and the
            // method returns null.
            if (page.getLeft() == pager.getScrollX()) {
                RecyclerView rv = (RecyclerView) page.findViewById(R.id.list);
                if (rv != null)
                    return rv;
            }
        }
        return null;
    }

    /** The labels of the main screen's tabs. */
    public static List<String> tabs(Activity a) {
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tabs);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < tabs.getTabCount(); i++)
            out.add(String.valueOf(tabs.getTabAt(i).getText()));
        return out;
    }

    /** The visible texts of a view, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Views that are invisible or gone are skipped, and so is everything inside them.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0)
                out.add(t.toString());
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}
