/*
 * Holds a single package-private label string that is read through a getter.
 */
package com.zalrebex.wizzy.model;

public class LabelHolder {

	String label;

	public String getLabel() {
		return label;
	}
}
