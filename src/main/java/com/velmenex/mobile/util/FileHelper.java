package com.velmenex.mobile.util;

import java.io.File;

public final class FileHelper {
	/**
	 * Applies a unix mode such as 0777 to the file: each permission is set for everyone when the
	 * group or other bits grant it, else for the owner only.
	 */
	public static void chmod(File file, int mode) {
		// For example, 0640 becomes readable by everyone, writable by the owner only, and not
		// executable.
		file.setReadable((mode & 0444) != 0, (mode & 0044) == 0);
		file.setWritable((mode & 0222) != 0, (mode & 0022) == 0);
		file.setExecutable((mode & 0111) != 0, (mode & 0011) == 0);
	}
}
