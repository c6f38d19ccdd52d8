package com.lanrelia.geoobjectmap;

import java.nio.charset.StandardCharsets;

/**
 * The final modifier fixes only the array reference. Every reader shares the same array, and its
 * contents can still change.
 */
public abstract class EncodedConstants {
	// Placeholder; supply the real key bytes.
	public static final byte[] encodedKey = "REPLACE_WITH_KEY".getBytes(StandardCharsets.US_ASCII);
}
