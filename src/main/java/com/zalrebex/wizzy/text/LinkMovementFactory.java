package com.zalrebex.wizzy.text;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * Movement method for message texts: a tap on a link opens it, the rest of the text stays as is.
 */
public final class LinkMovementFactory {

	private LinkMovementFactory() {
	}

	public static MovementMethod getInstance(Context context) {
		return LinkMovementMethod.getInstance();
	}
}
