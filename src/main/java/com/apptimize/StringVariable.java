/*
 * Stores a string as a non-empty String-typed variable, read back by cast.
 */
package com.apptimize;

	public class StringVariable extends ApptimizeVariable
	{
		public StringVariable(String value)
		{
			super(String.class, value, false);
		}

		public String getStringValue()
		{
			return (String) getValue();
		}
	}
