package com.elnenex.model;

/**
 * One hot speed-up entry: a player sped an app up (speed > 0) or changed its speed.
 */
public class AppSummary {
	public String playerName;
	public String detail;
	public double speed;
	public boolean linkable;
	public int appId;
	public String appName;
}
