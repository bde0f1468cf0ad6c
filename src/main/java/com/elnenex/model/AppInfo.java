/*
 * Public mutable fields describing one app, with no logic or validation.
 */
package com.elnenex.model;

public final class AppInfo {
	public String name;
	public String iconUrl;
	public int versionCode;
	public String packageName;
	public String url;
    public String md5;
}
