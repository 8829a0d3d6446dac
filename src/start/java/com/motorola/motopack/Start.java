/*
 * Launches the app as a launcher would and records every screen it passes through. It starts the
 * manifest's launch activity, draws and prints it, and lets the main looper run three seconds so
 * the splash can move on. It then follows whichever activity was started next. The loop ends when
 * an activity starts none, and the server is stopped even if a step throws.
 */
package com.motorola.motopack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import catalogue.CatalogueServer;

import com.motorola.motopack.provider.FeedParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app on a Robolectric device, a Motorola tablet, the way a launcher does: the manifest's
 * launcher activity, with App as the application. Each screen that it reaches as the splash times
 * out is written as a PNG under target/ and its visible text is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		CatalogueServer server = new CatalogueServer(new File(CatalogueServer.DIRECTORY,
				"catalogue.xml"));
		// Set before any activity starts, so that the app's feed requests go to this server.
		FeedParser.FEED_URI = server.getFeedUri();
		ShadowBuild.setManufacturer("motorola");
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		try {
			while (intent != null) {
				// The activity class comes from the intent's component, so each screen is built
				// exactly as the chain of intents names it.
				Activity activity = Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName())
								.asSubclass(Activity.class), intent).setup().get();
				show(activity);
				ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
				intent = shadowOf(activity).getNextStartedActivity();
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * Draws the decor view at its laid-out size into a bitmap and writes it as target/ plus the
	 * simple class name plus .png. The target folder must already exist. A view with zero width or
	 * height makes createBitmap throw.
	 */
	private static void show(Activity activity) throws Exception {
		String name = activity.getClass().getSimpleName();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", name + ".png");
		OutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== " + name + " (" + file + ")");
		printText(root);
	}

	/**
	 * Walks the tree depth first. A hidden view is skipped with its whole subtree, and only
	 * non-empty text is printed.
	 */
	private static void printText(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printText(((ViewGroup) view).getChildAt(i));
	}
}
