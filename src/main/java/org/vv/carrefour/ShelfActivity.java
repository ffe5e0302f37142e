/*
 * Shows a city's locally stored promotional posters as a list, checks a web page for the newest
 * poster, and downloads its page images and thumbnails into the SD-card cache directory.
 * Background threads do all network and file work and report back through the handler, whose
 * message codes drive the progress dialogs and list refreshes on the UI thread. State is shared
 * through the static Commons.poster list, the posterImages field, an index file named after the
 * city id, one p_<posterId>.xml page file per poster, and a per-city lastId preference that marks
 * the poster already downloaded. The update path runs check, confirm, fetch page list, rewrite
 * index, download images, then reload the shelf from disk.
 */
package org.vv.carrefour;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.feiwoone.banner.AdBanner;
import com.fivefeiwo.coverscreen.CPManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import magick.ImageInfo;
import magick.MagickException;
import magick.MagickImage;

import org.jsoup.Jsoup;
import org.vv.business.DialogUtils;
import org.vv.business.DialogUtils.IButtonClick;
import org.vv.business.HttpClient4Tools;
import org.vv.business.ImageUtils;
import org.vv.business.MD5Utils;
import org.vv.business.NetworkDetector;
import org.vv.business.SDCardHelper;
import org.vv.vo.City;
import org.vv.vo.Poster;
import org.vv.vo.PosterImage;
import org.vv.vo.Shelf;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ShelfActivity extends Activity {

	private static final String LOG = "ShelfActivity";

	/**
	 * Sent once the startup thread has rebuilt Commons.poster from disk; the adapter is created
	 * and attached only when this arrives, so the list is first drawn from a finished read.
	 */
	private static final int MSG_READ_INDEX_FILE_COMPLETE = 0x1000;

	/**
	 * Outcomes of checkUpdate compared with the stored lastId: no poster found at all, the same
	 * poster as last time, or a different one.
	 */
	private static final int MSG_UPDATE_NO_POSTER = 0x2000;
	private static final int MSG_UPDATE_NO_NEW_POSTER = 0x2001;
	private static final int MSG_UPDATE_HAD_NEW_POSTER = 0x2002;

	/**
	 * START opens the horizontal dialog and begins downloadPosterImg, each STEP carries finished
	 * images in arg1 and the total in arg2, and COMPLETE reloads the shelf.
	 */
	private static final int MSG_DOWNLOAD_NEW_POSTER_START = 0x2003;
	private static final int MSG_DOWNLOAD_NEW_POSTER_STEP = 0x2004;
	private static final int MSG_DOWNLOAD_NEW_POSTER_COMPLETE = 0x2005;

	/**
	 * Carries its dialog text as a String in msg.obj.
	 */
	private static final int MSG_DOWNLOAD_POSTER_ERROR = 0x2007;

	Button btnHome, btnUpdate;
	ListView lvShelf;

	TextView tvTip;

	Shelf shelf;

	ProgressDialog progressDialog;

	MyAdapter adapter;

	City city;

	/**
	 * Written by the fetch thread in downloadNewPoster and read by the image-download thread; the
	 * START message is sent only after the assignment, so the reader sees the fetched list.
	 */
	List<PosterImage> posterImages;

	/**
	 * Created and initialised in onCreate, then used from the download thread for every image
	 * file.
	 */
	HttpClient4Tools httpClient;

	/**
	 * Created as a field initializer on the UI thread, so handleMessage and posted runnables run
	 * there; dialogs and the adapter are only touched from here after a background step.
	 */
	Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case MSG_READ_INDEX_FILE_COMPLETE:

				Log.d(LOG, "MSG_READ_INDEX_FILE_COMPLETE");

				adapter = new MyAdapter();

				lvShelf.setAdapter(adapter);

				// An empty shelf after the first read starts an update check at once, as if the
				// update button had been pressed; the listener never uses its view argument.
				if (Commons.poster.size() <= 0) {
					updateListener.onClick(null);
				}

				break;

			case MSG_UPDATE_NO_POSTER:

				Log.d(LOG, "MSG_UPDATE_NO_POSTER");

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				DialogUtils.showMsgDialog(ShelfActivity.this, "提示信息",
						"该城市目前暂缺促销海报信息，请至门店查询领取");

				break;

			case MSG_UPDATE_NO_NEW_POSTER:

				Log.d(LOG, "MSG_UPDATE_NO_NEW_POSTER");

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				DialogUtils.showMsgDialog(ShelfActivity.this, "提示信息", "没有发现新海报");
				break;

			case MSG_UPDATE_HAD_NEW_POSTER:

				Log.d(LOG, "MSG_UPDATE_HAD_NEW_POSTER");

				// The Poster travels in the message bundle under the key "poster" set by
				// updateListener.
				final Poster poster = (Poster) msg.getData().get("poster");

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				DialogUtils.showConfirmDialog(ShelfActivity.this, "提示信息",
						"发现新海报，是否下载？", new IButtonClick() {

							@Override
							public void doOKButton() {
								downloadNewPoster(poster);

							}

							@Override
							public void doCancelButton() {

							}
						});
				break;

			case MSG_DOWNLOAD_NEW_POSTER_START:
				Log.d(LOG, "MSG_DOWNLOAD_NEW_POSTER_START");

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// A fresh horizontal dialog replaces the spinner opened by downloadNewPoster,
				// which the check above closes first.
				progressDialog = new ProgressDialog(ShelfActivity.this);

				progressDialog.setTitle("正在下载图片...");
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();

				downloadPosterImg();

				break;

			case MSG_DOWNLOAD_NEW_POSTER_STEP:
				Log.d(LOG, "MSG_DOWNLOAD_NEW_POSTER_STEP");

				// The maximum is set on every step from arg2, so no separate size message is
				// needed; with 5 images the third step shows 3 of 5.
				progressDialog.setMax(msg.arg2);

				progressDialog.setProgress(msg.arg1);

				break;
			case MSG_DOWNLOAD_NEW_POSTER_COMPLETE:
				Log.d(LOG, "MSG_DOWNLOAD_NEW_POSTER_COMPLETE");

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// readShelf assigns a new list to Commons.poster, and the adapter reads that field
				// on every call, so notifying is enough for it to show the files just written.
				readShelf();

				adapter.notifyDataSetChanged();

				break;

			case MSG_DOWNLOAD_POSTER_ERROR:
				Log.d(LOG, "MSG_DOWNLOAD_POSTER_ERROR");
				
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
				// The text is whatever the sender put in msg.obj.
				DialogUtils.showMsgDialog(ShelfActivity.this, "提示信息", (String) msg.obj);


				break;
			}
		}
	};

	/**
	 * Set once in onCreate; when false the update button is disabled and never gets
	 * updateListener.
	 */
	boolean isAvailableNetwork = false;

	OnClickListener updateListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			Log.d(LOG, "updateListener onClick");

			SharedPreferences sharePreferences = getSharedPreferences(
					"Settings", MODE_PRIVATE);
			// The key is "lastId" plus the city id, so each city remembers its own last poster;
			// the empty default makes any found poster count as new.
			final String lastId = sharePreferences.getString("lastId"
					+ city.getId(), "");

			progressDialog = new ProgressDialog(ShelfActivity.this);

			progressDialog.setMessage("正在检查更新...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			// checkUpdate does network I/O, so it runs off the UI thread and reports only through
			// handler messages.
			new Thread(new Runnable() {

				@Override
				public void run() {

					Poster poster = checkUpdate();

					if (null == poster) {
						handler.sendEmptyMessage(MSG_UPDATE_NO_POSTER);

					} else {

						// Equal ids mean the newest listed poster is the one already downloaded;
						// RemoveListener clears lastId so a removed poster can be offered again.
						if (lastId.equals(poster.getId())) {
							handler.sendEmptyMessage(MSG_UPDATE_NO_NEW_POSTER);

						} else {

							System.out.println(lastId + " ================= "
									+ poster.getId());

							Message msg = handler.obtainMessage();

							Bundle bundle = new Bundle();

							bundle.putSerializable("poster", poster);

							msg.setData(bundle);

							msg.what = MSG_UPDATE_HAD_NEW_POSTER;

							handler.sendMessage(msg);

						}

					}

				}
			}).start();

		}
	};

	@Override
	protected void onResume() {

		// nextInt(8) returns 0 to 7, so the full-screen ad is set up on about one resume in eight
		// and shown one second later through a new handler on the UI thread.
		if (new Random().nextInt(8) == 1) {

			CPManager.init(getApplicationContext(), "YOUR_FEIWO_APP_KEY");

			new Handler().postDelayed(new Runnable() {
				public void run() {
					CPManager.showAd(ShelfActivity.this);
				}
			}, 1000);

		}
		
		super.onResume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shelf);

		String appKey = "YOUR_FEIWO_APP_KEY";
		AdBanner myAdView = new AdBanner(this);
		myAdView.setAppKey(appKey);
		LayoutInflater adInflater = getLayoutInflater();
		LinearLayout interLinearLayout = (LinearLayout) adInflater.inflate(
				R.layout.ad, (ViewGroup) findViewById(R.id.ll_ad)).findViewById(
				R.id.ad_layout);
		interLinearLayout.addView(myAdView);

		// Network availability is checked only at creation; losing or regaining it later does not
		// change the button.
		isAvailableNetwork = NetworkDetector.detect(ShelfActivity.this);

		httpClient = new HttpClient4Tools();

		httpClient.initHttpClient();

		lvShelf = (ListView) findViewById(R.id.lv_shelf);

		tvTip = (TextView) findViewById(R.id.tv_tip);

		btnUpdate = (Button) findViewById(R.id.btn_update);

		btnHome = (Button) findViewById(R.id.btn_home);

		btnHome.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();

			}
		});

		if (isAvailableNetwork) {
			btnUpdate.setOnClickListener(updateListener);
		} else {
			btnUpdate.setEnabled(false);
		}

		// The launching Intent must carry a City under "city"; its name and id feed the title, the
		// request cookie, the preference key and every index file name.
		city = (City) getIntent().getSerializableExtra("city");

		tvTip.setText(city.getName());

		shelf = new Shelf();

		lvShelf.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent(ShelfActivity.this,
						ViewActivity.class);
				intent.putExtra("city", city);
				// The row position is passed on, so it refers to the index in Commons.poster at
				// the moment of the click.
				intent.putExtra("position", position);
				startActivity(intent);

			}
		});

		// Reading the index and page files touches storage, so it runs on a worker thread and
		// signals completion instead of returning.
		new Thread(new Runnable() {

			@Override
			public void run() {

				readShelf();

				handler.sendEmptyMessage(MSG_READ_INDEX_FILE_COMPLETE);

			}
		}).start();

	}

	/**
	 * Downloads the page list for the poster id, caches the raw response as p_<id>.xml, then
	 * parses that file rather than the stream, so readPoster can later rebuild the same list
	 * offline. Each page element's src2 becomes one PosterImage with its index as id, the MD5 of
	 * the URL plus .jpg as file name, and an s_ prefix for the thumbnail. Returns null on a
	 * non-200 reply or a caught exception, and an empty list when there are no page elements.
	 */
	private List<PosterImage> fetchPoster(Poster poster) {

		Log.d(LOG, "List<PosterImage> fetchPoster(Poster poster)");

		String id = poster.getId();

		String url = "http://www.carrefour.com.cn/sales/pages/pages.aspx?dm_id="
				+ id;

		System.out.println(url);

		try {

			URL obj = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
			conn.setConnectTimeout(20000);
			conn.setRequestMethod("GET");

			// Any status other than 200 falls through to the final return null without writing a
			// file.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

				File posterFile = new File(SDCardHelper.getCacheDir() + "p_"
						+ id + ".xml");

				BufferedWriter bw = new BufferedWriter(
						new FileWriter(posterFile));

				BufferedReader br = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));

				String line;

				while ((line = br.readLine()) != null)
					bw.append(line).append("\n");

				bw.flush();

				bw.close();

				br.close();

				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();

				DocumentBuilder builder = factory.newDocumentBuilder();

				Document document = builder.parse(posterFile);

				if (null == document) {
					return null;
				}

				Element root = document.getDocumentElement();

				NodeList nodeList = root.getElementsByTagName("page");

				int size = nodeList.getLength();

				List<PosterImage> posterImages = new ArrayList<PosterImage>();

				for (int i = 0; i < size; i++) {
					Element ele = (Element) nodeList.item(i);
					String src2 = ele.getAttribute("src2");

					PosterImage posterImage = new PosterImage();
					posterImage.setImgUrl(src2);
					posterImage.setId(i);
					// Naming files by URL hash yields the same name whenever the same page URL is
					// seen, which lets readPoster and RemoveListener find the files without
					// storing names.
					String storeName = MD5Utils.toMd5(src2) + ".jpg";

					posterImage.setImgName(storeName);
					posterImage.setThumbImgName("s_" + storeName);

					posterImages.add(posterImage);

				}

				return posterImages;

			}

		} catch (MalformedURLException e) {
			e.printStackTrace();

		} catch (ProtocolException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * 下载海报图片并生成缩略图
	 */
	private void downloadPosterImg() {

		Log.d(LOG, "downloadPosterImg()");

		// Runs on its own thread after MSG_DOWNLOAD_NEW_POSTER_START and reads the posterImages
		// field set by downloadNewPoster; each image is downloaded, possibly rewritten in another
		// colorspace, decoded, shrunk to a 72 by 72 thumbnail and saved, then a step message
		// reports progress.
		new Thread(new Runnable() {

			@Override
			public void run() {

				int size = posterImages.size();

				for (int i = 0; i < size; i++) {

					PosterImage posterImage = posterImages.get(i);

					System.out.println(posterImage.getImgUrl());

					// A doubled slash after the image host is collapsed to one before download;
					// the file lands in the cache directory under the hashed name.
					httpClient.download(
							posterImage.getImgUrl().replace(
									"http://imgs.carrefour.com.cn//",
									"http://imgs.carrefour.com.cn/"),
							SDCardHelper.getCacheDir()
									+ posterImage.getImgName());

					try {
						ImageInfo info = new ImageInfo(
								SDCardHelper.getCacheDir()
										+ posterImage.getImgName());
						MagickImage magicImage = new MagickImage(info);

						// Only images reporting colorspace 12 are converted and written back over
						// the same file, so the later decode reads the converted pixels; a
						// MagickException leaves the downloaded file as it was.
						if (magicImage.getColorspace() == 12) {
							Log.e("ImageMagick", "ColorSpace BEFORE => "
									+ magicImage.getColorspace());
							boolean status = magicImage
									.transformRgbImage(12);
							Log.e("ImageMagick", "ColorSpace AFTER => "
									+ magicImage.getColorspace()
									+ ", success = " + status);
							magicImage
									.setFileName(SDCardHelper.getCacheDir()
											+ posterImage.getImgName());
							magicImage.writeImage(info); // 重写图片！
						}
					} catch (MagickException e) {
						e.printStackTrace();
					}

					Options options = new Options();
					options.inSampleSize = 4;
					options.inDither = false;
					options.inPreferredConfig = Bitmap.Config.RGB_565;

					options.inJustDecodeBounds = false;

					Bitmap bitmap = null;

					try {
						FileInputStream in = new FileInputStream(SDCardHelper
								.getCacheDir()
								+ posterImage.getImgName());
						bitmap = BitmapFactory.decodeStream(in);
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					Bitmap thumbBitmap = ImageUtils.extractMiniThumb(bitmap,
							72, 72, true);

					File thumbFile = new File(SDCardHelper.getCacheDir()
							+ posterImage.getThumbImgName());

					ImageUtils.saveBitmap(thumbBitmap, thumbFile);

					Message msg = handler.obtainMessage();

					msg.what = MSG_DOWNLOAD_NEW_POSTER_STEP;

					// arg1 counts finished images from 1, so the last step equals arg2 and the bar
					// fills completely.
					msg.arg1 = i + 1;

					msg.arg2 = size;

					handler.sendMessage(msg);

				}

				// Sent after the loop even when single downloads failed, since failures inside the
				// loop are only printed.
				handler.sendEmptyMessage(MSG_DOWNLOAD_NEW_POSTER_COMPLETE);

			}
		}).start();

	}

	/**
	 * Fetches the page list on a worker thread; on success it queues the shelf and preference
	 * update and then the START message, so the handler runs them in that order and the index is
	 * rewritten before image download begins. On failure it sends MSG_DOWNLOAD_POSTER_ERROR with a
	 * short text. Called both for a newly found poster and from ReDownloadListener for one already
	 * on the shelf.
	 */
	private void downloadNewPoster(final Poster poster) {

		Log.d(LOG, "downloadNewPoster(final Poster poster)");

		// This spinner is closed by whichever message follows, START or ERROR.
		progressDialog = new ProgressDialog(ShelfActivity.this);

		progressDialog.setMessage("获取海报图片...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		new Thread(new Runnable() {

			@Override
			public void run() {

				posterImages = fetchPoster(poster);

				if (null != posterImages) {
					poster.setList(posterImages);
					// 取到页面列表后才上架并记为已下载；书架列表只在界面线程中修改
					handler.post(new Runnable() {

						@Override
						public void run() {
							// 重新下载时海报已在列表中，不再重复加入
							if (!Commons.poster.contains(poster)) {
								Commons.poster.add(poster);
							}

							// updateShelf writes the whole index from Commons.poster, so it must
							// follow the add for a new poster to be persisted.
							updateShelf();

							Editor sharedata = getSharedPreferences("Settings",
									MODE_PRIVATE).edit();
							sharedata.putString("lastId" + city.getId(), poster.getId());
							sharedata.commit();

							adapter.notifyDataSetChanged();
						}
					});
					handler.sendEmptyMessage(MSG_DOWNLOAD_NEW_POSTER_START);
				} else {
					Message msg = handler.obtainMessage();

					msg.what = MSG_DOWNLOAD_POSTER_ERROR;

					msg.obj = "获取失败";

					handler.sendMessage(msg);
				}

			}
		}).start();

	}

	/**
	 * Posts to the list page with a City cookie built by convert and returns a Poster for the
	 * first link in the first element of class dm-list, or null when the request fails or that
	 * element has no linked image. Its duringDate is the element's own text, excluding text inside
	 * child elements.
	 */
	private Poster checkUpdate() {

		Log.d(LOG, "checkUpdate()");

		Poster poster = null;

		org.jsoup.nodes.Document document = null;

		try {

			document = Jsoup
					.connect("http://www.carrefour.com.cn/sales/dmlist.aspx?t=52")
					.userAgent("Mozilla").timeout(20000)
					.cookie("City", convert(city.getName())).post();

		} catch (IOException e) {
			// An I/O failure marks the worker thread interrupted and yields null, which the caller
			// reports as no poster for the city.
			Thread.currentThread().interrupt();
			return poster;
		}

		org.jsoup.nodes.Element ele = document.getElementsByClass("dm-list")
				.first();

		if (null != ele && ele.select("a>img").size() > 0) {

			String id = ele.select("a").get(0).attr("href");
			// The id is the href with its first ten and last four characters cut off; a
			// 20-character href keeps indexes 10 to 15, six characters.
			id = id.substring(10, id.length() - 4);
			String duringDate = ele.ownText();

			poster = new Poster();

			poster.setId(id);
			poster.setDuringDate(duringDate);

			return poster;

		}

		return poster;
	}

	/**
	 * 更新本地索引表
	 */
	private void updateShelf() {

		// Rewrites <cityId>.xml from scratch out of Commons.poster: each poster becomes a city
		// element carrying id, during_date and pid set to the city id, the layout readShelf
		// parses. Both callers run it on the UI thread, where the shared list is changed.
		Log.d(LOG, "updateShelf()");

		File file = new File(SDCardHelper.getCacheDir() + city.getId() + ".xml");

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;

		// The old file is deleted first; if the transform then fails, the index stays missing and
		// readShelf yields an empty shelf.
		if (file.exists()) {
			file.delete();
		}

		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		Document doc = builder.newDocument();
		Element root = doc.createElement("root");
		doc.appendChild(root);

		Element cityEle;

		for (Poster poster : Commons.poster) {
			cityEle = doc.createElement("city");
			root.appendChild(cityEle);
			cityEle.setAttribute("id", poster.getId());
			cityEle.setAttribute("during_date", poster.getDuringDate());
			cityEle.setAttribute("pid", city.getId());
		}

		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer;
		try {
			transformer = tFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

			DOMSource source = new DOMSource(doc);

			StreamResult result = new StreamResult(new File(
					SDCardHelper.getCacheDir() + city.getId() + ".xml"));

			transformer.transform(source, result);

		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds a poster's page list offline from its cached p_<id>.xml, using the same naming
	 * rules as fetchPoster so the names match the downloaded images. Returns null when the file is
	 * missing or cannot be parsed.
	 */
	private List<PosterImage> readPoster(Poster poster) {

		File posterFile = new File(SDCardHelper.getCacheDir() + "p_"
				+ poster.getId() + ".xml");

		if (posterFile.exists()) {

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();

			Document document = null;

			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				document = builder.parse(posterFile);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (null == document) {
				return null;
			}

			Element root = document.getDocumentElement();

			NodeList nodeList = root.getElementsByTagName("page");

			int size = nodeList.getLength();

			List<PosterImage> posterImages = new ArrayList<PosterImage>();

			for (int i = 0; i < size; i++) {

				Element ele = (Element) nodeList.item(i);

				String src2 = ele.getAttribute("src2");
				PosterImage posterImage = new PosterImage();
				posterImage.setImgUrl(src2);
				posterImage.setId(i);
				String storeName = MD5Utils.toMd5(src2) + ".jpg";
				posterImage.setImgName(storeName);
				posterImage.setThumbImgName("s_" + storeName);

				posterImages.add(posterImage);

			}

			return posterImages;
		}

		return null;

	}

	/**
	 * 读取本地索引表
	 */
	private void readShelf() {

		// Builds Commons.poster from <cityId>.xml; a poster is kept only when its page file also
		// yields a list, so index entries whose p_ file is gone are dropped. With no index file
		// the shelf is empty. Runs on the startup worker thread and on the UI thread after a
		// download completes.
		Log.d(LOG, "readShelf()");

		// Assigning a new list first means a missing or unreadable index still leaves an empty
		// list rather than earlier contents.
		Commons.poster = new ArrayList<Poster>();

		File file = new File(SDCardHelper.getCacheDir() + city.getId() + ".xml");

		if (file.exists()) {

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();

			Document document = null;

			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				document = builder.parse(file);
			} catch (ParserConfigurationException | SAXException | IOException e) {
				e.printStackTrace();
			}

			if (null != document) {

				NodeList nodeList = document.getDocumentElement()
						.getElementsByTagName("city");
				int size = nodeList.getLength();

				for (int i = 0; i < size; i++) {

					Element ele = (Element) nodeList.item(i);
					String id = ele.getAttribute("id");
					String duringDate = ele.getAttribute("during_date");
					// The image list starts as null and is set from readPoster below before the
					// poster is added.
					Poster poster = new Poster(id, duringDate, null);

					List<PosterImage> posterImages = readPoster(poster);

					if (null != posterImages) {

						poster.setList(posterImages);

						Commons.poster.add(poster);
					}

				}

			}
		}

	}

	/**
	 * Encodes each char as %u followed by its lowercase hex code without zero padding: 'A' becomes
	 * %u41 and U+4E0A becomes %u4e0a. Used only for the City cookie value.
	 */
	private String convert(String name) {
		int len = name.length();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++) {
			sb.append("%u" + Integer.toString(name.charAt(i), 16));
		}

		return sb.toString();
	}

	/**
	 * Bound to one row's remove icon with that row's position; after confirmation it deletes the
	 * poster's images, thumbnails and page file, clears lastId when it names this poster, then
	 * drops the poster from Commons.poster and rewrites the index.
	 */
	class RemoveListener implements OnClickListener {

		private int position;

		public RemoveListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {

			DialogUtils.showConfirmDialog(ShelfActivity.this, "提示信息",
					"如果是过期海报，删除后无法重新获取，是否确定删除？", new IButtonClick() {

						@Override
						public void doOKButton() {

							Log.d(LOG, "class RemoveListener onClick(View v)");

							List<PosterImage> posterImages = Commons.poster
									.get(position).getList();
							int size = posterImages.size();

							for (int i = 0; i < size; i++) {
								PosterImage posterImage = posterImages.get(i);

								File imgFile = new File(
										SDCardHelper.getCacheDir()
												+ posterImage.getImgName());

								// The thumbnail path is rebuilt as s_ plus the image name, the
								// same value fetchPoster stores as the thumbnail name.
								File sImgFile = new File(
										SDCardHelper.getCacheDir() + "s_"
												+ posterImage.getImgName());

								if (imgFile.exists()) {
									imgFile.delete();
								}

								if (sImgFile.exists()) {
									sImgFile.delete();
								}

							}

							File posterFile = new File(
									SDCardHelper.getCacheDir()
											+ "p_"
											+ Commons.poster.get(position)
													.getId() + ".xml");

							if (posterFile.exists()) {
								posterFile.delete();
							}

							SharedPreferences sharePreferences = getSharedPreferences(
									"Settings", MODE_PRIVATE);
							String lastId = sharePreferences.getString(
									"lastId" + city.getId(), "");

							// Clearing lastId lets the next update check offer this poster again
							// if it is still the newest one listed.
							if (lastId.equals(Commons.poster.get(position)
									.getId())) {

								Editor sharedata = sharePreferences.edit();
								sharedata.putString("lastId" + city.getId(), "");
								sharedata.commit();

							}

							// The position was captured when the row was built; the refresh below
							// rebuilds every row with fresh positions.
							Commons.poster.remove(position);

							updateShelf();

							adapter.notifyDataSetChanged();

						}

						@Override
						public void doCancelButton() {

						}
					});

		}

	}

	/**
	 * After confirmation it reruns downloadNewPoster for the poster at this row, fetching a fresh
	 * page list and downloading every image again.
	 */
	class ReDownloadListener implements OnClickListener {

		private int position;

		public ReDownloadListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {

			DialogUtils.showConfirmDialog(ShelfActivity.this, "提示信息",
					"如果之前下载的海报页面不全，可以重新下载，是否重新下载？",
					new IButtonClick() {

						@Override
						public void doOKButton() {

							Log.d(LOG, "class ReDownloadListener onClick(View v)");

							downloadNewPoster(Commons.poster.get(position));

						}

						@Override
						public void doCancelButton() {

						}
					});

		}

	}

	/**
	 * Reads Commons.poster on every call instead of holding its own list, so replacing or changing
	 * that list followed by notifyDataSetChanged is enough to refresh.
	 */
	class MyAdapter extends BaseAdapter {

		private LayoutInflater myInflater = null;

		public MyAdapter() {
			myInflater = LayoutInflater.from(ShelfActivity.this);
		}

		@Override
		public int getCount() {
			return Commons.poster.size();
		}

		@Override
		public Object getItem(int position) {
			return Commons.poster.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Poster poster = Commons.poster.get(position);
			// A new row is inflated on every call and convertView is ignored, so each row's
			// listeners always carry its current position.
			View view = myInflater.inflate(R.layout.shelf_list_item, null);

			TextView tvDuringDate = (TextView) view
					.findViewById(R.id.tv_during_date);

			ImageView ivRemove = (ImageView) view.findViewById(R.id.iv_remove);

			ImageView ivReDownload = (ImageView) view
					.findViewById(R.id.iv_re_download);

			ivRemove.setOnClickListener(new RemoveListener(position));

			ivReDownload.setOnClickListener(new ReDownloadListener(position));

			tvDuringDate.setText(poster.getDuringDate());

			return view;
		}
	}

}
