package com.valnorex;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * The main screen: the Browse, Popular and Search tabs.
 */
public class AndroidTabLayoutActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();

		tabHost.addTab(tabHost.newTabSpec("Browse").setIndicator(getString(R.string.tab_browse))
				.setContent(new Intent(this, MainActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("Popular").setIndicator(getString(R.string.tab_popular))
				.setContent(new Intent(this, PopularActivity.class)));
		// SearchActivity.onCreate reads getExtras(), so its intent carries extras, without "data".
		tabHost.addTab(tabHost.newTabSpec("Search").setIndicator(getString(R.string.tab_search))
				.setContent(new Intent(this, SearchActivity.class).putExtras(new Bundle())));
	}
}
