/*
 * Shows one video's detail screen, built from the extras of the Intent that the static showVideo
 * overloads create. The screen has a thumbnail sized to the screen width, a play button bound to a
 * source chosen from the preferences, and About, Related and Comments tabs that are inflated one
 * at a time into a single frame. The tab listeners share curTab and firstload. Related and
 * Comments fetch JSON through JSONRelatedParse and JSONParse only while videolist or commentlist
 * is empty, and they keep those rows for later visits. Each task fills its list in onPostExecute
 * and rebinds whichever list view is inflated at that moment, and related rows reopen this
 * activity for another video through showVideo.
 */
package com.valnorex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorex.library.JSONParser;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewVideoActivity extends Activity
{
	/**
	 * Request code for the settings screen; onActivityResult matches on it.
	 */
	private static final int RESULT_SETTINGS = 1;
	CommentAdapter adapter;
	/**
	 * Rows built by JSONParse, each holding username, message and created_at (already turned into
	 * a relative-time string); kept across tab switches so the Comments tab fetches only while
	 * this is empty.
	 */
	ArrayList<HashMap<String, String>> commentlist = new ArrayList<HashMap<String, String>>();
	/**
	 * Rows built by JSONRelatedParse; the keys written there (id, display_title, dynamicsource,
	 * sdsource, hdsource, user, timestamp, views, tags, state and so on) must match the keys both
	 * related click listeners read back.
	 */
	ArrayList<HashMap<String, String>> videolist = new ArrayList<HashMap<String, String>>();
	/**
	 * Default endpoint; the Comments tab rewrites it with the intent's id before JSONParse reads
	 * it in the background.
	 */
	private String url = "http://www.videosite.example/api/comments/1";
	/**
	 * Default endpoint; the Related tab rewrites it with the intent's id before JSONRelatedParse
	 * reads it in the background.
	 */
	private String videourl = "http://www.videosite.example/api/video/1/related";
	/**
	 * Set true when either fetch starts and set false only after every row has parsed; an
	 * exception during parsing leaves it true.
	 */
	private Boolean dataloading = false;
	/**
	 * Decides whether a progress dialog appears: each Related or Comments tab click sets it true,
	 * and the next task's onPreExecute shows the dialog once and clears it.
	 */
	private Boolean firstload = true;
	private int lastPosition = 0;
	private int curPage = 1;
	/**
	 * Incremented once for every parsed comment and every parsed related video, by both tasks
	 * alike.
	 */
	private int positionCount = 0;
	/**
	 * Name of the open tab; it starts empty, so the About click at the end of onCreate always
	 * inflates its layout.
	 */
	private String curTab = "";
	private String shareText = "";

	JSONArray comments = null;
	JSONArray videos = null;
	JSONObject sObj = null;
	private static final String TAG_ID = "video_id";
	// JSON comment Node Names
	private static final String TAG_VIDEOID = "id";
	/**
	 * Key of the optional nested object whose dynamic, 480p and 720p entries become the three
	 * playback URLs of a related row.
	 */
	private static final String TAG_SOURCES = "sources";
	private static final String TAG_USER = "username";
	/**
	 * Related-video JSON uses user and timestamp, where comment JSON uses username and created_at.
	 */
	private static final String TAG_VIDEOUSER = "user";
	private static final String TAG_VIDEOTIMESTAMP = "timestamp";
	private static final String TAG_TEXT = "message";
	private static final String TAG_TITLE = "display_title";
	private static final String TAG_DESC = "description";
	private static final String TAG_ARTIST = "artist";
	private static final String TAG_VIDEOS = "related_videos";
	private static final String TAG_COMMENTS = "comments";
	private static final String TAG_TIMESTAMP = "created_at";
	private static final String TAG_VIEWS = "views";
	private static final String TAG_TAGS = "tags";
	private static final String TAG_LENGTH = "length";
	private static final String TAG_STATE = "state";
	private static final String TAG_ACTIVE_PREMIERE = "active_premiere";
	private static final String TAG_RELEASE_TIME = "release_time";

	TextView title;
	TextView artist;
	ImageView image;
	TextView description;
	ListView list;
	LazyAdapterRelated relatedadapter;
	public ImageLoader imageLoader;
	String videoid;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates video_menu, whose settings and share items are handled in
		// onOptionsItemSelected.
		MenuInflater inflater = this.getMenuInflater();
		// Inflating the menu
		inflater.inflate(R.menu.video_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retValue;
		// Menu option select via menu ID.
		switch (item.getItemId())
		{
		case R.id.menu_settings:
			Intent i = new Intent(this, UserSettingsActivity.class);
			// Started for a result so that returning from settings reaches onActivityResult with
			// RESULT_SETTINGS.
			startActivityForResult(i, RESULT_SETTINGS);
			retValue = true;
			break;
		case R.id.menu_item_share:
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			// Read from the starting intent at click time, so the shared text is whatever the
			// caller of showVideo passed in.
			shareText = getIntent().getExtras().getString("sharetext");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(Intent.createChooser(sharingIntent, "Share via"));
			retValue = true;
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}

		return retValue;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
		// Any result code from the settings screen, including a cancel, lands here.
		case RESULT_SETTINGS:
			showUserSettings();
			break;
		}

	}

	private void showUserSettings()
	{
		// Loads the default preferences; the source preference is read only in onCreate, so a
		// changed choice applies the next time this activity is created.
		PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_video);

		// Final so that the three tab listeners below can inflate their layouts with it.
		final LayoutInflater inflater = (android.view.LayoutInflater) this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		final Button aboutbutton = (Button) findViewById(R.id.AboutBtn);
		final Button relatedbutton = (Button) findViewById(R.id.RelatedBtn);
		final Button commentsbutton = (Button) findViewById(R.id.CommentsBtn);

		aboutbutton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				// curTab only ever holds these same string literals, so this reference comparison
				// is enough to skip re-inflating the tab that is already open.
				if (curTab != "About")
				{

					curTab = "About";
					// Copies the clicked button's background onto the other two before darkening
					// itself, which clears the highlight from whichever tab was open.
					relatedbutton.setBackgroundDrawable(aboutbutton.getBackground());
					commentsbutton.setBackgroundDrawable(aboutbutton.getBackground());
					aboutbutton.setBackgroundColor(Color.DKGRAY);
					FrameLayout frame = (FrameLayout) findViewById(R.id.videodetailframe);
					// The frame holds one tab at a time; the findViewById calls that follow find
					// views of the layout just inflated into it.
					frame.removeAllViews();
					inflater.inflate(R.layout.view_video_about, frame, true);

					TextView text = (TextView) findViewById(R.id.title);
					TextView desc = (TextView) findViewById(R.id.description);
					WebView videotags = (WebView) findViewById(R.id.videotags);

					// Tags arrive as a JSON array string; a missing extra defaults to "[]", which
					// counts as having no tags.
					String jsonTags = getIntent().getExtras().getString("tags", "[]");
					if (jsonTags.length() > 2)
					{
						// Drops the leading bracket and the trailing quote and bracket:
						// ["rock","live"] (15 chars) becomes "rock","live, and removing the quotes
						// below leaves rock,live.
						jsonTags = jsonTags.substring(1, jsonTags.length() - 2);
					}
					else
					{
						// With an empty array the tag view is hidden; the text still runs through
						// the steps below, but nothing is visible.
						videotags.setVisibility(View.GONE);
					}
					jsonTags = jsonTags.replace("\"", "");
					String[] tags = jsonTags.split(",");

					// Inline CSS that turns each link into a rounded grey chip on a transparent
					// page.
					String tagLinks = 
							"<style>" +
									"* {" +
									"background: transparent;" +
									"line-height: 18px;" +
									"margin: 0;" +
									"padding: 0;}" +
									
									"a {" +
									"font-size: small;" +
									"background-color: #999;" +
									"color: #fff;" +
									"border: 1px solid black;" +
									"border-radius: 10px;" +
									"text-decoration: none;" +
									"display: inline-block;" +
									"margin-right: 6px;" +
									"margin-bottom: 6px;" +
									"padding: 5px 10px}" +
									
							"</style>";
					for (int i = 0; i < tags.length; i++)
					{
						Log.v("TAG" + i, tags[i]);
						// Each tag is HTML-escaped before it goes into both the href and the link
						// text, because the markup is loaded as raw HTML.
						String encodedTag = TextUtils.htmlEncode(tags[i]);
						tagLinks = tagLinks + "<a href=\"com.valnorex://" + encodedTag + "\">" + encodedTag + "</a>  ";
					}
					videotags.setBackgroundColor(Color.TRANSPARENT);
					videotags.loadData(tagLinks, "text/html", null);

					WebViewClient linkHandler = new WebViewClient()
					{
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url)
						{
							Log.v("TEST", url);
							String[] tags = url.split("//");
							if (tags.length == 2)
							{
								SearchActivity.doSearch(ViewVideoActivity.this, url);
							}
							// Returning true stops the WebView from navigating for every URL,
							// whether a search was started or not.
							return true;
						}

						@Override
						public void onLoadResource(WebView view, String url)
						{
							Log.v("TESTED", url);
						}

					};
					videotags.setWebViewClient(linkHandler);
					// The remaining About fields come straight from the intent extras each time
					// the tab opens.
					String description = getIntent().getExtras().getString("description");
					String title = getIntent().getExtras().getString("title");
					String vidtimestamp = getIntent().getExtras().getString("videotimestamp");
					String viduser = getIntent().getExtras().getString("videouser");
					String vidviews = getIntent().getExtras().getString("videoviews");
					// Groups thousands, e.g. 1234567 becomes 1,234,567; the videoviews extra must
					// parse as an int, or parseInt throws.
					DecimalFormat myFormatter = new DecimalFormat("###,###");
					vidviews = myFormatter.format(Integer.parseInt(vidviews));

					TextView viewview = (TextView) findViewById(R.id.videoviews);
					TextView userview = (TextView) findViewById(R.id.videouser);

					viewview.setText(vidviews + " views");
					userview.setText("By " + viduser + " - " + vidtimestamp);
					desc.setText(description);
					text.setText(title);

				}
			}
		});
		relatedbutton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				if (curTab != "Related")
				{
					// Lets the fetch started by this click show its progress dialog.
					firstload = true;
					curTab = "Related";
					aboutbutton.setBackgroundDrawable(relatedbutton.getBackground());
					commentsbutton.setBackgroundDrawable(relatedbutton.getBackground());
					relatedbutton.setBackgroundColor(Color.DKGRAY);
					FrameLayout frame = (FrameLayout) findViewById(R.id.videodetailframe);
					frame.removeAllViews();
					inflater.inflate(R.layout.view_video_related, frame, true);

					WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					DisplayMetrics outMetrics = new DisplayMetrics();
					display.getMetrics(outMetrics);
					float scWidth = outMetrics.widthPixels;
					list = (ListView) findViewById(R.id.relatedlist);
					// The list is given 65% of the screen width as its height, e.g. 702 px on a
					// 1080 px wide screen.
					list.getLayoutParams().height = (int) (scWidth * 0.65f);

					// Fetches only when no related rows are cached; the task appends to videolist,
					// so it fills the fresh list created here.
					if (videolist.size() == 0)
					{
						videolist = new ArrayList<HashMap<String, String>>();
						// The endpoint is rebuilt from the intent's id before the task reads
						// videourl in doInBackground.
						videourl = "http://www.videosite.example/api/video/" + getIntent().getExtras().getString("id") + "/related";
						new JSONRelatedParse().execute();
					}
					else
					{
						// With cached rows, a new adapter is bound to the newly inflated list view
						// and the click listener is attached here, because no task runs to attach
						// it.
						LazyAdapterRelated relatedadapter;
						relatedadapter = new LazyAdapterRelated(ViewVideoActivity.this, videolist);
						list.setAdapter(relatedadapter);

						list.setOnItemClickListener(new ListView.OnItemClickListener()
						{

							public void onItemClick(AdapterView<?> parent, View view, int position, long id)
							{
								// Reopens this activity for the tapped video through the longest
								// overload, so state, premiere and release time carry over;
								// dynamicsource goes in as videourl, and frompush "no" keeps the
								// back button ordinary.
								ViewVideoActivity.showVideo(ViewVideoActivity.this, videolist.get(position).get("id"), videolist.get(position).get("display_title"), videolist.get(position).get("description"), videolist.get(position)
										.get("dynamicsource"), videolist.get(position).get("sdsource"), videolist.get(position).get("hdsource"), videolist.get(position).get("length"), videolist.get(position).get("share_text"),
										videolist.get(position).get("timestamp"), videolist.get(position).get("user"), videolist.get(position).get("views"), "no", videolist.get(position).get("tags"), videolist.get(position).get("state"),
										videolist.get(position).get("active_premiere"), videolist.get(position).get("release_time"));
							}
						});
					}
				}
			}
		});
		commentsbutton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				if (curTab != "Comments")
				{
					firstload = true;
					curTab = "Comments";
					aboutbutton.setBackgroundDrawable(commentsbutton.getBackground());
					relatedbutton.setBackgroundDrawable(commentsbutton.getBackground());
					commentsbutton.setBackgroundColor(Color.DKGRAY);
					FrameLayout frame = (FrameLayout) findViewById(R.id.videodetailframe);
					frame.removeAllViews();
					inflater.inflate(R.layout.view_video_comments, frame, true);

					WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					DisplayMetrics outMetrics = new DisplayMetrics();
					display.getMetrics(outMetrics);
					float scWidth = outMetrics.widthPixels;
					list = (ListView) findViewById(R.id.commentlist);
					list.getLayoutParams().height = (int) (scWidth * 0.65f);
					CommentAdapter commentadapter;
					// Same cache rule as the Related tab: JSONParse runs only while commentlist is
					// empty and appends to the list created here.
					if (commentlist.size() == 0)
					{
						commentlist = new ArrayList<HashMap<String, String>>();
						url = "http://www.videosite.example/api/comments/" + getIntent().getExtras().getString("id");
						new JSONParse().execute();
					}
					else
					{
						// Comment rows need no click action, so only the adapter is rebound.
						commentadapter = new CommentAdapter(ViewVideoActivity.this, commentlist);
						list.setAdapter(commentadapter);
					}

				}
			}
		});

		// All values come from the starting intent built by showVideo; the code assumes
		// getExtras() is present and reads it again for each value.
		String id = getIntent().getExtras().getString("id");
		String description = getIntent().getExtras().getString("description");
		String title = getIntent().getExtras().getString("title");
		String length = getIntent().getExtras().getString("length");

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Preferred source key, which names one of the extras sdurl, hdurl or videourl; it
		// defaults to sdurl.
		String whichSource = sharedPrefs.getString("prefsSourceSelection", "sdurl");
		Log.v("TRILL", whichSource);
		// Fall back to another source when the preferred one is empty
		if ("sdurl".equals(whichSource))
		{
			// Falls back one step only: an empty sdurl moves to videourl, and an empty hdurl or
			// videourl moves to sdurl. A missing extra is null, which does not equal "", so that
			// case keeps the preferred key.
			if ("".equals(getIntent().getExtras().getString("sdurl")))
				whichSource = "videourl";
		}
		else if ("hdurl".equals(whichSource))
		{
			if ("".equals(getIntent().getExtras().getString("hdurl")))
				whichSource = "sdurl";
		}
		else if ("videourl".equals(whichSource))
		{
			if ("".equals(getIntent().getExtras().getString("videourl")))
				whichSource = "sdurl";
		}
		// Final so that the play button listener can use it; the source is fixed when the activity
		// is created.
		final String videosourceurl = getIntent().getExtras().getString(whichSource);

		TextView lengthtext = (TextView) findViewById(R.id.length);

		lengthtext.setText(length);

		imageLoader = new ImageLoader(getApplicationContext());

		// The thumbnail URL is built from the video id alone.
		imageLoader.DisplayImage("http://images.videosite.example/media/t/320x180_" + id + "@2x.jpg", (ImageView) findViewById(R.id.imageView1));
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float scWidth = outMetrics.widthPixels;
		image = (ImageView) findViewById(R.id.imageView1);
		// Set size of video based on resolution
		image.getLayoutParams().width = (int) scWidth;
		// A height of 0.56 of the width gives roughly a 16:9 frame, e.g. 1080 x 604 px.
		image.getLayoutParams().height = (int) (scWidth * 0.56f);

		((VideoDetail) getApplication()).setVideoTitle(title);
		((VideoDetail) getApplication()).setVideoDescription(description);

		final ImageView unreleased = (ImageView) findViewById(R.id.imageunreleased);
		final ImageView premiere = (ImageView) findViewById(R.id.imagepremiere);

		final WebView countdown = (WebView) findViewById(R.id.countdown);

		// State "3" overlays the thumbnail with a local countdown page. Only the longest showVideo
		// overload puts "state" and "active_premiere"; without them the video is shown as released.
		if (getIntent().getExtras().getString("state", "").equals("3"))
		{
			// The countdown page gets JavaScript and a chrome client, sits above the thumbnail and
			// takes exactly its size.
			countdown.getSettings().setJavaScriptEnabled(true);
			countdown.setWebChromeClient(new WebChromeClient());
			countdown.bringToFront();
			countdown.setBackgroundColor(Color.TRANSPARENT);
			countdown.setVisibility(View.VISIBLE);

			countdown.getLayoutParams().width = image.getLayoutParams().width;
			countdown.getLayoutParams().height = image.getLayoutParams().height;

			countdown.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// Navigation to this asset URL is treated as a request to reload:
					// ReloadVideoActivity starts with the video id and this activity finishes, so
					// back does not return to the countdown.
					if (url.equals("file:///android_asset/reload"))
					{
						Log.v("reloadtime", "reload!!");
						Intent ii = new Intent(ViewVideoActivity.this, ReloadVideoActivity.class);
						String tempid = ViewVideoActivity.this.getIntent().getExtras().getString("id");
						ii.putExtra("videoid", tempid);
						Log.v("FUCKE", "HERP: " + tempid);
						startActivity(ii);
						finish();
					}
					// Every other navigation from the countdown page is swallowed.
					return true;
				}

				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{

				}

				@Override
				public void onLoadResource(WebView view, String url)
				{

				}
			});

			// The release_time extra is passed to the page unchanged, as the query string.
			countdown.loadUrl("file:///android_asset/countdown.html?" + getIntent().getExtras().getString("release_time"));
		}

		// Only an exact "true" shows the premiere badge; a missing extra defaults to "" and hides
		// it.
		if (getIntent().getExtras().getString("active_premiere", "").equals("true"))
		{
			premiere.setVisibility(View.VISIBLE);

		}

		final ImageView playBtn = (ImageView) findViewById(R.id.play1);
		// States 2 and 3 both count as not playable: the play button and length are hidden and the
		// unreleased image is shown. Any other state, including a missing one, gets a clickable
		// play button.
		if (!(getIntent().getExtras().getString("state", "").equals("2")) && !(getIntent().getExtras().getString("state", "").equals("3")))
		{
			playBtn.bringToFront();
			playBtn.setClickable(true);
			playBtn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Log.v("Chose Source", videosourceurl);
					VideoPlayerActivity.showRemoteVideo(ViewVideoActivity.this, videosourceurl);
				}
			});
		}
		else
		{
			playBtn.setVisibility(View.GONE);
			lengthtext.setVisibility(View.GONE);
			unreleased.setVisibility(View.VISIBLE);
		}

		// Show the About tab initially
		aboutbutton.performClick();
	}

	/**
	 * Sets no "tags", "state", "active_premiere" or "release_time". onCreate then shows no tags and
	 * a released video.
	 */
	public static void showVideo(Context ctx, String id, String title, String description, String videourl, String sdurl, String hdurl, String length, String sharetext, String videotimestamp, String videouser,
			String videoviews, String frompush)
	{

		// These extra keys must match the keys that onCreate, the tabs and onBackPressed read
		// back.
		Intent i = new Intent(ctx, ViewVideoActivity.class);
		i.putExtra("id", id);
		i.putExtra("title", title);
		i.putExtra("description", description);
		i.putExtra("videourl", videourl);
		i.putExtra("sdurl", sdurl);
		i.putExtra("hdurl", hdurl);
		i.putExtra("length", length);
		i.putExtra("sharetext", sharetext);
		i.putExtra("videouser", videouser);
		i.putExtra("videotimestamp", videotimestamp);
		i.putExtra("videoviews", videoviews);
		// frompush decides what onBackPressed does: "no" means a normal back, and any other value
		// opens the tab layout.
		i.putExtra("frompush", frompush);
		Log.v("SMASHING", sdurl);
		ctx.startActivity(i);
	}
	/**
	 * Adds "tags" but still not "state", "active_premiere" or "release_time", so the video shows
	 * as released.
	 */
	public static void showVideo(Context ctx, String id, String title, String description, String videourl, String sdurl, String hdurl, String length, String sharetext, String videotimestamp, String videouser,
			String videoviews, String frompush, String tags)
	{

		Intent i = new Intent(ctx, ViewVideoActivity.class);
		i.putExtra("id", id);
		i.putExtra("title", title);
		i.putExtra("description", description);
		i.putExtra("tags", tags);
		i.putExtra("videourl", videourl);
		i.putExtra("sdurl", sdurl);
		i.putExtra("hdurl", hdurl);
		i.putExtra("length", length);
		i.putExtra("sharetext", sharetext);
		i.putExtra("videouser", videouser);
		i.putExtra("videotimestamp", videotimestamp);
		i.putExtra("videoviews", videoviews);
		i.putExtra("frompush", frompush);
		Log.v("SMASHING", sdurl);
		ctx.startActivity(i);

	}

	/**
	 * The only overload that also sets state, active_premiere and release_time, which onCreate
	 * needs for the countdown, the premiere badge and the unreleased handling; both related-list
	 * listeners call it.
	 */
	public static void showVideo(Context ctx, String id, String title, String description, String videourl, String sdurl, String hdurl, String length, String sharetext, String videotimestamp, String videouser,
			String videoviews, String frompush, String tags, String state, String active_premiere, String release_time)
	{

		Intent i = new Intent(ctx, ViewVideoActivity.class);
		i.putExtra("id", id);
		i.putExtra("title", title);
		i.putExtra("description", description);
		i.putExtra("tags", tags);
		i.putExtra("videourl", videourl);
		i.putExtra("sdurl", sdurl);
		i.putExtra("hdurl", hdurl);
		i.putExtra("length", length);
		i.putExtra("sharetext", sharetext);
		i.putExtra("videouser", videouser);
		i.putExtra("videotimestamp", videotimestamp);
		i.putExtra("videoviews", videoviews);
		i.putExtra("frompush", frompush);
		Log.v("video3", "id: " + id + ", premiere: " + active_premiere);
		i.putExtra("state", state);
		i.putExtra("active_premiere", active_premiere);
		i.putExtra("release_time", release_time);
		Log.v("SMASHING", sdurl);
		ctx.startActivity(i);

	}

	@Override
	public void onBackPressed()
	{
		// Only frompush "no" uses the normal back. Any other value starts AndroidTabLayoutActivity
		// and finishes this activity, so back leads to the tab layout.
		String frompush = getIntent().getExtras().getString("frompush");
		if (frompush.equals("no"))
		{
			Log.v("herp", "not from push");
			super.onBackPressed();

		}
		else
		{
			Log.v("herp", "FROM PUSH: " + frompush);
			Intent i = new Intent(this, AndroidTabLayoutActivity.class);
			startActivity(i);
			finish();
		}

	}

	/**
	 * Fetches the comments at url in the background and appends them to commentlist; the Comments
	 * tab starts it only while that list is empty.
	 */
	private class JSONParse extends AsyncTask<String, String, JSONObject>
	{
		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute()
		{
			dataloading = true;
			super.onPreExecute();
			pDialog = new ProgressDialog(ViewVideoActivity.this);
			pDialog.setMessage("Getting Comments ...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			// Only the first task after a tab click shows the dialog; clearing firstload keeps any
			// later task silent.
			if (firstload)
			{
				firstload = false;
				pDialog.show();
			}

		}

		@Override
		protected JSONObject doInBackground(String... args)
		{
			JSONParser jParser = new JSONParser();
			// Runs off the UI thread and reads url at this point, so the tab must set url before
			// calling execute().
			JSONObject json = jParser.getJSONFromUrl(url);
			Log.v("hserp", "FUCK");
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json)
		{
			// Dismissed before parsing; a null result or a missing key throws into the catch
			// below, and any rows already added stay in commentlist.
			pDialog.dismiss();
			try
			{
				comments = json.getJSONArray(TAG_COMMENTS);
				for (int i = 0; i < comments.length(); i++)
				{
					JSONObject c = comments.getJSONObject(i);

					String user = c.getString(TAG_USER);
					String text = c.getString(TAG_TEXT);
					String timestamp = c.getString(TAG_TIMESTAMP);
					positionCount++;

					// created_at is in Unix seconds. The checks below run from the smallest unit
					// to the largest, so the largest nonzero unit wins: 7500 s gives 125 minutes
					// and 2 hours, and so "2 hours ago". A difference of zero or less keeps the
					// raw seconds string.
					long timestampSeconds = Long.parseLong(timestamp);
					long nowSeconds = System.currentTimeMillis() / 1000;
					long diff = nowSeconds - timestampSeconds;
					long diffSeconds = diff;
					long diffMinutes = diff / 60;
					long diffHours = diff / (60 * 60);
					long diffDays = diff / (60 * 60 * 24);
					if (diffSeconds > 0)
					{
						timestamp = String.valueOf(diffSeconds) + " seconds ago";
					}
					if (diffMinutes > 0)
					{
						timestamp = String.valueOf(diffMinutes) + " minutes ago";
					}
					if (diffHours > 0)
					{
						timestamp = String.valueOf(diffHours) + " hours ago";
					}
					if (diffDays > 0)
					{
						timestamp = String.valueOf(diffDays) + " days ago";
					}

					Log.v("hserp", text);

					// creating new HashMap
					HashMap<String, String> map = new HashMap<String, String>();

					// adding each child node to HashMap key => value

					map.put(TAG_USER, user);
					map.put(TAG_TIMESTAMP, timestamp);
					map.put(TAG_TEXT, text);
					// adding HashList to ArrayList
					commentlist.add(map);

					// Looked up for every row because the user may have switched tabs while the
					// task was running.
					list = (ListView) findViewById(R.id.commentlist);
					// Null once the user has left the tab; the rows wait in commentlist for its return.
					if (list == null)
					{
						continue;
					}

					// The first row creates the adapter; later rows point its data at the same
					// commentlist and refresh, so the list grows one row at a time.
					if (list.getAdapter() == null)
					{
						ListAdapter adapter = new CommentAdapter(ViewVideoActivity.this, commentlist);
						list.setAdapter(adapter);

					}
					else
					{
						((CommentAdapter) list.getAdapter()).data = commentlist;
						((CommentAdapter) list.getAdapter()).notifyDataSetChanged();
					}

					// The listener is empty, so tapping a comment does nothing.
					list.setOnItemClickListener(new ListView.OnItemClickListener()
					{

						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{

						}
					});

				}
				// Reached only when every row has parsed.
				dataloading = false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the related videos at videourl and appends one map per video to videolist, in the
	 * key layout that the click listeners read back.
	 */
	private class JSONRelatedParse extends AsyncTask<String, String, JSONObject>
	{
		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute()
		{
			dataloading = true;
			super.onPreExecute();
			pDialog = new ProgressDialog(ViewVideoActivity.this);
			pDialog.setMessage("Getting Related Videos ...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			if (firstload)
			{
				firstload = false;
				pDialog.show();
			}

		}

		@Override
		protected JSONObject doInBackground(String... args)
		{
			JSONParser jParser = new JSONParser();
			JSONObject json = jParser.getJSONFromUrl(videourl);
			Log.v("hserp", "FUCK");
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json)
		{
			pDialog.dismiss();
			try
			{
				// The related_videos array must be present, or the catch below ends the task with
				// no rows.
				videos = json.getJSONArray(TAG_VIDEOS);
				for (int i = 0; i < videos.length(); i++)
				{
					JSONObject c = videos.getJSONObject(i);

					String title = c.getString(TAG_TITLE);
					String artist = c.getString(TAG_ARTIST);
					String description = c.getString(TAG_DESC);
					String tags = c.getString(TAG_TAGS);
					String videoid = c.getString(TAG_VIDEOID);

					((VideoDetail) getApplication()).setVideoData(videoid, c);

					String length = c.getString(TAG_LENGTH);
					String state = c.getString(TAG_STATE);
					String active_premiere = c.getString(TAG_ACTIVE_PREMIERE);
					String release_time = c.getString(TAG_RELEASE_TIME);
					String sources = "";
					String dynamicsource = "";
					String sdsource = "";
					String hdsource = "";
					// The sources object is optional: without it all three URLs stay empty and
					// sources is stored as "".
					if (c.has(TAG_SOURCES))
					{

						sources = c.getString(TAG_SOURCES);
						sObj = new JSONObject(sources);
						if (sObj.has("dynamic"))
						{
							// The HLS (application/x-mpegurl) URL from dynamic becomes
							// dynamicsource, which the click listener passes as videourl; the 480p
							// and 720p mp4 URLs become sdsource and hdsource.
							dynamicsource = sObj.getJSONObject("dynamic").getString("application/x-mpegurl");
						}
						if (sObj.has("480p"))
						{
							sdsource = sObj.getJSONObject("480p").getString("video/mp4");
						}
						if (sObj.has("720p"))
						{
							hdsource = sObj.getJSONObject("720p").getString("video/mp4");
						}

					}
					String user = c.getString(TAG_VIDEOUSER);
					String timestamp = c.getString(TAG_VIDEOTIMESTAMP);
					positionCount++;

					// Same relative-time rule as in JSONParse, applied to the video's timestamp in
					// Unix seconds.
					long timestampSeconds = Long.parseLong(timestamp);
					long nowSeconds = System.currentTimeMillis() / 1000;
					long diff = nowSeconds - timestampSeconds;
					long diffSeconds = diff;
					long diffMinutes = diff / 60;
					long diffHours = diff / (60 * 60);
					long diffDays = diff / (60 * 60 * 24);
					if (diffSeconds > 0)
					{
						timestamp = String.valueOf(diffSeconds) + " seconds ago";
					}
					if (diffMinutes > 0)
					{
						timestamp = String.valueOf(diffMinutes) + " minutes ago";
					}
					if (diffHours > 0)
					{
						timestamp = String.valueOf(diffHours) + " hours ago";
					}
					if (diffDays > 0)
					{
						timestamp = String.valueOf(diffDays) + " days ago";
					}

					Log.v("hserp", title);

					// creating new HashMap
					HashMap<String, String> map = new HashMap<String, String>();

					// adding each child node to HashMap key => value

					map.put(TAG_VIDEOUSER, user);
					map.put(TAG_VIDEOTIMESTAMP, timestamp);
					map.put(TAG_TITLE, title);
					map.put(TAG_ARTIST, artist);
					map.put(TAG_DESC, description);
					map.put(TAG_TAGS, tags);
					map.put(TAG_VIDEOID, videoid);
					map.put(TAG_SOURCES, sources);
					map.put("dynamicsource", dynamicsource);
					map.put("sdsource", sdsource);
					map.put("hdsource", hdsource);
					map.put("state", state);
					map.put("active_premiere", active_premiere);
					map.put("release_time", release_time);
					map.put(TAG_LENGTH, length);
					// The share_text template has its %URL placeholder replaced by the video's url
					// field; both fields must exist, or this row throws.
					map.put("share_text", c.getString("share_text").replace("%URL", c.getString("url")));
					map.put(TAG_VIEWS, c.getString(TAG_VIEWS));

					// adding HashList to ArrayList
					videolist.add(map);

					// Looked up for every row because the user may have left the Related tab while
					// the task was running.
					list = (ListView) findViewById(R.id.relatedlist);
					// Null once the user has left the tab; the rows wait in videolist for its return.
					if (list == null)
					{
						continue;
					}

					// The first row creates the adapter; later rows point its data at the same
					// videolist and refresh it.
					if (list.getAdapter() == null)
					{

						LazyAdapterRelated relatedadapter = new LazyAdapterRelated(ViewVideoActivity.this, videolist);
						list.setAdapter(relatedadapter);

					}
					else
					{
						((LazyAdapterRelated) list.getAdapter()).data = videolist;
						((LazyAdapterRelated) list.getAdapter()).notifyDataSetChanged();

					}

					// Attached for every row, with the same behaviour as the cached-rows listener
					// in the Related tab.
					list.setOnItemClickListener(new ListView.OnItemClickListener()
					{

						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							ViewVideoActivity.showVideo(ViewVideoActivity.this, videolist.get(position).get("id"), videolist.get(position).get("display_title"), videolist.get(position).get("description"), videolist.get(position)
									.get("dynamicsource"), videolist.get(position).get("sdsource"), videolist.get(position).get("hdsource"), videolist.get(position).get("length"), videolist.get(position).get("share_text"),
									videolist.get(position).get("timestamp"), videolist.get(position).get("user"), videolist.get(position).get("views"), "no", videolist.get(position).get("tags"), videolist.get(position).get("state"),
									videolist.get(position).get("active_premiere"), videolist.get(position).get("release_time"));
						}
					});

				}
				// Reached only when every related video has parsed.
				dataloading = false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	}

}
