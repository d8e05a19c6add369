/*
 * Holds a dynamic variable's name, type, default and expected value in package-private fields,
 * which VariableKeys reads from within the package.
 */
package com.apptimize;

	/**
	 * a dynamic variable that the caller declares
	 */
	public class ApptimizeVar<T>
	{
		final String name;
		final Class<T> type;
		final T defaultValue;
		final String expectedValue;

		public ApptimizeVar(String name, Class<T> type, T defaultValue, String expectedValue)
		{
			this.name = name;
			this.type = type;
			this.defaultValue = defaultValue;
			this.expectedValue = expectedValue;
		}
	}
