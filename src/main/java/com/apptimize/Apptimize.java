package com.apptimize;

	public class Apptimize
	{
		/**
		 * hears each run of a test's variant
		 */
		public interface OnExperimentRunListener
		{
			/**
			 * firstRun is true only the first time a variant of this test is recorded in the
			 * store.
			 */
			void onExperimentRun(String testName, String variantName, boolean firstRun);
		}
	}
