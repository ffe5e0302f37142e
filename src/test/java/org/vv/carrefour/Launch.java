/*
 * Brings the app up to its first screen and prints the names in the city grid, doing its own setup
 * and teardown inline instead of through AppTestBase. It asserts nothing, so it passes as long as
 * nothing throws.
 */
package org.vv.carrefour;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.vv.vo.City;

import postersite.PosterSite;

/**
 * The start: the host's part under Robolectric. Starts the poster site's stand-in as the HTTP
 * proxy, mounts the external storage, opens MainActivity and prints the cities on its grid.
 * Run by `mvn -q test -Dtest=Launch`; the default test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		PosterSite site = PosterSite.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.gv_city);
		// Polls up to 500 times, 10 ms apart. If the adapter never appears, the loop below throws
		// NullPointerException.
		for (int i = 0; i < 500 && grid.getAdapter() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			System.out.println(((City) grid.getAdapter().getItem(i)).getName());
		}
		site.stop();
	}
}
