/*
 * Asks the user to confirm an update whose location arrives as the intent's data URI. On yes, an
 * http URI is queued in DownloadManager as ProPack.apk in the public Downloads folder, and its id
 * is stored under "propack_download". Any other scheme is handed to ACTION_VIEW. Either button
 * finishes the activity.
 */
package com.motorola.motopack.activity;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import com.motorola.motopack.R;
import com.motorola.motopack.widget.AlertDialog;

public class UpdateActivity extends BaseActivity {

	private Uri mUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);

		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(2);

		// With no URI there is nothing to update, so the activity closes before any dialog is
		// built.
		mUri = getIntent().getData();

		if (mUri == null) {
			finish();
			return;
		}

		mDialog = new AlertDialog(this, null);
		mDialog.setText(R.string.sure_to_update);
		mDialog.addButton(R.string.yes, R.string.yes);
		mDialog.addButton(R.string.no, R.string.no);
		mDialog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The clicked view's id is compared with R.string.yes, the value passed to
				// addButton for that button.
				if (view.getId() == R.string.yes) {
					// Only the exact scheme "http" uses DownloadManager; a null or any other
					// scheme fails this test and goes to a viewer intent.
					if (TextUtils.equals(mUri.getScheme(), "http")) {
						DownloadManager mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
						long id = mgr.enqueue(new DownloadManager.Request(mUri)
								.setVisibleInDownloadsUi(false)
								.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
								.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "ProPack.apk"));
						SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
						editor.putLong("propack_download", id);
						editor.commit();
					} else
						startActivity(new Intent(Intent.ACTION_VIEW, mUri));
				}

				finish();
			}
		});
		mDialog.show(this);

	}
}
