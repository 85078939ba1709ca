package com.velmenex.mobile;

import java.util.HashMap;

public class GameCenterFactory {
	/**
	 * A game center that does nothing but keep its properties; the base of real ones.
	 */
	public static class DefaultGameCenter implements GameCenter {
		private final HashMap<String, String> mProperties = new HashMap<String, String>();

		@Override
		public String getName() {
			return "Default";
		}

		@Override
		public void queryProducts() {
		}

		@Override
		public boolean isQueryingProducts() {
			return false;
		}

		@Override
		public boolean setProperty(String key, String value) {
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

		@Override
		public boolean isLoggedIn() {
			return false;
		}

		@Override
		public boolean login() {
			return false;
		}

		@Override
		public boolean login(int code) {
			return false;
		}

		@Override
		public int getLoginState() {
			return 0;
		}

		@Override
		public boolean logout() {
			return false;
		}

		@Override
		public boolean switchAccount() {
			return false;
		}

		@Override
		public boolean register(String defuser) {
			return false;
		}

		@Override
		public String getSessionId() {
			return "";
		}

		@Override
		public String getAuthToken() {
			return "";
		}

		@Override
		public String getUserName() {
			return "";
		}

		@Override
		public String getUserId() {
			return "";
		}

		@Override
		public String getUserTag() {
			return "";
		}

		@Override
		public String getUserAvatar() {
			return "";
		}

		@Override
		public String getProxyUrl(String url) {
			return "";
		}

		@Override
		public boolean reportEvent(Event event) {
			return false;
		}
	}
}
