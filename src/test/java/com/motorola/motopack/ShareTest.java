/*
 * Checks the share and info buttons under Robolectric. Before each test the catalogue is loaded
 * through the provider's update URI and the "shown_firsttime" overlay preference is set. Each test
 * then clicks views and judges the result by the texts on screen, by log lines or by the next
 * started intent.
 */
package com.motorola.motopack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.motorola.motopack.activity.FullScreenActivity;
import com.motorola.motopack.activity.HomeActivity;
import com.motorola.motopack.provider.AppProvider;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ShareTest extends AppTest {

	@Before
	public void loadCatalogue() {
		query(AppProvider.UPDATE_URI);
		app.getSharedPreferences("overlays", 0).edit().putBoolean("shown_firsttime", true).commit();
	}

	@Test
	public void infoDialogShowsNameVersionAndTheFeedsText() throws Exception {
		FullScreenActivity fs = start(FullScreenActivity.class, new Intent(app, FullScreenActivity.class));
		View info = fs.getActionBar().getCustomView().findViewById(R.id.actionbar_info);
		// Clicking twice and then requiring a single copy of the name checks that a second click
		// doesn't add the info text again.
		info.performClick();
		info.performClick();
		String texts = texts(root(fs));
		assertTrue(texts.contains("App Pack v1.0"));
		assertTrue(texts.contains("Apps picked for your tablet, new ones every week."));
		assertEquals(texts.indexOf("App Pack v1.0"), texts.lastIndexOf("App Pack v1.0"));
	}

	private void click(HomeActivity home, String description) {
		ArrayList<View> views = new ArrayList<>();
		root(home).findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// Taps the first view whose content description matches. If none matches, get(0) throws
		// IndexOutOfBoundsException and the test fails.
		views.get(0).performClick();
	}

	@Test
	public void facebookSignsInForTheFeedDialogAndTwitterOpensItsLink() {
		HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
		click(home, "Facebook");
		// Two taps must give two feed-dialog log lines, so a dialog has to open on every tap, not
		// only on the tap that signs in.
		click(home, "Facebook");
		assertEquals(2, ShadowLog.getLogsForTag("Facebook").stream()
				.filter(log -> log.msg.equals("feed dialog: " + app.getString(R.string.app_full_name))).count());

		click(home, "Twitter");
		Intent twitter = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, twitter.getAction());
		assertEquals(app.getString(R.string.twitter_link), twitter.getDataString());
	}
}
