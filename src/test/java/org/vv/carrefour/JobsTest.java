/*
 * End-to-end tests, one for each user task, each starting from the screen where a user would start
 * it and run against PosterSite through the AppTestBase helpers. They check what the user sees
 * (list rows, dialog texts, titles and shown pixels) and what is left in the cache directory and
 * in the Settings preferences. The pixel checks rely on the site's pages having distinct colours:
 * page one is red and page three is blue.
 */
package org.vv.carrefour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.vv.vo.City;
import org.vv.vo.PosterImage;

import com.feiwoone.banner.AdBanner;

/** One test a job of shared/JOBS.md, started where its user starts it. */
public class JobsTest extends AppTestBase {

	static int centre(View view) {
		// The drawable must be a BitmapDrawable, or the cast fails.
		Bitmap shown = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
		return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
	}

	static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart, with no move between them, counts as a tap
		// and not a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
	}

	@Test
	public void job01_seeTheCities() {
		MainActivity main = main();
		// Later tests index into this order: 0 is 上海, 1 is 北京 and 3 is 广州.
		assertEquals(10, main.gvCity.getAdapter().getCount());
		assertEquals("上海", ((City) main.gvCity.getAdapter().getItem(0)).getName());
		assertEquals("重庆", ((City) main.gvCity.getAdapter().getItem(9)).getName());
		// An ad banner is expected as the first child of the ad layout.
		ViewGroup ad = (ViewGroup) main.findViewById(R.id.ll_ad).findViewById(R.id.ad_layout);
		assertTrue(ad.getChildAt(0) instanceof AdBanner);
	}

	@Test
	public void job02_openACitysShelf() {
		ShelfActivity shelf = shelf(1);
		// Index 1 opens 北京, whose name becomes the shelf's tip text.
		assertEquals("北京", shelf.tvTip.getText().toString());
	}

	@Test
	public void job03_readTheShelf() throws Exception {
		// 1001 has no page list, so it is not on the shelf.
		write("shanghai.xml", "<root><city id=\"1126\" during_date=\"11月26日-12月09日\" pid=\"shanghai\"/>"
				+ "<city id=\"1001\" during_date=\"10月01日\" pid=\"shanghai\"/></root>");
		// A poster's page list lives in p_<id>.xml, next to the city's index file, and both are
		// written before the shelf opens.
		write("p_1126.xml", "<pages><page src2=\"http://imgs.carrefour.com.cn//sales/img/p4.jpg\"/></pages>");
		ShelfActivity shelf = shelf(0);
		assertEquals(1, shelf.lvShelf.getAdapter().getCount());
		View item = shelf.lvShelf.getAdapter().getView(0, null, shelf.lvShelf);
		assertEquals("11月26日-12月09日", ((TextView) item.findViewById(R.id.tv_during_date)).getText().toString());
	}

	@Test
	public void job04_checkForANewPoster() {
		shelf(0);
		// Opening 上海 with no lastId recorded triggers the new-poster offer.
		assertNotNull(dialog(NEW_POSTER));
	}

	@Test
	public void job05_downloadAPoster() throws Exception {
		ShelfActivity shelf = downloaded();
		assertEquals(1, shelf.lvShelf.getAdapter().getCount());
		// Both the progress dialog's maximum and its final progress are 3, one for each of the
		// three pages.
		assertEquals(3, shelf.progressDialog.getMax());
		assertEquals(3, shelf.progressDialog.getProgress());
		assertEquals("1212", lastId());
		assertTrue(file("shanghai.xml").isFile() && file("p_1212.xml").isFile());
		// Every page leaves an image file and a thumbnail that decodes.
		for (PosterImage page : Commons.poster.get(0).getList()) {
			assertTrue(file(page.getImgName()).isFile());
			assertNotNull(BitmapFactory.decodeFile(file(page.getThumbImgName()).getPath()));
		}
		// The first page came as CMYK and is kept as an RGB JPEG of its red.
		BufferedImage first = ImageIO.read(file(Commons.poster.get(0).getList().get(0).getImgName()));
		int rgb = first.getRGB(10, 10);
		// Bits 16 to 23 hold red and bits 8 to 15 hold green. Strong red with little green shows
		// the colour survived the conversion.
		assertTrue(Integer.toHexString(rgb), (rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) < 90);
	}

	@Test
	public void job06_removeAPoster() throws Exception {
		ShelfActivity shelf = downloaded();
		PosterImage page = Commons.poster.get(0).getList().get(0);
		// iv_remove is the row's delete button, and it asks for confirmation before any file is
		// removed.
		clickItemChild(shelf.lvShelf, 0, R.id.iv_remove);
		click(dialog("如果是过期海报，删除后无法重新获取，是否确定删除？"), AlertDialog.BUTTON_POSITIVE);
		// Removing the only poster deletes its page files and page list, clears lastId so the
		// poster may be offered again, and drops its entry from shanghai.xml.
		assertFalse(file(page.getImgName()).exists() || file(page.getThumbImgName()).exists());
		assertFalse(file("p_1212.xml").exists());
		assertEquals("", lastId());
		assertFalse(new String(Files.readAllBytes(file("shanghai.xml").toPath()), "UTF-8").contains("1212"));
		assertEquals(0, shelf.lvShelf.getAdapter().getCount());
	}

	@Test
	public void job07_downloadAPosterAgain() {
		ShelfActivity shelf = downloaded();
		// Deleting page 2 models an incomplete download. Re-downloading must restore it without
		// adding a second row.
		File page = file(Commons.poster.get(0).getList().get(1).getImgName());
		page.delete();
		clickItemChild(shelf.lvShelf, 0, R.id.iv_re_download);
		click(dialog("如果之前下载的海报页面不全，可以重新下载，是否重新下载？"), AlertDialog.BUTTON_POSITIVE);
		awaitDownload(shelf);
		assertTrue(page.isFile());
		assertEquals(1, shelf.lvShelf.getAdapter().getCount());
	}

	@Test
	public void job08_viewAPoster() {
		ShelfActivity shelf = downloaded();
		// Page 3 is deleted before viewing, and the viewer fetches it again while it loads.
		File missing = file(Commons.poster.get(0).getList().get(2).getImgName());
		missing.delete();
		ViewActivity view = view(shelf);
		assertTrue(missing.isFile());
		assertEquals("上海", view.tvAppTitle.getText().toString());
		assertEquals("12月10日-12月23日", view.tvTip.getText().toString());
		assertEquals(3, view.glyImg.getAdapter().getCount());
		int red = centre(view.ivShow);
		// (red & 0xff) is the blue byte, so this checks that the first page, which is red, is
		// shown.
		assertTrue(Integer.toHexString(red), (red >> 16 & 0xff) > 200 && (red & 0xff) < 90);
	}

	@Test
	public void job09_turnPages() {
		ViewActivity view = view(downloaded());
		// The time is taken before the selection to prove the viewer waits at least 500 ms before
		// showing the page.
		long selected = System.nanoTime();
		view.glyImg.setSelection(2);
		// The page shows once the selection has rested for half a second: p3 is blue.
		waitFor(() -> view.currentPage == 2);
		assertTrue(System.nanoTime() - selected >= 500_000_000L);
		// Idling once more runs any main-thread work queued with the page change before the pixel
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		int blue = centre(view.ivShow);
		assertTrue(Integer.toHexString(blue), (blue & 0xff) > 200 && (blue >> 16 & 0xff) < 90);
	}

	@Test
	public void job10_tapTogglesFullScreen() {
		ViewActivity view = emptyViewer();
		// The first tap hides the title bar and the gallery, and the second tap shows them again.
		tap(view.ivShow);
		assertEquals(View.GONE, view.llTitle.getVisibility());
		assertEquals(View.GONE, view.glyImg.getVisibility());
		tap(view.ivShow);
		assertEquals(View.VISIBLE, view.llTitle.getVisibility());
		assertEquals(View.VISIBLE, view.tvTip.getVisibility());
	}

	@Test
	public void job11_fetchMissingPagesAgain() {
		ViewActivity view = view(downloaded());
		File missing = file(view.poster.getList().get(1).getImgName());
		missing.delete();
		// The adapter is compared by identity, so refresh must install a new one after fetching
		// the deleted page.
		Object gallery = view.glyImg.getAdapter();
		view.btnRefresh.performClick();
		waitFor(() -> missing.isFile() && view.glyImg.getAdapter() != gallery && !view.progressDialog.isShowing());
	}

	@Test
	public void job12_shareAPoster() {
		ViewActivity view = view(downloaded());
		// Menu item 3 is share. It starts a chooser that wraps a send intent.
		shadowOf(view).clickMenuItem(3);
		Intent chooser = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The subject is 分享: followed by the poster's dates, a comma and the city.
		assertEquals("分享:12月10日-12月23日,上海", send.getStringExtra(Intent.EXTRA_SUBJECT));
		for (String page : SHANGHAI_PAGES) {
			// Each page's URL ends with a newline in the text.
			assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/sales/img/" + page + "\n"));
		}
	}

	@Test
	public void job13_clearTheCache() throws Exception {
		MainActivity main = main();
		// The file is 1.5 MB of zeros, and the message reports 1, so the freed size is truncated
		// to whole megabytes.
		Files.write(file("big.jpg").toPath(), new byte[3 * 1024 * 1024 / 2]);
		// A subdirectory must survive, because only files are deleted.
		File kept = file("dir");
		kept.mkdir();
		// lastId is set beforehand so the test can show that clearing resets it.
		settings().edit().putString("lastIdshanghai", "1212").commit();
		main.findViewById(R.id.iv_clear).performClick();
		click(dialog("是否删除所有缓存文件"), AlertDialog.BUTTON_POSITIVE);
		assertNotNull(dialog("释放了SD卡 1 MB 缓存文件占用空间"));
		assertFalse(file("big.jpg").exists());
		assertTrue(kept.exists());
		// With its posters gone, the shelf may fetch the current one again.
		assertEquals("", lastId());
	}

	@Test
	public void job14_about() {
		MainActivity main = main();
		// Menu item 6 opens About. Its text is rendered from HTML, so tags such as <b> must not
		// appear.
		shadowOf(main).clickMenuItem(6);
		AboutActivity about = follow(main, AboutActivity.class);
		String text = about.tvAboutIntroduction.getText().toString();
		assertTrue(text, text.contains("使用：") && !text.contains("<b>"));
	}

	@Test
	public void job15_leave() {
		MainActivity main = main();
		String exit = "确定要退出吗？ 如果觉得应用不错，请帮助评价给星，谢谢。";
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.dispatchKeyEvent(back);
		click(dialog(exit), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(back);
		click(dialog(exit), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("market://details?id=org.vv.carrefour",
				shadowOf(main).getNextStartedActivity().getDataString());
		shadowOf(main).clickMenuItem(7);
		click(dialog(exit), AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void job16_goHome() {
		ShelfActivity shelf = shelf(2);
		// The home button finishes both the shelf and the viewer.
		shelf.btnHome.performClick();
		assertTrue(shelf.isFinishing());
		ViewActivity view = emptyViewer();
		view.btnHome.performClick();
		assertTrue(view.isFinishing());
	}
}
