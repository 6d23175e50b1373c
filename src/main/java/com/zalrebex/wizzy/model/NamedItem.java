/*
 * Mutable holder for a single name string, with a getter and setter.
 */
package com.zalrebex.wizzy.model;

public class NamedItem {

	String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
