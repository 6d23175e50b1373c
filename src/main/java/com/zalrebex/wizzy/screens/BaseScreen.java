package com.zalrebex.wizzy.screens;

import com.zalrebex.wizzy.voice.ActivityNavigator;

/**
 * The roaming screens' base: the same screen base under its other name.
 */
public abstract class BaseScreen extends BaseCallFragment {
	protected ActivityNavigator getNavigatorService() {
		return getScreenService();
	}
}
