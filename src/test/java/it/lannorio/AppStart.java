/*
 * Launches the app the way the host does and reports what it shows. It starts the local server
 * with fresh app state, launches the manifest's launcher activity and waits for the feeds. It then
 * lays the window out at a fixed phone size, prints the application class, toolbar title, tabs and
 * first rows, and draws the screen into a PNG.
 */
package it.lannorio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import localserver.LocalNewsServer;

/**
 * The app's start in its host (not part of the test run): `mvn -B test -Dtest=AppStart`.
 * Starts the local server, the Application and the launcher activity through the manifest, runs
 * the main looper until the feeds have loaded, prints what the screen shows and writes a
 * screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The server starts before the activity, so the first feed requests reach it; the finally
        // block stops it even when a step throws.
        LocalNewsServer server = AppDriver.startServer();
        try {
            LannorioRssReaderActivity a = AppDriver.launch().visible().get();
            // The result is printed rather than asserted, so the report and screenshot are still
            // produced after a 20 s timeout.
            boolean loaded = AppDriver.waitForFeeds(a, 20000);
            AppDriver.idle(500);
            View root = a.getWindow().getDecorView();
            // Measuring and laying out at exactly 1080x1920 matches the bitmap's size, so draw
            // covers the whole image.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            System.out.println("== application: " + a.getApplication().getClass().getName());
            System.out.println("== feeds loaded: " + loaded);
            System.out.println("== toolbar: " + ((Toolbar) a.findViewById(R.id.toolbar1)).getTitle());
            TabLayout tabs = (TabLayout) a.findViewById(R.id.tabs);
            StringBuilder sb = new StringBuilder();
            // The selected tab is wrapped in brackets: tabs A and B with B selected print as " A
            // [B]".
            for (int i = 0; i < tabs.getTabCount(); i++)
                sb.append(i == tabs.getSelectedTabPosition() ? "[" : " ").append(tabs.getTabAt(i).getText())
                        .append(i == tabs.getSelectedTabPosition() ? "]" : " ");
            System.out.println("== tabs:" + sb);
            RecyclerView list = AppDriver.currentList(a);
            // Prints at most six rows and skips them all when no list is found on screen.
            for (int i = 0; list != null && i < Math.min(list.getChildCount(), 6); i++)
                System.out.println("== row " + i + ": " + String.join(" | ", AppDriver.texts(list.getChildAt(i))));
            Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File png = new File("target/screenshot.png");
            // Creates target/ if it is missing; otherwise the output stream would fail to open.
            png.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(png);
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("== screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
