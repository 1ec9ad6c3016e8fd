/*
 * Independent, stateless checks and conversions on the links and texts that the archive screen
 * shows or opens.
 */
package com.mivorio.dev341420.app412749;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Small helpers for the links the HTML archive screen handles.
 */
public class UriHelper {

	/** True for the app's own store links (the mivorio: scheme, in any case). */
	public static boolean isAppLink(Uri uri) {
		// equalsIgnoreCase returns false for a null scheme, so a uri without a scheme is never an
		// app link.
		return "mivorio".equalsIgnoreCase(uri.getScheme());
	}

	/** The decoded link text, or "" for no link. */
	public static String getDisplayName(Uri uri) {
		return uri == null ? "" : Uri.decode(uri.toString());
	}

	/** A tel: uri holding the number without its separators. */
	public static Uri getTelNumber(Uri uri) {
		// The number is taken from the scheme-specific part, so "tel:12-34 56" yields a tel: uri
		// holding "123456".
		return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
	}

	/** True when the scheme is neither http nor https. */
	public static boolean isSchemeUnsupported(Uri uri) {
		String scheme = uri.getScheme();
		// A null scheme fails both comparisons, so it counts as unsupported.
		return !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme);
	}

	/** The text for a message: "" for null, longer text cut to 64 characters ending in an ellipsis. */
	public static String toDisplayString(String text) {
		if (text == null) {
			return "";
		}
		// Cutting at 63 and adding one ellipsis keeps the result at 64 characters: a 100-character
		// text gives its first 63 plus the ellipsis.
		return text.length() > 64 ? text.substring(0, 63) + "\u2026" : text;
	}
}
