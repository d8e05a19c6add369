package com.apptimize;

	/**
	 * a configuration property is unknown or has a bad value
	 */
	public class ConfigException extends Exception
	{
		/**
		 * Checked, so callers of validateProperties and getLongProperty must handle it.
		 */
		public ConfigException(String message)
		{
			super(message);
		}
	}
