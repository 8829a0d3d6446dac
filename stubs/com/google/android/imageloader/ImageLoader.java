/*
 * Stand-in for the image loader library that the app was built with, which no registry serves: a
 * small working replacement with only the members that the app calls. It loads images off the main
 * thread through the given content handlers and keeps the bitmaps in a bounded memory cache.
 */
package com.google.android.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ImageLoader {

	/**
	 * The service name under which the application hands out its loader.
	 */
	private static final String IMAGE_LOADER_SERVICE = "com.google.android.imageloader";

	public interface Callback {
		void onImageLoaded(ImageView view, String url);

		void onImageError(ImageView view, String url, Throwable error);
	}

	private final ThreadPoolExecutor mExecutor;
	private final URLStreamHandlerFactory mStreamFactory;
	private final ContentHandler mBitmapHandler;
	private final ContentHandler mPrefetchHandler;
	private final LruCache<String, Bitmap> mBitmaps;
	private final Handler mHandler;
	private final Map<ImageView, String> mBindings = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Set<String> mErrors = Collections
			.synchronizedSet(new HashSet<String>());

	public ImageLoader(int taskLimit, URLStreamHandlerFactory streamFactory,
			ContentHandler bitmapHandler, ContentHandler prefetchHandler,
			long cacheSize, Handler handler) {
		mExecutor = new ThreadPoolExecutor(taskLimit, taskLimit, 10,
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
				new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r, "ImageLoader");
						thread.setDaemon(true);
						return thread;
					}
				});
		mExecutor.allowCoreThreadTimeOut(true);
		mStreamFactory = streamFactory;
		mBitmapHandler = bitmapHandler;
		mPrefetchHandler = prefetchHandler;
		mBitmaps = new LruCache<String, Bitmap>((int) cacheSize) {
			@Override
			protected int sizeOf(String url, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
		mHandler = (handler != null) ? handler : new Handler(Looper.getMainLooper());
	}

	/**
	 * Returns the loader that the application hands out; any context of the app may ask.
	 */
	public static ImageLoader get(Context context) {
		// Gives null when the application offers no loader under this name, whereas the library
		// throws IllegalStateException.
		return (ImageLoader) context.getApplicationContext().getSystemService(
				IMAGE_LOADER_SERVICE);
	}

	/**
	 * Binds the view to the URL and sets its image once it is loaded, unless the view has been bound
	 * to another URL or unbound by then.
	 */
	public void bind(final ImageView view, final String url, final Callback callback) {
		// Returns nothing, whereas the library's bind() returns a BindResult telling whether the
		// image was set at once, is loading or failed earlier.
		mBindings.put(view, url);
		Bitmap cached = mBitmaps.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			if (callback != null)
				callback.onImageLoaded(view, url);
			return;
		}
		view.setImageDrawable(null);
		if (mErrors.contains(url))
			return;
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				Throwable error = null;
				try {
					bitmap = (Bitmap) mBitmapHandler.getContent(open(url));
					mBitmaps.put(url, bitmap);
				} catch (IOException | RuntimeException e) {
					error = e;
					mErrors.add(url);
				}
				deliver(view, url, bitmap, error, callback);
			}
		});
	}

	private void deliver(final ImageView view, final String url, final Bitmap bitmap,
			final Throwable error, final Callback callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!url.equals(mBindings.get(view)))
					return;
				if (bitmap != null)
					view.setImageBitmap(bitmap);
				if (callback == null)
					return;
				if (bitmap != null)
					callback.onImageLoaded(view, url);
				else
					callback.onImageError(view, url, error);
			}
		});
	}

	public void unbind(ImageView view) {
		mBindings.remove(view);
	}

	/**
	 * Runs the prefetch handler on the URL in the background.
	 */
	public void prefetch(final String url) {
		if (mErrors.contains(url))
			return;
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					mPrefetchHandler.getContent(open(url));
				} catch (IOException | RuntimeException e) {
					mErrors.add(url);
				}
			}
		});
	}

	/**
	 * Lets URLs that failed be tried again.
	 */
	public void clearErrors() {
		mErrors.clear();
	}

	private URLConnection open(String url) throws IOException {
		URLStreamHandler streamHandler = (mStreamFactory == null) ? null
				: mStreamFactory.createURLStreamHandler(Uri.parse(url).getScheme());
		return new URL(null, url, streamHandler).openConnection();
	}
}
