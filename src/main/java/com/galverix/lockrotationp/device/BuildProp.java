/*
 * Reads the system partition's build.prop into a Properties table once per instance and answers
 * key lookups from that in-memory copy. Instances come only from load(), which reads the file
 * eagerly, so each load() call rereads it and any read failure surfaces there as an IOException.
 */
package com.galverix.lockrotationp.device;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BuildProp {

	private final Properties properties;

	private BuildProp() throws IOException {

		File file = new File(Environment.getRootDirectory(), "build.prop");
		InputStream inputStream = new FileInputStream(file);
		properties = new Properties();
		properties.load(inputStream);
		inputStream.close();
	}

	public static BuildProp load() throws IOException {
		return new BuildProp();
	}

	/**
	 * Returns null for a key the loaded file does not define.
	 */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * Returns defaultValue only when the key is absent from the loaded file.
	 */
	public String getPropertyOrDefault(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}
}
