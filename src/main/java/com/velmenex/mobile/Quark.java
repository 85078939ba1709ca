package com.velmenex.mobile;

import java.util.HashMap;

/**
 * Maps each distinct string to its own small int, e.g. for request codes.
 */
public final class Quark {
	private static final HashMap<String, Integer> sQuarks = new HashMap<String, Integer>();

	public static synchronized int from(String name) {
		Integer quark = sQuarks.get(name);
		if (quark == null) {
			// Ids count from 1 in first-seen order, so "a" then "b" give 1 and 2.
			quark = sQuarks.size() + 1;
			sQuarks.put(name, quark);
		}
		return quark;
	}
}
