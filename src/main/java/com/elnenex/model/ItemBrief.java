package com.elnenex.model;

/**
 * An id with its display name: a category or a channel of an app.
 */
public class ItemBrief {
	public int id;
	public String name;
}
