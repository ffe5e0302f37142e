/*
 * Tests the branches and error paths behind the user tasks. Some seed the cache with index and
 * page-list files before a shelf opens, and one redirects the HTTP proxy to a local server that
 * answers with empty bodies. Others cut the network, break the cache directory, or send raw touch
 * events to the viewer's image.
 */
package org.vv.carrefour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.vv.vo.Poster;
import org.vv.vo.PosterImage;

/** The rules that the jobs rest on: their branches and error paths. */
public class RulesTest extends AppTestBase {

	/**
	 * %s takes the poster id. The index file holds one city element for each kept poster.
	 */
	static final String KEPT_INDEX = "<root><city id=\"%s\" during_date=\"11月26日-12月09日\" pid=\"shanghai\"/></root>";
	static final String KEPT_PAGES = "<pages><page src2=\"http://imgs.carrefour.com.cn//sales/img/p4.jpg\"/></pages>";

	/** 上海's shelf keeping one older poster of this id, with a one-page list. */
	ShelfActivity keptShelf(String id) throws IOException {
		write("shanghai.xml", String.format(KEPT_INDEX, id));
		write("p_" + id + ".xml", KEPT_PAGES);
		return shelf(0);
	}

	HttpServer blank;

	/** From here on the proxy answers every request with an empty page, as a site in trouble may. */
	void siteAnswersBlank() throws IOException {
		// Port 0 picks a free loopback port. Every path answers 200, and the length -1 means no
		// body is sent.
		blank = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		blank.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		blank.start();
		// Because the app's client follows the default ProxySelector, changing http.proxyPort
		// sends its later requests to this server.
		System.setProperty("http.proxyPort", String.valueOf(blank.getAddress().getPort()));
	}

	@After
	public void stopBlank() {
		// Only tests that called siteAnswersBlank have a server to stop.
		if (blank != null) {
			blank.stop(0);
		}
	}

	@Test
	public void updateCheckSaysNoPosterOrNoNewPoster() {
		// The city at index 2 has no poster on the site. 上海, with lastId already at 1212, has
		// nothing newer to offer.
		shelf(2);
		assertNotNull(dialog("该城市目前暂缺促销海报信息，请至门店查询领取"));
		settings().edit().putString("lastIdshanghai", "1212").commit();
		shelf(0);
		assertNotNull(dialog("没有发现新海报"));
	}

	@Test
	public void indexAndPageListAreReadBackByANewShelf() {
		downloaded();
		// Clearing the in-memory list before opening a new shelf makes it rebuild the list from
		// the cache files alone.
		Commons.poster.clear();
		shelf(0);
		Poster poster = Commons.poster.get(0);
		assertEquals("1212", poster.getId());
		assertEquals("12月10日-12月23日", poster.getDuringDate());
		assertEquals(3, poster.getList().size());
		// A page's files are named by the MD5 of its address, as the site gives it.
		assertEquals("cdc8d73e5868106b6350da52c36d6e5b.jpg", poster.getList().get(0).getImgName());
		assertEquals("s_cdc8d73e5868106b6350da52c36d6e5b.jpg", poster.getList().get(0).getThumbImgName());
	}

