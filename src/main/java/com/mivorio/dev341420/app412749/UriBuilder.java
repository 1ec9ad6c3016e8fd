package com.mivorio.dev341420.app412749;

import android.net.Uri;

/**
 * Builds the uri that the HTML archive screen hands to another app.
 */
public class UriBuilder {

	/** The uri with its scheme in lower case. Throws IllegalArgumentException when the uri or its scheme is null. */
	public static Uri buildUri(Uri uri) {
		if (uri == null || uri.getScheme() == null) {
			throw new IllegalArgumentException("No scheme: " + uri);
		}
		return uri.normalizeScheme();
	}

	/** The same as buildUri(uri); the int is not used. */
	public static Uri buildUri(Uri uri, int unused) {
		return buildUri(uri);
	}
}
