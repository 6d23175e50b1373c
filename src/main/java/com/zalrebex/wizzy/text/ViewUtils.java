/*
 * Gives views an integer tag and a shared click listener, so one listener can tell which view was
 * clicked by reading getTag.
 */
package com.zalrebex.wizzy.text;

import android.view.View;

public class ViewUtils {
	
	public static void setClickTagById(View root, int id, int tag, View.OnClickListener listener) {
		// If no view has this id, findViewById yields null and the next line throws
		// NullPointerException.
		View view = root.findViewById(id);
		view.setTag(tag);
		view.setOnClickListener(listener);
	}
	
	public static void setClickTagWithStrings(View root, int id, String label, String label2, int tag, View.OnClickListener listener) {
		setClickTag(root.findViewById(id),label,label2,tag,listener);
	}
	
	public static void setClickTag(View view, String label, String label2, int tag, View.OnClickListener listener) {
		view.setTag(tag);
		view.setOnClickListener(listener);
	}
}
