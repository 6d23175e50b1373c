/*
 * Pairs an integer count with a text label, both mutable. The count starts at 0 and the label at
 * null.
 */
package com.zalrebex.wizzy.model;

public class CountLabel {
	private int count;
	private String label;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

}
