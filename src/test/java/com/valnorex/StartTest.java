/*
 * Three tests drive the app's start paths: the splash screen's delay and the tabs it opens, the
 * push registration the app reports to a server, and a notification broadcast that leads through
 * the splash screen to a video and then back to the tabs. Activities are started and their next
 * launched intents are taken through the AppHost helpers. The main looper is advanced by hand, so
 * timed steps fire only when a test idles it. stubLog reads the log file that the registration
 * checks wait on.
 */
package com.valnorex;

import static com.valnorex.AppHost.await;
import static com.valnorex.AppHost.nextStarted;
import static com.valnorex.AppHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.TextView;

import com.urbanairship.push.PushManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTabHost;

/** The start, push registration and a pushed video. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensTheTabs() {
		Application app = RuntimeEnvironment.getApplication();
		SplashScreenActivity splash = start(SplashScreenActivity.class, app.getPackageManager().getLaunchIntentForPackage("com.valnorex"));
		assertEquals("Valnorex", ((TextView) shadowOf(splash).getContentView()).getText().toString());
		// At 2900 ms nothing has started yet, and after the further 100 ms below (3000 ms in all)
		// the tabs activity has, which pins the splash delay between those two times.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(app).peekNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TabHost tabs = start(AndroidTabLayoutActivity.class, nextStarted(AndroidTabLayoutActivity.class)).getTabHost();
		assertTrue(splash.isFinishing());
		// Each pair is a tab's indicator label and the simple class name of the activity its
		// content intent names, in tab order 0 to 2.
		String[][] expected = { { "Browse", "MainActivity" }, { "Popular", "PopularActivity" }, { "Search", "SearchActivity" } };
		for (int i = 0; i < expected.length; i++) {
			tabs.setCurrentTab(i);
			ShadowTabHost.ShadowTabSpec tab = shadowOf(shadowOf(tabs).getCurrentTabSpec());
			assertEquals(expected[i][0], tab.getIndicatorLabel());
			Intent content = tab.getContentAsIntent();
			assertEquals("com.valnorex." + expected[i][1], content.getComponent().getClassName());
		}
		// The Search tab's intent is one SearchActivity can start from: extras, without "data".
		assertNull(shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent().getExtras().getString("data"));
	}

	@Test
	public void startRegistersForPush() throws Exception {
		// enablePush sets the id only while it is null, so the same id appears in both
		// registrations below.
		String gcmId = PushManager.shared().getGcmId();
		// The registration line pairs the push id with the Build manufacturer and model, as
		// separate key=value fields.
		await("registration", () -> stubLog().contains("gcmid=" + gcmId + " manufacturer=" + Build.MANUFACTURER + " model=" + Build.MODEL));
		// A device name with spaces and an ampersand reaches the server whole.
		ShadowBuild.setManufacturer("Acme & Sons");
		ShadowBuild.setModel("Pixel 7 Pro");
		((VideoDetail) RuntimeEnvironment.getApplication()).onCreate();
		await("registration", () -> stubLog().contains("gcmid=" + gcmId + " manufacturer=Acme & Sons model=Pixel 7 Pro"));
		// The intent is limited to the app's package, so the first receiver that matches must be
		// the app's own.
		Intent opened = new Intent(PushManager.ACTION_NOTIFICATION_OPENED).setPackage("com.valnorex");
		assertEquals(IntentReceiver.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.queryBroadcastReceivers(opened, 0).get(0).activityInfo.name);
	}

	@Test
	public void pushedVideoOpensAndBackGoesToTabs() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(PushManager.ACTION_NOTIFICATION_OPENED).putExtra("id", "2"));
		// Idling the looper delivers the broadcast, so the receiver's startActivity is recorded
		// before nextStarted is checked.
		shadowOf(Looper.getMainLooper()).idle();
		Intent splash = nextStarted(SplashScreenActivity.class);
		assertEquals("2", splash.getStringExtra("id"));

		start(SplashScreenActivity.class, splash);
		// The splash screen passes the id along and marks the video as opened from a push with
		// "frompush" set to "yes".
		Intent video = nextStarted(ViewVideoActivity.class);
		assertEquals("2", video.getStringExtra("id"));
		assertEquals("yes", video.getStringExtra("frompush"));

		ViewVideoActivity viewer = start(ViewVideoActivity.class, video);
		// For a video opened from a push, back starts the tabs activity, and the viewer finishes.
		viewer.onBackPressed();
		nextStarted(AndroidTabLayoutActivity.class);
		assertTrue(viewer.isFinishing());
	}

	/**
	 * Any failure, such as an unset stub.log property or a missing file, gives an empty string, so
	 * a waiting condition stays false instead of throwing. The bytes are decoded with the
	 * platform's default charset.
	 */
	static String stubLog() {
		try {
			return new String(Files.readAllBytes(Paths.get(System.getProperty("stub.log"))));
		} catch (Exception e) {
			return "";
		}
	}
}
