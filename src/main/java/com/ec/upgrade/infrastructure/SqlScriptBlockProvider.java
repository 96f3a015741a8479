/*
 * Splits a SQL script file into statement blocks at the "--~^UTDELIM^~--" marker. A missing or
 * unreadable file gives an empty list, and blocks that are only whitespace are dropped.
 */
package com.ec.upgrade.infrastructure;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SqlScriptBlockProvider {
	public List<String> getScriptBlocks(final String filePath) {
		final List<String> statments = new ArrayList<String>();
		Path path = Paths.get(filePath);

		if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return statments;

		String contents = read(filePath);

		if (!StringUtils.isBlank(contents)) {
			// For example, "A--~^UTDELIM^~--  --~^UTDELIM^~--B" yields "A" and "B". Kept blocks
			// are not trimmed, so surrounding newlines stay in them.
			String[] blocks = StringUtils.splitByWholeSeparator(contents, "--~^UTDELIM^~--");

			if (blocks != null && blocks.length > 0) {
				for (String block : blocks) {
					if (!StringUtils.isBlank(block)) statments.add(block);
				}

				return statments;
			}
		}

		return statments;
	}

	/**
	 * Decodes the whole file with the platform default charset and returns null when it is absent
	 * or cannot be read.
	 */
	private String read(final String filePath) {
		Path aPath = Paths.get(filePath);

		if (Files.exists(aPath, LinkOption.NOFOLLOW_LINKS)) {
			String content = null;

			try {
				content = new String(Files.readAllBytes(aPath), Charset.defaultCharset());
			} catch (IOException | SecurityException ex) {
				content = null;
			}

			return content;
		}

		return null;
	}
}
