/*
 * Robolectric tests that start each list screen against the stub server and compare its row ids
 * with what serverIds fetches from the URL the screen is expected to use, so a wrong URL, order or
 * page shows up as a mismatch. Taps go through AppHost.tapRow and must start ViewVideoActivity
 * with the tapped row's id.
 */
package com.valnorex;

import static com.valnorex.AppHost.await;
import static com.valnorex.AppHost.awaitRows;
import static com.valnorex.AppHost.nextStarted;
import static com.valnorex.AppHost.rowCount;
import static com.valnorex.AppHost.rowIds;
import static com.valnorex.AppHost.rowText;
import static com.valnorex.AppHost.serverIds;
import static com.valnorex.AppHost.start;
import static com.valnorex.AppHost.tapRow;
import static com.valnorex.RulesTest.pullToRefresh;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Browse, Popular and Search. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	/**
	 * Base for Popular and Search; Browse is asked on its own host, written out in full below.
	 */
	static final String API = "http://www.videoportal.example/api/";

	@Test
	public void browseListsTheNewestAndOpensTheTappedRow() throws Exception {
		MainActivity browse = start(MainActivity.class, new Intent());
		ListView list = browse.findViewById(R.id.list);
		awaitRows(list, 10);
		List<String> newest = serverIds("http://www.videosite.example/api/browse", "videos");
		assertEquals(newest, rowIds(list));
		assertEquals("Blue Harbour", rowText(list, 0, R.id.title));
		assertEquals("mira - 2 hours ago", rowText(list, 0, R.id.user));
		// Child 0 is the pull header while the list sits at the top, so child 1 is the first row.
		ImageView thumbnail = (ImageView) list.getChildAt(1).findViewById(R.id.thumbnail);
		await("thumbnail", () -> thumbnail.getDrawable() != null);

		// tapRow adds the header count and the list's click wrapper takes it off again, so the
		// listener sees row 3.
		tapRow(list, 3);
		assertEquals(newest.get(3), nextStarted(ViewVideoActivity.class).getStringExtra("id"));
	}

	@Test
	public void popularReloadsForEachRange() throws Exception {
		PopularActivity popular = start(PopularActivity.class, new Intent());
		int[] buttons = { R.id.WeekBtn, R.id.MonthBtn, R.id.YearBtn, R.id.AllBtn };
		// Each since value pairs with the button at the same index; the loop waits for that
		// range's count before checking the order.
		String[] ranges = { "604800", "2628000", "31536000", "262800000" };
		for (int i = 0; i < buttons.length; i++) {
			popular.findViewById(buttons[i]).performClick();
			List<String> expected = serverIds(API + "video/popular?since=" + ranges[i], "popular_videos");
			ListView list = popular.findViewById(R.id.list);
			awaitRows(list, expected.size());
			assertEquals(expected, rowIds(list));
		}
		ListView list = popular.findViewById(R.id.list);
		tapRow(list, 1);
		assertEquals(rowIds(list).get(1), nextStarted(ViewVideoActivity.class).getStringExtra("id"));

		// A range chosen while another loads shows only its own videos.
		popular.findViewById(R.id.WeekBtn).performClick();
		// Month is clicked before Week's answer arrives, so Week's late result must not show.
		popular.findViewById(R.id.MonthBtn).performClick();
		List<String> month = serverIds(API + "video/popular?since=2628000", "popular_videos");
		list = popular.findViewById(R.id.list);
		awaitRows(list, month.size());
		assertEquals(month, rowIds(list));

		// The list a range puts up reloads on a pull, and again once that refresh has ended.
		for (int pull = 0; pull < 2; pull++) {
			pullToRefresh(list);
			// A pull empties the list at once, before the reload answers.
			assertEquals(0, rowCount(list));
			awaitRows(list, month.size());
			// Two seconds of main-looper time let that refresh end, so the second pass pulls a
			// list that is no longer refreshing.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		}

		// A fresh screen starts on the week range.
		ListView again = start(PopularActivity.class, new Intent()).findViewById(R.id.list);
		List<String> week = serverIds(API + "video/popular?since=604800", "popular_videos");
		awaitRows(again, week.size());
		assertEquals(week, rowIds(again));
	}

	@Test
	public void searchByButtonGoKeyAndTagLink() throws Exception {
		// Started with an empty extras bundle, the same intent the Search tab sets up.
		SearchActivity search = start(SearchActivity.class, new Intent().putExtras(new Bundle()));
		EditText box = search.findViewById(R.id.search_value);
		ListView list = search.findViewById(R.id.list);

		// A search started while another loads shows only its own results.
		box.setText("music");
		search.findViewById(R.id.searchbtn).performClick();
		box.setText("guitar");
		search.findViewById(R.id.searchbtn).performClick();
		List<String> guitar = serverIds(API + "search/?query=guitar&page=0", "videos");
		awaitRows(list, guitar.size());
		assertEquals(guitar, rowIds(list));

		box.setText("ocean");
		// The keyboard's Go action runs a search just as the button does.
		box.onEditorAction(EditorInfo.IME_ACTION_GO);
		List<String> ocean = serverIds(API + "search/?query=ocean&page=0", "videos");
		awaitRows(list, ocean.size());
		assertEquals(ocean, rowIds(list));

		box.setText("nothing like this");
		search.findViewById(R.id.searchbtn).performClick();
		// Waits until the latest dialog is no longer showing, then expects no rows for a query the
		// server has no videos for.
		await("the answer", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, rowCount(list));

		// A tag link opens a new SearchActivity whose box gets the part after the scheme, here
		// "jazz", and whose list loads that query's first page.
		SearchActivity.doSearch(search, "com.valnorex://jazz");
		SearchActivity tagged = start(SearchActivity.class, nextStarted(SearchActivity.class));
		assertEquals("jazz", ((EditText) tagged.findViewById(R.id.search_value)).getText().toString());
		ListView taggedList = tagged.findViewById(R.id.list);
		List<String> jazz = serverIds(API + "search/?query=jazz&page=0", "videos");
		awaitRows(taggedList, jazz.size());
		assertEquals(jazz, rowIds(taggedList));
	}
}
