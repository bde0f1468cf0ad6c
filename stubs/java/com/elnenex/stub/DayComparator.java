package com.elnenex.stub;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Stub backend: orders open-test days by their day offset from today.
 */
final class DayComparator implements Comparator<JSONObject> {

	@Override
	public int compare(JSONObject a, JSONObject b) {
		return Integer.compare(a.optInt("day"), b.optInt("day"));
	}
}
