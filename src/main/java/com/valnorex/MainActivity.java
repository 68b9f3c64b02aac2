/*
 * Shows an endlessly scrolling list of videos fetched as JSON pages from a browse endpoint. Each
 * load runs a JSONParse task, which reads the shared static url off the main thread. Back on the
 * main thread it turns every video into a string map appended to videolist, and it moves url to a
 * before= query built from the page's last timestamp, so the next request continues where this one
 * ended. Loads start through the hidden button's click, fired by reaching the list bottom or by
 * pull-to-refresh, which first clears the list and resets url.
 */
package com.valnorex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorex.library.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

	// Hashmap for ListView
	ArrayList<HashMap<String, String>> videolist = new ArrayList<HashMap<String, String>>();
	LazyAdapter adapter;
	
	String videoid;
	TextView title;
	TextView description;
	TextView artist;
	ListView list;
	Button Btngetdata;
	/**
	 * Guards against overlapping fetches. It is set before the background work starts and cleared
	 * when the answer has been read, or has failed.
	 */
	private Boolean dataloading = false;
	/**
	 * The latest load. A refresh starts a new one while another may still run; only the latest
	 * fills the list.
	 */
	private JSONParse curLoad;
	private Boolean firstload = true;
	private int lastPosition = -1;
	private int curPage = 1;
	
	 private int positionCount = 0;
	// url to make request
	private static String url = "http://www.videosite.example/api/browse";

	// JSON Node names
	private static final String TAG_VIDEOS = "videos";
	private static final String TAG_TITLE = "display_title";
	private static final String TAG_TAGS = "tags";
	private static final String TAG_DESC = "description";
	private static final String TAG_STATE = "state";
	private static final String TAG_ARTIST = "artist";
	private static final String TAG_SOURCES = "sources";
	private static final String TAG_ID = "id";
	private static final String TAG_ACTIVE_PREMIERE = "active_premiere";
	private static final String TAG_RELEASE_TIME = "release_time"; 
	private static final String TAG_LENGTH = "length";
	private static final String TAG_USER = "user";
	private static final String TAG_TIMESTAMP = "timestamp";
	private static final String TAG_VIEWS = "views";

	// videos JSONArray
	JSONArray videos = null;
	JSONArray sourcelist = null;
	JSONObject sObj = null;
	View footerView = null;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		videolist = new ArrayList<HashMap<String, String>>();
		// url is static and a load leaves it at the next page, so a new screen starts at the first.
		url = "http://www.videosite.example/api/browse";
		// Starts the first page load as soon as the screen is created; every later load goes
		// through the button click below.
		new JSONParse().execute();
		Btngetdata = (Button)findViewById(R.id.getdata);

		Btngetdata.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				new JSONParse().execute();
			
			}
		});
		// The button is never shown; its click is only a shared entry point that the scroll and
		// refresh listeners fire with performClick.
		Btngetdata.setVisibility(View.GONE);
		 final PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.list);
		 
		 LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 footerView = inflater.inflate(R.layout.list_footer, null, false);
			 // Adding a footer makes ListView wrap the adapter in a HeaderViewListAdapter, which
			 // is why onPostExecute unwraps it before updating the data.
			 listView.addFooterView(footerView);
			 footerView.setVisibility(View.GONE);
		 
		 
	     listView.setOnBottomReachedListener(new PullToRefreshListView.OnBottomReachedListener() {
	         @Override
	         public void onBottomReached() {
	         	// Bottom-reached can fire again and again while scrolling; the flag lets only one
	         	// page request start until the running one has been read.
	         	if(dataloading == false){    // no request is running
	         		lastPosition = lastPosition + 10;
	         		positionCount = 0;
	         		Log.v("hserp", "GRABBING: "+url);
         		    // The footer acts as a loading row until onPostExecute hides it after the page
         		    // is parsed.
         		    footerView.setVisibility(View.VISIBLE);
	         		Btngetdata.performClick();

	         	}
	         }
	     });
	     
	   	listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
	     	 // Do work to refresh the list here.
	         	
	         	@Override
	         	public void onRefresh() {
	         		// Clearing the backing list and resetting url to the unpaged endpoint makes
	         		// the next load start again from the newest videos.
	         		videolist.clear();
	         		curPage = 0;
	         		lastPosition = -1;
	         		positionCount = 0;
	         		url = "http://www.videosite.example/api/browse";
	         		// This runs even while a page load is still running.
	         		Btngetdata.performClick();
	             // The refresh indicator is closed after a fixed 2000 ms, whether or not the load
	             // has finished by then.
	             listView.postDelayed(new Runnable() {
	            
	                 @Override
	                 public void run() {
	                     listView.onRefreshComplete();
	                 }
	             }, 2000);
	         	}
			}); 

	}
	
	private class JSONParse extends AsyncTask<String, String, JSONObject> {
		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			dataloading = true;
			// Both assignments happen on the main thread when execute() is called, so a later
			// refresh overwrites curLoad before this task's answer is read.
			curLoad = this;
			super.onPreExecute();
			title = (TextView)findViewById(R.id.title); 
			description = (TextView)findViewById(R.id.description);  
			// A dialog is built for every load so that onPostExecute can always dismiss it, even
			// when it was never shown.
			pDialog = new ProgressDialog(MainActivity.this);
			pDialog.setMessage("Getting Data ...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			// the progress dialog is only shown for the first load
            if(firstload){
            	firstload = false;
				pDialog.show();
            }

		
		}


		@Override
		protected JSONObject doInBackground(String... args) {
			JSONParser jParser = new JSONParser();
			// Reads the static url from the background thread; it holds the page cursor left by
			// the previous load's last video.
			JSONObject json = jParser.getJSONFromUrl(url);
		    Log.v("hserp", "FUCK");
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// Dismissed before the staleness check, so a dropped load still closes its dialog.
			pDialog.dismiss();
			// A refresh started after this load: its answer is dropped.
			if (curLoad != this) {
				return;
			}
			// A missing key, a non-numeric timestamp or a null answer throws inside this block.
			// The catch then ends the page, keeping the videos already added and clearing
			// dataloading so a later bottom-reached can try again.
			try {
				// Getting JSON Array from URL
				videos = json.getJSONArray(TAG_VIDEOS);
				for(int i = 0; i < videos.length(); i++){
					JSONObject c = videos.getJSONObject(i);
					// Storing  JSON item in a variable
					String thetitle = c.getString(TAG_TITLE); 
					String theartist = c.getString(TAG_ARTIST);
					String thedescription= c.getString(TAG_DESC);
					String thetags = c.getString(TAG_TAGS);
					String theuser = c.getString(TAG_USER);
					String timestamp = c.getString(TAG_TIMESTAMP);
					String thevideoID = c.getString(TAG_ID);
					
					// Each video's full JSON object is also stored in the application object under
					// its id.
					VideoDetail appState = ((VideoDetail)getApplication());
					
					appState.setVideoData(thevideoID, c);
					
					String theLength = c.getString(TAG_LENGTH);	
					String thestate = c.getString(TAG_STATE);
						String theactive_premiere = c.getString(TAG_ACTIVE_PREMIERE);
						String therelease_time = c.getString(TAG_RELEASE_TIME);

					String thesources = "";
					String dynamicsource = "";
		 			String sdsource = "";
		 			String hdsource = "";
					
					// Sources are read as a string and parsed again as an object; each stream URL
					// stays an empty string when its quality key is absent.
					if(c.has(TAG_SOURCES)){
					thesources = c.getString(TAG_SOURCES);
				 		sObj = new JSONObject(thesources);
				 			if (sObj.has("dynamic")) { //there is an HLS stream
				 				JSONObject dynamic = sObj.getJSONObject("dynamic");
				 				dynamicsource = dynamic.getString("application/x-mpegurl");
				 		} 
				 			if (sObj.has("480p")) { //there is a 480p quality version
				 				JSONObject sdquality = sObj.getJSONObject("480p");
				 				sdsource = sdquality.getString("video/mp4");
				 		} 
				 			if (sObj.has("720p")) { //there is a 720p quality version
				 				JSONObject hdquality = sObj.getJSONObject("720p");
				 				hdsource = hdquality.getString("video/mp4");
				 		} 
					}
					
					positionCount++;
					// Overwritten for every video, so after the loop url pages from the timestamp
					// of the last video in this answer.
					url = "http://www.videosite.example/api/browse?before="+timestamp;
					 // Ages are counted in whole seconds, and each larger unit is the previous one
					 // integer-divided by 60, 60, then 24.
					 long nowSeconds = System.currentTimeMillis()/1000;
					        long timestampSeconds = Long.parseLong(timestamp);
					        long elapsed = nowSeconds - timestampSeconds;
				        	long seconds = elapsed;
				        	elapsed = elapsed/60;
				        	long minutes = elapsed;
				        	elapsed = elapsed/60;
				        	long hours = elapsed;
				        	elapsed = elapsed/24;
				        	long days = elapsed;
				        	
				        	// Each later check overwrites the earlier text, so the largest
				        	// non-zero unit wins: 7500 s elapsed gives 125 minutes, 2 hours and 0
				        	// days, so "2 hours ago". An age of zero or less keeps the raw
				        	// timestamp.
				        	if (seconds > 0) {
				        	    timestamp = seconds+" seconds ago";
				        	} 
				        	
				        	if (minutes > 0) {
				        	    timestamp = minutes+" minutes ago";
				        	} 
				        	
				        	if (hours > 0) {
				        	    timestamp = hours+" hours ago";
				        	} 
				        	
				        	if (days > 0) {
				        	    timestamp = days+" days ago";
				        	} 
					Log.v("hserp",thetitle);

					String the_share_text = c.getString("share_text");
					String the_url = c.getString("url");
					// The share text carries a %URL placeholder, which is replaced with the
					// video's own url.
					the_share_text = the_share_text.replace("%URL", the_url);
					String theviews = c.getString(TAG_VIEWS);	

					// Adding values to HashMap
					HashMap<String, String> map = new HashMap<String, String>();
					
					map.put(TAG_USER, theuser);
					map.put(TAG_TIMESTAMP, timestamp);
					map.put(TAG_TITLE, thetitle);
					map.put(TAG_ARTIST, theartist);
					map.put(TAG_DESC, thedescription);
					map.put(TAG_TAGS, thetags);
					map.put(TAG_ID, thevideoID);
					map.put(TAG_SOURCES, thesources);
					map.put("dynamicsource", dynamicsource);
					map.put("sdsource", sdsource);
					map.put("hdsource", hdsource);
					map.put(TAG_STATE, thestate);
					map.put(TAG_ACTIVE_PREMIERE, theactive_premiere);
					map.put(TAG_RELEASE_TIME, therelease_time);
					map.put(TAG_LENGTH, theLength);
					map.put("share_text", the_share_text);
					map.put(TAG_VIEWS, theviews);
					
		

					// Adding HashList to ArrayList
					videolist.add(map);

					// Updating parsed JSON data into ListView
					  list=(ListView)findViewById(R.id.list);
					
				    // The first parsed video creates the adapter over videolist; later ones hand
				    // the same list to the wrapped LazyAdapter and notify it, so the list redraws
				    // after every video rather than once per page.
				    if ( list.getAdapter() == null ) {
						ListAdapter adapter = new LazyAdapter(MainActivity.this, videolist);
						list.setAdapter(adapter);
				    } else {
				    	((LazyAdapter)((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).data = videolist ;
				    	((LazyAdapter)((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				    }

					// Set again for every video; a click looks up the row's map in videolist by
					// its position and passes its fields to ViewVideoActivity.
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							
							ViewVideoActivity.showVideo(MainActivity.this,
									videolist.get(position).get(TAG_ID),
									videolist.get(position).get(TAG_TITLE),
									videolist.get(position).get(TAG_DESC),
									videolist.get(position).get("dynamicsource"),
									videolist.get(position).get("sdsource"),
									videolist.get(position).get("hdsource"),
									videolist.get(position).get(TAG_LENGTH),
									videolist.get(position).get("share_text"),
									videolist.get(position).get(TAG_TIMESTAMP),
									videolist.get(position).get(TAG_USER),
									videolist.get(position).get(TAG_VIEWS), 
									"no",
									videolist.get(position).get(TAG_TAGS),
									videolist.get(position).get(TAG_STATE),
									videolist.get(position).get(TAG_ACTIVE_PREMIERE),
									videolist.get(position).get(TAG_RELEASE_TIME));
										
						 }
					});
					
	
				}
				
				// Cleared only once every video of the page is in the list, which lets the next
				// bottom-reached load the following page.
				dataloading = false;
				
				// reset the loading view
				 footerView.setVisibility(View.GONE);
				
			} catch (Exception e) {
				e.printStackTrace();
				dataloading = false;
			}

   	
		}
	}

}
