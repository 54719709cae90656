/*
 * Checks a content type against a fixed set of MIME strings by exact, case-sensitive match, so
 * "text/plain; charset=utf-8" is unknown; Set.of throws NullPointerException on contains(null), so
 * callers must test for null first.
 */
package com.zenlafen.core.nio.common;

import java.util.Set;

public class MimeTypes {

	private static final Set<String> KNOWN = Set.of(
			"text/plain", "text/html", "text/css", "text/csv", "text/xml", "text/javascript",
			"application/json", "application/xml", "application/javascript", "application/octet-stream",
			"application/pdf", "application/zip", "application/x-www-form-urlencoded",
			"image/png", "image/jpeg", "image/gif", "image/svg+xml");

	public static boolean knownContentType(String contentType) {
		return KNOWN.contains(contentType);
	}
}
