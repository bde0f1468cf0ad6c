package com.elnenex.core;

import android.content.Context;

/**
 * Stand-in for the speed-up environment engine. There is no engine here: it reports a fixed,
 * not-ready environment.
 */
public final class Bootstrap {

	public static String getEnvId() {
		return "stub";
	}

	public static String getEnvVersion() {
		return "0";
	}

	public static String getEnvName() {
		return "stub";
	}

	public static String getEnvType() {
		return "none";
	}

	public static boolean isEnvReady(Context context) {
		return false;
	}

	public static String getReadyId() {
		return "";
	}

	public static String getReadyVersion() {
		return "";
	}
}
