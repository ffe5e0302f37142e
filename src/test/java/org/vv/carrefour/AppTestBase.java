/*
 * Shared setup and helpers for the Robolectric tests of the poster app. Before each test it starts
 * PosterSite, marks external storage as mounted, reads the cache directory, and empties the app's
 * static poster list and image cache so that no state carries over between tests; after each test
 * it stops the site. The static helpers drive the app as a user would and each one waits until its
 * screen has loaded, so they chain: shelf builds on main, downloaded builds on shelf, and view
 * opens a shelf's first poster.
 */
package org.vv.carrefour;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.AdapterView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.vv.business.SDCardHelper;
import org.vv.vo.City;
import org.vv.vo.Poster;

import postersite.PosterSite;

/** What the tests share: the site stand-in as the proxy, mounted storage, and the app's paths. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * dialog() matches messages with equals, so any change to the app's wording has to be made
	 * here as well.
	 */
	static final String NEW_POSTER = "发现新海报，是否下载？";
	/* 上海's newest poster on the site: id 1212, pages p1 (CMYK), p2, p3 */
	static final String[] SHANGHAI_PAGES = { "p1.jpg", "p2.jpg", "p3.jpg" };

	PosterSite site;
	String cache;

	@Before
	public void startSite() throws IOException {
		site = PosterSite.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		cache = SDCardHelper.getCacheDir();
		// Commons.poster and ViewActivity.imagesCache are static and outlive a single test, so
		// they are reset here.
		Commons.poster = new ArrayList<>();
		ViewActivity.imagesCache.clear();
	}

	@After
	public void stopSite() {
		site.stop();
	}

	static void waitFor(BooleanSupplier done) {
		// Polls up to 500 times. Each round idles the main looper for 20 ms of clock time and
		// sleeps 20 ms of real time, giving background threads about 10 s before the test fails.
		for (int i = 0; i < 500; i++) {
			// Idling runs queued main-thread work, such as results posted back by background
			// threads, before the condition is checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** The alert dialog that shows this message, once it shows. */
	static AlertDialog dialog(String message) {
		// A one-element array lets the lambda store what it finds.
		AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			// Searches the newest dialogs first and stops at the first match, so a repeated
			// message returns the latest dialog that is still showing.
			for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
				Dialog d = shown.get(i);
				if (d.isShowing() && d instanceof AlertDialog
						&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
					found[0] = (AlertDialog) d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling after the click runs whatever the button's listener posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T follow(Activity from, Class<T> to) {
		// Takes the next Intent the activity started and builds the target from it, so the extras
		// the app set reach the new screen.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(to, intent).setup().get();
	}

	static MainActivity main() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The grid having an adapter marks the city list as loaded.
		waitFor(() -> main.gvCity.getAdapter() != null);
		return main;
	}

	/** The shelf of the city at this place on the main grid, as a tap on it opens it, once its index is read. */
	static ShelfActivity shelf(int city) {
		MainActivity main = main();
		// The city index is passed as both the position and the id.
		main.gvCity.performItemClick(null, city, city);
		ShelfActivity shelf = follow(main, ShelfActivity.class);
		waitFor(() -> shelf.lvShelf.getAdapter() != null);
		return shelf;
	}

	static void awaitDownload(ShelfActivity shelf) {
		// Done means the progress dialog exists, carries the download title and is no longer
		// showing. The title check stops a progress dialog with a different title from counting as
		// a finished download.
		waitFor(() -> shelf.progressDialog != null
				&& "正在下载图片...".equals(String.valueOf(shadowOf(shelf.progressDialog).getTitle()))
				&& !shelf.progressDialog.isShowing());
	}

	/** 上海's shelf after its newest poster was offered and downloaded. */
	static ShelfActivity downloaded() {
		ShelfActivity shelf = shelf(0);
		// Grid index 0 is 上海.
		click(dialog(NEW_POSTER), AlertDialog.BUTTON_POSITIVE);
		awaitDownload(shelf);
		return shelf;
	}

	/** The viewer as a tap on the shelf's first poster opens it, once its pages are loaded. */
	static ViewActivity view(ShelfActivity shelf) {
		shelf.lvShelf.performItemClick(null, 0, 0);
		ViewActivity view = follow(shelf, ViewActivity.class);
		// The viewer is ready once its gallery has an adapter and its progress dialog is hidden.
		waitFor(() -> view.glyImg.getAdapter() != null && !view.progressDialog.isShowing());
		return view;
	}

	/** The viewer opened on a poster with no pages, as the shelf opens it. */
	static ViewActivity emptyViewer() {
		// The poster is added at index 0 to match the position extra below, and its page list is
		// empty.
		Commons.poster.add(new Poster("1", "12月10日-12月23日", new ArrayList<>()));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewActivity.class)
				.putExtra("city", new City("shanghai", "上海", 0, "1")).putExtra("position", 0);
		ViewActivity view = Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
		waitFor(() -> view.glyImg.getAdapter() != null && !view.progressDialog.isShowing());
		return view;
	}

	static void clickItemChild(AdapterView<?> list, int position, int childId) {
		// Clicks a child of a row newly built by the adapter for that position, so it does not
		// depend on the list having laid the row out.
		list.getAdapter().getView(position, null, list).findViewById(childId).performClick();
	}

	static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE);
	}

	/** The id of the poster last downloaded for 上海. */
	static String lastId() {
		// The key is lastId followed by the city id. The empty default means no poster is
		// recorded.
		return settings().getString("lastIdshanghai", "");
	}

	File file(String name) {
		// cache is joined to the name directly, so it must end with a separator for the file to
		// land inside the directory.
		return new File(cache + name);
	}

	void write(String name, String text) throws IOException {
		Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
