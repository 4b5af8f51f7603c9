/*
 * Wraps each entry of a string map as an option item. getFromMap keeps the map's own iteration
 * order, so callers that need key order must sort the list, and compareTo supplies that order.
 */
package com.calrolin.android.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One option of a select input: the key that is posted and the value that is shown, ordered by
 * key.
 */
public class InputSelectData implements Comparable<InputSelectData> {
	private final String key;
	private final String value;

	public InputSelectData(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public static List<InputSelectData> getFromMap(Map<String, String> map) {
		List<InputSelectData> list = new ArrayList<InputSelectData>();
		for (Map.Entry<String, String> e : map.entrySet()) {
			list.add(new InputSelectData(e.getKey(), e.getValue()));
		}
		return list;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int compareTo(InputSelectData another) {
		// Plain string order of keys, so "10" sorts before "9". A null key on either side throws
		// NullPointerException.
		return key.compareTo(another.key);
	}
}
