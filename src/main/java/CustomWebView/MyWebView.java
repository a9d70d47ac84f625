package CustomWebView;

import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The article WebView: prepare() sets it up for the next article, setHwAccel chooses the layer
 * type, and redraw() redraws it after a page finished or the scale changed.
 */
public class MyWebView extends WebView {

    public MyWebView(Context context) {
        super(context);
    }

    /**
     * Settings for an article (scripts, DOM storage, pinch zoom without the on-screen buttons,
     * pages fitted to the screen width) and back to the top. Called when the view is created
     * and before each article; the text zoom the user chose is kept.
     */
    public void prepare() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        // Built-in zoom must stay on for pinch zoom to work; the next line only hides its
        // on-screen buttons.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Runs after the settings, so each article starts at the top-left rather than where the
        // previous one was scrolled.
        scrollTo(0, 0);
    }

    /**
     * Hardware layer when enabled, software layer otherwise (for pages that draw badly on the
     * GPU).
     */
    public void setHwAccel(boolean enabled) {
        // A null Paint draws the layer without extra alpha or color filter.
        setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Called by PineWebViewClient on every finished page and every scale change: asks for a
     * redraw, so a software layer shows the new page or scale at once. Cheap and repeatable.
     */
    public void redraw() {
        invalidate();
    }
}
