/*
 * Handles download-complete broadcasts. Every one refreshes the app-list observers. When the
 * finished download id matches the one stored under propack_download, it opens the package
 * installer on the downloaded file.
 */
package com.motorola.motopack.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.motorola.motopack.provider.AppProvider;

public class UpdateDownloadBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Try to catch and handle propack download completion
		context.getContentResolver().notifyChange(AppProvider.APPS_URI, null);

		// The id of the finished download, as set by DownloadManager.
		long enqueued = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
		// Defaults to 0 when no id is stored; other downloads get only the change notice above.
		if (enqueued == context.getSharedPreferences("settings", Context.MODE_PRIVATE).getLong("propack_download", 0)){
			DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			// Returns null when the download did not complete successfully.
			Uri downloadedApk = downloadManager.getUriForDownloadedFile(enqueued);
			// A failed download has no file to install
			if (downloadedApk != null)
				context.startActivity(new Intent(Intent.ACTION_VIEW)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.setDataAndType(downloadedApk, "application/vnd.android.package-archive"));
		}
	}
}
