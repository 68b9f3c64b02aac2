package com.valnorex;

import android.app.Application;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Application object: sets up push once per process start and keeps the raw JSON of fetched videos
 * keyed by id.
 */
public class VideoDetail extends Application
{
    private String videoID;
    private String videoTitle;
    private String videoDescription;
    /**
     * Entries are never removed; storing an existing id replaces its object, and an id never
     * stored reads back as null.
     */
    private Map<String,JSONObject> videoData = new HashMap<String,JSONObject>();

    public void onCreate()
    {
        // Create airship options from the default configuration
        AirshipConfigOptions airoptions = AirshipConfigOptions.loadDefaultOptions(this);

        // Take off!
        UAirship.takeOff(this, airoptions);

        // Enable the push service
        PushManager.enablePush();

        // Set the intent receiver
        PushManager.shared().setIntentReceiver(IntentReceiver.class);
        PushManager.shared().setNotificationBuilder(null);

        String apid = PushManager.shared().getGcmId();
        Logger.info("My Application onCreate - App APID: " + apid);

        String devicestring  = Build.MODEL;
        String deviceversion = Build.VERSION.RELEASE;
        String devicemanu    = Build.MANUFACTURER;
        String AndroidId     = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        BasicAPIRequest registerRequest = new BasicAPIRequest();
        // Sends the push id with the device model, version, manufacturer and Android ID to the
        // server on every process start, each encoded for the query.
        registerRequest.execute("http://www.videoportal.example/api/android_push_register?gcmid=" + Uri.encode(apid)
                + "&model="  + Uri.encode(devicestring)
                + "&version=" + Uri.encode(deviceversion)
                + "&manufacturer=" + Uri.encode(devicemanu)
                + "&androidid=" + Uri.encode(AndroidId));
    }

    /**
     * @return the videoTitle
     */
    public String getVideoTitle() {
        return videoTitle;
    }

    /**
     * @param videoTitle the videoTitle to set
     */
    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    /**
     * @return the videoDescription
     */
    public String getVideoDescription() {
        return videoDescription;
    }

    /**
     * @param videoDescription the videoDescription to set
     */
    public void setVideoDescription(String videoDescription) {
        this.videoDescription = videoDescription;
    }

    public void setVideoID(String videoID) {
        this.videoID = videoID;
    }

    public String getVideoID() {
        return this.videoID;
    }

    public void setVideoData(String videoID, JSONObject jsonData) {
        this.videoData.put(videoID, jsonData);
    }

    public JSONObject getVideoData(String videoID) {
        return this.videoData.get(videoID);
    }
}
