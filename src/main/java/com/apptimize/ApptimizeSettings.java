/*
 * Holds a static debug flag and gives each settings object its own error reporter.
 */
package com.apptimize;

	public class ApptimizeSettings
	{
		public static boolean debug;

		private final ErrorReporter errorReporter = new ErrorReporter();

		public ErrorReporter getErrorReporter()
		{
			return errorReporter;
		}
	}
