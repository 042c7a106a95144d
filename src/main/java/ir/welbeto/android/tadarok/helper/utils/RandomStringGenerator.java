package ir.welbeto.android.tadarok.helper.utils;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * Generates random strings of a fixed length from a given alphabet.
 */
public class RandomStringGenerator {
	private static final String ALLOWED_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String lowercaseAlphabet = ALLOWED_CHARACTERS.toLowerCase(Locale.ROOT);

	private final Random random;

	private final char[] alphabet;
	/**
	 * Reused by every call, so one instance must not be shared across threads.
	 */
	private final char[] buffer;

	/**
	 * Create an uppercase alphabetic string generator backed by a secure random source.
	 */
	public RandomStringGenerator(int length) {
		this(length, new SecureRandom());
	}

	/**
	 * Create an alphabetic string generator.
	 */
	public RandomStringGenerator(int length, Random random) {
		this(length, random, ALLOWED_CHARACTERS);
	}

	/**
	 * Create a string generator using the given alphabet.
	 */
	public RandomStringGenerator(int length, Random random, String alphabet) {
		if (length < 1) {
			throw new IllegalArgumentException();
		}

		// A length below 1 or an alphabet shorter than 2 throws IllegalArgumentException; a null
		// random throws NullPointerException.
		if (alphabet.length() < 2) {
			throw new IllegalArgumentException();
		}

		this.random = Objects.requireNonNull(random);
		this.alphabet = alphabet.toCharArray();
		this.buffer = new char[length];
	}

	public String generate() {
		for (int i = 0; i < buffer.length; ++i) {
			buffer[i] = this.alphabet[random.nextInt(this.alphabet.length)];
		}
		// The String copies the buffer, so later calls do not change strings already returned.
		return new String(buffer);
	}
}
