/*
 * Plain mutable holder for a banner's id, count, duration, position and file path; fields are
 * package-private, have no validation and default to zero or null until their setters run.
 */
package com.zalrebex.wizzy.screens.stikers;

public class BannerInfo {
	int id;
	int count;
	int duration ;
	int position;
	String filePath ;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	
}
