/*
 * Mutable share entry with a title, description, URL and a selected flag that defaults to false.
 * Title and URL have getters and setters, the description has only a setter, and selected is the
 * only private field.
 */
package com.zalrebex.wizzy.model;

public class ShareItem {

	String title;
	String description;
	String url;
	private boolean selected;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean getSelected() {
		return selected;
	}

}
