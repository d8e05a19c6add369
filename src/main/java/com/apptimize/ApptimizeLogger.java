/*
 * Writes tagged log lines to standard error, each prefixed with its level letter; verbose lines
 * are dropped unless the shared verbose flag is set.
 */
package com.apptimize;

	/**
	 * writes log lines to standard error
	 */
	public class ApptimizeLogger
	{
		// verbose lines are written only while this is true
		public static boolean verbose;

		public static void v(String tag, String message)
		{
			if (verbose) {
				System.err.println("V/" + tag + ": " + message);
			}
		}

		public static void i(String tag, String message)
		{
			System.err.println("I/" + tag + ": " + message);
		}

		public static void w(String tag, String message)
		{
			System.err.println("W/" + tag + ": " + message);
		}

		public static void e(String tag, String message, Throwable thrown)
		{
			System.err.println("E/" + tag + ": " + message);
			// The stack trace also goes to standard error, after the message line; logException
			// routes through here.
			thrown.printStackTrace();
		}

		public static void logException(String tag, String message, Exception exception)
		{
			e(tag, message, exception);
		}
	}
