package com.brilevio.paperback.q;

import com.brilevio.paperback.R;

import java.util.Arrays;
import java.util.List;

/**
 * Language codes and resolving.
 */
public enum Language {

	ENGLISH,
	SPANISH,
	RUSSIAN,
	UKRAINIAN,
	JAPANESE;

	/**
	 * Position in this list is the language ID used by getCode, so 0 is "en" and 4 is "ja".
	 * Reordering or inserting entries changes which code every stored ID resolves to.
	 */
	private static final List<String> codes = Arrays.asList("en", "es", "ru", "uk", "ja");

	/**
	 * Retrieves the language's name resource ID for a given language code. Language codes are represented as: {@code en} = English, {@code es} = Spanish and so on.
	 *
	 * @param languageCode language code.
	 *
	 * @return the language's name resource ID from {@code strings} or throws an exception if not found.
	 */
	public static int getNameResId(String languageCode) {
		// Comparison is exact and case-sensitive, so "EN" throws; a null code throws
		// NullPointerException.
		if (languageCode.equals("en")) {
			return R.string.lang_en;
		} else if (languageCode.equals("es")) {
			return R.string.lang_es;
		} else if (languageCode.equals("uk")) {
			return R.string.lang_uk;
		} else if (languageCode.equals("ru")) {
			return R.string.lang_ru;
		} else if (languageCode.equals("ja")) {
			return R.string.lang_ja;
		} else {
			throw new IllegalArgumentException("No language with such id (" + languageCode + ").");
		}
	}

	/**
	 * Retrieves the language code based on a given language ID.
	 *
	 * @param languageId language ID from the languages.
	 *
	 * @return language code representing the language. Example: {@code en} = English, {@code es} = Spanish and so on.
	 */
	public static String getCode(int languageId) {
		// Only the upper bound is checked; a negative ID reaches codes.get and throws
		// IndexOutOfBoundsException instead of IllegalArgumentException.
		if (languageId >= codes.size()) {
			throw new IllegalArgumentException("No language with such id (" + languageId + ").");
		}

		return codes.get(languageId);
	}

	/**
	 * Checks if the given language code is supported.
	 *
	 * @param languageCode language code.
	 * @return true if supported, false otherwise.
	 */
	public static boolean isSupported(String languageCode) {
		return codes.contains(languageCode);
	}
}
