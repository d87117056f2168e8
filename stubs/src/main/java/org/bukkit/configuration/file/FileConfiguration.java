// Stand-in for the Spigot server API (Bukkit): a plug-in's config.yml, read over the defaults in its jar.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

	private final Map<String, Object> defaults = new LinkedHashMap<>();
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Options options = new Options();

	public class Options {

		private boolean copyDefaults;

		public Options copyDefaults(boolean value) {
			copyDefaults = value;
			return this;
		}
	}

	public FileConfiguration(URL defaultsInJar, File file) {
		try {
			if (defaultsInJar != null) {
				read(defaultsInJar.openStream(), defaults);
			}
			if (file.exists()) {
				read(new FileInputStream(file), values);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void read(InputStream in, Map<String, Object> into) throws IOException {
		try (in) {
			Map<String, Object> read = new Yaml().load(in);
			if (read != null) {
				into.putAll(read);
			}
		}
	}

	public Options options() {
		return options;
	}

	/**
	 * Looks a path up as one top-level key, so a dotted path does not reach a nested section here,
	 * unlike Bukkit, which splits paths at '.'.
	 */
	private Object get(String path) {
		return values.containsKey(path) ? values.get(path) : defaults.get(path);
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<>();
		// Every item becomes text here, unlike Bukkit's getStringList, which keeps only strings
		// and primitive wrappers.
		if (get(path) instanceof List<?> items) {
			for (Object item : items) {
				list.add(String.valueOf(item));
			}
		}
		return list;
	}

	public void set(String path, Object value) {
		values.put(path, value);
	}

	/** Writes the values, and the defaults too when options().copyDefaults(true) was set. */
	public void save(File file) {
		Map<String, Object> saved = new LinkedHashMap<>();
		if (options.copyDefaults) {
			saved.putAll(defaults);
		}
		saved.putAll(values);
		DumperOptions format = new DumperOptions();
		format.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		file.getParentFile().mkdirs();
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			new Yaml(format).dump(saved, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
