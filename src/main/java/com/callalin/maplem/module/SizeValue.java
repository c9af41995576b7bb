/*
 * Formats a byte count in a chosen unit by dividing by 1024^suffixIndex.
 */
package com.callalin.maplem.module;

import java.util.Locale;

public class SizeValue {
	private static String[] Suffixes = {"", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};

	public static String FromLong(long n, int suffixIndex) {
		return FromLong(n, 0, suffixIndex);
	}

	public static String FromLong(long n, int decimalCount, int suffixIndex) {
		// Example: FromLong(1536, 1, 1) gives 1.5 and "1.5 KB".
		return sizeSuffix((double)n / Math.pow(1024, suffixIndex), decimalCount, Suffixes[suffixIndex]);
	}

	public static String sizeSuffix(double n, int decimalCount, String suffix) {
		// For decimalCount 1 this builds "%1.1f %s". Index 0 leaves a trailing space.
		String format = String.format(Locale.ENGLISH, "%%1.%df %%s", decimalCount);
		return String.format(format, n, suffix);
	}
}
