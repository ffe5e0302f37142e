/*
 * Shows one poster issue as a large zoomable image with a thumbnail gallery beneath it. onCreate
 * wires the views and picks the issue from the intent. loadImages then starts a worker thread that
 * downloads missing page files into the cache directory, converts their colorspace with
 * ImageMagick, writes 72x72 "s_" thumbnails and posts progress codes to the UI handler. On the
 * completion code the handler fills the gallery and shows the page at currentPage. A
 * SwitchListener thread, started in onResume and stopped in onPause, loads a new big image once
 * the gallery selection settles; LoadImageTask decodes thumbnails off the UI thread into the
 * static imagesCache.
 */
package org.vv.carrefour;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.feiwoone.banner.AdBanner;
import com.fivefeiwo.coverscreen.CPManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import magick.ImageInfo;
import magick.MagickException;
import magick.MagickImage;

import org.vv.business.DialogUtils;
import org.vv.business.HttpClient4Tools;
import org.vv.business.ImageUtils;
import org.vv.business.MulitPointTouchListener;
import org.vv.business.NetworkDetector;
import org.vv.business.SDCardHelper;
import org.vv.vo.City;
import org.vv.vo.Poster;
import org.vv.vo.PosterImage;

/**
 * 海报列表,本地化显示
 * 
 */
public class ViewActivity extends Activity {
    /**
     * Distinct what-codes handled by handler: show the progress dialog, update download progress,
     * finish loading, and redraw the big image for currentPage.
     */
    private static final int LOAD_CATELOG = 4096;
    private static final int UPDATE_DOWNLOAD_STEP = 4097;
    private static final int LOAD_CATELOG_COMPLETE = 4098;
    private static final int LOAD_CURRENT_IMG = 4100;
    Handler handler;
    ProgressDialog progressDialog;
    TextView tvAppTitle;
    Button btnHome;
    Button btnRefresh;
    Poster poster;
    City city;
    /**
     * Passed as the sample factor to ImageUtils.loadBitmap for the big image; onCreate raises it
     * to 2 on displays shorter than 700 pixels.
     */
    int sampleSize = 1;//海报显示缩放系数
    String cacheXmlFileName;
    ImageView ivShow;
    MyGallery glyImg;
    TextView tvTip;
    LinearLayout llTitle;
    ImageAdapter adapter;
    /**
     * Index of the page shown in ivShow; written by the SwitchListener thread and read by
     * loadOneImage on the UI thread.
     */
    int currentPage=0;
    SwitchListener switchListener;
    boolean hasNetwrok = false;
    /**
     * Set when the progress dialog is cancelled; downloadImages checks it before each page, so a
     * file already being fetched still completes.
     */
    boolean isCancelDownload = false;
    /**
     * Static, so decoded thumbnails outlive a single activity instance; keyed by image name plus
     * the "background_non_load" placeholder entry.
     */
    public static HashMap<String, Bitmap> imagesCache = new HashMap<String, Bitmap>();
    	
	/**
	 * The full-size bitmap now in ivShow; loadOneImage recycles it before decoding the next page.
	 */
	Bitmap bigBitmap=null;
    HttpClient4Tools httpClient;

