package com.elnenex.app;

/**
 * Feature switches that the screens read, and the backend address. The address comes from the
 * system property "elnenex.server" (for example http://localhost:8080), so that a run or a test
 * points the app at the backend on this machine.
 */
public final class AppConfig {

	public enum SN_ACCOUNT_TYPE {
		QQ, FACEBOOK
	}

	private static AppConfig instance;

	public boolean onlineContentEnabled = true;
	public boolean openTestEnabled = true;
	public boolean discoveryEnabled = true;
	public boolean hotAccClickEnabled = true;
	public boolean hotAccLinkEnabled = true;
	public SN_ACCOUNT_TYPE snAccountType = SN_ACCOUNT_TYPE.QQ;

	public static synchronized AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}

	/** The backend's base URL, without a trailing slash. */
	public String getServerUrl() {
		return System.getProperty("elnenex.server", "http://localhost:8080");
	}

	/** Runs when the user confirms the exit dialog, before the main activity finishes. */
	public static void onAppExit() {
		Analytics.getInstance().flush();
	}
}
