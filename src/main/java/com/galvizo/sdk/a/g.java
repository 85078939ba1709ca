package com.galvizo.sdk.a;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK config: a its offline cache settings, b the tracking companies' domains.
 */
public class g {
	/**
	 * Stays null when the config has no offlineCache element.
	 */
	public f a;
	public List<String> b = new ArrayList<String>();
}
