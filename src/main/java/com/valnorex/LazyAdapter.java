/*
 * Turns a list of video maps into rows, inflating list_row only when no recycled view is given.
 * Each row shows display_title, the user and timestamp joined by " - ", and length, then hands its
 * thumbnail view to an ImageLoader, which records that view's latest URL so a late answer for an
 * earlier URL is not set on a recycled row.
 */
package com.valnorex;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of videos: thumbnail, title, user with the time ago, and length. The activities replace
 * data and call notifyDataSetChanged as pages arrive.
 */
public class LazyAdapter extends BaseAdapter {

	public ArrayList<HashMap<String, String>> data;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	public LazyAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
		data = d;
		inflater = (LayoutInflater) a.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// One loader per adapter, so its bitmap cache lives as long as the adapter does.
		imageLoader = new ImageLoader(a.getApplicationContext());
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.list_row, parent, false);
		}

		// For user "mira" and timestamp "2 hours ago" the user line reads "mira - 2 hours ago".
		HashMap<String, String> video = data.get(position);
		((TextView) vi.findViewById(R.id.title)).setText(video.get("display_title"));
		((TextView) vi.findViewById(R.id.user)).setText(video.get("user") + " - " + video.get("timestamp"));
		((TextView) vi.findViewById(R.id.length)).setText(video.get("length"));
		// The same thumbnail address as ViewVideoActivity's, built from the id.
		imageLoader.DisplayImage("http://images.videosite.example/media/t/320x180_" + video.get("id") + "@2x.jpg", (ImageView) vi.findViewById(R.id.thumbnail));
		return vi;
	}
}
