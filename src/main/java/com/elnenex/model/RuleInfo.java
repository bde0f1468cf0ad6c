package com.elnenex.model;

/**
 * The app a report or rule request is about.
 */
public class RuleInfo {
	public String packageName;
	public String versionName;
	public String signature;
	public String reason;
}
