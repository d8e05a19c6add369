package com.apptimize;

	/**
	 * a code-block test: the baseline, and one public method with no arguments per variant, named as the variant
	 */
	public interface ApptimizeTest
	{
		/**
		 * The tests expect this to run whenever no usable variant method runs.
		 */
		void baseline();
	}
