/*
 * Shows a horizontally scrolling gallery of apps read from AppProvider, with an optional category
 * menu, page dots, arrow buttons and one-time overlay dialogs. onCreate starts two loaders. The
 * apps loader fills the Gallery through AppAdapter, which asks the subclass for each view and for
 * the count. The categories loader builds menu buttons whose view ids are category row ids.
 * Picking a category rewrites mCurrentDataUri and restarts the apps loader. A content observer on
 * APPS_URI runs a refresh query and restarts both loaders, keeping the selection in
 * mCurrentSelected, while onInstallClick launches, downloads, installs or hands off an app
 * according to tags on the clicked view.
 */
package com.motorola.motopack.activity;

import android.app.ActionBar;
import android.app.DownloadManager;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;
import com.motorola.motopack.R;
import com.motorola.motopack.provider.AppProvider;
import com.motorola.motopack.widget.AlertDialog;

import java.io.File;
import java.net.URI;

public abstract class ListActivity extends BaseActivity {

	/**
	 * Delays in milliseconds: AUTOROTATE_TIMEOUT between automatic steps, AUTOROTATE_FIRST_TIMEOUT
	 * before the first step after a load or resume, so the first item stays up longer.
	 */
	protected static int AUTOROTATE_TIMEOUT = 3000;
	protected static int AUTOROTATE_FIRST_TIMEOUT = 5000;

	/**
	 * When this intent extra is true, onCreate only records that the menu is wanted, because the
	 * menu view does not exist yet; the categories loader shows it once it is built.
	 */
	protected static String EXTRA_SHOW_MENU = "show_menu";

	/**
	 * Loader ids given to LoaderManager; each pairs with one callbacks object below, so the two
	 * must differ.
	 */
	protected static int LOADER_APPS = 0;
	protected static int LOADER_CATS = 1;

	protected Gallery mGallery;

	protected Handler mHandler = new Handler();

	/**
	 * Posted through mHandler from the SQLiteException handlers in onInstallClick.
	 */
	private Runnable mAlertRunnable = new Runnable() {

		@Override
		public void run() {
			showAlert();
		}
	};

	/**
	 * The OK button finishes the activity and then kills the current process, which ends every
	 * other component running in it as well.
	 */
	private void showAlert() {

		mDialog = new AlertDialog(this, null);
		mDialog.setText(R.string.device_memory_full);
		mDialog.addButton(R.string.ok, R.string.ok);
		mDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		mDialog.show(this);
	}

	/**
	 * Steps the selection forward and wraps after the last item, e.g. count 4 and selected 3 gives
	 * next 4, which is not below 4, so 0. It reposts itself, so it keeps running until removed;
	 * every start site removes it first so two chains never run at once.
	 */
	protected Runnable mAutoRotateRunnable = new Runnable() {

		@Override
		public void run() {
			int next = mGallery.getSelectedItemPosition() + 1;
			mGallery.setSelection((next < mGallery.getCount()) ? next : 0, true);
			mGallery.postDelayed(this, AUTOROTATE_TIMEOUT);
		}

	};

	private GalleryCallbacks mGalleryCallbacks = new GalleryCallbacks();

	/**
	 * Uri the apps loader queries; starts as all apps and is replaced by intent data or a category
	 * choice.
	 */
	private Uri mCurrentDataUri = AppProvider.APPS_URI;
	/**
	 * Position restored after a reload; only the content observer sets it, just before restarting
	 * the loaders.
	 */
	private int mCurrentSelected = 0;

	/**
	 * Latest cursors delivered by the two loaders; onItemSelected reads mCursor and
	 * onMenuButtonClick reads mCatsCursor.
	 */
	private Cursor mCursor = null;
	private Cursor mCatsCursor = null;

	// List Activity

