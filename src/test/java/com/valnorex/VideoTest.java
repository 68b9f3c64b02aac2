/*
 * Tests of the video screen opened by AppHost.openVideo cover its About fields and badges, the
 * Related and Comments lists, playback, the source setting, sharing and the premiere countdown.
 * Where the server decides a value, the expected value is read from the same API through served or
 * serverIds rather than written into the test. play, text and leftEarly are shared steps. play
 * presses the play button and reads the address out of the player that starts. leftEarly checks
 * that a tab loaded while the user was on another tab is still filled in on return.
 */
package com.valnorex;

import static com.valnorex.AppHost.await;
import static com.valnorex.AppHost.awaitRows;
import static com.valnorex.AppHost.nextStarted;
import static com.valnorex.AppHost.openVideo;
import static com.valnorex.AppHost.rowCount;
import static com.valnorex.AppHost.rowIds;
import static com.valnorex.AppHost.rowText;
import static com.valnorex.AppHost.serverIds;
import static com.valnorex.AppHost.start;
import static com.valnorex.AppHost.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.valnorex.library.JSONParser;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A video's screen and what starts from it. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	/**
	 * served appends the video id, so served("3") reads the "video" object of VIDEO + "3".
	 */
	static final String VIDEO = "http://www.videoportal.example/api/video/";

	static String text(ViewVideoActivity video, int id) {
		return ((TextView) video.findViewById(id)).getText().toString();
	}

	/** Presses play and gives the address the player plays. */
	static String play(ViewVideoActivity video) {
		video.findViewById(R.id.play1).performClick();
		VideoPlayerActivity player = start(VideoPlayerActivity.class, nextStarted(VideoPlayerActivity.class));
		// The VideoView is expected as the first child of the activity's content frame, and the
		// cast fails if any other view is there.
		VideoView view = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(view).getVideoURIString();
	}

	static JSONObject served(String id) throws Exception {
		return new JSONParser().getJSONFromUrl(VIDEO + id).getJSONObject("video");
	}

	@Test
	public void aboutTabShowsTheVideo() {
		ViewVideoActivity video = openVideo("1");
		assertEquals("Blue Harbour", text(video, R.id.title));
		assertEquals("A late set recorded at the harbour club.", text(video, R.id.description));
		// The view count is shown with a thousands separator and the word "views".
		assertEquals("1,234 views", text(video, R.id.videoviews));
		assertEquals("By mira - 2 hours ago", text(video, R.id.videouser));
		assertEquals("4:12", text(video, R.id.length));
		// Tags reach the screen as HTML loaded into a WebView, one link per tag whose address is
		// the app's scheme followed by the tag.
		String tags = shadowOf((WebView) video.findViewById(R.id.videotags)).getLastLoadData().data;
		assertTrue(tags, tags.contains("<a href=\"com.valnorex://music\">music</a>") && tags.contains("<a href=\"com.valnorex://jazz\">jazz</a>"));
		ImageView thumbnail = video.findViewById(R.id.imageView1);
		// The thumbnail loads asynchronously, so the test waits until the ImageView has a
		// drawable.
		await("thumbnail", () -> thumbnail.getDrawable() != null);
		// Video 1 is released and not a premiere, so play shows and both badges stay hidden.
		assertEquals(View.VISIBLE, video.findViewById(R.id.play1).getVisibility());
		assertEquals(View.GONE, video.findViewById(R.id.imagepremiere).getVisibility());
		assertEquals(View.GONE, video.findViewById(R.id.imageunreleased).getVisibility());

		// The shortest showVideo puts no tags, state or premiere: the video opens, playable.
		ViewVideoActivity.showVideo(video, "2", "Guitar at Dawn", "Morning.", "", "sd.mp4", "", "3:05", "Watch", "5 hours ago", "tqh", "87", "no");
		// showVideo opens the video by starting a new ViewVideoActivity, which is taken from the
		// next started intent.
		ViewVideoActivity plain = start(ViewVideoActivity.class, nextStarted(ViewVideoActivity.class));
		assertEquals(View.VISIBLE, plain.findViewById(R.id.play1).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.videotags).getVisibility());
	}

	@Test
	public void relatedTabListsAndOpensRelatedVideos() throws Exception {
		ViewVideoActivity video = openVideo("1");
		video.findViewById(R.id.RelatedBtn).performClick();
		ListView list = video.findViewById(R.id.relatedlist);
		// The expected order is the order of the ids in the server's "related_videos" array.
		List<String> related = serverIds("http://www.videosite.example/api/video/1/related", "related_videos");
		// The rows arrive asynchronously, so the test waits until there are as many rows as
		// related videos.
		awaitRows(list, related.size());
		assertEquals(related, rowIds(list));
		// Tapping row 2 opens the third related video, so its id travels in the new intent's "id"
		// extra.
		tapRow(list, 2);
		assertEquals(related.get(2), nextStarted(ViewVideoActivity.class).getStringExtra("id"));

		// Left before the answer comes, the tab shows all of it on return.
		assertEquals(related.size(), rowCount(leftEarly(R.id.RelatedBtn, R.id.relatedlist)));
	}

	@Test
	public void commentsTabListsCommentsWithTheirTimeAgo() {
		ViewVideoActivity video = openVideo("1");
		video.findViewById(R.id.CommentsBtn).performClick();
		ListView list = video.findViewById(R.id.commentlist);
		// The comments of video 1 give five rows.
		awaitRows(list, 5);
		assertEquals("harbourfan", rowText(list, 0, R.id.username));
		assertEquals("Best set of the year.", rowText(list, 0, R.id.message));
		// The largest whole unit is shown; a time not in the past stays the raw number.
		String[] ago = { "3\\d seconds ago", "10 minutes ago", "5 hours ago", "3 days ago", "\\d{10}" };
		// Row i is matched against pattern i. Row 0 accepts 30 to 39 seconds, which allows for the
		// time that passes between the server's answer and this check.
		for (int i = 0; i < ago.length; i++) {
			String shown = rowText(list, i, R.id.created_at);
			assertTrue(shown, shown.matches(ago[i]));
		}

		// The list is counted again after leaving early, and it has the same five comments as when
		// the tab was opened directly.
		assertEquals(5, rowCount(leftEarly(R.id.CommentsBtn, R.id.commentlist)));
	}

	/** Opens a tab of video 1 and goes to About before its answer comes, then back to the tab. */
	static ListView leftEarly(int tab, int list) {
		ViewVideoActivity video = openVideo("1");
		// Switching to About right after the tab is pressed leaves that tab's request still
		// pending.
		video.findViewById(tab).performClick();
		video.findViewById(R.id.AboutBtn).performClick();
		// The answer is taken to have arrived once the most recently shown dialog is no longer
		// showing.
		await("the answer", () -> !ShadowDialog.getLatestDialog().isShowing());
		video.findViewById(tab).performClick();
		return video.findViewById(list);
	}

	@Test
	public void playPlaysTheSdSource() throws Exception {
		// With no setting changed, play uses the video/mp4 address under the "480p" source.
		assertEquals(served("1").getJSONObject("sources").getJSONObject("480p").getString("video/mp4"), play(openVideo("1")));
	}

	@Test
	public void settingsChooseTheSourceOfTheNextVideo() throws Exception {
		ViewVideoActivity video = openVideo("1");
		shadowOf(video).clickMenuItem(R.id.menu_settings);
		UserSettingsActivity settings = start(UserSettingsActivity.class, nextStarted(UserSettingsActivity.class));
		ListPreference source = (ListPreference) settings.findPreference("prefsSourceSelection");
		// "sdurl" is the source preference's default value. Setting "hdurl" makes the next opened
		// video play its "720p" source.
		assertEquals("sdurl", source.getValue());
		source.setValue("hdurl");
		settings.finish();

		assertEquals(served("1").getJSONObject("sources").getJSONObject("720p").getString("video/mp4"), play(openVideo("1")));
	}

	@Test
	public void shareSendsTheShareText() {
		ViewVideoActivity video = openVideo("1");
		shadowOf(video).clickMenuItem(R.id.menu_item_share);
		// The share item starts a chooser that wraps a SEND intent, and the text sits in the
		// wrapped intent.
		Intent chooser = shadowOf(video).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Watch \"Blue Harbour\" on Valnorex: http://www.videoportal.example/v/1", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void premiereCountdownReloadsTheVideoAtItsTime() throws Exception {
		// Video 3 has a release time, so its screen shows a countdown WebView loading an asset
		// page with the release time as its query.
		ViewVideoActivity video = openVideo("3");
		WebView countdown = video.findViewById(R.id.countdown);
		assertEquals(View.VISIBLE, countdown.getVisibility());
		assertEquals("file:///android_asset/countdown.html?" + served("3").getString("release_time"), shadowOf(countdown).getLastLoadedUrl());

		// What countdown.html does when the release time is reached.
		shadowOf(countdown).getWebViewClient().shouldOverrideUrlLoading(countdown, "file:///android_asset/reload");
		// ReloadVideoActivity receives the id under "videoid", while ViewVideoActivity is started
		// with "id".
		Intent reload = nextStarted(ReloadVideoActivity.class);
		assertEquals("3", reload.getStringExtra("videoid"));
		assertTrue(video.isFinishing());
		ReloadVideoActivity reloading = start(ReloadVideoActivity.class, reload);
		// The reload screen starts the video again and finishes itself, so back does not return to
		// it.
		assertEquals("3", nextStarted(ViewVideoActivity.class).getStringExtra("id"));
		assertTrue(reloading.isFinishing());
	}
}
