/*
 * Shows a pull-to-refresh list of popular videos for one of four ranges picked by tab buttons.
 * Each load runs a JSONParse task that reads the shared url on a worker thread. On the main thread
 * it then turns each entry of popular_videos into a string map in videolist and binds that list to
 * the current ListView through a LazyAdapter. Tab clicks and refresh clear videolist, reset url to
 * a since= query and start a load by clicking a hidden button. curLoad lets only the newest task
 * fill the list, and each fully parsed page moves url on to the next page= query.
 */
package com.valnorex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorex.library.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopularActivity extends Activity
{
	//pull/push variables
	private Boolean dataloading = false;
	/**
	 * The latest load. A range chosen while another loads starts a new one; only the latest fills
	 * the list.
	 */
	private JSONParse curLoad;
	/**
	 * Set on every list that a range puts in the frame.
	 */
	private PullToRefreshListView.OnRefreshListener refreshListener;

	//First load signal, for ProgressDialog
	private Boolean firstload = true;

	private int lastPosition = -1;
	/**
	 * Page number for the next page= url. A refresh sets it to 0, so the load that follows raises
	 * it to 1 and points url at page=1.
	 */
	private int curPage = 1;
	private int positionCount = 0;
	/**
	 * The since value of the selected tab, appended to url whenever a range is chosen or the list
	 * is refreshed.
	 */
	private String popularRange = "604800";
	/**
	 * Label of the selected tab; a tab handler reloads only when this holds a different label.
	 */
	private String curTab = "Week";
	
	/**
	 * Static, so it is shared by every instance. onCreate, tab clicks and refresh rebuild it as
	 * "since=" + popularRange; each successful load then turns it into a "page=" query.
	 */
	private static String url = "http://www.videoportal.example/api/video/popular?since=604800";	

	// JSONArray of Videos
	JSONArray videos = null;
	JSONArray sourcelist = null;
	JSONObject sObj = null;	
	String videoid;

	// video list
	ArrayList<HashMap<String, String>> videolist = new ArrayList<HashMap<String, String>>();
	  
	// JSON keys
	private static final String TAG_VIDEOS = "popular_videos";
	/**
	 * Each key below both reads a field of a video object and names that field in its map, so the
	 * click handler can read it back later.
	 */
	private static final String TAG_ID = "id";
	private static final String TAG_TITLE = "display_title";
	private static final String TAG_ARTIST = "artist";
	private static final String TAG_DESC = "description";
	private static final String TAG_TAGS = "tags";
	private static final String TAG_SOURCES = "sources";
	private static final String TAG_USER = "user";
	private static final String TAG_TIMESTAMP = "timestamp";
	private static final String TAG_LENGTH = "length";
	private static final String TAG_STATE = "state";
	private static final String TAG_ACTIVE_PREMIERE = "active_premiere";
	private static final String TAG_RELEASE_TIME = "release_time";
	private static final String TAG_VIEWS = "views";

	/**
	 * Hidden button whose click starts a new JSONParse; the tab and refresh handlers start loads
	 * through performClick on it.
	 */
	Button Btngetdata;
	LazyAdapter adapter;
	ListView list;
	
	View footerView = null;
	
	TextView title;
	TextView artist;
	TextView description;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popular_front);
		
		final Button weekButton = (Button) findViewById(R.id.WeekBtn);
		final Button monthButton = (Button) findViewById(R.id.MonthBtn);
		final Button yearButton = (Button) findViewById(R.id.YearBtn);
		final Button allButton = (Button) findViewById(R.id.AllBtn);
		
		final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final FrameLayout frame = (FrameLayout) findViewById(R.id.popularframe);
		
		// Begins with an empty frame and the Week range before the first list is inflated.
		frame.removeAllViews();
		this.popularRange = "604800";
		
		// The other three buttons take Week's current background while Week turns dark gray, which
		// marks it as selected.
		monthButton.setBackgroundDrawable(weekButton.getBackground());
		yearButton.setBackgroundDrawable(weekButton.getBackground());
		allButton.setBackgroundDrawable(weekButton.getBackground());
		weekButton.setBackgroundColor(Color.DKGRAY);
		
		// Attaching popular_main to the frame is what puts R.id.list on screen; the findViewById
		// calls below only find the list after this.
		inflater.inflate(R.layout.popular_main,frame,true);
		
		weekButton.setOnClickListener(new View.OnClickListener() 
		{
	    public void onClick(View v) 
	    {
	    	// On a change of tab: clear the items, restyle the buttons, replace the frame's list
	    	// with a fresh one that has no adapter yet (so the next load creates one), give it the
	    	// refresh listener, reset url and start a load.
	    	if(curTab != "Week") {
	    	
	    	curTab = "Week";
	    	videolist.clear();
	    	
			popularRange = "604800";
			
			monthButton.setBackgroundDrawable(weekButton.getBackground());
			yearButton.setBackgroundDrawable(weekButton.getBackground());
			allButton.setBackgroundDrawable(weekButton.getBackground());
			weekButton.setBackgroundColor(Color.DKGRAY);
			
			frame.removeAllViews();
			
			inflater.inflate(R.layout.popular_main,frame,true);
			((PullToRefreshListView) findViewById(R.id.list)).setOnRefreshListener(refreshListener);
			url = "http://www.videoportal.example/api/video/popular?since=" + popularRange;
			
			// Btngetdata is only assigned further down in onCreate, but it is set by the time a
			// click can run this.
			Btngetdata.performClick();
	    	}
	    	
	    }
    
		});
		
		monthButton.setOnClickListener(new View.OnClickListener() 
		{
	    public void onClick(View v) 
	    {
	    	// Same steps as the Week handler, with Month's since value and styling.
	    	if(curTab != "Month") {
	    	
	    	curTab = "Month";
	    	videolist.clear();
	    	
	    	popularRange = "2628000";
			
			weekButton.setBackgroundDrawable(monthButton.getBackground());
			yearButton.setBackgroundDrawable(monthButton.getBackground());
			allButton.setBackgroundDrawable(monthButton.getBackground());
			monthButton.setBackgroundColor(Color.DKGRAY);
			
			frame.removeAllViews();
			
			inflater.inflate(R.layout.popular_main,frame,true);
			((PullToRefreshListView) findViewById(R.id.list)).setOnRefreshListener(refreshListener);
			url = "http://www.videoportal.example/api/video/popular?since=" + popularRange;
			
			Btngetdata.performClick();
	    	}
	    	
	    }
    
		});
		
		yearButton.setOnClickListener(new View.OnClickListener() 
		{
	    public void onClick(View v) 
	    {
	    	// Same steps as the Week handler, with Year's since value and styling.
	    	if(curTab != "Year") {
	    	
	    	curTab = "Year";
	    	videolist.clear();
	    	
			popularRange = "31536000";
			
			weekButton.setBackgroundDrawable(yearButton.getBackground());
			monthButton.setBackgroundDrawable(yearButton.getBackground());
			allButton.setBackgroundDrawable(yearButton.getBackground());
			yearButton.setBackgroundColor(Color.DKGRAY);
			
			frame.removeAllViews();
			
			inflater.inflate(R.layout.popular_main,frame,true);
			((PullToRefreshListView) findViewById(R.id.list)).setOnRefreshListener(refreshListener);
			url = "http://www.videoportal.example/api/video/popular?since=" + popularRange;
			
			Btngetdata.performClick();
	    	}
	    	
	    }
    
		});	
		
