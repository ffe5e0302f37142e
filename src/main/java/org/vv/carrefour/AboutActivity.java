/*
 * Shows the about screen by putting the about_introduction string resource into the layout's text
 * view.
 */
package org.vv.carrefour;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class AboutActivity extends Activity {
	TextView tvAboutIntroduction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		tvAboutIntroduction = (TextView) findViewById(R.id.tv_about_introduction);
		
		String introduction = this.getString(R.string.about_introduction);
		// Html.fromHtml turns markup in the string into styled text; plain setText would show the
		// tags literally.
		tvAboutIntroduction.setText(Html.fromHtml(introduction));
	}
}
