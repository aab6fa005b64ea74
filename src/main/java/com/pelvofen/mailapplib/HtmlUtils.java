package com.pelvofen.mailapplib;

import java.util.regex.Pattern;

public class HtmlUtils {
	private static final Pattern HTML_TAG = Pattern.compile(
			"<\\s*/?\\s*(html|head|body|div|p|br|span|table|tr|td|font|a|b|i|img|ul|ol|li|h[1-6])\\b[^>]*>",
			Pattern.CASE_INSENSITIVE);

	/*
	 * true if the text contains HTML tags, false for plain text or null
	 */
	public static boolean isHtml(String text) {
		return text != null && HTML_TAG.matcher(text).find();
	}
}
