/*
 * The text is walked by code point, so an emoticon stored as a surrogate pair counts as one
 * character.
 */
package com.elvalio.itelmobiledialer.ims.emoticons;

/**
 * Tells a message made only of emoticons, which the chat shows larger.
 */
public final class EmoticonChecker {

	/**
	 * True when the text has at least one emoticon and nothing else but white space. An emoticon
	 * is a pictographic code point (Unicode category "other symbol", as are all those the
	 * emoticon keyboard inserts), optionally followed by the emoji presentation selector U+FE0F.
	 */
	public static boolean isEmoticonOnly(String text) {
		if (text == null) {
			return false;
		}
		boolean found = false;
		for (int i = 0; i < text.length(); ) {
			int codePoint = text.codePointAt(i);
			i += Character.charCount(codePoint);
			if (Character.getType(codePoint) == Character.OTHER_SYMBOL) {
				found = true;
			} else if (codePoint != 0xFE0F && !Character.isWhitespace(codePoint)) {
				return false;
			}
		}
		// Example: two emoticons separated by a space give true. An empty string, only spaces, or
		// a lone U+FE0F give false, because found is never set.
		return found;
	}
}
