package com.apptimize;

	/**
	 * reads what a dynamic variable was declared with
	 */
	class VariableKeys
	{
		/**
		 * These give package access to the ApptimizeVar fields, which have no public getters.
		 */
		static String getKey(ApptimizeVar<?> var)
		{
			return var.name;
		}

		static Class<?> getType(ApptimizeVar<?> var)
		{
			return var.type;
		}

		static <T> T getDefault(ApptimizeVar<T> var)
		{
			return var.defaultValue;
		}

		static String getExpectedValue(ApptimizeVar<?> var)
		{
			return var.expectedValue;
		}
	}
