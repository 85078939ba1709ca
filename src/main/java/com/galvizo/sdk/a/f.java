package com.galvizo.sdk.a;

/**
 * The config's offline cache settings: a length, b time segment, c timeout in seconds.
 */
public class f {
	/**
	 * Each stays null when its element is absent from the config XML.
	 */
	public String a;
	public String b;
	public String c;
}
