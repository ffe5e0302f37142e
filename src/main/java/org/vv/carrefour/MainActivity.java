/*
 * Home screen listing cities in a grid. onCreate adds an ad banner and click handlers, then starts
 * a thread that parses a bundled XML file into the cities list and posts LOAD_CITY_COMPLETE, so
 * the handler attaches the adapter on the UI thread. Tapping a city opens ShelfActivity with that
 * City as an extra. The clear icon and a menu item both ask for confirmation and then call clean,
 * which deletes cached files and clears the "Settings" preferences. The back key and the exit item
 * both go through dialog.
 */
package org.vv.carrefour;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.feiwoone.banner.AdBanner;
import com.fivefeiwo.coverscreen.CPManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.vv.business.DialogUtils;
import org.vv.business.SDCardHelper;
import org.vv.vo.City;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** 
 * @Title: MainActivity.java 
 * @Package org.vv.carrefour 
 * @Description: 显示城市列表
 */
public class MainActivity extends Activity {
	private static final String TAG = "MainActivity";
	/**
	 * Message code the loader thread sends once cities is filled; it is the only code the handler
	 * acts on.
	 */
	private static final int LOAD_CITY_COMPLETE = 0x1000;

	/**
	 * Filled by the loader thread and read by the adapter and the click listener; the adapter is
	 * set only after loading ends.
	 */
	List<City> cities = new ArrayList<City>();
	GridView gvCity;
	ImageView ivClear;

