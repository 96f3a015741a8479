/*
 * Provides helpers shared by the stamp and license code. scan lists one folder level, computeKey
 * turns a list of strings into a 16-character key, splitIntoChunks cuts text into fixed-size
 * pieces, getMacAddresses formats this machine's hardware addresses, and propertiesToString
 * renders Properties as text. An instance only holds the name lists that scan fills. Both code
 * paths must call computeKey and splitIntoChunks with the same inputs and sizes for their results
 * to agree.
 */
package com.ec.upgrade.licensing;

import java.io.IOException;
import java.io.StringWriter;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

class LicenseUtil {
	private List<String> files = new ArrayList<String>();
	private List<String> directories = new ArrayList<String>();

	public final List<String> getFiles() {
		return this.files;
	}

	public final List<String> getDirectories() {
		return this.directories;
	}

	/**
	 * This is a case-insensitive linear search, so a stamped "A.yml" matches "a.yml" found on
	 * disk.
	 */
	final boolean containsFile(final String f) {
		if (this.files != null) {
			for (String s: this.files) {
				if (StringUtils.equalsIgnoreCase(s, f)) {
					return true;
				}
			}
		}

		return false;
	}

	final boolean containsDirectory(final String d ) {
		if (this.directories != null) {
			for (String s: this.directories) {
				if (StringUtils.equalsIgnoreCase(s, d)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Collects the .yml files and the sub-folders found directly in the given folder, sorted by name.
	 */
	public static LicenseUtil scan(Path path) {
		final LicenseUtil result = new LicenseUtil();
		try {
			Files.walkFileTree(path, new FileVisitor<Object>() {
				private final Path root = path;
				private final LicenseUtil collected = result;
				@Override
				public final FileVisitResult visitFile(Object file, BasicFileAttributes attrs) throws IOException {
					Path p = (Path)file;
					String f = p.toFile().getName();
					if (StringUtils.endsWithIgnoreCase(f, ".yml")) {
						this.collected.getFiles().add(f);
					}

					return FileVisitResult.CONTINUE;
				}

				@Override
				public final FileVisitResult postVisitDirectory(Object dir, IOException exc) throws IOException {
					return FileVisitResult.CONTINUE;
				}

				@Override
				public final FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attrs) throws IOException {
					Path p = (Path)dir;
					// The root itself is not recorded; each sub-folder's name is recorded and its
					// contents are skipped, so deeper nesting never affects the result.
					if (!p.equals(this.root)) {
						this.collected.getDirectories().add(p.toFile().getName());
					}

					if (p.equals(this.root)) {
						return FileVisitResult.CONTINUE;
					} else {
						return FileVisitResult.SKIP_SUBTREE;
					}
				}

				@Override
				public final FileVisitResult visitFileFailed(Object file, IOException exc) throws IOException {
					Path p = (Path)file;
					// An unreadable root stops the walk, while an unreadable entry is skipped.
					if (p.equals(this.root)) {
						return FileVisitResult.TERMINATE;
					} else {
						return FileVisitResult.CONTINUE;
					}
				}
			});
		} catch(IOException | UnsupportedOperationException e) {
			// On an IO failure the lists gathered so far are returned unsorted.
			return result;
		}
		Collections.sort(result.files);
		Collections.sort(result.directories);

		return result;
	}
	
	/**
	 * Takes two characters from each entry in turn, starting at offset 10, advancing by 2 and
	 * wrapping back to 10 at 50, and repeats the list until the key has more than 20 characters,
	 * then keeps the first 16. With three entries, the first pass takes h0[10..12), h1[12..14) and
	 * h2[14..16); after four passes the key has 24 characters. A null or empty list, or an entry
	 * too short for its offset, throws IllegalArgumentException.
	 */
	static String computeKey(List<String> hashKeys) throws IllegalArgumentException {
		if (hashKeys != null && !hashKeys.isEmpty()) {
			// Assembly of text ended in a checksum key value.
			StringBuilder key = new StringBuilder();
			int k = 10;
			do {
				for (String hash: hashKeys) {
					if (hash.length() < k + 2)
						throw new IllegalArgumentException("Invalid list of hash");
					key.append(hash.subSequence(k, k + 2));
					k += 2;
					if (k >= 50)
						k = 10;
				}
				if (key.length() > 20)
					break;
			} while (true);
			
			return key.toString().substring(0, 16);
		}
		
		throw new IllegalArgumentException("Invalid list of hash");
	}
	
	static List<String> splitIntoChunks(String ch, int chunkSize) {
	    // Ceiling division sizes the list: 130 characters with a size of 60 give 3 chunks of 60,
	    // 60 and 10, and an empty string gives an empty list.
	    int chunkCount = (ch.length() + chunkSize - 1)/chunkSize;
	    List<String> results = new ArrayList<String>(chunkCount);
	    for(int i = 0; i < ch.length(); i += chunkSize) {
	        results.add(ch.substring(i, Math.min(ch.length(), i + chunkSize)));
	    }
	    return results;
	}
	
	static List<String> getMacAddresses() {
		List<String> result = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				byte [] macAddress = ni.getHardwareAddress();
				// Interfaces that report no hardware address are skipped.
				if (macAddress != null) {
					StringBuilder sb = new StringBuilder();

					for (int i = 0; i < macAddress.length; i++) {
						// Each byte becomes two uppercase hex digits joined by dashes, so a
						// six-byte address gives 17 characters.
						sb.append(String.format("%02X%s", macAddress[i], (i < macAddress.length - 1) ? "-" : ""));
					}

					result.add(sb.toString());
				}
			}
		} catch (SocketException e) {
			// Addresses gathered before the failure are still returned.
			return result;
		}
		
		return result;
	}

	static String propertiesToString(Properties p) {
		StringWriter writer = new StringWriter();
	    try {
			// store also writes a timestamp comment line, so equal properties rendered at
			// different times give different text.
			p.store(writer, "Stamp generated on ");
		} catch (IOException e) {
			return "";
		}
	    
	    return writer.toString();
	}
	
}
