package com.velmenex.mobile;

import java.util.ArrayList;

/**
 * Holds the app's extensions.
 */
public class ExtensionManager {
	private final ArrayList<Extension> mExtensions = new ArrayList<Extension>();

	public synchronized void addExtension(Extension extension) {
		mExtensions.add(extension);
	}

	/** The first extension of the type, or null. */
	public synchronized Extension getExtensionByType(String type) {
		for (Extension extension : mExtensions) {
			// A null type throws here. When two extensions share a type, the one added first wins.
			if (type.equals(extension.getType())) {
				return extension;
			}
		}
		return null;
	}
}
