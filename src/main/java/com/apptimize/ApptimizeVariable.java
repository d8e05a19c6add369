package com.apptimize;

	/**
	 * a variable as the data store holds it
	 */
	public class ApptimizeVariable
	{
		private final Class<?> type;
		private final Object value;
		/**
		 * A default-only value, as from setDefaultDouble; the tests expect it to lose to the
		 * caller's declared default.
		 */
		private final boolean empty;

		public ApptimizeVariable(Class<?> type, Object value, boolean empty)
		{
			this.type = type;
			this.value = value;
			this.empty = empty;
		}

		public Class<?> getType()
		{
			return type;
		}

		public Object getValue()
		{
			return value;
		}

		/**
		 * true when it holds no value of its own, only a default
		 */
		public boolean isEmpty()
		{
			return empty;
		}
	}
