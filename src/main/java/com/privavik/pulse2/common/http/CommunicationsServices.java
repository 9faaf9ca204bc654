package com.privavik.pulse2.common.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reads from the server.
 */
public class CommunicationsServices {

	/**
	 * Opens the contents of the URI; a missing file (404) throws FileNotFoundException.
	 */
	public static InputStream getContents(URI uri, Map<String, String> requestProperties, IProgressMonitor monitor)
			throws IOException {
		URLConnection connection = uri.toURL().openConnection();
		if (requestProperties != null) {
			// Each pair becomes a request header; a null map sends no extra headers.
			requestProperties.forEach(connection::setRequestProperty);
		}
		return connection.getInputStream();
	}
}
