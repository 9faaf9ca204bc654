/*
 * Replaces entrySet with a key-ordered copy of the entries.
 */
package com.privavik.pulse2.common.util;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Properties whose store writes the keys in sorted order.
 */
public class SortedProperties extends Properties {
	private static final long serialVersionUID = 1L;

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		// TreeMap needs mutually comparable keys, which String keys are; changes to the returned
		// set don't reach the table.
		TreeMap<Object, Object> sorted = new TreeMap<Object, Object>();
		for (Map.Entry<Object, Object> entry : super.entrySet()) {
			sorted.put(entry.getKey(), entry.getValue());
		}
		return sorted.entrySet();
	}
}
