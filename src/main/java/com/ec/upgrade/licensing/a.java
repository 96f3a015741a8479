/*
 * Static wrappers around jBCrypt; the private constructor keeps the class from being instantiated.
 */
package com.ec.upgrade.licensing;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Salted one-way hash whose result embeds its salt (bcrypt, 60 characters): a() gives a fresh
 * salt, a(text, salt) the hash, b(text, hash) tells whether the hash was made from the text.
 */
final class a {

	private a() {
	}

	static String a() {
		return BCrypt.gensalt();
	}

	static String a(String text, String salt) {
		return BCrypt.hashpw(text, salt);
	}

	/**
	 * A malformed hash does not match any text.
	 */
	static boolean b(String text, String hash) {
		try {
			// Null text or hash gives false before checkpw is reached, and the catch turns a
			// library error on a bad hash into false.
			return text != null && hash != null && BCrypt.checkpw(text, hash);
		} catch (RuntimeException e) {
			return false;
		}
	}
}
