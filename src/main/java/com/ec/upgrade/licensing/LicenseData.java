/*
 * Holds the entitlements read from license.upg in the working directory and answers permission
 * checks against them. getInstance loads the file once: it splits the file on a fixed delimiter
 * into a line-separated list and Base64 cipher text, and derives the AES key with
 * LicenseUtil.computeKey over that list. Each 60-character chunk of the plain text must then pass
 * a.b against some list entry before the text is loaded as properties into the lists and strings
 * below. Any failure leaves the singleton null, and the next call tries again. The allow checks
 * accept the literal entry ANY as a grant for everything.
 */
package com.ec.upgrade.licensing;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

final class LicenseData {
	/**
	 * isDeviceLicensed compares these strings exactly, so entries must use the uppercase,
	 * dash-separated form that getMacAddresses produces.
	 */
	private java.util.List<String> devices = new java.util.ArrayList<String>();
	private java.util.List<String> operations = new java.util.ArrayList<String>();
	private java.util.List<String> tables = new java.util.ArrayList<String>();
	private java.util.List<String> packages = new java.util.ArrayList<String>();
	private java.util.List<String> views = new java.util.ArrayList<String>();
	private String company = "";
	private String contactPerson = "";
	private String outputFormat = "";
	
    LicenseData() {
    }
    
	final String getOutputFormat() {
		return this.outputFormat;
	}
	
	/**
	 * parseFeatures fills this list from the FEATURES property, and getFeatures hands out the live
	 * list.
	 */
	private java.util.List<ToolFeature> features = new java.util.ArrayList<ToolFeature>();
	
	// features granted by the license.
	final java.util.List<ToolFeature> getFeatures() {
		return this.features;
	}

	final boolean isTableAllowed(String table) {
		// contains is case-sensitive, so only the exact entry ANY grants every table; "any" falls
		// through to pattern matching.
		if (this.tables.contains("ANY")) {
			return true;
		} else {
			return matchesAny(this.tables, table);
		}
	}

	final boolean isViewAllowed(String view) {
		if (this.views.contains("ANY")) {
			return true;
		} else {
			return matchesAny(this.views, view);
		}
	}

	final boolean isPackageAllowed(String pack) {
		if (this.packages.contains("ANY")) {
			return true;
		} else {
			return matchesAny(this.packages, pack);
		}
	}

	/**
	 * An entry ending in * is a case-insensitive prefix, and any other entry is a case-insensitive
	 * exact name; for example, "ORD*" accepts "order_line" but "ORD" accepts only "ord" in some
	 * case, and a lone "*" leaves an empty prefix that accepts every non-null value.
	 */
	private static boolean matchesAny(List<String> entries, String value) {
		for (String e : entries) {
			String s = StringUtils.removeEnd(e, "*");
			boolean hasWildcard = StringUtils.endsWith(e, "*");
			if (hasWildcard) {
				if (StringUtils.startsWithIgnoreCase(value, s))
					return true;
			} else {
				if (StringUtils.equalsIgnoreCase(s, value))
					return true;
			}
		}

		return false;
	}

	final boolean isOperationAllowed(String op) {
		if (this.operations.contains("ANY")) {
			return true;
		} else {
			// Operations support neither wildcards nor prefixes, only ANY or a case-insensitive
			// exact name.
			for (String s: this.operations) {
				if (StringUtils.equalsIgnoreCase(op, s)) {
					return true;
				}
			}
		}

		return false;
	}

