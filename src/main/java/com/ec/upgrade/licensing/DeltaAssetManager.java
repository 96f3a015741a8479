/*
 * Builds and verifies a stamp that ties a folder's current listing to the text kept in
 * PackageChecksum.upg inside that folder. The constructor resolves the path once and creates a
 * Validator and a Stamper only for an existing directory; otherwise both public calls return null.
 * Stamper serializes the listing plus any caller extras as properties, derives an AES key from
 * per-chunk values made by a.a, and returns text holding CHECKSUM and CONTENT entries. Validator
 * reverses this: it rebuilds the key from CHECKSUM, decrypts CONTENT, checks every 60-character
 * chunk with a.b, and compares the decrypted FILES and DIRECTORIES with a fresh LicenseUtil.scan.
 */
package com.ec.upgrade.licensing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * Checks and creates the security stamp of a folder that is assumed to contain the Upgrade tool's directory
 * structure. The stamp covers the names of the .yml files and of the sub-folders found directly in the folder;
 * adding, removing or renaming any of them makes the folder count as tampered.
 */
public final class DeltaAssetManager {
	/**
	 * Validator looks for this file directly in the folder; its extension is not .yml, so scan
	 * never puts it in the stamped file list.
	 */
	public static final String PACKAGE_CHECKSUM_FILE = "PackageChecksum.upg";

	private Path path = null;
	private Validator validator = null;
	private Stamper stamper = null;


	/**
	 * Given a physical folder path, this application will be able to check whether or not the files and directories 
	 * contained in it are properly stamped and have not been changed since their first registration.
	 */
	public DeltaAssetManager(String path) {
		try {
			// Paths.get throws on malformed strings; mapping that to null leaves validator and
			// stamper unset.
			this.path = Paths.get(path);
		} catch (IllegalArgumentException | FileSystemNotFoundException | SecurityException e) {
			this.path = null;
		}
		
		if (this.path != null) {
			// Both conditions must hold; for a regular file or a missing path the manager stays
			// inert and validate and stamp return null.
			if (this.path.toFile().exists() && this.path.toFile().isDirectory()) {
				this.validator = new Validator(this.path);
				this.stamper = new Stamper(this.path);
			}
		}
	}

	/**
	 * Returns a Properties object containing the stamp information on the file and directory resources over the 
	 * supplied path. If the stamp cannot be found on the path, is invalid or is out of sync with the files and
	 * directories in the path, null will be returned.
	 */
	public final Properties validate() {
		if (this.validator != null) {
			return this.validator.validate();
		}
		else {
			return null;
		}
	}

	/**
	 * The only stamped information is the file and directory sets, but caller could add own extra information fields 
	 * for the Properties container in the form of a map.
	 */
	public final String stamp(Map<String, String> extra) {
		if (this.stamper != null) {
			return this.stamper.stamp(extra);
		}
		else {
			return null;
		}
	}

	
	static class Validator {
		private Path path = null;

		public Validator(Path path) {
			this.path = path;
		}

		public Properties validate() {
			LicenseUtil scanner = LicenseUtil.scan(this.path);
			try {
				// A missing stamp file gives null at once, and the scan result is discarded.
				if (Files.exists(Paths.get(this.path.toString(), PACKAGE_CHECKSUM_FILE), LinkOption.NOFOLLOW_LINKS)) {
					String contents = new String(Files.readAllBytes(Paths.get(this.path.toString(), PACKAGE_CHECKSUM_FILE)));
					Properties stamp = new Properties();
					// The outer file is plain properties text, and both CHECKSUM and CONTENT must
					// be non-blank below or the result is null.
					stamp.load(new ByteArrayInputStream(contents.getBytes()));
					
					final String PROP_CUSTDATA = "CONTENT";
					final String PROP_CHECKSUM = "CHECKSUM";
					
					// hashes of the content chunks, one per line.
					String propHash = stamp.getProperty(PROP_CHECKSUM, "");
					
					// encrypted and Base64-encoded stamp properties.
					String propData = stamp.getProperty(PROP_CUSTDATA, "");
					if (!StringUtils.isBlank(propData) && !StringUtils.isBlank(propHash)) {
						// Stamper joined CHECKSUM with line.separator, so splitting on the current
						// platform's separator only rebuilds the same list when both runs use the
						// same separator.
						List<String> hashKeys = Arrays.asList(StringUtils.splitByWholeSeparator(propHash, System.getProperty("line.separator")));
						if (!hashKeys.isEmpty()) {
							// This is the same derivation Stamper used, so the key depends only on
							// the CHECKSUM list, and any edit to that list gives a different key.
							String symkey = LicenseUtil.computeKey(hashKeys);
							// computeKey yields 16 characters, and the first 16 bytes of their
							// encoding form a 128-bit AES key.
							SecretKeySpec skeySpec = new SecretKeySpec(symkey.getBytes(), 0, 16, "AES");
							Cipher cipher = Cipher.getInstance("AES");
			                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			                byte[] encrypted = Base64.decodeBase64(propData); 
			                byte[] original = cipher.doFinal(encrypted);
			                String payload = new String(original);
							
							// The size 60 must equal the chunk size Stamper used, because each
							// chunk is tested against the CHECKSUM entries; for example, a
							// 130-character payload gives chunks of 60, 60 and 10.
							List<String> content = LicenseUtil.splitIntoChunks(payload, 60);
							for (String con: content) {
								boolean found = false;
								for (String hash: hashKeys) {
									// A chunk passes when a.b accepts it with any entry, not only
									// with the entry at the same position.
									if (a.b(con, hash)) {
										found = true;
										break;
									}
								}
								if (!found) {
									return null;
								}
							}
							
							// The outer properties are replaced by the decrypted inner ones, so
							// the returned object holds FILES, DIRECTORIES and any extras, and
							// never CHECKSUM or CONTENT.
							stamp = new Properties();
							stamp.load(new ByteArrayInputStream(payload.getBytes()));
						} else
							return null;
					} else
						return null;

					// The scan ran before the file was read, and matches compares against that
					// snapshot.
					return matches(scanner, stamp)? stamp : null;
				} else
					return null;
			} catch (IOException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | 
					BadPaddingException | IllegalBlockSizeException | IllegalArgumentException | 
					IllegalStateException | ArrayIndexOutOfBoundsException e) {
				// Every listed failure collapses to null, the same result as a missing or
				// mismatched stamp: an unreadable file, bad Base64 or cipher text, or a CHECKSUM
				// entry too short for computeKey.
				return null;
			}
		}
		
