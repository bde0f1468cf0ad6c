package com.elnenex.model;

/**
 * One line of an app's announcements; url is empty when the line links nowhere.
 */
public class Announcement {
	public String text;
	public String url;
}
