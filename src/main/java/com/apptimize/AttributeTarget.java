package com.apptimize;

	/**
	 * whose attributes they are
	 */
	public enum AttributeTarget
	{
		/**
		 * The attributes of each target are kept and matched separately.
		 */
		USER,
		DEVICE
	}
