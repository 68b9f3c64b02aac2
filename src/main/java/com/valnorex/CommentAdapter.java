/*
 * Turns a list of string maps into comment rows: getView inflates comment_row only when no
 * recycled view is given, then fills three text views from the keys username, message and
 * created_at.
 */
package com.valnorex;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the Comments tab: user, message and the time ago.
 */
public class CommentAdapter extends BaseAdapter {

	/**
	 * The caller's own list, not a copy; getCount and getView read it again on each call.
	 */
	public ArrayList<HashMap<String, String>> data;
	private LayoutInflater inflater;

	public CommentAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
		data = d;
		inflater = (LayoutInflater) a.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	/**
	 * The id is just the position, so it does not follow a comment when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.comment_row, parent, false);
		}

		HashMap<String, String> comment = data.get(position);
		((TextView) vi.findViewById(R.id.username)).setText(comment.get("username"));
		((TextView) vi.findViewById(R.id.message)).setText(comment.get("message"));
		((TextView) vi.findViewById(R.id.created_at)).setText(comment.get("created_at"));
		return vi;
	}
}
