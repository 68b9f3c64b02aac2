/*
 * Searches the video service and shows the results page by page in a pull-to-refresh list. A
 * search, a pull-down refresh and a scroll to the bottom each reset or advance shared state (url,
 * curPage, videolist, firstload) and then click the hidden getdata button. That click starts a
 * JSONParse task, which fetches the static url off the main thread and turns each video object
 * into a map of display strings. The task appends each map to videolist, pushes the list into the
 * adapter and then moves url on to the next page. Other screens open a search through doSearch,
 * whose text is searched when the activity is created.
 */
package com.valnorex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorex.library.JSONParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends Activity {

	TextView title, artist, description;
	Button Btngetdata, Btnsearch;
	ListView list;
	LazyAdapter adapter;
	String videoid;
	private String curSearch = "";
	/**
	 * Starts this activity with the text in the "data" extra; onCreate searches only the piece
	 * after the first "//", so the text must contain that separator, e.g. "search//cats" searches
	 * for "cats".
	 */
	public static void doSearch(final Context ctx, String searchText) {
	    final Intent i = new Intent(ctx, SearchActivity.class);
	    i.putExtra("data", searchText);
	    ctx.startActivity(i);
	}
	/**
	 * Rows shown by the list, one map of display strings per video; a new search or a refresh
	 * clears it, and every page that is read appends to it.
	 */
	ArrayList<HashMap<String, String>> videolist = new ArrayList<HashMap<String, String>>();
	// JSON Node names
	private static final String TAG_VIDEOS = "videos";
	private static final String TAG_TITLE = "display_title";
	private static final String TAG_DESC = "description";
	private static final String TAG_ID = "id";
	private static final String TAG_TIMESTAMP = "timestamp";
	private static final String TAG_USER = "user";
	private static final String TAG_ARTIST = "artist";
	private static final String TAG_TAGS = "tags";
	private static final String TAG_SOURCES = "sources";
	private static final String TAG_LENGTH = "length";
	private static final String TAG_STATE = "state";
	private static final String TAG_ACTIVE_PREMIERE = "active_premiere";
	private static final String TAG_RELEASE_TIME = "release_time";
	private static final String TAG_VIEWS = "views";
    //url to fetch data from
    private static String url = "http://www.videoportal.example/api/search?query=videoportal";

	
	// videos JSONArray
	JSONArray videos = null;
    JSONArray sourcelist = null;
    JSONObject sObj = null;
    View footerView = null;
	/**
	 * True from the start of a load until its result is handled; onBottomReached checks it so
	 * scrolling does not start a second load while one runs.
	 */
	private Boolean dataloading = false;
	/**
	 * The latest load. A refresh or a new search starts a new one while another may still run;
	 * only the latest fills the list.
	 */
	private JSONParse curLoad;

	private Boolean firstload = true;
    private int lastPosition = -1;
    /**
     * Page number of the next request; after each page that is handled, url is rebuilt from it and
     * curSearch, so url points at the page still to load.
     */
    private int curPage = 0;
    private int positionCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		videolist = new ArrayList<HashMap<String, String>>();

        final EditText mEditView = (EditText) findViewById(R.id.search_value);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard down when the screen opens.
        imm.hideSoftInputFromWindow(mEditView.getWindowToken(), 0);

		Btngetdata = (Button) findViewById(R.id.getdata);

		// Each click starts a fresh task, since an AsyncTask instance can run only once; the
		// button is hidden and serves only as the shared entry point for search, refresh and
		// paging.
		Btngetdata.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Calling async task to get json
				new JSONParse().execute();
			}
		});

        Btnsearch = (Button) findViewById(R.id.searchbtn);

        Btnsearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                videolist.clear();
                EditText mEdit   = (EditText)findViewById(R.id.search_value);
                curSearch = mEdit.getText().toString();
                try {
                    // Encodes the query for the URL, so "cat videos" becomes "cat+videos"; if
                    // UTF-8 were unsupported, the raw text would be used.
                    curSearch = URLEncoder.encode(curSearch, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // A new search starts again from page 0 and turns firstload back on, so the
                // progress dialog shows for its first page.
                curPage = 0;
                url = "http://www.videoportal.example/api/search/?query=" + curSearch + "&page=" + curPage;

                lastPosition = -1;
                positionCount = 0;
                firstload = true;
                Btngetdata.performClick();
            }
        });

		Btngetdata.setVisibility(View.GONE);

        final EditText editText = (EditText) findViewById(R.id.search_value);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Go action starts a search; any other action returns false and is left to
                // the system.
                if(actionId == EditorInfo.IME_ACTION_GO) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    Btnsearch.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        final PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.list);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Adding the footer makes the ListView wrap whatever adapter is set in a
        // HeaderViewListAdapter, which onPostExecute unwraps to reach the LazyAdapter.
        footerView = inflater
                .inflate(R.layout.list_footer, null, false);
        listView.addFooterView(footerView);
        footerView.setVisibility(View.GONE);
        listView.setOnBottomReachedListener(
                new PullToRefreshListView.OnBottomReachedListener() {
                    @Override
                    public void onBottomReached() {
                        // Skips while a page is loading; url only moves on after a page is
                        // handled, so a second request now would fetch the same page again.
                        if (!dataloading) {
                            lastPosition = lastPosition + 10;
                            positionCount = 0;
                            // scrolling to bottom loads the next page
                            Log.v("hserp", "GRABBING: " + url);
                            // The footer shows while the next page loads and is hidden again once
                            // a page is read.
                            footerView.setVisibility(View.VISIBLE);
                            Btngetdata.performClick();
                        }
                    }
                });

        listView.setOnRefreshListener(
                new PullToRefreshListView.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A refresh keeps the current query but starts again at page 0 with an
                        // empty list; firstload is not set, so no progress dialog appears.
                        videolist.clear();
                        curPage = 0;
                        lastPosition = -1;
                        positionCount = 0;
                        url = "http://www.videoportal.example/api/search/?query=" + curSearch + "&page=" + curPage;
                        Btngetdata.performClick();
                        // Closes the refresh indicator after a fixed 2000 ms, whether or not the
                        // load has finished.
                        listView.postDelayed(new Runnable() {
                            public void run() {
                                listView.onRefreshComplete();
                            }
                        }, 2000);
                    }
                });

        Bundle bundle = getIntent().getExtras();
        String data = bundle.getString("data");
        if (data != null) {
            // "search//cats" splits into ["search", "cats"], and "cats" goes into the search box.
            String[] query = data.split("//");
            Log.v("DATADAWG", data);
            EditText mEdit   = (EditText)findViewById(R.id.search_value);
            mEdit.setText(query[1]);

            // Soft input is set hidden both before and after the search click so the keyboard
            // stays down as the search starts.
            SearchActivity.this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            Btnsearch.performClick();
            SearchActivity.this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            Log.v("HIDINGKEYBOARD2", "YEAH");

        }
	}

	/**
	 * Async task class to get json by making HTTP call
	 */
	private class JSONParse extends AsyncTask<String, String, JSONObject> {

        /**
         * Created for every load but shown only on the first load of a search; onPostExecute
         * dismisses it in every case.
         */
        private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			dataloading = true;
			// Registers this task as the latest load before it runs, so the onPostExecute of any
			// older task sees that it is stale.
			curLoad = this;
			super.onPreExecute();
			title = (TextView) findViewById(R.id.title);
			description = (TextView) findViewById(R.id.description);

			// Showing progress dialog only on the first load of a search
            pDialog = new ProgressDialog(SearchActivity.this);
			pDialog.setMessage("Getting Data ...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
            if (firstload) {
                firstload = false;
                pDialog.show();
            }
		}

		@Override
		protected JSONObject doInBackground(String... args) {

			JSONParser jParser = new JSONParser();

			// Getting JSON from URL
			JSONObject json = jParser.getJSONFromUrl(url);
			Log.v("hserp", "FUCK");
			// A null result still reaches onPostExecute and fails there on the first lookup.
			return json;

		}

		@Override
		protected void onPostExecute(JSONObject json) {
			pDialog.dismiss();
			// A refresh or new search started after this load: its answer is dropped.
			if (curLoad != this) {
				return;
			}
			try {
				// Any missing key below throws JSONException and ends the loop; rows already added
				// from this page stay in videolist.
				videos = json.getJSONArray(TAG_VIDEOS);

				for (int i = 0; i < videos.length(); i++) {

					JSONObject c = videos.getJSONObject(i);

					// Getting all needed fields
					String title = c.getString(TAG_TITLE);
					String artist = c.getString(TAG_ARTIST);
					String description = c.getString(TAG_DESC);
					String tags = c.getString(TAG_TAGS);
					String user = c.getString(TAG_USER);
					String timestamp = c.getString(TAG_TIMESTAMP);
					String id = c.getString(TAG_ID);
					((VideoDetail) SearchActivity.this.getApplication()).setVideoData(id, c);
					String length = c.getString(TAG_LENGTH);
					String state = c.getString(TAG_STATE);
					String active_premiere = c.getString(TAG_ACTIVE_PREMIERE);
					String release_time = c.getString(TAG_RELEASE_TIME);

 					String sources = "";
                    String dynamicsource = "";
                    String sdsource = "";
                    String hdsource = "";
					// sources is read as a string and parsed again as a JSON object; each stream
					// URL stays "" unless its key is present, e.g. an object with only "720p"
					// fills hdsource alone.
					if (c.has("sources")) {
						sources = c.getString(TAG_SOURCES);
						sObj = new JSONObject(sources);
                        if (sObj.has("dynamic")) {
                            dynamicsource = sObj.getJSONObject("dynamic").getString("application/x-mpegurl");
                        }
                        if (sObj.has("480p")) {
                            sdsource = sObj.getJSONObject("480p").getString("video/mp4");
                        }
                        if (sObj.has("720p")) {
                            hdsource = sObj.getJSONObject("720p").getString("video/mp4");
                        }
					} else
						dynamicsource = "";

					// Display Time CODE
					positionCount = positionCount + 1;
					// timestamp holds Unix seconds; the age in seconds is then cut down to whole
					// minutes, hours and days.
					long timestampSeconds = Long.parseLong(timestamp);
					long nowSeconds = (System.currentTimeMillis() / 1000);

					long diff = nowSeconds - timestampSeconds;
					long diffSeconds = diff;
					long diffMinutes = diff / 60;
					long diffHours = diff / 3600;
					long diffDays = diff / 86400;

					// The checks run from the smallest unit to the largest, so the last true one
					// wins: a diff of 7200 gives 7200 s, 120 min, 2 h and 0 days, hence "2 hours
					// ago". A diff of zero or less keeps the raw timestamp string.
					if (diffSeconds > 0) {
						timestamp = (String.valueOf(diffSeconds) + " seconds ago");
					}
					if (diffMinutes > 0) {
						timestamp = (String.valueOf(diffMinutes) + " minutes ago");
					}
					if (diffHours > 0) {
						timestamp = (String.valueOf(diffHours) + " hours ago");
					}

					if (diffDays > 0) {
						timestamp = (String.valueOf(diffDays) + " days ago");
					}

					Log.v("hserp", title);
					HashMap<String, String> map = new HashMap<String, String>();

					// adding each child node to HashMap key => value
					map.put(TAG_USER, user);
					map.put(TAG_TIMESTAMP, timestamp);
					map.put(TAG_TITLE, title);
					map.put(TAG_ARTIST, artist);
					map.put(TAG_DESC, description);
					map.put(TAG_TAGS, tags);
					map.put(TAG_ID, id);
					map.put(TAG_SOURCES, sources);
					map.put("dynamicsource", dynamicsource);
					map.put("sdsource", sdsource);
					map.put("hdsource", hdsource);
					map.put(TAG_STATE, state);
					map.put(TAG_ACTIVE_PREMIERE, active_premiere);
					map.put(TAG_RELEASE_TIME, release_time);
					map.put(TAG_LENGTH, length);
					// The "%URL" placeholder in share_text is replaced by the video's url field,
					// e.g. "Watch %URL" with url "u" becomes "Watch u".
					map.put("share_text", c.getString("share_text").replace("%URL", c.getString("url")));
					map.put(TAG_VIEWS, c.getString(TAG_VIEWS));

					// adding HashList to ArrayList
					videolist.add(map);

					// The adapter is set or refreshed after every row, so the list grows one row
					// at a time while the page is read.
					list = (ListView) findViewById(R.id.list);

                    // A null adapter means no row has been shown since the activity started. After
                    // that, because of the footer, getAdapter returns the HeaderViewListAdapter
                    // wrapper, so the LazyAdapter inside is given videolist and told to redraw.
                    if (list.getAdapter() == null) {
                        ListAdapter adapter = new LazyAdapter(SearchActivity.this,
                                videolist);

                        list.setAdapter(adapter);
                    } else {
                        ((LazyAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter ()).data =  videolist;
                        ((LazyAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter ()).notifyDataSetChanged();
                    }

					// Click event for single list row
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
                            // Passes "no" where SplashScreenActivity passes "yes" for the same
                            // argument.
                            ViewVideoActivity.showVideo(SearchActivity.this, videolist.get(position).get(TAG_ID), videolist.get(position).get(TAG_TITLE), videolist.get(position).get(TAG_DESC), videolist.get(position).get("dynamicsource"), videolist.get(position).get("sdsource"), videolist.get(position).get("hdsource"), videolist.get(position).get(TAG_LENGTH), videolist.get(position).get("share_text"), videolist.get(position).get(TAG_TIMESTAMP), videolist.get(position).get(TAG_USER), videolist.get(position).get(TAG_VIEWS), "no", videolist.get(position).get(TAG_TAGS), videolist.get(position).get(TAG_STATE), videolist.get(position).get(TAG_ACTIVE_PREMIERE), videolist.get(position).get(TAG_RELEASE_TIME));
						}
					});
				}
				// Only a page read without error reaches here: loading ends, the footer hides and
				// url moves on to the next page.
				dataloading = false;
	            footerView.setVisibility(View.GONE);
	            curPage = curPage + 1;
	            url = "http://www.videoportal.example/api/search/?query=" + curSearch + "&page=" + curPage;
			} catch (Exception e) {
				e.printStackTrace();
				dataloading = false;
				// A page that came but can't be read whole is not asked for again, so none of its
				// rows is added twice; a request that failed is.
				if (json != null) {
					curPage = curPage + 1;
					url = "http://www.videoportal.example/api/search/?query=" + curSearch + "&page=" + curPage;
				}
			}
		}
	}
}
