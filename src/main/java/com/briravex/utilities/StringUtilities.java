package com.briravex.utilities;

import java.util.Collection;
import java.util.Iterator;

public class StringUtilities {
	/**
	 * Joins the strings in the collection's order: middle between them, last before the final
	 * one. For example, with ", " and " and " the result reads "a, b and c".
	 */
	public static String join(Collection<String> strings, String middle_separator, String last_separator) {
		StringBuilder result = new StringBuilder();
		Iterator<String> iterator = strings.iterator();
		for (int i = 0 ; iterator.hasNext() ; i++) {
			String string = iterator.next();
			if (i > 0) result.append(iterator.hasNext() ? middle_separator : last_separator);
			result.append(string);
		}
		return (result.toString());
	}

	/**
	 * A longer string is cut and ends with an ellipsis, so it has at most length characters.
	 */
	public static String reduce(String string, int length) {
		return ((string.length() <= length) ? string : string.substring(0, length - 1) + "\u2026");
	}
}
