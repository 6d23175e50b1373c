/*
 * A mutable holder for a sticker's name, type, id, pack id and order. StickerExtendedFragment
 * fills one from each service sticker and passes them grouped to StickersAdapter.
 */
package com.zalrebex.wizzy.screens.stikers;

public class StickerItem {

	/**
	 * The fields are package-private, so classes in this package can read them directly without
	 * the getters.
	 */
	String name;
	int type;
	int id;
	int packId;
	int order;
	
	
	
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getName() {
		return name;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getId() {
		return id;
	}
	public void setPackId(int packId) {
		this.packId = packId;
	}
	public int getPackId() {
		return packId;
	}
	
	
}
