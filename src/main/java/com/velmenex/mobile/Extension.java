package com.velmenex.mobile;

/**
 * A part the app's caller adds to the ExtensionManager, found by its type (e.g. "ANALYTICS").
 */
public interface Extension {
	/**
	 * ExtensionManager matches this with equals, so the match is case-sensitive.
	 */
	public String getType();

	/** Hands a message with its argument to the extension; true when it took it. */
	public boolean sendMessage(String message, String arg);
}
