/*
 * Splits text into tokens at any of a configurable set of separator characters, with a comma as
 * the default, for a MultiAutoCompleteTextView. findTokenStart and findTokenEnd bound the token
 * around the cursor, and terminateToken appends a separator plus a space to finished text.
 */
package org.belrito.iris.customviews;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;

public class CharacterTokenizer implements MultiAutoCompleteTextView.Tokenizer {
	ArrayList<Character> splitChar;

	CharacterTokenizer() {
		this.splitChar = new ArrayList<Character>(1);
		splitChar.add(',');
	}

	CharacterTokenizer(char[] splitChar) {
		this.splitChar = new ArrayList<Character>(splitChar.length);
		for (char c : splitChar) {
			this.splitChar.add(c);
		}
	}

	CharacterTokenizer(char splitChar) {
		this.splitChar = new ArrayList<Character>(1);
		this.splitChar.add(splitChar);
	}

	public int findTokenStart(CharSequence text, int cursor) {
		int i = cursor;

		// Walks back to just after the nearest separator; for "a, bo" with cursor 5 this stops at
		// 2, and skipping the space then gives 3.
		while (i > 0 && !splitChar.contains(text.charAt(i - 1))) {
			i--;
		}

		while (i < cursor && text.charAt(i) == ' ') {
			i++;
		}

		return i;
	}

	public int findTokenEnd(CharSequence text, int cursor) {
		int i = cursor;
		int len = text.length();

		// Returns the index of the first separator at or after the cursor, or the text length if
		// there is none.
		while (i < len) {
			if (splitChar.contains(text.charAt(i))) {
				return i;
			} else {
				i++;
			}
		}

		return len;
	}

	public CharSequence terminateToken(CharSequence text) {
		int i = text.length();

		while (i > 0 && text.charAt(i - 1) == ' ') {
			i--;
		}

		// Trailing spaces are skipped only for this check, so "a, " is returned unchanged.
		if (i > 0 && splitChar.contains(text.charAt(i - 1))) {
			return text;
		} else {
			String ch = "";
			// A leading space separator is never used as the terminator; the second separator is
			// used instead.
			if (splitChar.size() > 1 && splitChar.get(0) == ' ') {
				ch = splitChar.get(1) + " ";
			} else {
				ch = splitChar.get(0) + " ";
			}
			// Span copying keeps any styling on the returned text.
			if (text instanceof Spanned) {
				SpannableString sp = new SpannableString(text + ch);
				TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
				return sp;
			} else {
				return text + ch;
			}
		}
	}
}
