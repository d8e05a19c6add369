package com.apptimize;

	/**
	 * reports errors as warnings in the log
	 */
	public class ErrorReporter
	{
		private static final String LOG_TAG = ErrorReporter.class.getSimpleName();

		public void report(ErrorCode code)
		{
			// Written with w, so it appears whether or not verbose is set.
			ApptimizeLogger.w(LOG_TAG, "error reported: " + code);
		}
	}
