package com.valnorex;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the Related tab, the same as the other video lists.
 */
public class LazyAdapterRelated extends LazyAdapter {

	public LazyAdapterRelated(Activity a, ArrayList<HashMap<String, String>> d) {
		super(a, d);
	}
}