	final boolean isDeviceLicensed() {
		// The device is licensed when any local hardware address equals a DEVICES entry; with no
		// readable interfaces the list is empty and the result is false.
		List<String> macAddresses = LicenseUtil.getMacAddresses();
		for (String mac: macAddresses) {
			if (this.devices.contains(mac)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns "company - contact" when both parts are non-blank, otherwise whichever part is
	 * present, otherwise an empty string.
	 */
	public final String getLicenseOwnerInfo() {
		String returnValue = "";
		if(!StringUtils.isBlank(this.company) && !StringUtils.isBlank(this.contactPerson)) {	
			returnValue = String.format("%s - %s", this.company, this.contactPerson);
		} else if(!StringUtils.isBlank(this.company)) {
			returnValue = this.company;
		} else if(!StringUtils.isBlank(this.contactPerson)) {
			returnValue = this.contactPerson;
		} 
		
		return returnValue;
	}
	
	private static void parseFeatures(String feature, List<ToolFeature> collection) {
		if (!StringUtils.isBlank(feature)) {
			String[] features = StringUtils.splitByWholeSeparator(feature, ",");
			ToolFeature f = null;
			for (String s: features) {
				// Names are not trimmed here, unlike in parseList, so "CMT_CREATE, UPGD_DEPLOY"
				// fails on the leading space; Enum.valueOf throws IllegalArgumentException for any
				// unknown name, and getInstance catches it.
				f = Enum.valueOf(ToolFeature.class, s);
				if (f != null) {
					collection.add(f);
				}
			}
		}
	}

	private static void parseList(String stringList, List<String> collection) {
		if (!StringUtils.isBlank(stringList)) {
			// comma-separated values, trimmed.
			String[] theList = StringUtils.splitByWholeSeparator(stringList, ",");
			for (String el: theList) {
				// Surrounding whitespace is removed from each element, so "A, B" yields A and B.
				collection.add(StringUtils.trim(el));
			}
		}
	}

    private static byte[] decrypt(String key, String data) throws LicenseException {
        try {
			final int KEY_SIZE_BYTE = 16;
			// Only the first 16 bytes of the key string's encoding are used, which gives a 128-bit
			// AES key.
			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), 0, KEY_SIZE_BYTE, "AES");
			Cipher cipher = Cipher.getInstance("AES");
	        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
	        byte[] encrypted = Base64.decodeBase64(data); 
	        return cipher.doFinal(encrypted);

		} catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException 
				| BadPaddingException | IllegalBlockSizeException e) {
			// Cipher and key failures are wrapped so callers see a single LicenseException type.
			throw new LicenseException("Invalid license", e);
		}
    }
	
    public synchronized static LicenseData getInstance() {
        if (instance == null) {
            Properties props = new Properties();
            try {
                // The file is resolved against the process working directory, so it must sit where
                // the application is started.
                File f = new File("license.upg").getAbsoluteFile();
	            if (f.exists()) {
	            	String fileContent = new String(Files.readAllBytes(f.toPath()));
	            	String[] textContent = StringUtils.splitByWholeSeparator(StringUtils.trim(fileContent), "--~^UTDELIM^~--");
	            	// Anything other than exactly two parts around the delimiter leaves instance
	            	// null.
	            	if (textContent.length == 2) {
		            	List<String> hash = Arrays.asList(StringUtils.splitByWholeSeparator(StringUtils.trim(textContent[0]), System.getProperty("line.separator")));
		            	if (!hash.isEmpty()) {
		            		String key = LicenseUtil.computeKey(hash);
		            		String data = StringUtils.trim(textContent[1]);
		            		// This first decryption serves only the chunk check, which must finish
		            		// before anything is stored.
		            		String content = new String(LicenseData.decrypt(key, data));
	    					List<String> content2 = LicenseUtil.splitIntoChunks(content, 60);
	    					for (String con: content2) {
	    						boolean found = false;
	    						for (String ha: hash) {
	    							if (a.b(con, ha)) {
	    								found = true;
	    								break;
	    							}
	    						}
	    						if (!found) {
	    							// This is thrown into the catch below, which leaves instance
	    							// null.
	    							throw new LicenseException("Invalid license");
	    						}
	    					}
	    					
	                		// The data is decrypted a second time, and the singleton is then
	                		// created and filled; absent property names default to empty, which
	                		// gives empty lists and strings.
	                		props.load(new ByteArrayInputStream(LicenseData.decrypt(key, data)));
	                        instance = new LicenseData();
	                        
	                        parseList(props.getProperty("DEVICES", ""), instance.devices);
	                        parseList(props.getProperty("OPERATIONS", ""), instance.operations);
	                        parseList(props.getProperty("TABLES", ""), instance.tables);
	                        parseList(props.getProperty("PACKAGES", ""), instance.packages);
	                        parseList(props.getProperty("VIEWS", ""), instance.views);
	                        instance.company = props.getProperty("COMPANY", "");
	                        instance.contactPerson = props.getProperty("CONTACTPERSON", "");
	                        instance.outputFormat = props.getProperty("OUTPUT_FORMAT", "");
	                        parseFeatures(props.getProperty("FEATURES", ""), instance.features);
		            	}
	            	}
	            }
	        } catch (NullPointerException | IllegalArgumentException | LicenseException | IOException | SecurityException e) {
	        }
        }
        
        // The result is null when the file is absent or invalid; synchronized lets only one thread
        // perform the load at a time.
        return instance;
    }

    private static LicenseData instance = null;
}
