/*
 * Mutable holder for a link's title and URL plus an enabled flag. The flag defaults to false and
 * is read through getEnabled.
 */
package com.zalrebex.wizzy.model;

public class LinkItem {
	String title;
	String url;
	boolean enabled;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean getEnabled() {
		return enabled;
	}

}
