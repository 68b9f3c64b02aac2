/*
 * Chooses the launch path from the intent. Without an "id" extra, it shows the splash layout for
 * SPLASH_TIME_OUT milliseconds and then replaces itself with AndroidTabLayoutActivity. With an id,
 * it fetches that one video in a JSONParse task, builds the same map of display strings the search
 * screen builds, caches the raw object in the application and opens ViewVideoActivity. If the
 * fetch or the parse fails, it shows a message and falls back to the tab screen.
 */
package com.valnorex;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.valnorex.library.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {
 
    // Splash screen timer
    private static int SPLASH_TIME_OUT = 3000;

    private static final String TAG_VIDEOS = "video";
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

    private String url =  "http://www.videoportal.example/api/video/";
	private Boolean dataloading = false;

	private Boolean firstload = true;
    private int lastPosition = 0;
    private int curPage = 0;
    private int positionCount = 0;

    JSONArray videos = null;
    JSONArray sourcelist = null;
    JSONObject sObj = null;
    /**
     * Stays "0" unless the intent carries an id; onCreate branches on it.
     */
    String videoid = "0";
    ArrayList<HashMap<String, String>> videolist = new ArrayList<HashMap<String, String>>();
    /**
     * The id from the intent's extras, kept as read.
     */
    String push_extra = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getExtras returns null when the activity is started without extras, so the lookup throws
        // and is caught; videoid then keeps "0" and the splash path runs.
        try {
            if (getIntent().getExtras().getString("id") != null) {
                  push_extra = getIntent().getExtras().getString("id");
                videoid = push_extra;
                //DEBUG
                Log.v("push message dawg", push_extra);
            }
            
        } catch(Exception e) {
            //NO op, don't kill things
        }


        // With no id, the splash layout is shown; with one, no layout is set and the screen waits
        // for the video or the fallback.
        if (videoid == "0") {
 
            setContentView(R.layout.activity_splash);

             
            /* New Handler to start the Menu-Activity
             * and close this Splash-Screen after some seconds.*/
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    /* Create an Intent that will start the Menu-Activity. */
                    Intent i = new Intent(SplashScreenActivity.this, AndroidTabLayoutActivity.class);
                    // Starts the tab screen, and finish then removes the splash, so Back from the
                    // tabs does not return to it.
                    startActivity(i);
                    finish();
                }
            }, SPLASH_TIME_OUT);
        } else {
            videolist = new ArrayList<HashMap<String, String>>();
            // The id is appended to the path, e.g. id 42 fetches /api/video/42; the result is
            // handled on the main thread in onPostExecute.
            url = "http://www.videoportal.example/api/video/" + videoid;
            new JSONParse().execute();
        }
    }

    /**
     * Async task class to get json by making HTTP call
     */
    private class JSONParse extends AsyncTask<String, String, JSONObject> {

        @Override
        protected void onPreExecute() {
            dataloading = true;
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            JSONParser jParser = new JSONParser();

            // Getting JSON from URL
            JSONObject json = jParser.getJSONFromUrl(url);
            Log.v("hserp", "GRABBINGG: "+url);
            return json;

        }

        @Override
        protected void onPostExecute(JSONObject json) {
 
            Log.v("hserp", "working");
            try {
                    Log.v("hserp", "yay");
                    // This endpoint returns one object under "video", not the array the search
                    // returns; a null response or any missing key throws into the catch below, which
                    // opens the tabs instead.
                    JSONObject c = json.getJSONObject(TAG_VIDEOS);
                    Log.v("hserp", "yay2");

                    // Getting all needed fields
                    String title = c.getString(TAG_TITLE);
                    String artist = c.getString(TAG_ARTIST);
                    String description = c.getString(TAG_DESC);
                    String tags = c.getString(TAG_TAGS);
                    String id = c.getString(TAG_ID);
                    ((VideoDetail) SplashScreenActivity.this.getApplication()).setVideoData(id, c);
                    String length = c.getString(TAG_LENGTH);
                    String state = c.getString(TAG_STATE);
                    String active_premiere = c.getString(TAG_ACTIVE_PREMIERE);
                    String release_time = c.getString(TAG_RELEASE_TIME);

                    String sources = "";
                    String dynamicsource = "";
                    String sdsource = "";
                    String hdsource = "";
                    // sources is a string holding JSON; each of the HLS, 480p and 720p URLs stays
                    // "" unless its key exists.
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

                    String user = c.getString(TAG_USER);
                    String timestamp = c.getString(TAG_TIMESTAMP);

                    // Display Time CODE
                    positionCount = positionCount + 1;
                    // Same age formatting as the search screen, where the largest non-zero unit
                    // wins: 90000 s is 1500 min, 25 h and 1 day, hence "1 days ago"; an age of
                    // zero or less keeps the raw timestamp.
                    long timestampSeconds = Long.parseLong(timestamp);
                    long nowSeconds = (System.currentTimeMillis() / 1000);

                    long diff = nowSeconds - timestampSeconds;
                    long diffSeconds = diff;
                    long diffMinutes = diff / 60;
                    long diffHours = diff / 3600;
                    long diffDays = diff / 86400;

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
                    // The "%URL" placeholder in share_text is replaced by the video's url field.
                    map.put("share_text", c.getString("share_text").replace("%URL", c.getString("url")));
                    map.put(TAG_VIEWS, c.getString(TAG_VIEWS));

                    // adding HashList to ArrayList
                    videolist.add(map);

                    // The list holds only this one map, so index 0 is the fetched video; "yes"
                    // goes where the search screen passes "no".
                    ViewVideoActivity.showVideo(SplashScreenActivity.this, videolist.get(0).get(TAG_ID), videolist.get(0).get(TAG_TITLE), videolist.get(0).get(TAG_DESC), videolist.get(0).get("dynamicsource"), videolist.get(0).get("sdsource"), videolist.get(0).get("hdsource"), videolist.get(0).get(TAG_LENGTH), videolist.get(0).get("share_text"), videolist.get(0).get(TAG_TIMESTAMP), videolist.get(0).get(TAG_USER), videolist.get(0).get(TAG_VIEWS), "yes", videolist.get(0).get(TAG_TAGS), videolist.get(0).get(TAG_STATE), videolist.get(0).get(TAG_ACTIVE_PREMIERE), videolist.get(0).get(TAG_RELEASE_TIME));


            } catch (Exception e) {
                e.printStackTrace();
                // The video can't be opened: say so and go on as a start without an id does.
                Toast.makeText(SplashScreenActivity.this, "Could not load the video", Toast.LENGTH_LONG).show();
                // Starting the tabs and then calling finish leaves the same back stack as the
                // normal splash path.
                startActivity(new Intent(SplashScreenActivity.this, AndroidTabLayoutActivity.class));
                finish();
            }

        }

    }
}
