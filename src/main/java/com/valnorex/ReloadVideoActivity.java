/*
 * Opens one video given by its id. onCreate reads the videoid extra, builds the video's url and
 * starts a JSONParse task. The task fetches that url on a worker thread, reads the video object
 * and stores it through VideoDetail.setVideoData. It then flattens the object into the same string
 * map the popular list builds and hands it to ViewVideoActivity.showVideo with the flag "yes". The
 * activity sets no content view and closes itself once the video is shown or the load fails.
 */
package com.valnorex;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.valnorex.library.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReloadVideoActivity extends Activity {
	
	/**
	 * onCreate replaces this with the same path followed by the video id.
	 */
	private String url = "http://www.videoportal.example/api/video/";	
	private Boolean dataloading = false;

	
private Boolean firstload = true;
	
	private int lastPosition = 0;
	private int curPage = 0;
	private int positionCount = 0;

	// JSONArray of Videos
	JSONArray videos = null;
	JSONArray sourcelist = null;
	JSONObject sObj = null;
	String videoid = "0";
	ArrayList<HashMap<String, String>> videolist = new ArrayList<HashMap<String, String>>();
	
	// JSON keys
	private static final String TAG_VIDEOS = "video";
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
	
	String push_extra = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//parse the video id
		videoid = this.getIntent().getExtras().getString("videoid");
	
		videolist = new ArrayList<HashMap<String, String>>();
	
		url = "http://www.videoportal.example/api/video/" + videoid;
	
		// call async task to parse JSON
		new JSONParse().execute();
	
	}
	
/**
 * Runs once per activity: onCreate starts one instance, and its onPostExecute ends the activity in
 * every case.
 */
private class JSONParse extends AsyncTask<String, String, JSONObject> 
{

	@Override
	protected void onPreExecute() 
	{
		dataloading = true;

		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(String... args) 
	{
		JSONParser jParser = new JSONParser();
		
		// Getting JSON from URL
		JSONObject json = jParser.getJSONFromUrl(url);
		Log.v("hserp", "GRABBINGG: " + url);
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) 
	{
		Log.v("hserp", "working");
		try 
		{
			Log.v("hserp", "yay");
			// Getting the video object from the JSON
			JSONObject c = json.getJSONObject(TAG_VIDEOS);
			Log.v("hserp", "yay2");

				// Storing JSON item in a Variable
				String title = c.getString(TAG_TITLE);
				String artist = c.getString(TAG_ARTIST);
				String description = c.getString(TAG_DESC);
				String tags = c.getString(TAG_TAGS);
				// Shadows the field of the same name with the id the server returns.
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
				// Reparsed as an object whose dynamic, 480p and 720p entries are each optional;
				// any that is absent leaves its source empty.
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
				
				String user = c.getString(TAG_USER);
				String timestamp = c.getString(TAG_TIMESTAMP);
				
				 // get a count of the position so we can setSelection
					positionCount++;
				 
				 //timeago
				 long timestampSeconds = Long.parseLong(timestamp);
				 long nowSeconds = System.currentTimeMillis() / 1000;
				 long difference = nowSeconds - timestampSeconds; //result in seconds

				 // As in the popular list, the last matching test wins: 90000 seconds is 1500
				 // minutes, 25 hours and 1 day, so the result is "1 days ago".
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
				// Both share_text and url must be present, or the exception skips showVideo.
				map.put("share_text", c.getString("share_text").replace("%URL", c.getString("url")));
				map.put(TAG_VIEWS, c.getString(TAG_VIEWS));

				// Adding video HashMap to ArrayList
				videolist.add(map);
    
    // videolist was empty before the add above, so index 0 is the map just built.
    int i = 0;
	ViewVideoActivity.showVideo(ReloadVideoActivity.this, videolist.get(i).get(TAG_ID), videolist.get(i).get(TAG_TITLE), videolist.get(i).get(TAG_DESC), videolist.get(i).get("dynamicsource"), videolist.get(i).get("sdsource"), videolist.get(i).get("hdsource"), videolist.get(i).get(TAG_LENGTH), videolist.get(i).get("share_text"), videolist.get(i).get(TAG_TIMESTAMP), videolist.get(i).get(TAG_USER), videolist.get(i).get(TAG_VIEWS), "yes", videolist.get(i).get(TAG_TAGS), videolist.get(i).get(TAG_STATE), videolist.get(i).get(TAG_ACTIVE_PREMIERE), videolist.get(i).get(TAG_RELEASE_TIME));
	
	// Reached only if everything above succeeded. An exception closes this activity below.
	finish();

		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// The video can't be opened: say so and close, back to the screen before.
			Toast.makeText(ReloadVideoActivity.this, "Could not load the video", Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
}
