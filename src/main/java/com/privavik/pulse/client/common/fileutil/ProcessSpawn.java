/*
 * Starts a child process from an argument list in a working directory and exposes only its exit
 * value; inheritIO makes the child read and write this JVM's standard streams.
 */
package com.privavik.pulse.client.common.fileutil;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Starts a process whose output goes to this process's own.
 */
public class ProcessSpawn implements IProcessSpawn {
	private final Process process;

	private ProcessSpawn(Process process) {
		this.process = process;
	}

	public static IProcessSpawn exec(File workingDir, List<String> args) throws IOException {
		return new ProcessSpawn(new ProcessBuilder(args).directory(workingDir).inheritIO().start());
	}

	public int exitValue() {
		return process.exitValue();
	}
}
