package unnamed;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import it.lannorio.newsengine.LannorioRssReaderActivity;

/**
 * Moves the activity's page progress bar while a page loads and hands the page title to the
 * activity.
 */
public class PineWebChromeClient extends WebChromeClient {

	/**
	 * The activity's wvpb and onReceivedTitle are used directly.
	 */
	public LannorioRssReaderActivity activity;
	/**
	 * The least progress shown; the activity sets it (20) before each article so the bar never
	 * looks empty while the page starts.
	 */
	public int progress;

	public PineWebChromeClient(LannorioRssReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// The bar never goes below progress. With progress 20, a reported 5 shows 20 and a
		// reported 60 shows 60.
		activity.wvpb.setProgress(Math.max(progress, newProgress));
		super.onProgressChanged(view, newProgress);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
		// A null title is not passed on.
		if (title != null) {
			activity.onReceivedTitle(title);
		}
	}
}
