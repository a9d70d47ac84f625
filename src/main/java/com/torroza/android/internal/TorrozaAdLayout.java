package com.torroza.android.internal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.torroza.android.TorrozaActivity;
import com.torroza.android.TorrozaAdManager;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class TorrozaAdLayout extends RelativeLayout {

    class ADView extends WebView {
    	Activity m_TorrozaActivity;
    	final int m_ID;

		ADView(Context context) {
    		super(context);
    		// IDs come from a counter shared by all instances: the first view gets 1, the next 2,
    		// and so on.
    		m_ID = ++s_Sequence;
    	}
    }

    private static final int FP = ViewGroup.LayoutParams.FILL_PARENT;
    /**
     * Bounds of the WebView before its first expand; they are -1 until then, and later expands
     * reuse the first values.
     */
    private short originalLeft = -1;
    private short originalTop = -1;
    private short originalRight = -1;
    private short originalBottom = -1;
    static volatile int s_Sequence = 0;
    /**
     * Expanded layouts waiting for TorrozaActivity to claim them, shared by all ad layouts.
     */
    private static ArrayList<RelativeLayout> s_List = new ArrayList<RelativeLayout>();
    volatile RelativeLayout m_Expanded = null;
    int m_ID;
    TorrozaAd _ad;
    ADView _webView;
	/**
	 * m_Expanding covers the time from an expand command until expandAd runs, and m_Closing covers
	 * a collapse until restoreAdView.
	 */
	boolean m_FixedHeight, m_Expanding, m_Closing, m_Finished;
	final AdLayout m_Layout = new URLAdLayout(this);


    public TorrozaAdLayout(TorrozaAd ad, Context context) {
        super(context);
        init(ad, context);
    }

    private void init(TorrozaAd ad, Context context) {
        _ad = ad;
        _webView = new ADView(context);
        setLayoutParams(_webView, ad.getWidth(), ad.getHeight());
        _webView.setFocusableInTouchMode(false);
        _webView.setVerticalScrollBarEnabled(false);
        _webView.setHorizontalScrollBarEnabled(false);

        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        _webView.setWebViewClient(new WebViewClient() {

			// local mm4rm commands go to MM4RM, external schemes are started as intents
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean success = false;
				try {
					if (TorrozaAdManager.mClickLog) {
						Log.i("URI", url);
					}

					// Any URL with this prefix is treated as a command and is never loaded by the
					// WebView.
					if (url != null && url.startsWith("http://local")) {
						MM4RM(view, url);
						success = true;
					} else {
						if (TorrozaAdManager.mClickLog) {
							Log.i("URI", url);
						}

						if (url != null) {
							if (url.startsWith("market:") || url.startsWith("tel:")) {
								startUri(view, url);
								success = true;
							} else if (url.startsWith("mailto:")) {
								startUri(view, url);
								success = true;
							} else if (null == view.getUrl() && url.startsWith("http://") && !url.startsWith("http://googleads.g.doubleclick.net/aclk")) {
								startUri(view, url);
								success = true;
							}
						}
					}
				}
				catch (ActivityNotFoundException e) {	// ignore
				}
				catch (Exception e) {
					// Other errors are logged unless the link was already handled or is
					// about:blank.
					if (!success && !"about:blank".equals(url)) {
						Log.e("URI", url + ' ' + e);
					}
				}

				return success;
			}

			private void startUri(WebView view, String uri) {
				Activity c = (Activity)view.getContext();
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				TorrozaLog.d(_ad.getPosition(), "Click: start " + uri);
				c.startActivity(i);
			}
		});

        String baseUrl = TorrozaAdManager.getMediationURL();
        try {
            URL url = new URL(_ad.tag.adRequestUrl);
            String p = url.getPath();
            p = p.substring(0, p.lastIndexOf('/'));
            baseUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), p).toString();
        } catch (MalformedURLException mue) {
            // use default in API.
        }
        _webView.loadDataWithBaseURL(baseUrl, _ad.getHtml(), "text/html", "utf-8", null);

        setFocusable(true);
        setClickable(true);
        setBackgroundColor(Color.TRANSPARENT);

        addView(_webView);
    }

    final synchronized void expandAd() {
        // Acts only when an expand is pending and nothing is expanded yet; both branches clear
        // m_Expanding.
        if (m_Expanded == null && m_Expanding) {
            removeView(_webView);

            // create the Layout and its content
            Activity a = (Activity) getContext();
            m_Expanded = new RelativeLayout(a);
            setLayoutParams(m_Expanded, FP, FP);

            m_Expanded.addView(_webView);
            setLayoutParams(_webView, FP, FP);

            // Queued so that TorrozaActivity can find this layout by the view's ID through
            // getWebView.
            s_List.add(m_Expanded);

            // view as it exists on the layout, with listeners and the ad url
            TorrozaAdLayout.displayMM4RM(_webView);

            m_Expanding = false;
        } else {
            TorrozaLog.v(_ad.getPosition(), "Expand: already expanded");
            m_Expanding = false;
        }
    }

    //===================================================
    static boolean displayMM4RM(ADView av) {
    	// With a null view, falls back to the first queued layout's first child. Returns whether
    	// an activity was started.
    	boolean ok = false;

		if (av == null && !s_List.isEmpty()) {
    		RelativeLayout rl = s_List.get(0);
    		View v = null == rl ? null : 0 < rl.getChildCount() ? rl.getChildAt(0) : null;
    		if (v != null) {
    			av = (ADView) v;
    		}
    	}

    	if (av != null) {
	        // create the activity
    		Activity a = (Activity) av.getContext();
	        Intent i = new Intent(a, TorrozaActivity.class);
	        // TorrozaActivity looks the view up by this id through getWebView.
	        i.putExtra("com.torroza.MM4RM_AdID", av.m_ID);
	        a.startActivity(i);
	        ok = true;
    	}

    	return ok;
    }

    //===================================================
    private void restoreSize(View view) {
    	// Reapplies the saved bounds. For example, bounds of 0, 50, 320 and 100 give layout params
    	// of 320 by 50.
    	view.layout(originalLeft, originalTop, originalRight, originalBottom);
        setLayoutParams(view, originalRight - originalLeft, originalBottom - originalTop);
    }

    final void restoreAdView() {
   		// A no-op unless expanded; it also clears m_Closing, so the next collapse command is
   		// accepted.
   		if (m_Expanded != null) {
    		m_Expanded.removeView(_webView);
            m_Expanded = null;
            restoreSize(_webView);
            addView(_webView);
            forceLayout();

            _ad.mm4rmRestored();
            m_Closing = false;
    	}
    }

    //===================================================
    final void setLayoutParams(View view, int widthPix, int heightPix) {
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(widthPix, heightPix);
        rp.setMargins(0, 0, 0, 0);
        view.setLayoutParams(rp);
    }

    //===================================================
    AdLayout getLayout() { return m_Layout; }

    //===================================================
    final void MM4RM(WebView view, String url) {

        // The commands are checked in the order expand, collapse, click, so a URL containing
        // several runs only the first one matched.
        if (url.indexOf("mm4rm=expand") > 0) {
        	synchronized (this) {
        		if (m_Expanding) {
        			TorrozaLog.d(_ad.getPosition(), "Expand: already expanding");
        			return;
        		}
        		if (m_Expanded != null) {
        			TorrozaLog.d(_ad.getPosition(), "Expand: already expanded -- ignore");
        			return;
        		}
           		// Set under the lock so that repeated expand commands arriving before expandAd
           		// runs are dropped.
           		m_Expanding = true;
			}
			TorrozaLog.v(_ad.getPosition(), "Expand");
			if (originalRight == -1) {
				originalLeft = (short)view.getLeft();
				originalTop = (short)view.getTop();
				originalRight = (short)view.getRight();
				originalBottom = (short)view.getBottom();
			}
			// expand on the UI thread
			post( new Runnable() {
				public void run() {
					expandAd();
				}
			});
        }

        else if (url.indexOf("mm4rm=collapse") > 0) {
        	mm4rmCollapse();
        }

        else if (url.indexOf("mm4rm=click") > 0) {
        	mm4rmClick();
        }
    }

    private void mm4rmClick() {

        if (_ad.addClickToReport()) {
        	m_Layout.notifyClick();
        }

        final String click = _ad.getMM4RMClick();
		// Only click URLs of at least 10 characters are requested. The request runs on its own
		// thread with a 15 s connect and 10 s read timeout, and the response code is only logged.
		if (click != null && 10 <= click.length()) {
			// report the click in the background, the result is ignored
			new Thread() {
				public void run() {
					int responseCode = 0;
					try {
						URL url = new URL(click);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setReadTimeout(10000 /* milliseconds */ );
						conn.setConnectTimeout(15000 /* milliseconds */ );
						conn.setRequestMethod("GET");
						conn.connect();

						responseCode = conn.getResponseCode();
						TorrozaLog.d(_ad.getPosition(), "Click: OK " + click + " " + responseCode);
					}
					catch (SocketTimeoutException ste) {
						TorrozaLog.d(_ad.getPosition(), "Click: Timeout " + click + ' ' + ste.getLocalizedMessage());
					}
					catch (Exception e) {
						TorrozaLog.d(_ad.getPosition(), "Click: Failed " + click + ' ' + e.getLocalizedMessage());
					}
				}
			}.start();
		}
    }

	final void mm4rmCollapse() {
		// Accepts a collapse only while expanded and not already closing.
		synchronized (this) {
			if (m_Closing) {
				TorrozaLog.d(_ad.getPosition(), "Collapse: already closing");
				return;
			}

			if (m_Expanded == null) {
				TorrozaLog.d(_ad.getPosition(), "Collapse: already closed -- ignore");
				return;
			}

			m_Closing = true;
		}

		TorrozaLog.v(_ad.getPosition(), "Collapse");
		// Collapse finishes the activity that shows the ad; m_TorrozaActivity is set by getWebView,
		// so collapse before the activity has claimed the view would throw here. m_Closing is
		// cleared later by restoreAdView.
		_webView.m_TorrozaActivity.runOnUiThread( new Runnable() {
			public void run() {
				_webView.m_TorrozaActivity.finish();
			}
		});
	}

    //===================================================
	static synchronized View getWebView(int id, TorrozaActivity activity) {
		// Finds a queued layout by the ID of its first child and records the activity on that
		// view. The layout is then removed from s_List, so a second lookup with the same ID
		// returns null.
		RelativeLayout element = null;
		Iterator<RelativeLayout> i = s_List.iterator();
		while (i.hasNext()) {
			RelativeLayout e = i.next();
			ADView av = (ADView) e.getChildAt(0);
			if (id == av.m_ID) {
				// reset the activity in this element
				av.m_TorrozaActivity = activity;
				element = e;
				break;
			}
		}
		if (element != null) {
			s_List.remove(element);
		}
		return element;
	}

    //===================================================
    protected class URLAdLayout extends AdLayout {
		URLAdLayout(RelativeLayout p) { super(p); }
	}

	//===================================================
	@Override public void setBackgroundColor(int color) {
		// The overrides below copy the change to the WebView, so the ad content matches its
		// container.
		super.setBackgroundColor(color);
		_webView.setBackgroundColor(color);
	}

	@Override public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
		_webView.setBackgroundResource(resid);
	}

	@Override public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		_webView.setVisibility(visibility);
	}
}
