/*
 * Test utilities that share state through the JVM's working directory, the static folder field and
 * the oracle.standin.dir system property. Tests copy example files and write settings into the
 * working directory. They then write setup scripts per service into a temporary folder before
 * opening an OracleDatabase on that service.
 */
package com.ec.upgrade;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.Map;

import com.ec.upgrade.commons.DeltaPackageConstants;
import com.ec.upgrade.commons.UpgradePropertyUtil;
import com.ec.upgrade.infrastructure.OracleDatabase;

/**
 * Test helper: the working directory the programs read their files from, and databases on the
 * Oracle stand-in (stubs/oracle), which tests reach through the project's own OracleDatabase.
 */
public final class StandIn {

	/** Script line that runs the EC schema the example ships. */
	public static final String EC_SCHEMA = "@" + example("ec_schema.sql") + "\n";

	/**
	 * Shared by every test in the JVM; replaced by each newFolder call and created on the first
	 * script call.
	 */
	private static Path folder;

	static {
		// Settings written by an earlier test class are not this one's.
		try {
			// Runs once when the class loads, before any test writes its own settings.
			Files.deleteIfExists(workingDirectory().resolve(DeltaPackageConstants.UPGRADE_CONFIG_FILE));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private StandIn() {
	}

	public static Path example(String name) {
		// Uses the basedir system property when it is set, otherwise the current directory, so the
		// example folder is found from the project root.
		return Paths.get(System.getProperty("basedir", "."), "example", name).toAbsolutePath();
	}

	public static Path workingDirectory() {
		return Paths.get("").toAbsolutePath();
	}

	/** Copies files of the example folder into the working directory. */
	public static void useExampleFiles(String... names) {
		for (String name : names) {
			try {
				Files.copy(example(name), workingDirectory().resolve(name), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/** Writes upgradeConfig.properties into the working directory and has the program read it again. */
	public static void writeConfig(Map<String, String> settings) {
		StringBuilder text = new StringBuilder();
		settings.forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
		write(workingDirectory().resolve(DeltaPackageConstants.UPGRADE_CONFIG_FILE), text.toString());
		UpgradePropertyUtil.loadProperty();
	}

	/** A new, empty stand-in folder; later databases and scripts go there. */
	public static Path newFolder() {
		try {
			folder = Files.createTempDirectory(workingDirectory(), "standin");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Published as oracle.standin.dir; each call points it at a new folder, so scripts written
		// earlier stay in the old one.
		System.setProperty("oracle.standin.dir", folder.toString());
		return folder;
	}

	/** Writes the setup script of a service into the current stand-in folder. */
	public static void script(String service, String setupScript) {
		if (folder == null) {
			// Creates a folder on first use, so a script never needs an earlier newFolder call.
			newFolder();
		}
		write(folder.resolve(service + ".sql"), setupScript);
	}

	/** The service's database as user EC, set up with the script when it is new. */
	public static OracleDatabase database(String service, String setupScript) throws SQLException {
		script(service, setupScript);
		// The service name ends the connection string, so it matches the script file name written
		// just before.
		return new OracleDatabase("EC", "ec", "localhost:1521/" + service);
	}

	public static String read(Path file) {
		try {
			return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void write(Path file, String text) {
		try {
			// Parent folders are created first; an existing file is overwritten, and the text is
			// always UTF-8.
			Files.createDirectories(file.toAbsolutePath().getParent());
			Files.write(file, text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
