package com.elnenex.model;

/**
 * A feedback message; the app fields stay null when it is not about an app.
 */
public class FeedbackInfo {
	public int type;
	public String email;
	public String appName;
	public String packageName;
	public String versionName;
	public String content;
}
