/*
 * Loads bitmaps from URLs, keeping downloads in a map of soft references that the runtime may
 * clear under memory pressure. The one-argument load checks the map, then downloads and decodes
 * synchronously without storing the result. The callback form returns a cached bitmap at once, or
 * null; in that case it runs the same load on a new thread, caches the result and hands it back
 * through a Handler.
 */
package com.calrolin.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.webkit.URLUtil;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageUtil {
	private static ImageUtil imgutil = null;
	private Map<String, SoftReference<Bitmap>> imgcache = null;

	private ImageUtil() {
		// Download threads store into it while the main thread reads it.
		imgcache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	}

	public static ImageUtil getInstance() {
		if (imgutil == null) {
			imgutil = new ImageUtil();
		}
		return imgutil;
	}

	public Bitmap getBitmapByUrl(String url) {
		Bitmap bmp = null;
		if (imgcache.containsKey(url)) {
			SoftReference<Bitmap> ref = imgcache.get(url);
			bmp = ref.get();
		}

		if (bmp == null) {
			byte[] data = HttpUtil.getByteFromUrl(url);
			if (data == null) {
				bmp = null;
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				bmp = BitmapFactory.decodeByteArray(data, 0, data.length,
						options);
			}
		}
		return bmp;
	}

	public Bitmap getBitmapByUrl(final String url, final ImageCallback call) {
		Bitmap bitmap = null;
		if (URLUtil.isValidUrl(url)) {
			if (imgcache.containsKey(url)) {
				SoftReference<Bitmap> ref = imgcache.get(url);
				bitmap = ref.get();
			}
			if (bitmap == null) {
				// Handler() binds to the calling thread's Looper, so this method must be called
				// from a thread that has one, and imageLoad runs on that thread.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						Bitmap bmp = (Bitmap) msg.obj;
						call.imageLoad(bmp, url);
					}
				};
				new Thread(new Runnable() {

					@Override
					public void run() {
						Bitmap bmp = getBitmapByUrl(url);
						if (bmp != null) {
							imgcache.put(url, new SoftReference<Bitmap>(bmp));
						} else {
							// A failed download or decode ends here, so the callback is never
							// called for it.
							return;
						}
						Message msg = new Message();
						msg.obj = bmp;
						handler.sendMessage(msg);
					}
				}).start();
			}
		} else {
			bitmap = null;
		}
		return bitmap;
	}

	public Bitmap imageShrink(Bitmap source, float scaleX, float scaleY,
			float posX, float posY) {
		int width = source.getWidth();
		int height = source.getHeight();
		// image Shrink:scaleX & Y
		Matrix matrix = new Matrix();
		// postScale scales around the point (posX, posY); with both scales at 0.5, a 200x100
		// source gives a bitmap of about 100x50.
		matrix.postScale(scaleX, scaleY, posX, posY);
		Bitmap newbmp = Bitmap.createBitmap(source, 0, 0, width, height, matrix,
				true);
		return newbmp;
	}

	public interface ImageCallback {
		public void imageLoad(Bitmap bmp, String url);
	}

}
