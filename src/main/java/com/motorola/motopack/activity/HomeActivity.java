/*
 * The home screen lists featured apps, with a row of promo images loaded by a separate
 * CursorLoader (id LOADER_PROMOS) from PROMOS_URI. Any change under APPS_URI restarts that loader
 * and shows the animated loading indicator. Each promo image is bound through the shared image
 * loader, and its URL is stored as the view tag. The promo click listener opens that tag. Buttons
 * open FullScreenActivity either unfiltered or for a chosen category, carrying the category-menu
 * state.
 */
package com.motorola.motopack.activity;

import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;
import com.motorola.motopack.R;
import com.motorola.motopack.provider.AppProvider;
import com.motorola.motopack.util.AppUtils;

public class HomeActivity extends ListActivity {

	private ImageLoader mImageLoader;
	private ContentObserver mPromoObserver;

	/**
	 * The same id is used by initLoader and restartLoader, so a restart replaces the existing
	 * promo loader rather than adding one.
	 */
	protected static int LOADER_PROMOS = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The data URI and layout are in place before super.onCreate runs, so the superclass setup
		// sees them.
		setCurrentDataUri(AppProvider.APPS_FEATURED_URI);
		setContentView(R.layout.home);
		super.onCreate(savedInstanceState);

		getActionBar().getCustomView().findViewById(
				R.id.actionbar_view).setVisibility(View.INVISIBLE);

		// This is the loader that App exposes through getSystemService.
		mImageLoader = ImageLoader.get(getApplicationContext());

		getLoaderManager().initLoader(LOADER_PROMOS, null,
				mPromoLoaderCallbacks);

		getContentResolver().registerContentObserver(AppProvider.APPS_URI,
				true, mPromoObserver = new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Restarting the loader makes the promo cursor be queried again,
								// and onLoadFinished rebuilds the row.
								getLoaderManager().restartLoader(LOADER_PROMOS,
										null, mPromoLoaderCallbacks);
								findViewById(R.id.loading).setVisibility(
										View.VISIBLE);
								// The animation start is posted to the view so it runs after the
								// visibility change has been handled.
								findViewById(R.id.loading).post(
										new Runnable() {
											@Override
											public void run() {
												((AnimationDrawable) ((ImageView) findViewById(R.id.loading))
														.getDrawable())
														.start();
											}
										});
							}
						});
						super.onChange(selfChange);
					}
				});

		showMenu();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the same observer instance stored at registration.
		getContentResolver().unregisterContentObserver(mPromoObserver);
	}

	@Override
	protected View getAdapterView(Cursor c, int position, View convertView,
			ViewGroup parent) {
		View rowView;

		if (convertView == null) {
			rowView = getLayoutInflater().inflate(R.layout.home_item, null);
		} else {
			rowView = convertView;
		}

		// When the cursor cannot move to the position, the row is returned without new data.
		if (c.moveToPosition(position)) {
			View infoContainer = rowView.findViewById(R.id.info_container);
			infoContainer.setVisibility(View.VISIBLE);

			AppUtils.fillData(this, rowView, c);
		}

		return rowView;
	}

	public void onMoreClick(View v) {
		TextView intro = (TextView) ((View) v.getParent())
				.findViewById(R.id.intro);
		// The tag records the button state. "more" expands the intro to 20 lines and flips the tag
		// to "less". Any other tag, including null on the first click, collapses it to 5 lines and
		// sets "more".
		if ("more".equals(v.getTag())) {
			v.setTag("less");
			((ImageView) v).setImageResource(R.drawable.less_button);
			intro.setMaxLines(20);
		} else {
			v.setTag("more");
			((ImageView) v).setImageResource(R.drawable.more_button);
			intro.setMaxLines(5);
		}
	}

	public void onActionbarViewClick(View v) {
		// Unlike the category buttons, this opens the full-screen list with no data URI and keeps
		// this screen on the back stack.
		startActivity(new Intent(this, FullScreenActivity.class).putExtra(
				EXTRA_SHOW_MENU, mCatsMenuShown));
	}

	private LoaderManager.LoaderCallbacks<Cursor> mPromoLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new CursorLoader(HomeActivity.this,
					AppProvider.PROMOS_URI, null, null, null, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			LinearLayout container = (LinearLayout) findViewById(R.id.promo_container);
			// Old promo views are cleared first so each reload yields exactly one ImageView per
			// cursor row. An empty cursor leaves the row empty.
			container.removeAllViewsInLayout();
			if (data.moveToFirst()) {
				do {
					ImageView promo = (ImageView) getLayoutInflater()
							.inflate(R.layout.home_promo, container, false);
					// The "url" column becomes the tag that mPromoClickListener parses when the
					// image is tapped.
					promo.setTag(data.getString(data.getColumnIndex("url")));
					promo.setOnClickListener(mPromoClickListener);
					// The image at the "image" column's address is bound to the view by the shared
					// loader.
					mImageLoader.bind(
							promo,
							data.getString(data.getColumnIndex("image")), null);
					container.addView(promo);
				} while (data.moveToNext());
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			((LinearLayout) findViewById(R.id.promo_container))
					.removeAllViews();
		}
	};

	private View.OnClickListener mPromoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Parses the view's tag as a URI and opens it with ACTION_VIEW.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) view
					.getTag())));
		}
	};

	@Override
	protected boolean updateCatMenu() {
		return true;
	}

	@Override
	protected boolean autorotate() {
		return true;
	}

	@Override
	public void onMenuButtonClick(View v) {
		// The clicked view's id is appended as the category id. For example, a button with id 5
		// opens APPS_CAT_URI/5 in the full-screen list.
		startActivity(new Intent(this, FullScreenActivity.class)
				.setData(
						ContentUris.withAppendedId(AppProvider.APPS_CAT_URI,
								v.getId())).putExtra(EXTRA_SHOW_MENU,
								mCatsMenuShown));
	}
}
