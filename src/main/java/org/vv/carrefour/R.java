package org.vv.carrefour;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int btn_bg = 0x7f020000;
		public static final int home = 0x7f020001;
		public static final int ic_launcher = 0x7f020002;
		public static final int ic_menu_delete = 0x7f020003;
		public static final int icon_mail = 0x7f020004;
		public static final int loading = 0x7f020005;
		public static final int noimg = 0x7f020006;
		public static final int poster_logo = 0x7f020007;
		public static final int redownload = 0x7f020008;
		public static final int refresh = 0x7f020009;
		public static final int remove = 0x7f02000a;
		public static final int sliding_bg = 0x7f02000b;
		public static final int toolbar = 0x7f02000c;
		public static final int welcome = 0x7f02000d;
	}

	public static final class id {
		public static final int ad_layout = 0x7f060003;
		public static final int btn_email = 0x7f060012;
		public static final int btn_home = 0x7f060009;
		public static final int btn_refresh = 0x7f060013;
		public static final int btn_update = 0x7f06000a;
		public static final int gallery_image = 0x7f060004;
		public static final int gly_img = 0x7f060014;
		public static final int gv_city = 0x7f060007;
		public static final int iv_clear = 0x7f060006;
		public static final int iv_re_download = 0x7f060010;
		public static final int iv_remove = 0x7f06000f;
		public static final int iv_show = 0x7f060015;
		public static final int iv_thumb = 0x7f06000d;
		public static final int linearLayout1 = 0x7f060001;
		public static final int ll_ad = 0x7f060008;
		public static final int ll_title = 0x7f060011;
		public static final int lv_shelf = 0x7f06000c;
		public static final int scrollView1 = 0x7f060000;
		public static final int tv_about_introduction = 0x7f060002;
		public static final int tv_app_title = 0x7f060005;
		public static final int tv_during_date = 0x7f06000e;
		public static final int tv_tip = 0x7f06000b;
	}

	public static final class layout {
		public static final int about = 0x7f030000;
		public static final int ad = 0x7f030001;
		public static final int gly_item = 0x7f030002;
		public static final int main = 0x7f030003;
		public static final int shelf = 0x7f030004;
		public static final int shelf_list_item = 0x7f030005;
		public static final int view = 0x7f030006;
		public static final int welcome = 0x7f030007;
	}

	public static final class string {
		public static final int about_introduction = 0x7f040008;
		public static final int app_name = 0x7f040000;
		public static final int icon_tip = 0x7f040003;
		public static final int main_progressDialog_message = 0x7f040006;
		public static final int main_progressDialog_title = 0x7f040005;
		public static final int main_tip = 0x7f040001;
		public static final int shelf_tip = 0x7f040002;
		public static final int supermarket_name = 0x7f040004;
		public static final int tip = 0x7f040007;
	}

	public static final class style {
		public static final int black_bold = 0x7f050000;
		public static final int black_normal = 0x7f050001;
		public static final int white_bold = 0x7f050002;
		public static final int white_noraml = 0x7f050003;
	}
}
