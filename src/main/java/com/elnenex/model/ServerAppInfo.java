package com.elnenex.model;

/**
 * An app as the server lists it (catalogue pages, search, open-test days). permissions is set
 * only when the record carries the extra details.
 */
public class ServerAppInfo {
	public int appId;
	public String packageName;
	public String appName;
	public String iconUrl;
	public String version;
	public long size;
	public String url;
	public String summary;
	public String category;
	public String[] categories;
	public int downloads;
	public float score;
	public long updateTime;
	public int filterStatus;
	public String[] tags;
	public String[] labels;
	public String extraInfo;
	public boolean downloadDisabled;
	public String cpName;
	/** open-test time in seconds */
	public long openTime;
	public String timeSuffix;
	public int hotCount;
	public String[] imageUrls;
	public String[] screenshots;
	public String developer;
	public String[] permissions;
	public String releaseNotes;
	public String extraS;
	public String extraT;
}
