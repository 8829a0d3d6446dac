package com.motorola.motopack.util;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;
import com.motorola.motopack.R;
import com.motorola.motopack.provider.AppProvider;

import java.io.File;
import java.net.URI;

public class AppUtils {

	public static class AppInfo {
		public long id;
		public String freeUrl = "";
		public String freePackage = "";
		public float downloadProgress = 0;
		public long downloadId = 0;
		public boolean freeAvailable = false;
		public boolean freeDownloadable = false;
		public boolean freePending = false;
		public boolean freeDownloading = false;
		public boolean freeDownloaded = false;
		public boolean freeInstalled = false;
		public int freeInstalledVersion = 0;
		public int freeSize = 0;
		public boolean freeRunnable = false;
		public boolean freeUpdateAvailable = false;

		public String paidUrl = "";
		public String paidPackage = "";
		public boolean paidAvailable = false;
		public boolean paidInstalled = false;
		public int paidInstalledVersion = 0;
		public boolean paidRunnable = false;
		public boolean paidUpdateAvailable = false;
	}

	/**
	 * Builds a snapshot of one catalog row plus the device state: installed packages, their
	 * versions and launchability, and the matching DownloadManager entry. Flags not set below keep
	 * their false, zero or empty defaults.
	 */
	public static AppInfo getAppInfo(Context context, Cursor cursor) {
		AppInfo info = new AppInfo();

		// Package information
		info.id = cursor.getLong(cursor.getColumnIndex("_id"));
		info.freePackage = cursor.getString(cursor.getColumnIndex("free_package"));

		info.freeAvailable = !TextUtils.isEmpty(info.freePackage);
		
		// Free URL information
		info.freeUrl = cursor.getString(cursor.getColumnIndex("free_url"));
		info.freeSize = cursor.getInt(cursor.getColumnIndex("free_size"));
		// Only an exact "http" scheme marks the free build as downloadable. Any other scheme
		// leaves freeDownloadable false.
		if (!TextUtils.isEmpty(info.freeUrl) && TextUtils.equals(Uri.parse(info.freeUrl).getScheme(), "http")) {
			info.freeDownloadable = true;
		}
		
		// Native free installation information
		try {
			// NameNotFoundException skips the rest of this block, so freeInstalled,
			// freeUpdateAvailable and freeRunnable all stay false.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					info.freePackage,
					0);
			// App is installed
			info.freeInstalled = true;
			info.freeInstalledVersion = packageInfo.versionCode;
			if (cursor.getInt(cursor.getColumnIndex("free_version")) > packageInfo.versionCode) {
				// The catalogue lists a newer version than the installed one
				info.freeUpdateAvailable = true;
			}

			if (context.getPackageManager().getLaunchIntentForPackage(info.freePackage) != null) {
				// Can run package
				info.freeRunnable = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Catch error if package has not been installed
		}
		
		// Download manager information
		long downloadId = cursor.getLong(cursor.getColumnIndex("download_id"));
		// A download_id of zero or less means no download is recorded for the row, so
		// DownloadManager is not queried.
		if (downloadId > 0) {
			DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			Cursor c = dm.query(new DownloadManager.Query().setFilterById(downloadId));
			if (c != null && c.moveToFirst()) {
				info.downloadId = downloadId;
                switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
    				// App is downloading
    				info.freeDownloading = true;
    				// This is a fraction, not a percent. For example, 512000 of 1024000 bytes
    				// gives 0.5.
    				// While the total size is still unknown (-1 or 0) the progress stays 0.
    				long total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
    				if (total > 0)
    					info.downloadProgress = (float) c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) / total;
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                	try {
                		// App is downloaded
        				File downloadedFile = new File(new URI(dm.getUriForDownloadedFile(downloadId).toString()));
        				if (downloadedFile.exists()) {
        					info.freeDownloaded = true;
        				}
        			} catch (Exception e) {
        				// Ignore if the downloaded file cannot be resolved
        			}
                    break;
                default:
                    break;
                }
            }
			// Closed whether or not a row was found, so the cursor is released on every path.
			if (c != null) {
				c.close();
			}
		}

		// Must run after the download block. A queued row counts as pending only while
		// DownloadManager reports it as neither in progress nor finished.
		if (!(info.freeDownloading || info.freeDownloaded) &&
				cursor.getInt(cursor.getColumnIndex("queued")) > 0) {
			info.freePending = true;
		}
		
		// Paid package information
		info.paidPackage = cursor.getString(cursor.getColumnIndex("paid_package"));
		info.paidAvailable = !TextUtils.isEmpty(info.paidPackage);
		
		// Paid URL information
		info.paidUrl = cursor.getString(cursor.getColumnIndex("paid_url"));

		// Native installation information
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					info.paidPackage,
					0);
			// App is installed
			info.paidInstalled = true;
			info.paidInstalledVersion = packageInfo.versionCode;
			if (cursor.getInt(cursor.getColumnIndex("paid_version")) > packageInfo.versionCode) {
				// The catalogue lists a newer version than the installed one
				info.paidUpdateAvailable = true;
			}

			if (context.getPackageManager().getLaunchIntentForPackage(info.paidPackage) != null) {
				// Can run package
				info.paidRunnable = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Catch error if package has not been installed;
		}

		return info;
	}
	
	/**
	 * Gets the translated string if the translated value exists, returns the
	 * default text otherwise.
	 * 
	 * @param t9n
	 *            Translated string
	 * @param text
	 *            Default text
	 * @return The translated string, or the default text if it is empty
	 */
	private static String select(String t9n, String text) {
		// A null or empty translation falls back to the default text.
		return TextUtils.isEmpty(t9n) ? text : t9n;
	}
	
	/**
	 * The view's drawable must be an AnimationDrawable, or run() throws ClassCastException.
	 */
	private static class LoadingImageRunnable implements Runnable {
		private ImageView mView = null;
		
		public LoadingImageRunnable(ImageView view){
			mView = view;
		}
		
		@Override
		public void run() {
			((AnimationDrawable)mView.getDrawable()).start();
		}
	}

	/**
	 * Fills out the specified views using the specified model.
	 * 
	 * @param context
	 *            The context to use
	 * @param view
	 *            The view containing the views to fill out
	 * @param cursor
	 *            The model to use to fill out the views
	 */
	public static void fillData(Context context, View view, Cursor cursor) {
		// Set the title
		View title = view.findViewById(R.id.title);
		if (title != null) {
			((TextView) title).setText(select(
					cursor.getString(cursor.getColumnIndex("title_t9n")),
					cursor.getString(cursor.getColumnIndex("title"))));
		}

		// Set the vendor
		View vendor = view.findViewById(R.id.vendor);
		if (vendor != null) {
			((TextView) vendor).setText(cursor.getString(cursor.getColumnIndex("vendor")));
		}

		// Set the intro
		View intro = view.findViewById(R.id.intro);
		if (intro != null) {
			((TextView) intro).setText(select(
					cursor.getString(cursor.getColumnIndex("intro_t9n")),
					cursor.getString(cursor.getColumnIndex("intro"))));
		}

		// Set the icon
		ImageLoader imageLoader = ImageLoader.get(context);
		View icon = view.findViewById(R.id.icon);
		if (icon != null) {
			String uri = cursor.getString(cursor.getColumnIndex("icon"));
			// Unbinding first keeps an earlier image off the view when the new URI is empty.
			imageLoader.unbind((ImageView) icon);
			if (!TextUtils.isEmpty(uri)) {
				imageLoader.bind((ImageView) icon, uri, null);
			}
		}

		// Set big image
		View bigImage = view.findViewById(R.id.big_image);
        if (bigImage != null) {
        	String uri = cursor.getString(cursor.getColumnIndex("big_image"));
			imageLoader.unbind((ImageView) bigImage);
			if (!TextUtils.isEmpty(uri)) {
				imageLoader.bind((ImageView) bigImage, uri, null);
	            if(view.findViewById(R.id.loading) != null) {
	            	ConnectivityManager cm =
		                   (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	            	if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
	            		if (view.findViewById(R.id.loading).getVisibility() != View.VISIBLE){
	            			view.findViewById(R.id.loading).setVisibility(View.VISIBLE);
	            		}
	           	         // Posting defers start() to the view's message queue instead of starting
	           	         // the animation during this fill.
	           	         view.post(new LoadingImageRunnable((ImageView) view.findViewById(R.id.loading)));
	            	}
	            	else{
	            		// With no active network, observers of NETWORK_URI are notified and the
	            		// spinner is hidden.
	            		context.getContentResolver().notifyChange(AppProvider.NETWORK_URI, null);
	            		view.findViewById(R.id.loading).setVisibility(View.GONE);
	            	}
	            }
			}
		}
        
		// Set medium image
		View mediumImage = view.findViewById(R.id.medium_image);
        if (mediumImage != null) {
        	String uri = cursor.getString(cursor.getColumnIndex("medium_image"));
			imageLoader.unbind((ImageView) mediumImage);
			if (!TextUtils.isEmpty(uri)) {
				imageLoader.bind((ImageView) mediumImage, uri, null);
				if(view.findViewById(R.id.loading) != null) {
	            	ConnectivityManager cm =
		                   (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	            	if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
	            		if (view.findViewById(R.id.loading).getVisibility() != View.VISIBLE){
	            			view.findViewById(R.id.loading).setVisibility(View.VISIBLE);
	            		}
	           	         view.post(new LoadingImageRunnable((ImageView) view.findViewById(R.id.loading)));
	            	}
	            	else{
	            		context.getContentResolver().notifyChange(AppProvider.NETWORK_URI, null);
	            		view.findViewById(R.id.loading).setVisibility(View.GONE);
	            	}
	            }
			}
		}
        
		// Get app information
		AppInfo info = getAppInfo(context, cursor);
		
		// Setup buttons
		
		// Setup free button
		View freeButton = view.findViewById(R.id.install_free);
		if (freeButton != null) {
			Button button = (Button) freeButton;
			// When a paid edition exists, the free build is labelled as a trial.
			button.setText(info.paidAvailable ? R.string.trial : R.string.install);

			if (info.freeAvailable) {
				freeButton.setTag(cursor.getString(cursor.getColumnIndex("free_url")));
				freeButton.setEnabled(true);
				freeButton.setVisibility(View.VISIBLE);

				// The open tag is reset on every fill. Only the runnable branch sets it again, so
				// a package from an earlier fill cannot linger.
				freeButton.setTag(R.string.open, null);
				freeButton.setTag(R.string.download, info.downloadId);
				freeButton.setTag(R.string.trial, info.freePackage);
				freeButton.setTag(R.id.title, cursor.getInt(cursor.getColumnIndex("_id")));
				
				// Branch order sets precedence. An active download wins, then an installed paid
				// edition, then a downloaded file that is not installed or is outdated, then
				// update, open and installed.
				if (info.freeDownloading) {
					// Button refers to downloading
					freeButton.setEnabled(false);
					button.setText(R.string.downloading);
				} else if (info.paidInstalled) {
					freeButton.setEnabled(false);
				} else if ((!info.freeInstalled || info.freeUpdateAvailable) && info.freeDownloaded) {
					// Button refers to downloaded
					button.setText(R.string.install);
				} else if (info.freeUpdateAvailable) {
					// Button refers to updated
					button.setText(R.string.update);
				} else if (info.freeRunnable) {
					// Button refers to open
					button.setText(R.string.open);
					freeButton.setTag(R.string.open, info.freePackage);
				} else if (info.freeInstalled) {
					// Button refers to installed
					freeButton.setEnabled(false);
					button.setText(R.string.installed);
				}
			} else {
				freeButton.setVisibility(View.GONE);
			}
		}
		
		// Set up paid button
		View paidButton = view.findViewById(R.id.install_paid);
		if (paidButton != null) {
			Button button = (Button) paidButton;
			button.setText(R.string.buy);
			if (info.paidAvailable) {
				paidButton.setTag(cursor.getString(cursor.getColumnIndex("paid_url")));
				paidButton.setEnabled(true);
				paidButton.setVisibility(View.VISIBLE);

				paidButton.setTag(R.string.open, null);
				paidButton.setTag(R.id.title, cursor.getInt(cursor.getColumnIndex("_id")));
				
				if (info.paidUpdateAvailable) {
					// Button refers to updated
					button.setText(R.string.update);
				} else if (info.paidRunnable) {
					// Button refers to open
					button.setText(R.string.open);
					paidButton.setTag(R.string.open, info.paidPackage);
				} else if (info.paidInstalled) {
					// Button refers to installed
					paidButton.setEnabled(false);
					button.setText(R.string.installed);
				}
			} else {
				paidButton.setVisibility(View.GONE);
			}
		}
		
		// The whole item view is tagged with the app's content URI, for example APPS_URI with 7
		// appended for _id 7.
		view.setTag(ContentUris.withAppendedId(AppProvider.APPS_URI, cursor.getInt(cursor.getColumnIndex("_id"))));
	}
}
