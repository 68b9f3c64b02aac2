/*
 * Robolectric tests that check results through three windows: the row ids a list shows, the video
 * data VideoDetail keeps by id, and the stub server's request log. The static helpers at the end
 * act as a finger would, so paging runs through PullToRefreshListView's bottom listener and a
 * refresh through its touch states; ListsTest reuses pullToRefresh.
 */
package com.valnorex;

import static com.valnorex.AppHost.await;
import static com.valnorex.AppHost.awaitRows;
import static com.valnorex.AppHost.nextStarted;
import static com.valnorex.AppHost.openVideo;
import static com.valnorex.AppHost.rowIds;
import static com.valnorex.AppHost.serverIds;
import static com.valnorex.AppHost.start;
import static com.valnorex.VideoTest.play;
import static com.valnorex.VideoTest.served;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules behind the screens: source fallback, tags, badges, paging, refresh and failed answers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Query and page are appended, as in SEARCH + "music&page=1".
	 */
	static final String SEARCH = "http://www.videoportal.example/api/search/?query=";

	@Test
	public void anEmptyChosenSourceFallsBack() throws Exception {
		// The same default preferences UserSettingsActivity edits under prefsSourceSelection.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Video 7 has no 480p, video 8 only 480p.
		prefs.edit().putString("prefsSourceSelection", "sdurl").commit();
		// With sdurl chosen, video 7 must play the served application/x-mpegurl entry under
		// dynamic.
		assertEquals(served("7").getJSONObject("sources").getJSONObject("dynamic").getString("application/x-mpegurl"), play(openVideo("7")));
		String sd8 = served("8").getJSONObject("sources").getJSONObject("480p").getString("video/mp4");
		prefs.edit().putString("prefsSourceSelection", "hdurl").commit();
		// Video 8 has only 480p, so hdurl and videourl both end on its 480p mp4.
		assertEquals(sd8, play(openVideo("8")));
		prefs.edit().putString("prefsSourceSelection", "videourl").commit();
		assertEquals(sd8, play(openVideo("8")));
	}

	@Test
	public void tagsAreSearchLinksAndNoTagsHideThem() {
		WebView tags = openVideo("1").findViewById(R.id.videotags);
		// The client's link handler is called directly, as a tap on a tag would; it must start
		// SearchActivity carrying the link in "data".
		shadowOf(tags).getWebViewClient().shouldOverrideUrlLoading(tags, "com.valnorex://jazz");
		assertEquals("com.valnorex://jazz", nextStarted(SearchActivity.class).getStringExtra("data"));

		assertEquals(View.GONE, openVideo("6").findViewById(R.id.videotags).getVisibility());
	}

	@Test
	public void badgesFollowStateAndPremiere() {
		// Video 3, a premiere, shows both badges and hides play and length.
		ViewVideoActivity premiere = openVideo("3");
		assertEquals(View.VISIBLE, premiere.findViewById(R.id.imagepremiere).getVisibility());
		assertEquals(View.VISIBLE, premiere.findViewById(R.id.imageunreleased).getVisibility());
		assertEquals(View.GONE, premiere.findViewById(R.id.play1).getVisibility());
		assertEquals(View.GONE, premiere.findViewById(R.id.length).getVisibility());

		// Video 5 is unreleased without a premiere: only the unreleased badge, with no play button
		// and no countdown.
		ViewVideoActivity unreleased = openVideo("5");
		assertEquals(View.GONE, unreleased.findViewById(R.id.imagepremiere).getVisibility());
		assertEquals(View.VISIBLE, unreleased.findViewById(R.id.imageunreleased).getVisibility());
		assertEquals(View.GONE, unreleased.findViewById(R.id.play1).getVisibility());
		assertEquals(View.GONE, unreleased.findViewById(R.id.countdown).getVisibility());
	}

	@Test
	public void browsePagesBeforeTheLastTimestampAndRefreshStartsAgain() throws Exception {
		MainActivity browse = start(MainActivity.class, new Intent());
		ListView list = browse.findViewById(R.id.list);
		awaitRows(list, 10);
		List<String> first = rowIds(list);
		// The tenth row's timestamp, taken from VideoDetail, is what the next page must be asked
		// before.
		String last = ((VideoDetail) browse.getApplication()).getVideoData(first.get(9)).getString("timestamp");

		scrollToBottom(list);
		List<String> both = new ArrayList<>(first);
		both.addAll(serverIds("http://www.videosite.example/api/browse?before=" + last, "videos"));
		awaitRows(list, 20);
		assertEquals(both, rowIds(list));
		// The loading footer is hidden again once the page is in.
		assertEquals(View.GONE, footer(list).getVisibility());

		// A refresh drops the second page and shows the newest ten again.
		pullToRefresh(list);
		awaitRows(list, 10);
		assertEquals(first, rowIds(list));

		// Once that refresh has ended, a refresh while the next page loads drops that page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		scrollToBottom(list);
		// Pulled while the page the bottom asked for is still loading; when it answers it must not
		// be appended.
		pullToRefresh(list);
		awaitRows(list, 10);
		assertEquals(first, rowIds(list));

		// The oldest page breaks at video 26, which has no url; the next bottom asks on past it.
		scrollToBottom(list);
		awaitRows(list, 20);
		scrollToBottom(list);
		// Only five more rows appear, as the page breaks at video 26.
		awaitRows(list, 25);
		// Video 26's data is still stored, and its timestamp is where the next request must start.
		String broken = ((VideoDetail) browse.getApplication()).getVideoData("26").getString("timestamp");
		scrollToBottom(list);
		// The trailing space ends the URL in the log match, so a longer timestamp that merely
		// starts with this one does not count.
		await("the page after it", () -> StartTest.stubLog().contains("/api/browse?before=" + broken + " "));
		ListView again = start(MainActivity.class, new Intent()).findViewById(R.id.list);
		awaitRows(again, 10);
		assertEquals(first, rowIds(again));
	}

	@Test
	public void searchPagesOnAndRefreshStartsAgain() throws Exception {
		SearchActivity search = search("music");
		ListView list = search.findViewById(R.id.list);
		List<String> first = serverIds(SEARCH + "music&page=0", "videos");
		awaitRows(list, first.size());

		scrollToBottom(list);
		List<String> both = new ArrayList<>(first);
		both.addAll(serverIds(SEARCH + "music&page=1", "videos"));
		awaitRows(list, both.size());
		assertEquals(both, rowIds(list));
		assertEquals(View.GONE, footer(list).getVisibility());

		pullToRefresh(list);
		awaitRows(list, first.size());
		assertEquals(first, rowIds(list));
	}

	@Test
	public void aFailedOrBrokenAnswerIsLeftBehind() throws Exception {
		// The second page of "session" holds only a video without its url: the page is dropped,
		// and the next bottom asks for the page after it.
		SearchActivity search = search("session");
		ListView list = search.findViewById(R.id.list);
		awaitRows(list, 10);
		List<String> before = rowIds(list);
		scrollToBottom(list);
		// Video 26 appearing in VideoDetail shows the broken page was read.
		await("the broken page", () -> ((VideoDetail) search.getApplication()).getVideoData("26") != null);
		assertEquals(before, rowIds(list));
		// Scrolling up one height and down again gives a fresh bottom event.
		list.scrollListBy(-list.getHeight());
		scrollToBottom(list);
		// Page 1 is skipped: the next request is for page 2.
		await("the next page", () -> StartTest.stubLog().contains("query=session&page=2 "));
		assertEquals(before, rowIds(list));

		// A pushed id the server does not know says so and opens the tabs.
		SplashScreenActivity splash = start(SplashScreenActivity.class, new Intent().putExtra("id", "404"));
		// An unknown id sends the splash on to the tabs and finishes it, with a toast.
		nextStarted(AndroidTabLayoutActivity.class);
		assertTrue(splash.isFinishing());
		assertEquals("Could not load the video", ShadowToast.getTextOfLatestToast());

		// A premiere that can't be loaded again says so and closes.
		ShadowToast.reset();
		// ReloadVideoActivity finishes itself when its videoid can't be loaded.
		ReloadVideoActivity reload = start(ReloadVideoActivity.class, new Intent().putExtra("videoid", "404"));
		await("the answer", () -> reload.isFinishing());
		assertEquals("Could not load the video", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Types the query and presses the button, without waiting for the answer.
	 */
	static SearchActivity search(String query) {
		SearchActivity search = start(SearchActivity.class, new Intent().putExtras(new Bundle()));
		((EditText) search.findViewById(R.id.search_value)).setText(query);
		search.findViewById(R.id.searchbtn).performClick();
		return search;
	}

	/** A finger scrolls the list until its last item shows; what that starts is left running. */
	static void scrollToBottom(ListView list) {
		// getCount includes header and footer, so the loop stops only once the loading footer's
		// position is visible.
		int last = list.getCount() - 1;
		while (list.getLastVisiblePosition() < last) {
			// Idling between scrolls runs layout and posted work, so the last visible position
			// moves after each scroll.
			shadowOf(Looper.getMainLooper()).idle();
			list.scrollListBy(list.getHeight());
		}
	}

	/** A finger scrolls back to the top, drags the list down and lets go. */
	static void pullToRefresh(ListView list) {
		// The pull only counts while position 0, the header, is the first one shown.
		while (list.getFirstVisiblePosition() > 0) {
			list.scrollListBy(-list.getHeight());
		}
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// From y 10 to y 400 the header pad is 390 / 2 = 195 px, which must exceed the header's 48
		// dp height in pixels to reach the release state.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
		// Lifting at the same point starts the refresh and calls the listener.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	/** The loading view below a list's rows. */
	static View footer(ListView list) {
		// The list's own adapter, which includes header and footer, returns the footer view for
		// its last position.
		return list.getAdapter().getView(list.getCount() - 1, null, list);
	}
}
