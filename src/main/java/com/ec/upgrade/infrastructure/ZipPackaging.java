/*
 * Builds a zip in two steps. The one-argument form lists the regular files under the folder, sorts
 * them and hands them to the list form. The list form normalises each name, skips repeats and
 * copies each file into its entry.
 */
package com.ec.upgrade.infrastructure;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip of files taken from a folder. Entry names are the files' paths relative to the
 * folder, with "/" as separator; paths given with "\" (Windows style) are read the same way.
 */
public class ZipPackaging implements Packaging {

	/**
	 * Zips every file under the folder.
	 */
	@Override
	public void preparePackage(final String upgradeFolder, final String zipfilePath) throws IOException {
		final Path root = Paths.get(upgradeFolder);
		final List<String> files;
		try (Stream<Path> walk = Files.walk(root)) {
			// Directories get no entry; sorting fixes the entry order regardless of the order in
			// which Files.walk returns paths.
			files = walk.filter(Files::isRegularFile).map(p -> root.relativize(p).toString()).sorted().collect(Collectors.toList());
		}
		preparePackage(upgradeFolder, zipfilePath, files);
	}

	/**
	 * Zips the listed files, in list order; a file listed twice is written once. A listed file
	 * that does not exist fails the packaging.
	 */
	@Override
	public void preparePackage(final String upgradeFolder, final String zipfilePath, final List<String> files) throws IOException {
		final List<String> written = new ArrayList<>();
		try (OutputStream out = Files.newOutputStream(Paths.get(zipfilePath)); ZipOutputStream zip = new ZipOutputStream(out)) {
			for (String file : files) {
				String entry = file.replace('\\', '/');
				// Leading ./ and / are stripped repeatedly: ./a/b.txt becomes a/b.txt, and .//x
				// becomes /x and then x.
				while (entry.startsWith("./") || entry.startsWith("/")) {
					entry = entry.substring(entry.indexOf('/') + 1);
				}
				// Checked after normalising, so a\b and ./a/b both become a/b and only the first
				// is written.
				if (written.contains(entry)) {
					continue;
				}
				Path source = Paths.get(upgradeFolder, entry.split("/"));
				// Checked before putNextEntry, so no empty entry is opened for a missing file.
				if (!Files.isRegularFile(source)) {
					throw new IOException("File to package not found: " + source);
				}
				zip.putNextEntry(new ZipEntry(entry));
				Files.copy(source, zip);
				zip.closeEntry();
				written.add(entry);
			}
		}
	}
}
