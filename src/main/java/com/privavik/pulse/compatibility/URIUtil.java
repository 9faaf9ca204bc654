/*
 * Forwards each call unchanged to the Eclipse org.eclipse.core.runtime.URIUtil method of the same
 * name, returning its result and letting its exceptions through.
 */
package com.privavik.pulse.compatibility;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Hands on to org.eclipse.core.runtime.URIUtil.
 */
public class URIUtil {

	public static URI fromString(String uriString) throws URISyntaxException {
		return org.eclipse.core.runtime.URIUtil.fromString(uriString);
	}

	public static String toUnencodedString(URI uri) {
		return org.eclipse.core.runtime.URIUtil.toUnencodedString(uri);
	}

	public static URI append(URI base, String extension) {
		return org.eclipse.core.runtime.URIUtil.append(base, extension);
	}
}
