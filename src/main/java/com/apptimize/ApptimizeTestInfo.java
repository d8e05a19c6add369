/*
 * Reads a recorded run's test and variant names; ApptimizeTestVariant implements it.
 */
package com.apptimize;

	public interface ApptimizeTestInfo
	{
		String getTestName();

		String getVariantName();
	}
