/*
 * Holds one user's state in memory: variables, the attribute conditions on mapped values,
 * per-target attributes, tests recorded as run and an optional run listener. getVariable checks a
 * name's condition against the current attributes on each read, so setting or clearing attributes
 * changes what a mapped value returns. setValue drops a name's condition, while setMappedValue
 * sets both. markRead records a test variant stored under a name and tells the listener. Attribute
 * and test-info getters hand back copies.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

	/**
	 * keeps the user's variables, test infos and attributes in memory
	 */
	public class DataStore
	{
		private final String userId;
		private final Map<String, ApptimizeVariable> variables = new HashMap<String, ApptimizeVariable>();
		// the attributes a user must have to get a mapped value, by its key
		private final Map<String, AttributeMap> conditions = new HashMap<String, AttributeMap>();
		private final Map<String, ApptimizeTestInfo> testInfos = new HashMap<String, ApptimizeTestInfo>();
		private final Map<AttributeTarget, Map<String, Object>> attributes = new HashMap<AttributeTarget, Map<String, Object>>();
		private Apptimize.OnExperimentRunListener listener;

		public DataStore(String userId)
		{
			this.userId = userId;
		}

		public String getUserId()
		{
			return userId;
		}

		/**
		 * the variable, or null when there is none or the user lacks the attributes it needs
		 */
		public ApptimizeVariable getVariable(String name)
		{
			AttributeMap condition = conditions.get(name);
			if (condition != null) {
				for (Map.Entry<AttributeTarget, Map<String, Object>> entry : condition.entrySet()) {
					// Each entry must match by key and value, so needed USER {plan=pro} fails
					// against {} or {plan=free} and passes against {plan=pro, age=30}; a target
					// with no attributes reads as an empty map, and an empty condition passes.
					if (!getAttributes(entry.getKey()).entrySet().containsAll(entry.getValue().entrySet())) {
						return null;
					}
				}
			}
			return variables.get(name);
		}

		public void setValue(String name, Object value)
		{
			// A plain value overrides a mapped one, so the old attribute condition must not keep
			// hiding it.
			conditions.remove(name);
			if (value instanceof String) {
				variables.put(name, new StringVariable((String) value));
			} else if (value instanceof ApptimizeVariable) {
				variables.put(name, (ApptimizeVariable) value);
			} else {
				// Other values keep their runtime class; setDouble's 2.5 arrives boxed, so its
				// type is Double.
				variables.put(name, new ApptimizeVariable(value.getClass(), value, false));
			}
		}

		public void setDouble(String name, double value)
		{
			setValue(name, value);
		}

		public void setDefaultDouble(String name, double value)
		{
			// Only fills a gap: an existing entry, set or mapped, is kept, and a new one is
			// flagged empty.
			if (!variables.containsKey(name)) {
				variables.put(name, new ApptimizeVariable(Double.class, value, true));
			}
		}

		public void deleteVariable(String name)
		{
			variables.remove(name);
			conditions.remove(name);
		}

		public void setMappedValue(String key, AttributeMap attributes, Map<String, Object> valueMap)
		{
			variables.put(key, new ApptimizeVariable(Map.class, valueMap, false));
			conditions.put(key, attributes);
		}

		/**
		 * a test variant read under this name is recorded and the listener hears of it
		 */
		public void markRead(String name)
		{
			ApptimizeVariable variable = variables.get(name);
			if (variable instanceof ApptimizeTestVariant) {
				ApptimizeTestVariant variant = (ApptimizeTestVariant) variable;
				// Keyed by test name, so firstRun is true only the first time any variant of that
				// test is read; a later read, even of another variant, gives false.
				boolean firstRun = testInfos.put(variant.getTestName(), variant) == null;
				if (listener != null) {
					listener.onExperimentRun(variant.getTestName(), variant.getVariantName(), firstRun);
				}
			}
		}

		public Map<String, ApptimizeTestInfo> getTestInfos()
		{
			return new HashMap<String, ApptimizeTestInfo>(testInfos);
		}

		public void setExperimentRunListener(Apptimize.OnExperimentRunListener listener)
		{
			this.listener = listener;
		}

		public void setAttribute(AttributeTarget target, String name, Object value)
		{
			setAttributes(target, Collections.singletonMap(name, value));
		}

		public void setAttributes(AttributeTarget target, Map<String, Object> map)
		{
			Map<String, Object> current = attributes.get(target);
			if (current == null) {
				current = new HashMap<String, Object>();
				attributes.put(target, current);
			}
			current.putAll(map);
		}

		public void clearAttributes(AttributeTarget target)
		{
			attributes.remove(target);
		}

		public Map<String, Object> getAttributes(AttributeTarget target)
		{
			Map<String, Object> current = attributes.get(target);
			return current == null ? new HashMap<String, Object>() : new HashMap<String, Object>(current);
		}
	}
