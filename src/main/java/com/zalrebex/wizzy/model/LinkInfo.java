/*
 * Mutable holder for a link's title, subtitle and URL strings, each with a getter and setter. All
 * three start null.
 */
package com.zalrebex.wizzy.model;

public class LinkInfo {

	String title;
	String subtitle;
	String url;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
