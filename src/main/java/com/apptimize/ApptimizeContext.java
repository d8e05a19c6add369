package com.apptimize;

	/**
	 * the caller's context, held by the resolver and given back
	 */
	public class ApptimizeContext
	{
	}