    @Override
	protected void onResume() {

		// 设置乐屏的key,此处用你们应用在媒体网站上的key替换
		if(new Random().nextInt(8)==1){
			CPManager.init(getApplicationContext(), "YOUR_APP_KEY");
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
			    CPManager.showAd(ViewActivity.this);
				}
			}, 1000);
		}
        // A new listener is needed on each resume because close permanently ends the previous
        // one's loop.
        switchListener=new SwitchListener();
        new Thread(switchListener).start();
		super.onResume();
	}

	@Override
	protected void onPause() {
        // Ends the polling loop within one 500 ms sleep so no LOAD_CURRENT_IMG messages are posted
        // while paused.
        switchListener.close();
		super.onPause();
	}
 
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view);
	      //AD banner
		String appKey = "YOUR_APP_KEY";// 从后台获取的appKey
		AdBanner myAdView = new AdBanner(this);
		myAdView.setAppKey(appKey);
		//获得应用程序的LayoutInflater对象。
		LayoutInflater adInflater=this.getLayoutInflater();
		//加载ad布局，ViewGroup是指得到找到是主Activity的布局id为ll_ad
		LinearLayout interLinearLayout=(LinearLayout)adInflater.inflate(R.layout.ad,(ViewGroup) this.findViewById(R.id.ll_ad)).findViewById(R.id.ad_layout);
        interLinearLayout.addView(myAdView);
        //************************
        httpClient = new HttpClient4Tools();
        // Must be initialised before downloadImages calls download, which the loadImages call at
        // the end of onCreate can reach.
        httpClient.initHttpClient();
		// Runs before the listeners below because they dereference the views and progressDialog
		// that init assigns.
		init();
		//获取屏幕高度
		Display display = getWindowManager().getDefaultDisplay();
		// Example: a display reporting height 480 gives sampleSize 2; one reporting 800 keeps 1.
		if(display.getHeight()<700){
			sampleSize=2;
		}
        // Checked once here; loadImages downloads only when this was true at creation.
        hasNetwrok = NetworkDetector.detect(this);
        Bitmap image=BitmapFactory.decodeResource(this.getResources(), R.drawable.loading);
        // Placeholder shown by the gallery for any thumbnail not yet in the cache.
        imagesCache.put("background_non_load", image);  
        Intent intent=getIntent();
        // The intent carries an index into the shared Commons.poster list; with no extra, index 0
        // is used.
        poster=Commons.poster.get(intent.getIntExtra("position", 0));
        city=(City)intent.getSerializableExtra("city");
        //默认海报列表文件名
        cacheXmlFileName="p_"+poster.getId()+".xml";
        //注册图片监听器
        ivShow.setOnTouchListener(new MulitPointTouchListener(new MulitPointTouchListener.Callback() {

			@Override
			public void click() {
				System.out.println("click");
				 // A tap toggles between a full-screen view, with title bar, tip and gallery
				 // hidden and the window flag set, and the normal layout.
				 if (llTitle.getVisibility()==View.VISIBLE) {
					 llTitle.setVisibility(View.GONE);
					 tvTip.setVisibility(View.GONE);
					 glyImg.setVisibility(View.GONE);
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					llTitle.setVisibility(View.VISIBLE);
					tvTip.setVisibility(View.VISIBLE);
					glyImg.setVisibility(View.VISIBLE);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}	
			}	
		}));
        //gallery切换监听器
        glyImg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Only records the index; SwitchListener decides later whether to decode, so
				// scrolling quickly past pages does not decode each one.
				switchListener.setPosition(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
        //home monitor
        btnHome.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			finish();				
			}
		});
        //handler
		handler = new Handler() {
    		// Runs on the UI thread; worker threads only post codes here, so every view and dialog
    		// change happens in this switch.
    		public void handleMessage(Message msg) {
    			switch (msg.what) {
    			//载入图片列表,显示进度对话框
    			case LOAD_CATELOG:
    				if (progressDialog != null&&!progressDialog.isShowing()) {
						progressDialog.show();
					}
    				break;
    			//更新下载进度
                case UPDATE_DOWNLOAD_STEP:{
                	//在新线程中更新主线程中的UI的方法
                	if (progressDialog != null&&progressDialog.isShowing()) {
		            	progressDialog.setCanceledOnTouchOutside(false);
		                // arg1 is the zero-based index of the page just fetched and arg2 the page
		                // count.
		                progressDialog.setMax(msg.arg2);
		                progressDialog.setProgress(msg.arg1);
		                progressDialog.setMessage((String)msg.obj);
					}
                }
                break;
                //载入完成
                case LOAD_CATELOG_COMPLETE:{
                	// With an issue present, the gallery is bound first and then the page at
                	// currentPage is drawn.
                	if (poster == null) {
                		tvTip.setText("目前网络中断，无法接收海报信息。");
    				} else {
    					tvAppTitle.setText(city.getName());
    					tvTip.setText(poster.getDuringDate());
    	                //图片列表载入
    					loadGalleryImages();
                        //加载一张图像
    					loadOneImage();
    					progressDialog.setProgress(0);
    				}
                	if (progressDialog != null&&progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
                }
               break;
               //加载当前显示图片
               case LOAD_CURRENT_IMG:{
            	   loadOneImage();
               }
               break;
    			default:
    				break;
    			}
    		}
    	};
    	//刷新监听器
    	btnRefresh.setOnClickListener(new View.OnClickListener() {
			
    		
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(LOAD_CATELOG);
				new Thread(new Runnable() {			
					@Override
					public void run() {
						loadImages();
					}
				}).start();
			}
		});
    	//对话框取消
    	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Only stops the download loop at its next page check; the worker still posts
				// LOAD_CATELOG_COMPLETE afterwards, so the gallery is filled from whatever is
				// cached.
				isCancelDownload=true;
			}
		});
    	//载入图片
		loadImages();
	}
    /**
     * 初始化控件
     */
    private void init(){
        tvAppTitle=(TextView)findViewById(R.id.tv_app_title);
        glyImg=(MyGallery)findViewById(R.id.gly_img);
        tvTip=(TextView)findViewById(R.id.tv_tip);
        tvTip.setSelected(true);
        tvTip.setFocusable(true);
        ivShow=(ImageView)findViewById(R.id.iv_show);
        btnRefresh=(Button)findViewById(R.id.btn_refresh);
        btnHome=(Button)findViewById(R.id.btn_home);
        llTitle=(LinearLayout)findViewById(R.id.ll_title);
        progressDialog=new ProgressDialog(this);
		progressDialog.setTitle(R.string.main_progressDialog_title);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		progressDialog
				.setMessage(getResources().getString(
						R.string.main_progressDialog_message));
    }
    /**
     * 载入图片
     */
    private void loadImages(){
    	// The completion code is posted whether or not anything was downloaded, so offline the
    	// gallery is built from files already cached.
    	handler.sendEmptyMessage(LOAD_CATELOG);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Without a network nothing is downloaded; the pages already kept are shown.
				if (hasNetwrok) {
					System.out.println("检查海报是否全部下载");
					//检查是否全部下载,如果没有,则进行下载.
					downloadImages();	
				}
				handler.sendEmptyMessage(LOAD_CATELOG_COMPLETE);
			}
		}).start();
    }
    /**
     * 下载图像
     * 1. 下载大图
     * 2. 色彩空间转成RGB
     * 3. 生成小图,jpeg类型
     */
    private void downloadImages(){
    	// Pages whose file already exists in the cache directory are skipped and send no progress
    	// message; each missing page is fetched, colour-converted if needed and thumbnailed.
    	int count = poster.getList().size();
    	isCancelDownload=false;
        for (int i = 0; i < count; i++) {
			PosterImage image = poster.getList().get(i);
	
			String imageUrl = image.getImgUrl();
			String imageName = image.getImgName();
	        File file=new File(SDCardHelper.getCacheDir()+imageName);
	        if (!(file.exists())&&!isCancelDownload) {
	        	//http client
	        	//商品大图地址错误,临时使用帖
				httpClient.download(imageUrl.replace("http://imgs.carrefour.com.cn//", "http://imgs.carrefour.com.cn/"), SDCardHelper.getCacheDir()+imageName);
				
				try {
                    //色彩空间转换. rgb色彩空间够正常显示图片
					ImageInfo info = new ImageInfo(SDCardHelper.getCacheDir()
							+ imageName);
					MagickImage magicImage = new MagickImage(info);
					// Only images whose reported colorspace equals 12 are transformed to RGB and
					// written back over the same file; a MagickException is logged and the
					// thumbnail step still runs.
					if (magicImage.getColorspace() == 12) {

						Log.e("ImageMagick", "ColorSpace BEFORE => "
								+ magicImage.getColorspace());
						boolean status = magicImage.transformRgbImage(12);
						Log.e("ImageMagick", "ColorSpace AFTER => "
								+ magicImage.getColorspace() + ", success = "
								+ status);
						magicImage.setFileName(SDCardHelper.getCacheDir()
								+ imageName);
						magicImage.writeImage(info);
					}
				} catch (MagickException e) {
					e.printStackTrace();
				}	
				//生成缩略图
				final BitmapFactory.Options options = new BitmapFactory.Options();
				//筛选系数
				options.inSampleSize = 4;
				options.inDither = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inJustDecodeBounds = false;
				Bitmap fullBitmap=null;
				try {
					FileInputStream in=new FileInputStream(SDCardHelper.getCacheDir() + imageName);
					fullBitmap=BitmapFactory.decodeStream(in, null, options);
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				//生成缩略图,相对与原图太小,undersampled
				Bitmap thumbBitmap=ImageUtils.extractMiniThumb(fullBitmap, 72, 72, true);
				File thumbFile=new File(SDCardHelper.getCacheDir()+"s_"+imageName);
				ImageUtils.saveBitmap(thumbBitmap, thumbFile);
				
	    		// With count 5 and i 2 the bar shows 2 of 5 and the message names page 3.
	    		Message msg=handler.obtainMessage();
	    		msg.arg1=i;
	    		msg.arg2=count;
	    		msg.obj="正在接收第 "+(i+1)+" 张海报";
	    		msg.what=UPDATE_DOWNLOAD_STEP;
	    		handler.sendMessage(msg);
			}
		}
    }
    private void loadOneImage(){
    	//加载一张大图
        if (poster==null||poster.getList().size()==0) {
        	ivShow.setImageResource(R.drawable.noimg);
		}else {
			// Recycling first keeps at most one full-size page bitmap held by the activity.
			recycleBitmap(bigBitmap);
			bigBitmap=ImageUtils.loadBitmap(SDCardHelper.getCacheDir()+poster.getList().get(currentPage).getImgName(), this, sampleSize);
        	//大图赋值
	        ivShow.setImageBitmap(bigBitmap);
		}
	}
    private void loadGalleryImages(){
    	// A new adapter is built on each completion, so a refresh rebinds the gallery to the
    	// current list.
    	adapter = new ImageAdapter(poster.getList(), this);
        glyImg.setAdapter(adapter);
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item ids 2 and 3 are the values matched in onOptionsItemSelected.
    	menu.add(0, 2, 1, "检查新海报").setIcon(android.R.drawable.ic_menu_share);
    	menu.add(0, 3, 2, "分享本期海报").setIcon(android.R.drawable.ic_menu_share);
        return true;
    }
    /**
     * menu事件中断
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 2:
            	handler.sendEmptyMessage(LOAD_CATELOG);
				new Thread(new Runnable() {			
					@Override
					public void run() {
						loadImages();
					}
				}).start();
                break;
            case 3:
				//分享本期海报
            	if(poster==null||poster.getList().size()<=0){
					DialogUtils.showMsgDialog(this, "提示信息", "无海报内容，无法分享");
            	}else {
				    String msgTitle="分享:"+poster.getDuringDate()+","+city.getName();
					StringBuffer msg = new StringBuffer();
					msg.append("家乐福电子海报");
	                // The body is a fixed heading followed by every page URL, each ending with a
	                // newline.
	                for (PosterImage posterImage : poster.getList()) {
						msg.append(posterImage.getImgUrl()+"\n");
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/html");
					intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
					intent.putExtra(Intent.EXTRA_TEXT, msg.toString());
					startActivity(Intent.createChooser(intent, getTitle()));
				}
            	break;
        }
        return false;
    }
    class ImageAdapter extends BaseAdapter{
    	List<PosterImage> images;
    	Context context;
    	public ImageAdapter(List<PosterImage> images,Context context){
    		this.images=images;
    		this.context=context;
    	}
    	
		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Bitmap bitmap;
			// A fresh item view takes its bitmap from imagesCache, or on a miss shows the
			// placeholder and starts a LoadImageTask; the bitmap travels in the view tag, and a
			// reused view draws whatever its tag holds.
			if(convertView==null){//如果convertView为空时，初始化convertView视图  
				convertView=LayoutInflater.from(context).inflate(R.layout.gly_item, null);
				bitmap=imagesCache.get(images.get(position).getImgName());
				System.out.println("get "+images.get(position).getImgName());
				if (bitmap==null) {
					System.out.println("null");
			    	bitmap=imagesCache.get("background_non_load");
					//在另一线程中加载图片,解决gallery滚动慢的问题   
					LoadImageTask task =new LoadImageTask(convertView);
					task.execute(images.get(position).getImgName());
				}
				convertView.setTag(bitmap);				
			}else {  
				//图片已经被缓存（或者别)  
				bitmap=(Bitmap)convertView.getTag();
			}
			
			//convertView不为空时，避免重复创建图片视图对象，从convertView解析出图片视图对象  
			ImageView ivImage=(ImageView) convertView.findViewById(R.id.gallery_image);
			ivImage.setBackgroundDrawable(new BitmapDrawable(bitmap));
			return convertView;
		}
		
    }
    /*
     * gallery图片异步载入
     */
    class LoadImageTask extends AsyncTask<String, Void, Bitmap>{
        private View resultView;
        //传入显示结果的视图
        LoadImageTask(View resultView){
            this.resultView=resultView;
        }
        //参数为上面的result
		@Override
		protected void onPostExecute(Bitmap result) {
			// Storing the thumbnail in the tag and notifying the adapter makes getView redraw the
			// item from that tag.
			resultView.setTag(result);
			adapter.notifyDataSetChanged();
		}
		@Override
		protected Bitmap doInBackground(String... params) {
    		File thumbFile=new File(SDCardHelper.getCacheDir()+"s_"+params[0]);
    		Bitmap b=null;
    		// Without a thumbnail file one is built from the page decoded with factor 2 and saved;
    		// with one, it is decoded and added to imagesCache so later fresh views find it
    		// without a task.
    		if (!thumbFile.exists()) {
    			//生成缩略图
				Bitmap bitmap=ImageUtils.loadBitmap(SDCardHelper.getCacheDir()+params[0], ViewActivity.this, 2);
    			//生成缩略图,相对与原图太小,undersampled
    			b=ImageUtils.extractMiniThumb(bitmap, 72, 72, true);
    			ImageUtils.saveBitmap(b, thumbFile);
			}else {
				b=BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
				imagesCache.put(params[0], b);
			}
			return b;
		}
    }
    //切换循环监听 
    class SwitchListener implements Runnable{  
       /**
        * Volatile because setPosition runs on the UI thread while run reads these on the polling
        * thread.
        */
       private volatile boolean isStop=false;
       private volatile int position=0;
       
       public void setPosition(int position) {
		this.position = position;
	}

	public void close(){
    	isStop=true;
	}
	/**
	 * The selection is sampled, then checked again after 500 ms; only if unchanged and different
	 * from currentPage is a load requested. Scrolling from 1 to 4 within half a second loads only
	 * page 4 once it settles.
	 */
	public void run() {  
      while(!isStop){
    	 int currentPos=position;
		 try {  
             Thread.sleep(500);  
         } catch (InterruptedException e) {
             e.printStackTrace();  
         }
         if(currentPage!=position&&position==currentPos){
        	 currentPage=position;
        	 handler.sendEmptyMessage(LOAD_CURRENT_IMG);  
           }
       }
     }  
    } 
	/**
	 * 释放图像
	 * @param bitmap
	 */
	private void recycleBitmap(Bitmap bitmap){
		// Skips null and already-recycled bitmaps, so the first loadOneImage call, with bigBitmap
		// still null, does nothing here.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
 }
