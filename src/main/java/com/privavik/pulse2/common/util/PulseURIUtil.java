/*
 * Rebuilds URIs on a new path and query, keeping the scheme, user info, host and port.
 */
package com.privavik.pulse2.common.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Builds server URIs from a base URI.
 */
public class PulseURIUtil {

	public static URI replacePath(URI uri, String path) throws URISyntaxException {
		return replacePathAndQuery(uri, path, null);
	}

	public static URI replacePathAndQuery(URI uri, String path, String query) throws URISyntaxException {
		return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), path, query, null);
	}

	public static URI normalize(URI uri) {
		return uri.normalize();
	}
}
