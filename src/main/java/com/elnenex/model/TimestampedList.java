package com.elnenex.model;

import java.util.List;

/**
 * One open-test day: its timestamp in seconds and its apps.
 */
public class TimestampedList {
	public long timestamp;
	public List items;
}
