/*
 * Base class for the Robolectric tests. Before each test it builds a server from catalogue.xml,
 * points the feed at it and fetches the application. After each test it stops the server and waits
 * for background threads to go idle, so that work from one test cannot act in the next. The
 * helpers drive the main looper and the background executors by hand: waitFor polls, finishTasks
 * drains the serial AsyncTask queue, and broadcast delivers to manifest receivers. serveCatalogue
 * swaps in an edited catalogue, install registers packages, and texts gathers visible text for
 * assertions.
 */
package com.motorola.motopack;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;

import catalogue.CatalogueServer;

import com.motorola.motopack.provider.FeedParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs each test on a Motorola tablet with the catalogue stand-in serving the catalogue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public abstract class AppTest {

	protected CatalogueServer server;
	protected Application app;

	@Before
	public void startCatalogue() throws Exception {
		server = new CatalogueServer(new File(CatalogueServer.DIRECTORY, "catalogue.xml"));
		// Must be set before the app loads its feed, so that every test talks to the server built
		// above.
		FeedParser.FEED_URI = server.getFeedUri();
		ShadowBuild.setManufacturer("motorola");
		app = RuntimeEnvironment.getApplication();
	}

	/** Lets the app's background work end inside the test that started it. */
	@After
	public void stopCatalogue() throws InterruptedException {
		server.stop();
		waitFor(() -> !working());
	}

	/**
	 * A thread counts as busy when it has a default Java name such as Thread-3. It also counts as
	 * busy when it is an AsyncTask or ImageLoader worker that is not parked in getTask, where an
	 * idle pool worker waits. Since && binds tighter than ||, the getTask check applies only to
	 * those pool names.
	 */
	private static boolean working() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			String name = thread.getKey().getName();
			boolean idleInPool = Arrays.stream(thread.getValue()).anyMatch(f -> f.getMethodName().equals("getTask"));
			if (name.matches("Thread-\\d+") || name.matches("AsyncTask #\\d+|ImageLoader") && !idleInPool)
				return true;
		}
		return false;
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 501 times with 20 ms sleeps, about ten seconds, and runs the due main-looper
		// tasks each round before failing. The final idle runs whatever the last background step
		// posted.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i > 500)
				fail("Timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits until the activity's gallery holds the count of pages. */
	protected static Gallery loaded(Activity activity, int count) throws InterruptedException {
		Gallery gallery = activity.findViewById(R.id.gallery);
		waitFor(() -> gallery.getCount() == count);
		return gallery;
	}

	protected static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	protected Cursor query(Uri uri) {
		return app.getContentResolver().query(uri, null, null, null, null);
	}

	/**
	 * Delivers the broadcast as the system does, to each receiver whose filter in the manifest matches
	 * it, then waits for the background tasks that they started.
	 */
	protected void broadcast(Intent intent) throws InterruptedException {
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0))
			app.sendBroadcast(new Intent(intent).setClassName(app, receiver.activityInfo.name));
		finishTasks();
	}

	/** Runs what is due on the main looper, then waits for the background tasks that it started. */
	protected static void finishTasks() throws InterruptedException {
		ShadowLooper.idleMainLooper();
		// The serial executor runs tasks one at a time in order, so this countdown runs only after
		// every task queued before it has ended. Tasks sent to other executors are not waited for.
		// The assertion fails after ten seconds.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	/** Serves the catalogue with each pair of strings replaced. */
	protected void serveCatalogue(String... replacements) throws IOException {
		String xml = new String(Files.readAllBytes(new File(CatalogueServer.DIRECTORY,
				"catalogue.xml").toPath()), StandardCharsets.UTF_8);
		// Replacements are taken in pairs, and String.replace changes every occurrence: the pair
		// "<version>3</version>", "<version>4</version>" rewrites each such tag. An odd count
		// throws at the missing partner, and no arguments serve the file unchanged.
		for (int i = 0; i < replacements.length; i += 2)
			xml = xml.replace(replacements[i], replacements[i + 1]);
		File file = File.createTempFile("catalogue", ".xml");
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		server.setCatalogue(file);
	}

	protected void install(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** The texts of the shown text views under the view. */
	protected static String texts(View view) {
		// A hidden view adds nothing. Each shown text view adds its text and a newline, so an
		// empty text gives a blank line.
		if (!view.isShown())
			return "";
		if (view instanceof TextView)
			return ((TextView) view).getText() + "\n";
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text.append(texts(((ViewGroup) view).getChildAt(i)));
		return text.toString();
	}
}