		/**
		 * Returns true only when the stamped and scanned lists have equal sizes and every stamped
		 * name is found case-insensitively in the scan; for example, FILES "a.yml,b.yml" passes
		 * against [A.yml, b.yml] but fails against [a.yml] on the count.
		 */
		private static boolean matches(LicenseUtil scanner, Properties stamp) {
			final String PROP_FILES = "FILES";
			final String PROP_DIRECTORIES = "DIRECTORIES";
			
			String files = stamp.getProperty(PROP_FILES, "");
			String directories = stamp.getProperty(PROP_DIRECTORIES, "");

			// An empty property splits to an empty array, so an empty folder stamped with an empty
			// FILES matches a scan that finds no .yml files.
			String[] content = StringUtils.splitByWholeSeparator(files, ",");
			String[] dirs = StringUtils.splitByWholeSeparator(directories, ",");
			
			if (scanner.getFiles() != null) {
				if (scanner.getFiles().size() == content.length) {
					for (String f: content) {
						if (!scanner.containsFile(f)) {
							return false;
						}
					}
				} else {
					return false;
				}
			} else if (content.length != 0) {
				return false;
			}
			
			if (scanner.getDirectories() != null) {
				if (scanner.getDirectories().size() == dirs.length) {
					for (String d: dirs) {
						if (!scanner.containsDirectory(d)) {
							return false;
						}
					}
				} else {
					return false;
				}
			} else if (dirs.length != 0) {
				return false;
			}
			
			return true;
		}
		
	}
	
	
	static class Stamper {
		private Path path = null;

		public Stamper(Path path) {
			this.path = path;
		}

		public String stamp(Map<String, String> extra) {
			LicenseUtil scanner = LicenseUtil.scan(this.path);
			Properties stamp = new Properties();
			final String PROP_FILES = "FILES";
			final String PROP_DIRECTORIES = "DIRECTORIES";
			
			// scan sorts both lists, so two folders with the same names give the same FILES and
			// DIRECTORIES text.
			stamp.put(PROP_FILES, StringUtils.join(scanner.getFiles(), ","));
			stamp.put(PROP_DIRECTORIES, StringUtils.join(scanner.getDirectories(), ","));
			
			// Extras are put after the listing, so an extra keyed FILES or DIRECTORIES replaces
			// the scanned value.
			if (extra != null) {
				for (Map.Entry<String, String> e: extra.entrySet()) {
					stamp.put(e.getKey(), e.getValue());
				}
			}
			
			// s is exactly the text that is later chunked and encrypted, including the comment and
			// timestamp lines that Properties.store writes.
			String s = LicenseUtil.propertiesToString(stamp);
			final String PROP_CUSTDATA = "CONTENT";
			List<String> content = LicenseUtil.splitIntoChunks(s, 60);
			List<String> contentHash = new ArrayList<String>();
			for (String c: content) {
			    // This produces one entry per 60-character chunk, in chunk order, and their count
			    // and content decide the key.
			    contentHash.add(a.a(c, a.a()));
			}

			String symkey = null;
			try {
				// computeKey throws IllegalArgumentException when an entry is too short; that
				// becomes a null symkey, and stamp then returns null.
				symkey = LicenseUtil.computeKey(contentHash);
			} catch (IllegalArgumentException e1) {
				symkey = null;
			}
			
			if (!StringUtils.isBlank(symkey)) {
				final String PROP_CHECKSUM = "CHECKSUM";
				// A fresh Properties holds only CHECKSUM and CONTENT, so the listing and extras
				// survive only inside the encrypted CONTENT.
				stamp = new Properties();
				stamp.put(PROP_CHECKSUM, StringUtils.join(contentHash, System.getProperty("line.separator")));
				try {
					SecretKeySpec skeySpec = new SecretKeySpec(symkey.getBytes(), 0, 16, "AES");
					Cipher cipher = Cipher.getInstance("AES");
	                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	                byte[] encrypted = s.getBytes();
	                byte[] crypted = cipher.doFinal(encrypted);
					stamp.put(PROP_CUSTDATA, Base64.encodeBase64String(crypted));
				} catch (NoSuchPaddingException | BadPaddingException | InvalidKeyException | NoSuchAlgorithmException | IllegalBlockSizeException | NullPointerException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
					return null;
				}
				// The returned text has the shape Validator.validate loads from
				// PackageChecksum.upg.
				return LicenseUtil.propertiesToString(stamp);
			} else {
				return null;
			}
		}
	}
}
