package com.apptimize;

	/**
	 * the variant of a test that the user gets; its value is the variant name
	 */
	public class ApptimizeTestVariant extends ApptimizeVariable implements ApptimizeTestInfo
	{
		private final String testName;

		public ApptimizeTestVariant(String testName, String variantName)
		{
			// Kept as a non-empty String-typed variable, so getValue returns the variant name.
			super(String.class, variantName, false);
			this.testName = testName;
		}

		public String getTestName()
		{
			return testName;
		}

		public String getVariantName()
		{
			return (String) getValue();
		}
	}
