package com.elnenex.model;

import java.util.List;

/**
 * An app's full detail from the server, as the detail screen shows it.
 */
public class AppDetail {
	public int appId;
	public String packageName;
	public String appName;
	public String iconUrl;
	public String version;
	public long size;
	public String url;
	public String summary;
	public String description;
	public ItemBrief category;
	public int downloads;
	public float score;
	public long updateTime;
	/** 1 supported, -1 or -2 unsupported, 0 unknown */
	public int filterStatus;
	public String[] tags;
	public String[] labels;
	public String[] screenshots;
	/** Announcement items */
	public List announcements;
	public ItemBrief[] channels;
	public ItemBrief currentChannel;
}
