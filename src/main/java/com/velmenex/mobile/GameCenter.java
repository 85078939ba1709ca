/*
 * Declares the contract of a game-center integration: login state and account data, product
 * queries, a string property store and event reporting.
 */
package com.velmenex.mobile;

/**
 * A game center: account, products, properties and events.
 */
public interface GameCenter {
	/**
	 * The fields default to empty strings rather than null, so reporters can read them without
	 * null checks.
	 */
	public static class Event {
		public String event = "";
		public String ext1 = "";
	}

	public String getName();

	public void queryProducts();

	public boolean isQueryingProducts();

	/**
	 * DefaultGameCenter implements setProperty, getProperty and hasProperty with a HashMap.
	 */
	public boolean setProperty(String key, String value);

	public String getProperty(String key);

	public boolean hasProperty(String key);

	public boolean isLoggedIn();

	public boolean login();

	public boolean login(int code);

	public int getLoginState();

	public boolean logout();

	public boolean switchAccount();

	public boolean register(String defuser);

	public String getSessionId();

	public String getAuthToken();

	public String getUserName();

	public String getUserId();

	public String getUserTag();

	public String getUserAvatar();

	public String getProxyUrl(String url);

	public boolean reportEvent(Event event);
}
