package com.elnenex.stub;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Stub backend: orders catalogue apps most downloaded first, then by id.
 */
final class DownloadsComparator implements Comparator<JSONObject> {

	@Override
	public int compare(JSONObject a, JSONObject b) {
		if (b.optInt("downloads") != a.optInt("downloads")) {
			return Integer.compare(b.optInt("downloads"), a.optInt("downloads"));
		}
		return Integer.compare(a.optInt("id"), b.optInt("id"));
	}
}
