/*
 * Formats with an explicit locale, taking the pattern before it, and wraps text in double quotes.
 */
package com.apptimize;

import java.util.Locale;

	public class StringUtils
	{
		public static String format(String format, Locale locale, Object... args)
		{
			return String.format(locale, format, args);
		}

		/**
		 * the text in double quotes
		 */
		public static String quote(String text)
		{
			return "\"" + text + "\"";
		}
	}