	/**
	 * Built when the activity is constructed on the UI thread, so setting the adapter here happens
	 * on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_CITY_COMPLETE:
				gvCity.setAdapter(new MyAdapter());
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		// 首页展示半屏广告
		if (new Random().nextInt(8) == 1){
			CPManager.init(getApplicationContext(), "YOUR_APP_KEY");
			// This local handler shadows the field and only schedules the delayed ad display.
			Handler handler = new Handler() ;    
	        // 延迟1秒后在UI线程中显示广告
	        handler.postDelayed(new Runnable() {    
	            @Override    
	            public void run() {    
	            	CPManager.showAd(MainActivity.this) ;
	            }    
	        }, 1000);
		}
		super.onResume();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// 增加小广告
		String appKey = "YOUR_APP_KEY";
		AdBanner myAdView = new AdBanner(this);
		myAdView.setAppKey(appKey);

		LayoutInflater adInflater = getLayoutInflater();
		// Inflates the ad layout into the ll_ad container, then looks up ad_layout inside it to
		// host the banner.
		LinearLayout interLinearLayout = (LinearLayout) adInflater.inflate(
				R.layout.ad, (ViewGroup) findViewById(R.id.ll_ad));
		interLinearLayout = (LinearLayout) interLinearLayout
				.findViewById(R.id.ad_layout);
		interLinearLayout.addView(myAdView);

		// Must run before the listener below, since gvCity stays null until initComponent sets it.
		initComponent();
		gvCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position indexes cities directly, in the same order the adapter shows them.
				City city = cities.get(position);
				Intent intent = new Intent(MainActivity.this,
						ShelfActivity.class);
				intent.putExtra("city", city);
				startActivity(intent);
			}
		});

		// 点击清理缓存
		ivClear = (ImageView) findViewById(R.id.iv_clear);
		ivClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtils.showConfirmDialog(MainActivity.this, "提示信息",
						"是否删除所有缓存文件",
						new DialogUtils.IButtonClick() {

							@Override
							public void doOKButton() {
								// clean runs on the UI thread when OK is pressed, and its returned
								// text becomes the message.
								DialogUtils.showMsgDialog(MainActivity.this,
										"提示信息", clean());
							}

							@Override
							public void doCancelButton() {
							}
						});
			}
		});

		// 开始加载资料
		new Thread(new Runnable() {

			@Override
			public void run() {
				loadData();
				// Sent even when parsing failed; the grid then shows an empty list.
				handler.sendEmptyMessage(LOAD_CITY_COMPLETE);
			}
		}).start();

	}

	// 加载城市资料
	private void loadData() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		Document document = null;
		try {
			builder = factory.newDocumentBuilder();
			// Reads city.xml from the classpath through the class loader, not from Android assets.
			document = builder.parse(this.getClass().getClassLoader()
					.getResourceAsStream("org/vv/data/city.xml"));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			// On any parse error document stays null, so no cities are added.
			Thread.currentThread().interrupt();
		}

		if (document != null) {
			NodeList nodeList = document.getDocumentElement()
					.getElementsByTagName("city");
			int size = nodeList.getLength();
			for (int i = 0; i < size; i++) {
				Element ele = (Element) nodeList.item(i);
				String id = ele.getAttribute("id");
				String name = ele.getAttribute("name");
				// Every city gets icon 0; no icon attribute is read from the XML.
				int icon = 0;
				String sid = ele.getAttribute("sid");

				City city = new City(id, name, icon, sid);
				cities.add(city);
				
			}
		}

	}

	// 初始化所有控件
	private void initComponent() {

		gvCity = (GridView) findViewById(R.id.gv_city);

	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return cities.size();
		}

		@Override
		public Object getItem(int position) {
			return cities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new layout and text view are built on every call; convertView is not reused.
			LinearLayout ll = new LinearLayout(MainActivity.this);
			ll.setGravity(Gravity.CENTER);
			// 5dp left and right and 10dp top and bottom, converted to pixels for the screen
			// density.
			ll.setPadding(dip2px(5), dip2px(10), dip2px(5), dip2px(10));
			TextView tvCityName = new TextView(MainActivity.this);
			tvCityName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tvCityName.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			tvCityName.setGravity(Gravity.CENTER);

			City city = cities.get(position);
			tvCityName.setText(city.getName());

			ll.addView(tvCityName);

			return ll;
		}

	}

	/** 转换dpi* */
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: at density 1.5, 5dp gives 7.5 + 0.5 = 8.0, so 8
		// px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 在活动中加入一个对话框显示 ,以提示用户是否真的退出应用程序
	 **/
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("退出选项");
		builder.setMessage("确定要退出吗？ 如果觉得应用不错，请帮助评价给星，谢谢。");
		builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// finish closes only this activity.
				MainActivity.this.finish();
			}
		});
		builder.setNeutralButton("支持", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Opens the app's store page; if no app handles the market URI, the exception
				// below is caught and logged.
				intent.setData(Uri.parse("market://details?id="
						+ MainActivity.this.getPackageName()));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "Android Market is not installed");
				}
			}
		});
		builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	// 捕获手机按键动作
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press opens the dialog and is consumed; repeats from a held key fall
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {

			dialog();

		} else {
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	// 菜单管理
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 4, 6 and 7 must match the cases in onOptionsItemSelected.
		menu.add(0, 4, 3, "清空缓存").setIcon(android.R.drawable.ic_delete);
		menu.add(0, 6, 5, "关于").setIcon(android.R.drawable.ic_dialog_info);
		menu.add(0, 7, 6, "退出").setIcon(android.R.drawable.ic_menu_set_as);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case 4:
			DialogUtils.showConfirmDialog(this, "提示信息", "是否删除所有缓存文件",
					new DialogUtils.IButtonClick() {

						@Override
						public void doOKButton() {
							DialogUtils.showMsgDialog(MainActivity.this,
									"提示信息", clean());
						}

						@Override
						public void doCancelButton() {
						}
					});
			break;

		case 6:
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		case 7:
			Log.d(TAG, "exit");
			dialog();
			break;
		}
		// Returns false even for the items handled above.
		return false;
	}
	
	/**
	 * @Title: clean
	 * @Description: 清理本地所有缓存文件
	 * @return 清理结果
	 */
	public String clean() {
		long delSize = 0;// 删除总数

		if (SDCardHelper.hasSDCard()) {
			// getCacheDir creates the folder if missing, so the exists check below normally
			// passes.
			File cacheFile = new File(SDCardHelper.getCacheDir());
			if (cacheFile.exists()) {
				File[] files = cacheFile.listFiles();
				// null when the directory can't be listed: nothing is deleted
				if (files != null) {
					for (File file : files) {
						// Only plain files are deleted; subfolders and their contents are left in
						// place.
						if (file.isFile()) {
							// Size is read before deleting, since a deleted file reports length 0.
							long fileSize = file.length();
							if (file.delete()) {
								delSize += fileSize;
								Log.d("删除成功", file.getAbsolutePath());
							} else {
								Log.d("删除失败", file.getAbsolutePath());
							}

						}
					}
					// 海报已删除，清除已下载记录，各城市可重新获取当前海报
					getSharedPreferences("Settings", MODE_PRIVATE).edit().clear().commit();
				}
			}
		}

		// Integer division truncates: 3,500,000 bytes gives 3417 KB and then 3 MB, and anything
		// under 1 MB reports 0.
		return "释放了SD卡 " + delSize / 1024 / 1024 + " MB 缓存文件占用空间";
	}
}
