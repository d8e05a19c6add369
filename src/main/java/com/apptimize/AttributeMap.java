package com.apptimize;

import java.util.HashMap;
import java.util.Map;

	/**
	 * the attributes that a user must have, by target
	 */
	public class AttributeMap extends HashMap<AttributeTarget, Map<String, Object>>
	{
	}
