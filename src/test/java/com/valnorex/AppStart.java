package com.valnorex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The start, with Robolectric as the host: launches SplashScreenActivity as the launcher does, lets
 * the splash time pass and prints what comes up, the tab screen and the rows the Browse tab lists.
 * It asserts nothing and runs only when named (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		SplashScreenActivity splash = AppHost.start(SplashScreenActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		System.out.println("Splash: " + ((TextView) shadowOf(splash).getContentView()).getText());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

		Intent next = shadowOf(app).getNextStartedActivity();
		System.out.println("After the splash: " + next.getComponent().getShortClassName());
		TabHost tabs = AppHost.start(AndroidTabLayoutActivity.class, next).getTabHost();
		Intent browse = null;
		for (int i = 0; i < 3; i++) {
			tabs.setCurrentTab(i);
			ShadowTabHost.ShadowTabSpec tab = shadowOf(shadowOf(tabs).getCurrentTabSpec());
			System.out.println("  tab " + tab.getIndicatorLabel() + ": " + tab.getContentAsIntent().getComponent().getShortClassName());
			browse = browse == null ? tab.getContentAsIntent() : browse;
		}

		ListView list = AppHost.start(MainActivity.class, browse).findViewById(R.id.list);
		AppHost.await("the Browse rows", () -> AppHost.rowCount(list) > 0);
		System.out.println("Browse:");
		for (int row = 0; row < AppHost.rowCount(list); row++) {
			System.out.println("  " + AppHost.rowText(list, row, R.id.title) + " | " + AppHost.rowText(list, row, R.id.user)
					+ " | " + AppHost.rowText(list, row, R.id.length));
		}
	}
}
