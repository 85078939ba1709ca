/*
 * Hosts DefaultGameCenter, an abstract base that supplies the name "Default" and a HashMap-backed
 * property store, and leaves the account, product and event methods to subclasses.
 */
package com.velmenex.mobile;

import java.util.HashMap;

public class GameCenterFactory {
	/**
	 * The base of real game centers: keeps their properties.
	 */
	public abstract static class DefaultGameCenter implements GameCenter {
		/**
		 * A plain HashMap with no locking, so access from several threads needs outside
		 * synchronization.
		 */
		private final HashMap<String, String> mProperties = new HashMap<String, String>();

		@Override
		public String getName() {
			return "Default";
		}

		@Override
		public boolean setProperty(String key, String value) {
			// HashMap accepts null values. After setProperty("k", null), hasProperty("k") is true
			// while getProperty("k") returns "".
			mProperties.put(key, value);
			return true;
		}

		/** An unset key gives "". */
		@Override
		public String getProperty(String key) {
			String value = mProperties.get(key);
			return value == null ? "" : value;
		}

		@Override
		public boolean hasProperty(String key) {
			return mProperties.containsKey(key);
		}
	}
}
