/*
 * AsyncTask that downloads one image URL on a background thread and sets the decoded bitmap on an
 * ImageView. Bitmaps are kept in a static LruCache keyed by URL. The first task creates that
 * cache, and later tasks and the static lookup and removal helpers share it. The view is held
 * through a WeakReference, so a view that has gone by the time the download finishes is not
 * updated.
 */
package com.lanlevo.appmovil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
	private final WeakReference<ImageView> imageViewReference;
	/**
	 * Static, so its contents outlive individual tasks; it is null until the first task is
	 * constructed, which is why the static helpers check for null.
	 */
	private static LruCache<String, Bitmap> mMemoryCache;
	private Context context;


	// Use 1/8th of the available memory for this memory cache.
	private final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

	public ImageDownloaderTask(ImageView imageView,Context context) {
		imageViewReference = new WeakReference<ImageView>(imageView);
		
		


		this.context = context;

		if(mMemoryCache == null) {
			// Sizes are counted in KiB: maxMemory is in KiB and sizeOf returns bytes / 1024, so a
			// 256 MiB heap gives 262144 / 8 = 32768 KiB of cache.
			mMemoryCache = new LruCache<String, Bitmap>(maxMemory / 8) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getByteCount() / 1024;
				}
			};
		}
		
	}

	public static Bitmap getBitmapFromMemCache(String key) {

		if(mMemoryCache == null) {
			return null;
		}

		return mMemoryCache.get(key);
	}


	static public void removeBitmapFromMemCache(String key) {

		if(mMemoryCache == null) {
			return;
		}

		if(mMemoryCache.get(key) != null){
			mMemoryCache.remove(key);
		}

	}

	@Override
	protected Bitmap doInBackground(String... param) {
		// Only the first URL passed to execute is downloaded.
		return downloadBitmap(param[0]);
	}


	@Override
	protected void onPostExecute(Bitmap bitmap) {

		// A cancelled task discards its bitmap, so the view is left unchanged.
		if (isCancelled()) {
			bitmap = null;
		}

		if (imageViewReference != null) {
			ImageView imageView = imageViewReference.get();
			if (imageView != null) {
				if (bitmap != null) {

					imageView.setImageBitmap(bitmap);

				}
			}
		}
	}

	private Bitmap downloadBitmap(String url) {

		HttpURLConnection urlConnection = null;


		// A cache hit returns without opening any connection.
		if(mMemoryCache.get(url) != null) {
			return mMemoryCache.get(url);
		}

		try {
			URL uri = new URL(url);
			urlConnection =  (HttpURLConnection) uri.openConnection();

			int statusCode = urlConnection.getResponseCode();
			// Any status other than 200 returns null, and the view keeps its current image.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				return null;
			}

			InputStream inputStream = urlConnection.getInputStream();

			if (inputStream != null) {

				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

				mMemoryCache.put(url, bitmap);

				return bitmap;
			}
		} catch (Exception e) {
			Log.d("URLCONNECTIONERROR", e.toString());
			if(urlConnection != null) {urlConnection.disconnect();}
			Log.w("ImageDownloader", "Error downloading image from " + url);
		} finally {
			// The connection is released on every path, including the early returns.
			if(urlConnection != null) {urlConnection.disconnect();}
		}
		return null;

	}

}
