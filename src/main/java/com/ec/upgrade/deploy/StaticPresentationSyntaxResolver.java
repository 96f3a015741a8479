/*
 * Merges two presentation syntax strings made of semicolon-separated key=value pairs, a delta
 * string and a target string, into one. Keys named in the properties file, which is read once when
 * the class loads, take their value from the target. Keys found only in the target are appended
 * after the delta keys. Both strings are parsed into insertion-ordered maps, merged, and joined
 * again with a trailing semicolon.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class StaticPresentationSyntaxResolver {

	private static final ILogger LOGGER = LoggerFactory.getLogger(StaticPresentationSyntaxResolver.class);
	/**
	 * Only the property names are used here and their values are never read; if the file cannot be
	 * read this stays empty, and no delta value is replaced.
	 */
	private static Properties PROPERTIES = new Properties();

	static {
		loadPropertyFile();
	}

	private static final String SEMICOLON_SEPRATOR = ";";

	private static final String EQUAL_SEPERATOR = "=";

	private static final String BLANK_STRING = "";
	
	private static final String PROPERTIESCONFIG="PresentationSyntaxIgnoreColumnConfig.properties";

	/**
	 * Merges delta and target syntax: configured keys keep the target value, keys only in target are added.
	 */
	public String mergePresentationSyntax(final String deltaPrestnSyntax, final String targetPrestnSyntax) {
		Map<String, String> deltaMap = getKeyValuePairMap(deltaPrestnSyntax);
		Map<String, String> targetMap = getKeyValuePairMap(targetPrestnSyntax);
		Iterator<Map.Entry<String, String>> deltaIterator = deltaMap.entrySet().iterator();
		while (deltaIterator.hasNext()) {
			Map.Entry<String, String> deltaEntry = deltaIterator.next();
			String deltaKey = deltaEntry.getKey();
			// Example with key b configured: delta "a=1;b=2;" and target "b=9;c=3;" become a=1,
			// b=9 here, then c=3 is added below, giving "a=1;b=9;c=3;".
			if (targetMap.containsKey(deltaKey) && isKeyToBeIgnored(deltaKey)) {
				// Putting an existing key only replaces its value, so the running iterator is not
				// disturbed and the key keeps its delta position.
				deltaMap.put(deltaKey, targetMap.get(deltaKey));
			}
		}
		Iterator<Map.Entry<String, String>> targetIterator = targetMap.entrySet().iterator();
		while (targetIterator.hasNext()) {
			Map.Entry<String, String> targetEntry = targetIterator.next();
			String targetKey = targetEntry.getKey();
			if (!deltaMap.containsKey(targetKey)) {
				deltaMap.put(targetKey, targetEntry.getValue());
			}
		}
		return preparePresentationSyntaxStr(deltaMap);
	}

	private Map<String, String> getKeyValuePairMap(String syntax) {
		// Pairs keep the order they appear in; a repeated key keeps its first position but takes
		// the last value.
		Map<String, String> keyValuePairMap = new LinkedHashMap<String, String>();
		if (StringUtils.isBlank(syntax)) {
			return keyValuePairMap;
		}
		String key;
		String value;
		// Empty segments, as in "a=1;;b=2", are skipped by this split; a segment without "="
		// becomes a key with an empty value.
		String[] pairs = StringUtils.split(syntax, SEMICOLON_SEPRATOR);
		for (String pair : pairs) {
			key = StringUtils.substringBefore(pair, EQUAL_SEPERATOR);
			value = StringUtils.substringAfter(pair, EQUAL_SEPERATOR);
			if (key == null) {
				key = BLANK_STRING;
			}
			if (value == null) {
				value = BLANK_STRING;
			}
			keyValuePairMap.put(key, value);
		}
		return keyValuePairMap;
	}

	private String preparePresentationSyntaxStr(final Map<String, String> deltaMap) {
		List<String> keyValues = new ArrayList<String>();
		for (Map.Entry<String, String> keyValuePair : deltaMap.entrySet()) {
			keyValues.add(String.format("%s%s%s", keyValuePair.getKey(), EQUAL_SEPERATOR, keyValuePair.getValue()));
		}
		if (!keyValues.isEmpty()) {
			return new StringBuilder(StringUtils.join(keyValues, SEMICOLON_SEPRATOR)).append(SEMICOLON_SEPRATOR).toString();
		}
		// Null rather than an empty string, which happens only when both inputs were blank.
		return null;
	}

	private boolean isKeyToBeIgnored(final String key) {
		boolean result = false;
		// Matching ignores case, so a configured "Width" also matches "width".
		for (String prop : PROPERTIES.stringPropertyNames()) {
			if (key.equalsIgnoreCase(prop)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public static void loadPropertyFile(){
		InputStream input = null;
		try{
			// The name is resolved against the working directory; a missing file raises
			// FileNotFoundException, which is caught below and only logged.
			input = new FileInputStream(new File(PROPERTIESCONFIG).getAbsoluteFile());
			if(input != null){
				// Calling this again adds to or overwrites keys already loaded, because
				// Properties.load never removes earlier entries.
				PROPERTIES.load(input);
				LOGGER.log(LogType.INFO, PROPERTIESCONFIG+" property loaded successfully");
			}
		}catch (IOException ex) {
			LOGGER.log(LogType.ERROR, PROPERTIESCONFIG+" could not property loaded successfully", ex);
		}
		finally{
			if(input != null){
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
