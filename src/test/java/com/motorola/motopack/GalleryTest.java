/*
 * Tests the two app galleries. The full-screen one has a page per app with dots, arrows and a
 * category menu; the tiled one has six apps a page. The first-time overlay is marked seen before
 * each test so that it covers nothing. fling steps the shadow clock so that the gallery's
 * animation ends within the test.
 */
package com.motorola.motopack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.motopack.activity.FullScreenActivity;
import com.motorola.motopack.activity.TiledActivity;
import com.motorola.motopack.provider.AppProvider;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

public class GalleryTest extends AppTest {

	@Before
	public void overlaySeen() {
		app.getSharedPreferences("overlays", 0).edit().putBoolean("shown_firsttime", true).commit();
	}

	/** Runs the gallery's fling a frame at a time: it posts itself again until its time is up. */
	private static void fling() {
		// Runs at most 50 frames of 20 ms, one second on the shadow clock, each running one posted
		// task. The final idle runs whatever is left.
		for (int i = 0; i < 50 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		ShadowLooper.idleMainLooper();
	}

	private static int dotResource(ViewGroup dots, int index) {
		// Tells the dots apart by the resource id their drawable was created from, which separates
		// active from inactive.
		return shadowOf(((ImageView) dots.getChildAt(index)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void fullScreenShowsAnAppAPageWithDotsArrowsAndItsCategory() throws Exception {
		FullScreenActivity fs = start(FullScreenActivity.class, new Intent(app, FullScreenActivity.class)
				.putExtra("show_menu", true));
		Gallery gallery = loaded(fs, 8);
		ViewGroup dots = root(fs).findViewById(R.id.dots);
		waitFor(() -> dots.getChildCount() == 8);
		// Eight apps give eight pages and eight dots. On the first page only the right arrow
		// shows, and the menu button whose view id is category 1 is selected.
		assertEquals(R.drawable.dots_active, dotResource(dots, 0));
		assertEquals(View.GONE, fs.findViewById(R.id.scroll_left).getVisibility());
		assertEquals(View.VISIBLE, fs.findViewById(R.id.scroll_right).getVisibility());
		assertTrue(root(fs).findViewById(1).isSelected());
		// the first app's long intro and screen-wide big image must not widen its page
		waitFor(() -> ((ImageView) gallery.getSelectedView().findViewById(R.id.big_image)).getDrawable() != null);

		for (int i = 0; i < 3; i++) {
			fs.findViewById(R.id.scroll_right).performClick();
			fling();
		}
		// Three right clicks move from page 0 to page 3, Sheets. Its category 2 becomes the
		// selected button, dot 3 turns active and dot 0 inactive.
		assertEquals(3, gallery.getSelectedItemPosition());
		assertEquals("Sheets", ((TextView) gallery.getSelectedView().findViewById(R.id.title)).getText());
		assertEquals(R.drawable.dots_active, dotResource(dots, 3));
		assertEquals(R.drawable.dots_inactive, dotResource(dots, 0));
		assertEquals(View.VISIBLE, fs.findViewById(R.id.scroll_left).getVisibility());
		assertTrue(root(fs).findViewById(2).isSelected());
		assertFalse(root(fs).findViewById(1).isSelected());
		fs.findViewById(R.id.scroll_left).performClick();
		fling();
		assertEquals(2, gallery.getSelectedItemPosition());

		// The action bar's view button starts the tiled screen on the same URI, keeps show_menu
		// and finishes this activity.
		fs.getActionBar().getCustomView().findViewById(R.id.actionbar_view).performClick();
		Intent tiled = shadowOf(fs).getNextStartedActivity();
		assertEquals(TiledActivity.class.getName(), tiled.getComponent().getClassName());
		assertEquals(AppProvider.APPS_URI, tiled.getData());
		assertTrue(tiled.getBooleanExtra("show_menu", false));
		assertTrue(fs.isFinishing());
	}

	@Test
	public void homeButtonClosesTheGallery() throws Exception {
		FullScreenActivity fs = start(FullScreenActivity.class, new Intent(app, FullScreenActivity.class));
		fs.getActionBar().getCustomView().findViewById(R.id.actionbar_home).performClick();
		assertTrue(fs.isFinishing());
	}

	@Test
	public void tiledShowsSixAppsAPageThenADummyTile() throws Exception {
		TiledActivity tiled = start(TiledActivity.class, new Intent(app, TiledActivity.class));
		// Eight apps at six a page give two pages. Page 1 holds the last two apps, Weather and
		// Radio, then a dummy tile in slot 3, and slot 4 is invisible.
		Gallery gallery = loaded(tiled, 2);
		// getView builds a fresh page from the adapter, so a page that is off screen can be
		// checked.
		View page = gallery.getAdapter().getView(1, null, gallery);
		assertEquals("Weather", ((TextView) page.findViewById(R.id.item1).findViewById(R.id.title)).getText());
		assertEquals("Radio", ((TextView) page.findViewById(R.id.item2).findViewById(R.id.title)).getText());
		assertEquals(View.VISIBLE, page.findViewById(R.id.item3).findViewById(R.id.dummy).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.item3).findViewById(R.id.item_content).getVisibility());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.item4).getVisibility());

		// Category 3 fits on one page. Its view button goes back to the full-screen gallery with
		// the same category URI.
		Intent category = new Intent(app, TiledActivity.class).setData(ContentUris.withAppendedId(AppProvider.APPS_CAT_URI, 3));
		tiled = start(TiledActivity.class, category);
		loaded(tiled, 1);
		tiled.getActionBar().getCustomView().findViewById(R.id.actionbar_view).performClick();
		Intent fs = shadowOf(tiled).getNextStartedActivity();
		assertEquals(FullScreenActivity.class.getName(), fs.getComponent().getClassName());
		assertEquals(category.getData(), fs.getData());
		assertTrue(tiled.isFinishing());
	}
}