allButton.setOnClickListener(new View.OnClickListener() 
{
public void onClick(View v) 
{
	
	// Same steps as the Week handler, with All's since value and styling.
	if(curTab != "All") {
    
	curTab = "All";
	videolist.clear();
	
	popularRange = "262800000";
	
	weekButton.setBackgroundDrawable(allButton.getBackground());
	monthButton.setBackgroundDrawable(allButton.getBackground());
	yearButton.setBackgroundDrawable(allButton.getBackground());
	allButton.setBackgroundColor(Color.DKGRAY);
	
	frame.removeAllViews();
	
	inflater.inflate(R.layout.popular_main,frame,true);
	((PullToRefreshListView) findViewById(R.id.list)).setOnRefreshListener(refreshListener);
	url = "http://www.videoportal.example/api/video/popular?since=" + popularRange;
	
		Btngetdata.performClick();
	}
	
}

});	
		
		
		// After this, the list object is only cleared and refilled, never replaced, so an adapter
		// built on it sees the new items.
		videolist = new ArrayList<HashMap<String, String>>();
		
		// call async task to parse JSON
		url = "http://www.videoportal.example/api/video/popular?since=" + popularRange;
		// This first load starts before Btngetdata exists. Its onPostExecute runs on the main
		// thread after onCreate returns, and by then every listener below is set.
		new JSONParse().execute();
	
		Btngetdata = (Button) findViewById(R.id.getdata);
		Btngetdata.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				// call async task on button click
				new JSONParse().execute();
			}
		});
		// The button only serves as a trigger and is never shown.
		Btngetdata.setVisibility(View.GONE);
		
			//ListView refresh stuff
			
			final PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.list);
			
			listView.setOnBottomReachedListener(
					new PullToRefreshListView.OnBottomReachedListener() 
					{
				        @Override
				        public void onBottomReached() 
				        {
				        	// Check if JSON data is currently loading; no more videos are fetched here
				        	if (dataloading)
							{

							}
				        }
					});
			
			//Set a listener to be invoked when the list should be refreshed.
			refreshListener = new PullToRefreshListView.OnRefreshListener() 
			{
			    // Clears the items and page state, points url back at the since= query and starts
			    // a load. The refresh indicator is hidden after 2000 ms whether or not the load
			    // has finished.
			    @Override
			    public void onRefresh() 
			    {
			    	// The list now in the frame; choosing a range puts a new one there.
			    	final PullToRefreshListView refreshed = (PullToRefreshListView) findViewById(R.id.list);
			    	videolist.clear();
			    	curPage = 0; // reset current page to 0
			    	lastPosition = -1;
			    	positionCount = 0;
			    	
			    	url = "http://www.videoportal.example/api/video/popular?since=" + popularRange;
			        Btngetdata.performClick();

			        //End the refresh after 2 seconds
			        refreshed.postDelayed(new Runnable() 
			        {
                        @Override
                        public void run() 
                        {
                        	refreshed.onRefreshComplete();
                        }
			        }, 2000);
			    }
			};
			// Only the first list gets the listener here; each tab handler sets it on the list it
			// inflates.
			listView.setOnRefreshListener(refreshListener);
	}

		
	/**
	 * One fetch-and-bind pass: url is read on a background thread and the list is filled on the
	 * main thread. Each load needs a new instance, since an AsyncTask runs only once.
	 */
	private class JSONParse extends AsyncTask<String, String, JSONObject> 
	{
		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() 
		{
			dataloading = true;
			// Marks this task as the newest, so any older task still running will skip its
			// results.
			curLoad = this;

			super.onPreExecute();
			title = (TextView) findViewById(R.id.title);
			description = (TextView) findViewById(R.id.description);

			pDialog = new ProgressDialog(PopularActivity.this);
			pDialog.setMessage("Getting Data ...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);

			// Only the activity's very first load shows the dialog.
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
			
			// Getting JSON from URL
			JSONObject json = jParser.getJSONFromUrl(url);
			Log.v("hserp", "FUCK");
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) 
		{
			// Dismissed before the stale check, so a superseded first load still closes its
			// dialog.
			pDialog.dismiss();
			// A range chosen or a refresh started after this load: its answer is dropped.
			if (curLoad != this)
			{
				return;
			}
			// Any exception, such as a null json, a key missing from a video (org.json getString
			// throws) or a non-numeric timestamp, ends the page here. Videos already added stay in
			// the list, and url, curPage and dataloading keep their values.
			try 
			{
				// Getting JSON Array from URL
				videos = json.getJSONArray(TAG_VIDEOS);

				for (int i = 0; i < videos.length(); i++) 
				{
					JSONObject c = videos.getJSONObject(i);

					// Storing JSON item in a Variable
					String title = c.getString(TAG_TITLE);
					String artist = c.getString(TAG_ARTIST);
					String description = c.getString(TAG_DESC);
					String tags = c.getString(TAG_TAGS);
					String user = c.getString(TAG_USER);
					String timestamp = c.getString(TAG_TIMESTAMP);
					String videoid = c.getString(TAG_ID);
					
					((VideoDetail) getApplication()).setVideoData(videoid, c);
					
					String length = c.getString(TAG_LENGTH);
					String state = c.getString(TAG_STATE);
					String active_premiere = c.getString(TAG_ACTIVE_PREMIERE);
					String release_time = c.getString(TAG_RELEASE_TIME);
					
					
					String dynamicsource = "";
					String sdsource = "";
					String hdsource = "";
					
					String sources;
					// The sources value is reparsed as an object whose dynamic, 480p and 720p
					// entries are each optional; any that is absent leaves its source as an empty
					// string.
					if (c.has(TAG_SOURCES)) 
					{
						sources = c.getString(TAG_SOURCES);
						
						sObj = new JSONObject(sources);
						
						if(sObj.has("dynamic")) {
							JSONObject dynamic = sObj.getJSONObject("dynamic");
							dynamicsource = dynamic.getString("application/x-mpegurl");
						}
						
						if(sObj.has("480p")) {
							JSONObject sdquality = sObj.getJSONObject("480p");
							sdsource = sdquality.getString("video/mp4");
						}
						
						if(sObj.has("720p")) {
							JSONObject hdquality = sObj.getJSONObject("720p");
							hdsource = hdquality.getString("video/mp4");
						}
					}
					else 
					{
						 sources = "";
						 dynamicsource = "";
					}
					
					 
					 // get a count of the position so we can setSelection
						positionCount++;
					 
					 //timeago
					 long timestampSeconds = Long.parseLong(timestamp);
					 long nowSeconds = System.currentTimeMillis() / 1000;
					 long difference = nowSeconds - timestampSeconds; //result in seconds

					 // Each test below overwrites the one before, so the largest unit with a
					 // nonzero count wins. A difference of 7200 gives 7200 seconds, 120 minutes, 2
					 // hours and 0 days, hence "2 hours ago". A difference of zero or less keeps
					 // the raw timestamp string.
					 long diffSeconds = difference;
					 long diffMinutes = difference / 60;
					 long diffHours = difference / (60 * 60);
					 long diffDays = difference / (60 * 60 * 24);

					 if(diffSeconds > 0)
					 timestamp = String.valueOf(diffSeconds) + " seconds ago";
					 if(diffMinutes > 0)
					 timestamp = String.valueOf(diffMinutes) + " minutes ago";
					 if(diffHours > 0)
					 timestamp = String.valueOf(diffHours) + " hours ago";
					 if(diffDays > 0)
					 timestamp = String.valueOf(diffDays) + " days ago";
			   
					 Log.v("hserp", title);
					// creating new HashMap
					HashMap<String, String> map = new HashMap<String, String>();

					// adding each child node to HashMap key => value
					map.put(TAG_USER, user);
					map.put(TAG_TIMESTAMP, timestamp);
					map.put(TAG_TITLE, title);
					map.put(TAG_ARTIST, artist);
					map.put(TAG_DESC, description);
					map.put(TAG_TAGS, tags);
					map.put(TAG_ID, videoid);
					map.put(TAG_SOURCES, sources);
					map.put("dynamicsource", dynamicsource);
					map.put("sdsource", sdsource);
					map.put("hdsource", hdsource);
					map.put(TAG_STATE, state);
					map.put(TAG_ACTIVE_PREMIERE, active_premiere);
					map.put(TAG_RELEASE_TIME, release_time);
					map.put(TAG_LENGTH, length);
					// The %URL placeholder in share_text is replaced by the video's url field;
					// both fields must be present.
					map.put("share_text", c.getString("share_text").replace("%URL", c.getString("url")));
					map.put(TAG_VIEWS, c.getString(TAG_VIEWS));

					// Adding video HashMap to ArrayList
					videolist.add(map);

					// Looked up again on each pass so it is whichever list the frame holds now.
					list = (ListView) findViewById(R.id.list); 
					

					// A list just inflated by a tab click has no adapter, so its first video
					// creates one. Later videos and loads reach the LazyAdapter through the
					// HeaderViewListAdapter that ListView wraps it in when the list has header or
					// footer views.
					if (list.getAdapter() == null) // If Adapter has not been init yet
					{
						// Getting adapter by passing the video ArrayList
						ListAdapter adapter = new LazyAdapter(PopularActivity.this, videolist);
						list.setAdapter(adapter);
					} 
					else // Adapter has been set already
					{
						// Set the updated ArrayList into the Adapter
						((LazyAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).data = videolist;
						((LazyAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
					}

					// The handler reads videolist at click time, so it opens whatever item sits at
					// position then. It passes "no" for the flag that ReloadVideoActivity passes
					// as "yes".
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								final int position, long id) 
						{				    
						    ViewVideoActivity.showVideo(PopularActivity.this, videolist.get(position).get(TAG_ID), videolist.get(position).get(TAG_TITLE), videolist.get(position).get(TAG_DESC), videolist.get(position).get("dynamicsource"), videolist.get(position).get("sdsource"), videolist.get(position).get("hdsource"), videolist.get(position).get(TAG_LENGTH), videolist.get(position).get("share_text"), videolist.get(position).get(TAG_TIMESTAMP), videolist.get(position).get(TAG_USER), videolist.get(position).get(TAG_VIEWS), "no", videolist.get(position).get(TAG_TAGS), videolist.get(position).get(TAG_STATE), videolist.get(position).get(TAG_ACTIVE_PREMIERE), videolist.get(position).get(TAG_RELEASE_TIME));
						    
						}
					});
				}
				
				
				
				// Done loading, notify that we are no longer loading
				dataloading = false;
				// The next load fetches the following page; after the first load, for example,
				// curPage goes from 1 to 2, which gives page=2.
				curPage++;
				url = "http://www.videoportal.example/api/video/popular?page=" + curPage;

			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}	
}
