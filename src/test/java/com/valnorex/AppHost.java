package com.valnorex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorex.library.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part under Robolectric: starting activities as Android would, letting the app's
 * background work and the stub server answer, and reading what the lists show.
 */
final class AppHost {

	private AppHost() {
	}

	/** Runs the main looper until done holds, for at most 15 s. */
	static void await(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static <T extends Activity> T start(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** The next activity the app starts, waited for. */
	static Intent nextStarted(Class<? extends Activity> expected) {
		await("start of " + expected.getSimpleName(),
				() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Opens a video as a pushed id does: SplashScreenActivity loads it and opens it. */
	static ViewVideoActivity openVideo(String id) {
		start(SplashScreenActivity.class, new Intent().putExtra("id", id));
		return start(ViewVideoActivity.class, nextStarted(ViewVideoActivity.class));
	}

	/** The app's own adapter behind a list, without the pull header and loading footer. */
	static ListAdapter rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	static int rowCount(ListView list) {
		return list.getAdapter() == null ? 0 : rows(list).getCount();
	}

	static void awaitRows(ListView list, int count) {
		await(count + " rows", () -> rowCount(list) == count);
	}

	/** The text a row shows in one of its views. */
	static String rowText(ListView list, int row, int viewId) {
		return ((TextView) rows(list).getView(row, null, list).findViewById(viewId)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	static List<String> rowIds(ListView list) {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < rowCount(list); i++) {
			ids.add(((HashMap<String, String>) rows(list).getItem(i)).get("id"));
		}
		return ids;
	}

	/** Ids of the videos that the stub server answers for url, fetched as the app fetches. */
	static List<String> serverIds(String url, String key) throws Exception {
		JSONArray videos = new JSONParser().getJSONFromUrl(url).getJSONArray(key);
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < videos.length(); i++) {
			ids.add(videos.getJSONObject(i).getString("id"));
		}
		return ids;
	}

	/** Taps a row as the user does; the list's own position counts its header. */
	static void tapRow(ListView list, int row) {
		list.performItemClick(null, row + list.getHeaderViewsCount(), row);
	}
}
