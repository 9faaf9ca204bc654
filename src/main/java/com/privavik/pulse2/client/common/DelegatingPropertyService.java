package com.privavik.pulse2.client.common;

/**
 * Looks a setting up as a system property, then as a client property.
 */
public class DelegatingPropertyService {
	private static final DelegatingPropertyService INSTANCE = new DelegatingPropertyService();

	public static DelegatingPropertyService getInstance() {
		return INSTANCE;
	}

	public boolean getBooleanProperty(String key, boolean defaultValue) {
		// A set system property wins; the client property is only its default. With neither set,
		// defaultValue is returned.
		String value = System.getProperty(key, PulseClientProperties.getProperty(key));
		// Any value but a case-insensitive "true" gives false, not defaultValue.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}
}
