package com.zalrebex.wizzy.screens;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.zangi.core.services.Preferences;

/**
 * Base of the screens shown during a call.
 */
public abstract class BaseCallScreen extends BaseCallFragment {
	protected boolean speakerEnabled;

	protected NotificationEngine getEngine() {
		return getAppInstance();
	}

	protected Preferences getDefaultPreferences() {
		return getNavigator();
	}

	/** Closes the call screen. */
	protected void closeScreen() {
		if (getActivity() != null) {
			getActivity().finish();
		}
	}
}
