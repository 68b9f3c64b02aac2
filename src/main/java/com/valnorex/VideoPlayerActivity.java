/*
 * showRemoteVideo puts the URL under the extra "url" and starts this activity; onCreate makes a
 * VideoView its whole content, attaches a MediaController and starts playing the URL read back
 * from that extra.
 */
package com.valnorex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the URL it was started with in a VideoView with a MediaController.
 */
public class VideoPlayerActivity extends Activity {

	public static void showRemoteVideo(Context ctx, String url) {
		Intent i = new Intent(ctx, VideoPlayerActivity.class);
		i.putExtra("url", url);
		ctx.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setMediaController(new MediaController(this));
		// Needs the url extra that showRemoteVideo sets.
		videoView.setVideoURI(Uri.parse(getIntent().getExtras().getString("url")));
		videoView.start();
	}
}
