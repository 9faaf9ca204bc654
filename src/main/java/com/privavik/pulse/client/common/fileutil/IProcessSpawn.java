package com.privavik.pulse.client.common.fileutil;

/**
 * A started process.
 */
public interface IProcessSpawn {

	/**
	 * @throws IllegalThreadStateException while the process is still running
	 */
	int exitValue();
}
