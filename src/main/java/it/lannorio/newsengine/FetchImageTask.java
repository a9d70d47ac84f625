package it.lannorio.newsengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Downloads the image whose URL is the ImageView's tag, targeting about 99 dp (density 2 gives 198
 * px).
 */
public class FetchImageTask extends AsyncTask<ImageView, Void, Bitmap> {
	ImageView imageView = null;
	/** The URL being downloaded: the view's tag when the task started. */
	String tagUrl = null;
	float scale;
	private HashMap<String, SoftReference<Bitmap>> hashMap;
	public FetchImageTask(float density, HashMap<String, SoftReference<Bitmap>> hash) {
		this.scale = density;
		this.hashMap = hash;
	}
	
	@Override
	protected Bitmap doInBackground(ImageView... imageViews) {
		this.imageView = imageViews[0];
		this.tagUrl = (String) this.imageView.getTag();
		return downloadImage(this.tagUrl);
	}
	
	@Override
	protected void onPostExecute(final Bitmap result) {
		// Cached under the reversed URL, so lookups must reverse it the same way; a failed
		// download stores and shows a null bitmap. A view recycled for another URL meanwhile is
		// left to that URL.
		this.hashMap.put(new StringBuffer(this.tagUrl).reverse().toString(), new SoftReference<Bitmap>(result));
		if (!this.tagUrl.equals(this.imageView.getTag())) return;
		this.imageView.setImageBitmap(result);
		this.imageView.setVisibility(View.VISIBLE);
		// 5 dp left, top and bottom padding, converted to pixels.
		this.imageView.setPadding((int)(scale * 5), (int)(scale * 5), 0, (int)(scale * 5));
		this.imageView.invalidate();
	}
	
	public Bitmap downloadImage(String urlString) {
		boolean scaleImage = false;
		Bitmap bitmap = null;
		BitmapFactory.Options o;
		try {
			if (urlString.contains(".nyb.netdna-cdn.com")) {
				// the CDN resizes the image itself
				if (urlString.contains("$")) {
					int pos = urlString.indexOf("$");
					urlString = urlString.substring(0, pos) + Integer.toString((int)(this.scale * 99)) + "/" + urlString.substring(pos + 1, urlString.length());
				} else {
					urlString += "&size=" + Integer.toString((int)(this.scale * 99));
				}
			} else {
				scaleImage = true;
			}
			URL url = new URL(urlString);
			URLConnection connection = url.openConnection();
			connection.setUseCaches(true);
			connection.connect();
			BufferedInputStream buffer = null;
			if (scaleImage) {
				// Decode image size
				o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				buffer = new BufferedInputStream(connection.getInputStream());
				BitmapFactory.decodeStream(buffer, null, o);
				// Find the correct scale value. It should be the power of 2.
				int width_tmp = o.outWidth;
				int height_tmp = o.outHeight;
				int scale = 1;
				int maxSize = (int)(this.scale * 99);
				while (true) {
					// Halves while both halves stay at least maxSize: 800x600 with maxSize 198
					// gives sample size 4, decoding 200x150. Unknown bounds (-1) keep sample size
					// 1.
					if ((width_tmp / 2 < maxSize) && (height_tmp / 2 < maxSize)) {
						break;
					}
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				}
				// Decode with inSampleSize
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				try {
					// No mark was set, so reset throws; the first stream is closed and the image is
					// fetched again over a new connection.
					buffer.reset();
				} catch (IOException ex) {
					buffer.close();
					connection = url.openConnection();
					connection.setUseCaches(true);
					connection.connect();
					buffer = new BufferedInputStream(connection.getInputStream());
				}
				bitmap = BitmapFactory.decodeStream(buffer, null, o2);
			} else {
				buffer = new BufferedInputStream(connection.getInputStream());
				bitmap = BitmapFactory.decodeStream(buffer);
			}
			if (buffer != null) {
				buffer.close();
			}
		} catch (IOException ex) {
		}
		return bitmap;
	}
}