	@Override
	protected void onPause() {
		super.onPause();
		// Without this the posted runnable would keep changing the selection while the screen is
		// not visible.
		mGallery.removeCallbacks(mAutoRotateRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rotation restarts from the first item on every resume, but only for a non-empty gallery
		// when the subclass enables it.
		if (mGallery.getCount() > 0 && autorotate()) {
			mGallery.setSelection(0);
			mGallery.removeCallbacks(mAutoRotateRunnable);
			mGallery.postDelayed(mAutoRotateRunnable, AUTOROTATE_FIRST_TIMEOUT);
		}
	}

	/**
	 * Forwards a D-pad key to the gallery so it moves one item with its own scroll animation; the
	 * key event argument is null.
	 */
	public void onGalleryButtonClick(View v) {
		// fake arrow key presses
		switch (v.getId()) {
		case R.id.scroll_left:
			mGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
			break;
		case R.id.scroll_right:
			mGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			break;
		}
	}

	/**
	 * Subclass hook, off by default: when true, onItemSelected highlights the menu button of the
	 * selected app's category.
	 */
	protected boolean updateCatMenu() {
		return false;
	}

	/**
	 * Default count is the cursor's row count, and 0 for a null cursor; a subclass can override it
	 * to show a different count.
	 */
	protected int getAdapterCount(Cursor cursor) {
		return cursor == null ? 0 : cursor.getCount();
	}

	protected boolean autorotate() {
		return false;
	}

	/**
	 * The restart only happens once the loader exists. In onCreate this runs before initLoader, so
	 * getLoader returns null and initLoader later picks up the new uri in onCreateLoader.
	 */
	protected void setCurrentDataUri(Uri uri) {
		mCurrentDataUri = uri;
		Loader<?> loader = getLoaderManager().getLoader(LOADER_APPS);
		if (loader != null)
			getLoaderManager().restartLoader(LOADER_APPS, null,
					mAppLoaderCallbacks);
	}

	protected Uri getCurrentDataUri() {
		return mCurrentDataUri;
	}

	// Apps Loader

	private LoaderManager.LoaderCallbacks<Cursor> mAppLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// No projection or selection, so the uri alone decides which rows and columns arrive.
			return new CursorLoader(ListActivity.this, mCurrentDataUri, null,
					null, null, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// A new adapter is built on each load. The saved position is reapplied only if it is
			// still in range: mCurrentSelected 5 with a 3-row result is skipped and the gallery
			// keeps its default selection. Dots are rebuilt and autorotation restarts with the
			// longer first delay.
			mCursor = data;
			findViewById(R.id.loading).setVisibility(View.GONE);
			mGallery.setAdapter(new AppAdapter(data));
			if (mCurrentSelected < mGallery.getCount())
				mGallery.setSelection(mCurrentSelected, true);
			if (showDots())
				initDots();
			if (autorotate()) {
				mGallery.removeCallbacks(mAutoRotateRunnable);
				mGallery.postDelayed(mAutoRotateRunnable, AUTOROTATE_FIRST_TIMEOUT);
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// The reset cursor is no longer valid, so both the field and the adapter drop it.
			mCursor = null;
			mGallery.setAdapter(null);
		}

	};

	// Apps Adapter

	private class AppAdapter extends BaseAdapter {

		/**
		 * Items and ids are plain positions; the subclass's getAdapterView must move the cursor to
		 * the position itself.
		 */
		protected Cursor mCursor = null;

		public AppAdapter(Cursor cursor) {
			mCursor = cursor;
		}

		@Override
		public int getCount() {
			return getAdapterCount(mCursor);
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getAdapterView(mCursor, position, convertView, parent);
		}

	}

	protected abstract View getAdapterView(Cursor c, int position,
			View convertView, ViewGroup parent);

	// Cats Menu

	private LinearLayout mCatsMenu = null;
	/**
	 * Records the requested state even while mCatsMenu is null; showMenu and hideMenu only touch
	 * views when the menu exists, and the categories loader reapplies the flag after building it.
	 */
	protected boolean mCatsMenuShown = false;

	protected void showMenu() {
		mCatsMenuShown = true;
		if (mCatsMenu != null) {
			mCatsMenu.setVisibility(View.VISIBLE);
			// The action bar background follows the menu state, and hideMenu swaps it back.
			getActionBar().getCustomView().setBackgroundResource(
					R.drawable.actionbar_bg_menu);
		}
	}

	/**
	 * Shown at most once, controlled by the shown_firsttime flag in the overlays preferences. The
	 * text is a name-and-version header followed by the first_time string from the info
	 * preferences; the version stays empty if the package lookup fails.
	 */
	protected void showFirstTimeOverlay() {
		boolean shown = getSharedPreferences("overlays", MODE_PRIVATE)
				.getBoolean("shown_firsttime", false);
		if (!shown) {
			String packageVersion = "";
			try {
				packageVersion = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			// With an app name X and version 1.2 this gives X v1.2<br> twice, so the HTML dialog
			// shows a blank line after the header.
			String appVersion = new StringBuilder(
					getResources().getString(R.string.app_name)).append(" v")
					.append(packageVersion).append("<br>\n<br>\n").toString();

			String text = appVersion
					+ getApplicationContext().getSharedPreferences("info",
							MODE_PRIVATE).getString("first_time", "");
			// Shown only once the feed has given a first-time text
			if (text.length() > appVersion.length()) {
				// mDialog is about to be replaced, so a dialog already marked shown is dismissed
				// first rather than left open with no reference to it.
				if (mDialogShown) {
					mDialog.dismiss();
				}
				mDialog = new AlertDialog(ListActivity.this, null);
				mDialog.setText(Html.fromHtml(text));
				mDialog.addButton(R.string.ok, R.string.ok);

				LinearLayout content = (LinearLayout) mDialog
						.findViewById(R.id.content_container);
				ImageView image = new ImageView(ListActivity.this);
				image.setImageResource(R.drawable.first_time);

				// Index 1 places the image right after the container's first child.
				content.addView(image, 1);

				mDialog.show(ListActivity.this);

				// The flag is written only after the dialog is shown, so every categories load
				// retries until a first-time text is present.
				SharedPreferences.Editor editor = getSharedPreferences(
						"overlays", MODE_PRIVATE).edit();
				editor.putBoolean("shown_firsttime", true);
				editor.commit();
			}
		}
	}

	/**
	 * Uses one preference flag per category, keyed shown_ plus the id. The caller must have the
	 * cursor positioned on that category's row, since its desc column supplies the HTML text.
	 */
	protected void showCatOverlay(int id, Cursor c) {
		boolean shown = getSharedPreferences("overlays", MODE_PRIVATE)
				.getBoolean("shown_" + id, false);
		if (!shown) {
			if (mDialogShown) {
				mDialog.dismiss();
			}
			mDialog = new AlertDialog(ListActivity.this, null);
			mDialog.setText(Html.fromHtml(c.getString(c
					.getColumnIndex("desc"))));
			mDialog.addButton(R.string.ok, R.string.ok);

			mDialog.show(ListActivity.this);

			SharedPreferences.Editor editor = getSharedPreferences("overlays",
					MODE_PRIVATE).edit();
			editor.putBoolean("shown_" + id, true);
			editor.commit();
		}
	}

	protected void hideMenu() {
		mCatsMenuShown = false;
		if (mCatsMenu != null) {
			mCatsMenu.setVisibility(View.GONE);
			getActionBar().getCustomView().setBackgroundResource(
					R.drawable.actionbar_bg);
		}
	}

	/**
	 * A second tap on the selected button does nothing. Otherwise all buttons are deselected, and
	 * the categories cursor is scanned for the row whose _id equals the button id (ids come from
	 * the categories loader) to set the title and overlay. The apps are then filtered by that
	 * category even if no row matched.
	 */
	public void onMenuButtonClick(View v) {
		if (v.isSelected())
			return;

		for (int i = 0; i < mCatsMenu.getChildCount(); i++)
			mCatsMenu.getChildAt(i).setSelected(false);
		v.setSelected(true);
		for (int i = 0; i < mCatsCursor.getCount(); i++) {
			mCatsCursor.moveToPosition(i);
			if (mCatsCursor.getInt(mCatsCursor
					.getColumnIndex("_id")) == v.getId()) {
				((TextView) getActionBar().getCustomView().findViewById(
						R.id.actionbar_title)).setText(mCatsCursor
						.getString(mCatsCursor
								.getColumnIndex("title")));
				showCatOverlay(v.getId(), mCatsCursor);
				break;
			}
		}

		setCurrentDataUri(ContentUris.withAppendedId(AppProvider.APPS_CAT_URI,
				v.getId()));
	}

	/**
	 * Toggles the menu from the action bar title area.
	 */
	public void onActionbarCatClick(View v) {
		if (mCatsMenuShown)
			hideMenu();
		else
			showMenu();
	}

	// Cats Loader

	private LoaderManager.LoaderCallbacks<Cursor> mCatLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new CursorLoader(ListActivity.this, AppProvider.CATS_URI,
					null, null, null, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// The menu is inflated once into the content FrameLayout, so it draws over the
			// gallery, and is reused on later loads.
			mCatsCursor = data;
			FrameLayout root = (FrameLayout) findViewById(android.R.id.content);
			if (mCatsMenu == null) {
				mCatsMenu = (LinearLayout) getLayoutInflater().inflate(
						R.layout.menu, root, false);
				root.addView(mCatsMenu);
			}

			ImageLoader imageLoader = ImageLoader
					.get(getApplicationContext());

			((TextView) getActionBar().getCustomView().findViewById(
					R.id.actionbar_title)).setText("");

			// Old buttons are cleared so each load rebuilds the list from the current cursor.
			mCatsMenu.removeAllViewsInLayout();
			if (data.moveToFirst()) {
				do {
					ImageButton b = (ImageButton) getLayoutInflater().inflate(
							R.layout.menu_button, mCatsMenu, false);
					imageLoader.bind(
							b,
							data.getString(data
									.getColumnIndex("big_icon")),
							null);

					int id = data.getInt(data
							.getColumnIndex("_id"));
					// The category _id becomes the view id, which onMenuButtonClick and
					// onItemSelected compare against.
					b.setId(id);

					// If the apps are filtered by this category, its button is selected, the title
					// restored and its overlay offered. The title was cleared before the loop, so
					// it stays empty when no category filter is active.
					if (AppProvider.uriMatcher.match(mCurrentDataUri) == AppProvider.URI_APPS_CAT
							&& ContentUris.parseId(mCurrentDataUri) == id) {
						b.setSelected(true);
						((TextView) getActionBar().getCustomView()
								.findViewById(R.id.actionbar_title))
								.setText(data
										.getString(data
												.getColumnIndex("title")));
						showCatOverlay(id, data);
					}

					mCatsMenu.addView(b);

				} while (data.moveToNext());
			}

			// Applies a showMenu request made before the menu existed, such as the one from
			// onCreate; the first-time overlay is then checked on every categories load.
			if (mCatsMenuShown)
				showMenu();
			showFirstTimeOverlay();
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// The menu is hidden and removed, so the next load inflates a fresh one.
			if (mCatsMenuShown)
				hideMenu();

			if (mCatsMenu != null) {
				FrameLayout root = (FrameLayout) findViewById(android.R.id.content);
				root.removeView(mCatsMenu);
				mCatsMenu = null;
			}
		}
	};

	// dots
	private LinearLayout mDots = null;

	private View.OnClickListener mDotsClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each dot's tag holds its index, set in initDots.
			int pos = (Integer) v.getTag();
			mGallery.setSelection(pos, true);
		}

	};

	protected boolean showDots() {
		return false;
	}

	/**
	 * The dots row is created once. With more than one item there is one dot per item and the
	 * selected one is active, e.g. count 3 and pos 1 gives inactive, active, inactive. With 0 or 1
	 * items the row is hidden.
	 */
	protected void initDots() {
		int count = mGallery.getCount();
		int pos = mGallery.getSelectedItemPosition();

		if (mDots == null) {
			FrameLayout root = (FrameLayout) findViewById(android.R.id.content);
			mDots = (LinearLayout) getLayoutInflater().inflate(R.layout.dots,
					root, false);
			root.addView(mDots);
		}

		if (count > 1) {
			mDots.removeAllViews();
			for (int i = 0; i < count; i++) {
				ImageView image = new ImageView(ListActivity.this);
				image.setImageResource(i == pos ? R.drawable.dots_active
						: R.drawable.dots_inactive);
				image.setTag(Integer.valueOf(i));
				image.setOnClickListener(mDotsClickListener);
				mDots.addView(image);
			}
			mDots.setVisibility(View.VISIBLE);
		} else {
			mDots.setVisibility(View.GONE);
		}
	}

	/**
	 * Drives the arrow buttons, dots and menu highlight from the gallery's selection and touches;
	 * mDown is true from a drag until the arrows reappear and blocks arrow changes from selection
	 * events during a drag.
	 */
	private class GalleryCallbacks implements AdapterView.OnItemSelectedListener,
			View.OnTouchListener {

		private boolean mDown = false;

		/**
		 * Fades the view in or out over 300 ms only when its visibility actually changes, so
		 * repeated calls do not restart the animation.
		 */
		private void Toggle(int id, boolean show) {
			View v = findViewById(id);
			int visibility = show ? View.VISIBLE : View.GONE;
			if (v.getVisibility() != visibility) {
				Animation anim;
				if (show)
					anim = new AlphaAnimation(0, 1);
				else
					anim = new AlphaAnimation(1, 0);
				anim.setDuration(300);
				v.clearAnimation();
				v.startAnimation(anim);
				v.setVisibility(visibility);
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Any touch cancels a pending arrow reshow and stops autorotation until the next
			// resume or load.
			mHandler.removeCallbacks(mShowRunnable);
			mGallery.removeCallbacks(mAutoRotateRunnable);

			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				Toggle(R.id.scroll_left, false);
				Toggle(R.id.scroll_right, false);
				mDown = true;
			}

			// Arrows return 400 ms after a drag ends. Returning false lets the gallery still
			// handle the touch.
			if (event.getAction() == MotionEvent.ACTION_UP && mDown) {
				mHandler.postDelayed(mShowRunnable, 400);
			}

			return false;
		}

		private Handler mHandler = new Handler();

		private Runnable mShowRunnable = new Runnable() {
			public void run() {
				// Shows only the arrows that are not at an edge, e.g. count 5 with 4 selected
				// shows just the left one. mDown is cleared only here, so it stays set while the
				// gallery has no children.
				if (mGallery.getChildCount() > 0) {

					if (mGallery.getSelectedItemPosition() != 0)
						Toggle(R.id.scroll_left, true);
					if (mGallery.getSelectedItemPosition() != mGallery
							.getCount() - 1)
						Toggle(R.id.scroll_right, true);

					mDown = false;
				}
			}
		};

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			// Example: a single item at position 0 hides the left arrow because position is 0, and
			// hides the right one because 0 equals count minus 1.
			if (!mDown) {
				if (position == 0)
					Toggle(R.id.scroll_left, false);
				else if (position > 0)
					Toggle(R.id.scroll_left, true);
				if (position == parent.getCount() - 1)
					Toggle(R.id.scroll_right, false);
				else if (position >= 0)
					Toggle(R.id.scroll_right, true);
			}

			if (mDots != null && mDots.getVisibility() == View.VISIBLE) {
				for (int i = 0; i < mDots.getChildCount(); i++) {
					ImageView d = (ImageView) mDots.getChildAt(i);
					d.setImageResource(i == position ? R.drawable.dots_active
							: R.drawable.dots_inactive);
				}
			}

			// Matches the category column of the selected app row against the menu button ids.
			if (updateCatMenu() && mCatsMenu != null && mCursor != null) {
				if (mCursor.moveToPosition(position)) {
					int category = mCursor.getInt(mCursor
							.getColumnIndex("category"));
					for (int i = 0; i < mCatsMenu.getChildCount(); i++) {

						mCatsMenu.getChildAt(i).setSelected(
								category == mCatsMenu.getChildAt(i).getId());
					}
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before the loaders start, so the intent uri becomes the first query; showMenu here
		// only sets the flag.
		if (getIntent().getData() != null)
			setCurrentDataUri(getIntent().getData());
		if (getIntent().getBooleanExtra(EXTRA_SHOW_MENU, false)) {
			showMenu();
		}

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar);

		((TextView) actionBar.getCustomView()
				.findViewById(R.id.actionbar_title)).setTypeface(Typeface
				.createFromAsset(getAssets(), "fonts/klavikabold.otf"));

		mGallery = (Gallery) findViewById(R.id.gallery);

		mGallery.setOnItemSelectedListener(mGalleryCallbacks);
		mGallery.setOnTouchListener(mGalleryCallbacks);

		// Posting defers starting the animation until after onCreate returns.
		findViewById(R.id.loading).post(new Runnable() {

			@Override
			public void run() {
				((AnimationDrawable) ((ImageView) findViewById(R.id.loading))
						.getDrawable()).start();
			}
		});

		// Both loaders start here. The observer is registered with descendants on, so changes
		// under APPS_URI, including category uris, also notify it.
		getLoaderManager().initLoader(LOADER_APPS, null, mAppLoaderCallbacks);
		getLoaderManager().initLoader(LOADER_CATS, null, mCatLoaderCallbacks);

		getContentResolver().registerContentObserver(AppProvider.APPS_URI,
				true, mAppObserver);

		// On a first run with no active or connecting network only a dialog is shown; otherwise
		// UPDATE_URI is queried on a new thread, and the result cursor is discarded.
		if (getIntent().getBooleanExtra("firstRun", false)) {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			if (connectivityManager.getActiveNetworkInfo() == null
					|| !connectivityManager.getActiveNetworkInfo()
							.isConnectedOrConnecting()) {
				mDialog = new AlertDialog(this, null);
				mDialog.setText(R.string.no_connection);
				mDialog.addButton(R.string.ok, R.string.ok);
				mDialog.show(this);
				mNetworkDialogShown = true;
			} else {
				new Thread(new Runnable() {

					@Override
					public void run() {
						getContentResolver().query(AppProvider.UPDATE_URI,
								null, null, null, null);
					}
				}).start();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Matches the observer registration in onCreate.
		getContentResolver().unregisterContentObserver(mAppObserver);
	}

	/**
	 * With no Handler, onChange may arrive off the UI thread, so the work is moved there. The
	 * spinner shown again here is hidden by the next apps load.
	 */
	private ContentObserver mAppObserver = new ContentObserver(null) {
		public void onChange(boolean selfChange) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					new Thread(new Runnable() {

						@Override
						public void run() {
							getContentResolver().query(AppProvider.UPDATE_URI,
									null, null, null, null);
						}
					}).start();

					// Saved so onLoadFinished can return to the same item after the reload.
					mCurrentSelected = mGallery.getSelectedItemPosition();
					ImageLoader.get(getApplicationContext()).clearErrors();

					getLoaderManager().restartLoader(LOADER_APPS, null,
							mAppLoaderCallbacks);
					getLoaderManager().restartLoader(LOADER_CATS, null,
							mCatLoaderCallbacks);

					findViewById(R.id.loading).setVisibility(View.VISIBLE);
					findViewById(R.id.loading).post(new Runnable() {

						@Override
						public void run() {
							((AnimationDrawable) ((ImageView) findViewById(R.id.loading))
									.getDrawable()).start();
						}
					});

				}
			});
			super.onChange(selfChange);
		}
	};

	/**
	 * Three paths by tags: an R.string.open tag holds a package name to launch. Otherwise the
	 * plain tag is a uri string: http starts a download or install, and other schemes go to
	 * ACTION_VIEW. The Integer under R.id.title is the app row id used in every provider update.
	 */
	public void onInstallClick(View v) {

		if (v.getTag(R.string.open) != null) {
			startActivity(getPackageManager().getLaunchIntentForPackage(
					(String) v.getTag(R.string.open)));
		} else {
			Uri action = Uri.parse((String) v.getTag());
			if (TextUtils.equals(action.getScheme(), "http")) {
				// Install app
				Long downloadId = (Long) v.getTag(R.string.download);
				DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				// fileAvail stays false on any exception. For example, a content scheme uri makes
				// the File constructor reject it, so a new download is queued.
				Uri installUri = dm.getUriForDownloadedFile(downloadId);
				boolean fileAvail = false;
				try {
					fileAvail = new File(new URI(installUri.toString()))
							.exists();
				} catch (Exception e) {
				}

				if (installUri != null && fileAvail) {
					try {
						ContentValues values = new ContentValues();
						// market_handoff is set on the app row before the package installer is
						// started.
						values.put("market_handoff", 1);
						getContentResolver().update(
								ContentUris.withAppendedId(
										AppProvider.APPS_URI,
										((Integer) v.getTag(R.id.title))
												.intValue()), values, null, null);

						Intent installIntent = new Intent(
								Intent.ACTION_VIEW)
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
								.setDataAndType(installUri,
										"application/vnd.android.package-archive");
						startActivity(installIntent);
					} catch (SQLiteException e) {
						mHandler.post(mAlertRunnable);
					}
				} else {
					// Saves the file as the R.string.trial tag plus .apk in the public Downloads
					// folder, and stores the returned id in download_id so a later click can find
					// the file.
					long id = dm
							.enqueue(new DownloadManager.Request(action)
									.setVisibleInDownloadsUi(true)
									.setNotificationVisibility(
											DownloadManager.Request.VISIBILITY_VISIBLE)
									.setDestinationInExternalPublicDir(
											Environment.DIRECTORY_DOWNLOADS,
											(String) v.getTag(R.string.trial)
													+ ".apk"));
					try {
						ContentValues values = new ContentValues();
						values.put("download_id", id);
						
						getContentResolver().update(
								ContentUris.withAppendedId(
										AppProvider.APPS_URI,
										((Integer) v.getTag(R.id.title))
												.intValue()), values, null,
								null);
						
					} catch (SQLiteException e) {
						mHandler.post(mAlertRunnable);
					}
				}
			} else {
				try {
					// Open with market
					ContentValues values = new ContentValues();
					values.put("market_handoff", 1);
					getContentResolver().update(
							ContentUris.withAppendedId(AppProvider.APPS_URI,
									((Integer) v.getTag(R.id.title))
											.intValue()), values, null, null);

					// A non-http uri is handed to whichever app resolves ACTION_VIEW for it.
					Intent intent = new Intent(Intent.ACTION_VIEW, action);
					startActivity(intent);
				} catch (SQLiteException e) {
					mHandler.post(mAlertRunnable);
				}
			}
		}
	}
}
