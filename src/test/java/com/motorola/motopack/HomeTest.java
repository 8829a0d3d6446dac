/*
 * Tests the home screen and the dialogs that the galleries share. This covers the featured
 * gallery, promos and category menu, the first-time overlay, the no-connection and category
 * dialogs, automatic rotation, the observer's lifetime and the image cache. Dialog buttons are
 * found by their string resource id, and category buttons by the category id, since these serve as
 * their view ids.
 */
package com.motorola.motopack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.motopack.activity.FullScreenActivity;
import com.motorola.motopack.activity.HomeActivity;
import com.motorola.motopack.provider.AppProvider;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class HomeTest extends AppTest {

	@Test
	public void homeShowsFeaturedAppsPromosMenuAndFirstTimeOverlay() throws Exception {
		// The firstRun extra brings up the welcome overlay, and the overlay preference is set once
		// it shows.
		HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class).putExtra("firstRun", true));
		Gallery gallery = loaded(home, 3);
		ViewGroup promos = home.findViewById(R.id.promo_container);
		waitFor(() -> promos.getChildCount() == 2);
		assertTrue(texts(root(home)).contains("Welcome!"));
		assertTrue(app.getSharedPreferences("overlays", 0).getBoolean("shown_firsttime", false));
		root(home).findViewById(R.string.ok).performClick();

		assertEquals("Puzzle Quest", ((TextView) gallery.getSelectedView().findViewById(R.id.title)).getText());
		// The category buttons share one parent, so its three children are the three categories.
		ViewGroup menu = (ViewGroup) root(home).findViewById(1).getParent();
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(3, menu.getChildCount());

		promos.getChildAt(1).performClick();
		assertEquals("https://www.example.com/weather", shadowOf(home).getNextStartedActivity().getDataString());

		// The more control toggles the intro between 5 and 20 lines.
		View more = gallery.getSelectedView().findViewWithTag("more");
		TextView intro = gallery.getSelectedView().findViewById(R.id.intro);
		more.performClick();
		assertEquals(20, intro.getMaxLines());
		more.performClick();
		assertEquals(5, intro.getMaxLines());
	}

	@Test
	public void destroyedHomeNoLongerWatchesTheCatalogue() {
		Robolectric.buildActivity(HomeActivity.class).setup().destroy();
		// Destroying the activity must unregister its observer on APPS_URI, so that later
		// catalogue changes reach no destroyed activity.
		assertTrue(shadowOf(app.getContentResolver()).getContentObservers(AppProvider.APPS_URI).isEmpty());
	}

	@Test
	public void galleryRotatesUntilTouched() throws Exception {
		query(AppProvider.UPDATE_URI);
		HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
		Gallery gallery = loaded(home, 3);
		assertEquals(0, gallery.getSelectedItemPosition());
		// Waits of 5 s and then 3 s each step the selection from 0 to 1, to 2 and back to 0, since
		// three apps wrap around.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(1, gallery.getSelectedItemPosition());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(2, gallery.getSelectedItemPosition());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(0, gallery.getSelectedItemPosition());

		long now = SystemClock.uptimeMillis();
		// A touch down stops the rotation: ten seconds later the selection is still 0.
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(0, gallery.getSelectedItemPosition());
	}

	@Test
	public void categoryButtonsOpenAndSelectCategories() throws Exception {
		app.getSharedPreferences("overlays", 0).edit().putBoolean("shown_firsttime", true).commit();
		HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
		loaded(home, 3);
		// A category button on home starts a new activity for that category's URI instead of
		// filtering in place.
		root(home).findViewById(2).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(ContentUris.withAppendedId(AppProvider.APPS_CAT_URI, 2), intent.getData());

		FullScreenActivity fs = start(FullScreenActivity.class, intent);
		Gallery gallery = loaded(fs, 3);
		TextView title = fs.getActionBar().getCustomView().findViewById(R.id.actionbar_title);
		assertEquals("Work", title.getText());
		assertTrue(root(fs).findViewById(2).isSelected());
		// Opened on category 2, the gallery shows three apps, the title Work and a dialog with the
		// category's description.
		assertTrue(texts(root(fs)).contains("Apps that help you work."));
		root(fs).findViewById(R.string.ok).performClick();

		// Choosing category 3 reloads the same gallery with the News apps and shows that
		// category's dialog. Going back to category 2 shows no dialog this time.
		root(fs).findViewById(3).performClick();
		waitFor(() -> gallery.getCount() == 3 && "Daily News".equals(
				((TextView) gallery.getSelectedView().findViewById(R.id.title)).getText().toString()));
		assertEquals("News", title.getText());
		assertTrue(root(fs).findViewById(3).isSelected() && !root(fs).findViewById(2).isSelected());
		assertTrue(fs.mDialogShown);
		root(fs).findViewById(R.string.ok).performClick();
		root(fs).findViewById(2).performClick();
		assertFalse(fs.mDialogShown);

		View menu = (View) root(fs).findViewById(2).getParent();
		// actionbar_cat toggles the category menu between gone and visible.
		fs.getActionBar().getCustomView().findViewById(R.id.actionbar_cat).performClick();
		assertEquals(View.GONE, menu.getVisibility());
		fs.getActionBar().getCustomView().findViewById(R.id.actionbar_cat).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
	}

	@Test
	public void withoutNetworkTheNoConnectionDialogShowsOnce() throws Exception {
		app.getSharedPreferences("overlays", 0).edit().putBoolean("shown_firsttime", true).commit();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection, yet the server stays reachable,
		// so the data still loads after the dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class).putExtra("firstRun", true));
		assertTrue(texts(root(home)).contains(app.getString(R.string.no_connection)));
		root(home).findViewById(R.string.ok).performClick();
		loaded(home, 3);
		assertFalse(home.mDialogShown);

		FullScreenActivity fs = start(FullScreenActivity.class, new Intent(app, FullScreenActivity.class));
		loaded(fs, 8);
		// The full-screen gallery shows the same dialog again when it starts.
		assertTrue(texts(root(fs)).contains(app.getString(R.string.no_connection)));
	}

	@Test
	public void backClosesTheDialogBeforeLeaving() throws Exception {
		app.getSharedPreferences("overlays", 0).edit().putBoolean("shown_firsttime", true).commit();
		FullScreenActivity fs = start(FullScreenActivity.class, new Intent(app, FullScreenActivity.class));
		loaded(fs, 8);
		// The first back only closes the open info dialog; the second leaves the activity.
		fs.onActionbarInfoClick(null);
		assertTrue(fs.mDialogShown);
		fs.onBackPressed();
		assertFalse(fs.mDialogShown);
		assertFalse(fs.isFinishing());
		fs.onBackPressed();
		assertTrue(fs.isFinishing());
	}

	@Test
	public void imagesArePrefetchedCachedAndRetriedAfterRefresh() throws Exception {
		query(AppProvider.UPDATE_URI);
		File cache = new File(app.getCacheDir(), "images");
		// Part files are skipped so that only finished downloads count; the update prefetches six
		// images.
		waitFor(() -> cache.list((dir, name) -> !name.endsWith(".part")).length == 6);

		server.stop();
		app.getSharedPreferences("overlays", 0).edit().putBoolean("shown_firsttime", true).commit();
		HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
		Gallery gallery = loaded(home, 3);
		ViewGroup promos = home.findViewById(R.id.promo_container);
		waitFor(() -> promos.getChildCount() == 2 && ((ImageView) promos.getChildAt(1)).getDrawable() != null);
		// With the server down, the sleep and idle let the failed load of the selected app's
		// medium image end. That image is not among the cached files, so it stays empty while the
		// cached promo image shows.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertNull(((ImageView) gallery.getSelectedView().findViewById(R.id.medium_image)).getDrawable());

		server.start();
		// A change on APPS_URI makes the activity reload, and the missing image is fetched again
		// now that the server is back.
		app.getContentResolver().notifyChange(AppProvider.APPS_URI, null);
		waitFor(() -> gallery.getSelectedView() != null && ((ImageView) gallery.getSelectedView()
				.findViewById(R.id.medium_image)).getDrawable() != null);
	}
}