	@Test
	public void updateOnAKeptShelfThenRemovingAnotherPosterKeepsLastId() throws Exception {
		ShelfActivity shelf = keptShelf("1126");
		shelf.btnUpdate.performClick();
		click(dialog(NEW_POSTER), AlertDialog.BUTTON_POSITIVE);
		awaitDownload(shelf);
		// With 1126 kept, the update offers 1212, so both sit on the shelf. Row 0 is the kept
		// 1126: removing it deletes p_1126.xml and leaves lastId at 1212.
		assertEquals(2, shelf.lvShelf.getAdapter().getCount());
		clickItemChild(shelf.lvShelf, 0, R.id.iv_remove);
		click(dialog("如果是过期海报，删除后无法重新获取，是否确定删除？"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("1212", lastId());
		assertFalse(file("p_1126.xml").exists());
		String index = new String(Files.readAllBytes(file("shanghai.xml").toPath()), "UTF-8");
		assertTrue(index, index.contains("1212") && !index.contains("1126"));
	}

	@Test
	public void aPosterTheSiteNoLongerListsFailsToDownload() throws Exception {
		// 9999 is not on the site's list, so re-downloading it ends in the 获取失败 message.
		ShelfActivity shelf = keptShelf("9999");
		clickItemChild(shelf.lvShelf, 0, R.id.iv_re_download);
		click(dialog("如果之前下载的海报页面不全，可以重新下载，是否重新下载？"), AlertDialog.BUTTON_POSITIVE);
		assertNotNull(dialog("获取失败"));
	}

	@Test
	public void aFailedPageListKeepsThePosterOfferedAndABlankSiteHasNoPoster() throws Exception {
		ShelfActivity shelf = shelf(0);
		AlertDialog offer = dialog(NEW_POSTER);
		// The offer is made before the proxy is switched, so only the page-list fetch reaches the
		// empty server. The failure leaves lastId empty and the shelf empty, and a later update
		// against the empty site reports that there is no poster.
		siteAnswersBlank();
		click(offer, AlertDialog.BUTTON_POSITIVE);
		assertNotNull(dialog("获取失败"));
		assertEquals("", lastId());
		assertEquals(0, shelf.lvShelf.getAdapter().getCount());
		shelf.btnUpdate.performClick();
		assertNotNull(dialog("该城市目前暂缺促销海报信息，请至门店查询领取"));
	}

	@Test
	public void aPageMissingOnTheSiteIsSkippedByTheDownloadAndTheViewer() {
		// 广州's poster has two pages; the site lacks the second.
		ShelfActivity shelf = shelf(3);
		click(dialog(NEW_POSTER), AlertDialog.BUTTON_POSITIVE);
		awaitDownload(shelf);
		PosterImage missing = Commons.poster.get(0).getList().get(1);
		// The missing page keeps its PosterImage but gets no image or thumbnail file, while the
		// gallery still has one entry for each listed page.
		assertFalse(file(missing.getImgName()).exists() || file(missing.getThumbImgName()).exists());
		assertTrue(file(Commons.poster.get(0).getList().get(0).getThumbImgName()).isFile());
		assertEquals(2, view(shelf).glyImg.getAdapter().getCount());
	}

	@Test
	public void clearingACacheThatCannotBeListedFreesNothing() throws IOException {
		// Replacing the cache directory with a plain file makes listing it fail. Clearing then
		// reports 0 MB instead of failing.
		File dir = new File(cache);
		dir.delete();
		dir.createNewFile();
		MainActivity main = main();
		main.findViewById(R.id.iv_clear).performClick();
		click(dialog("是否删除所有缓存文件"), AlertDialog.BUTTON_POSITIVE);
		assertNotNull(dialog("释放了SD卡 0 MB 缓存文件占用空间"));
	}

	@Test
	public void offlineTheShelfCannotUpdateAndTheViewerShowsKeptPages() {
		ShelfActivity online = downloaded();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, a newly opened shelf disables its update button, while the
		// viewer opened from the earlier online shelf still shows the three kept pages.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ShelfActivity shelf = shelf(0);
		assertFalse(shelf.btnUpdate.isEnabled());
		ViewActivity view = view(online);
		assertNotNull(view.ivShow.getDrawable());
		assertEquals(3, view.glyImg.getAdapter().getCount());
	}

	@Test
	public void aPosterWithNoPagesShowsNoImageAndCannotBeShared() {
		ViewActivity view = emptyViewer();
		// With no pages, the viewer shows the noimg resource, and sharing answers with a dialog
		// instead of a chooser.
		assertEquals(R.drawable.noimg, shadowOf(view.ivShow.getDrawable()).getCreatedFromResId());
		shadowOf(view).clickMenuItem(3);
		assertNotNull(dialog("无海报内容，无法分享"));
	}

	static void touch(View view, int action, float... xy) {
		// xy holds one x,y pair per pointer, and pointer ids run 0, 1 and so on in order.
		int count = xy.length / 2;
		PointerProperties[] properties = new PointerProperties[count];
		PointerCoords[] coords = new PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = i;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// After the coordinates, obtain takes metaState 0, buttonState 0, x and y precision 1,
		// deviceId 0, edgeFlags 0, source 0 and flags 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void oneFingerDragsAndTwoFingersZoomWithoutTogglingFullScreen() {
		ViewActivity view = emptyViewer();
		float[] values = new float[9];
		touch(view.ivShow, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view.ivShow, MotionEvent.ACTION_MOVE, 150, 130);
		touch(view.ivShow, MotionEvent.ACTION_UP, 150, 130);
		view.ivShow.getImageMatrix().getValues(values);
		// A drag from (100,100) to (150,130) leaves a translation of (50,30).
		assertEquals(50, values[Matrix.MTRANS_X], 0.01);
		assertEquals(30, values[Matrix.MTRANS_Y], 0.01);
		touch(view.ivShow, MotionEvent.ACTION_DOWN, 100, 100);
		// Pointer index 1 goes in the action's index bits: the second finger goes down 100 px from
		// the first, then moves to 200 px away, which gives a scale of 2.
		touch(view.ivShow, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 100);
		touch(view.ivShow, MotionEvent.ACTION_MOVE, 100, 100, 300, 100);
		touch(view.ivShow, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 300, 100);
		touch(view.ivShow, MotionEvent.ACTION_UP, 100, 100);
		view.ivShow.getImageMatrix().getValues(values);
		assertEquals(2, values[Matrix.MSCALE_X], 0.01);
		// Neither gesture counts as a tap, so the title bar stays visible.
		assertEquals(View.VISIBLE, view.llTitle.getVisibility());
	}
}
