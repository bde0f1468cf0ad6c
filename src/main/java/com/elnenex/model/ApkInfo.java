package com.elnenex.model;

/**
 * A carousel banner: image and the link UriRouter opens.
 */
public class ApkInfo {
	public int id;
	public String title;
	public String imageUrl;
	public String linkUrl;
}
