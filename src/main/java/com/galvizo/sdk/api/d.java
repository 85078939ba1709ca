package com.galvizo.sdk.api;

/**
 * Settings the loaded config applies: a offline cache length, b time segment, g timeout in ms.
 */
public final class d {
	public static int a = 20;
	public static int b = 60;
	/**
	 * Used by c as both connect and read timeout, in milliseconds.
	 */
	public static int g = 60000;
}
