package com.elnenex.model;

/**
 * The inject information X8DataModel.fetchInjectInfo reads from the shell rule.
 */
public final class AppPackageInfo {
	public int versionCode;
	public String packageName;
	public String appName;
	public String certMd5;
}
