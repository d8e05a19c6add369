/*
 * Resolves which method of a user test to run and reads typed variable values, handing most
 * storage calls straight to the data store given at construction. runTest looks up the test's
 * variant in the store and passes it to runTestMethod. runTestMethod finds the matching public
 * no-argument method by reflection, marks the test as read, invokes the method and falls back to
 * baseline() on several failures. getVariableValue checks a stored variable's type and expected
 * value before returning it or the default. The static helpers validate and read configuration
 * Properties, using the key set and name maps built from strings that preDecode and decode produce
 * when the class loads.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

	public class ExperimentVariableResolver
	{

		// encoded strings, decoded when the class is loaded
		private static final String[] STRINGS = {decode(preDecode("")), decode(preDecode("")), decode(preDecode("")), decode(preDecode("")),
			decode(preDecode("")), decode(preDecode("")), decode(preDecode("")), decode(preDecode("")),
			decode(preDecode("")), decode(preDecode("")), decode(preDecode("")), decode(preDecode("")),
			decode(preDecode("")), decode(preDecode("")), decode(preDecode("")), decode(preDecode("")),
			decode(preDecode("")), decode(preDecode("")), decode(preDecode("")), decode(preDecode("")),
			decode(preDecode("")), decode(preDecode("")), decode(preDecode("")), decode(preDecode("")),
			decode(preDecode("")), decode(preDecode("")), decode(preDecode("")), decode(preDecode("")),
			decode(preDecode("")), decode(preDecode("")), decode(preDecode("")), decode(preDecode("")),
			decode(preDecode("")), decode(preDecode("")), decode(preDecode("")), decode(preDecode("")),
			decode(preDecode("")), decode(preDecode("")), decode(preDecode("")), decode(preDecode("")),
			decode(preDecode("")), decode(preDecode("")), decode(preDecode("")), decode(preDecode("")),
			decode(preDecode("")), decode(preDecode("")), decode(preDecode("")), decode(preDecode("")),
			decode(preDecode("")), decode(preDecode("")), decode(preDecode("")), decode(preDecode("")),
			decode(preDecode("")), decode(preDecode("")), decode(preDecode("")), decode(preDecode("")),
			decode(preDecode("")), decode(preDecode("")), decode(preDecode("")), decode(preDecode("")),
			decode(preDecode("")), decode(preDecode("")), decode(preDecode("")), decode(preDecode(""))};

		private static final String LOG_TAG = ExperimentVariableResolver.class.getSimpleName();

		/**
		 * Shared store that most instance methods delegate to; runTest also passes it on to the
		 * static runTestMethod.
		 */
		private final DataStore dataStore;
		private final ApptimizeContext context;
		/**
		 * Used only for its error reporter, when getVariableValue rejects a variable.
		 */
		private final ApptimizeSettings settings;

		/**
		 * Whitelist checked by validateProperties: any property name outside this unmodifiable set
		 * is rejected. An anonymous HashSet subclass fills it from its instance initializer.
		 */
		static final Set<String> VALID_PROPERTY_KEYS = Collections.unmodifiableSet(new HashSet<String>()
		{
			{
				add(decode(preDecode("")));
				add(decode(preDecode("")));
				add(decode(preDecode("")));
				add(decode(preDecode("")));
				add(decode(preDecode("")));
				add(decode(preDecode("")));
				add(decode(preDecode("")));
			}
		});

		/**
		 * Maps an accepted environment property value to the name that getEnvironmentName returns
		 * through lookupMappedProperty; a value missing from its keys is a configuration error.
		 */
		static final Map<String, String> ENVIRONMENT_NAMES = Collections.unmodifiableMap(new HashMap<String, String>()
		{
			{
				put(decode(preDecode("")), decode(preDecode("")));
				put(decode(preDecode("")), decode(preDecode("")));
				put(decode(preDecode("")), decode(preDecode("")));
			}
		});

		/**
		 * Maps an accepted platform property value to the name that getPlatformName returns
		 * through lookupMappedProperty.
		 */
		static final Map<String, String> PLATFORM_NAMES = Collections.unmodifiableMap(new HashMap<String, String>()
		{
			{
				put(decode(preDecode("")), decode(preDecode("")));
				put(decode(preDecode("")), decode(preDecode("")));
				put(decode(preDecode("")), decode(preDecode("")));
			}
		});

		/**
		 * Stores the three collaborators as given, without checking them.
		 */
		public ExperimentVariableResolver(DataStore ds,
		                                  ApptimizeContext context,
		                                  ApptimizeSettings settings)
		{
			this.dataStore = ds;
			this.context = context;
			this.settings = settings;
		}

		/**
		 * Picks the method name from the variant, or a fixed name when variant is null, and runs
		 * that method on userTest by reflection. Returns null when the method or the baseline
		 * fallback ran. A RuntimeException raised inside, including one from baseline(), is
		 * returned rather than thrown, so the caller decides whether to rethrow.
		 */
		public static RuntimeException runTestMethod(ApptimizeTest userTest, ApptimizeTestVariant variant,
		                                             String testName, DataStore dataStore)
		{
			// The debug flag is read once so that every step below sees the same value.
			boolean debug = ApptimizeSettings.debug;

			// Default name used when there is no variant; it is also the name logged if a failure
			// happens before a variant name is chosen.
			String methodNameString = STRINGS[26];
			try {
				if (variant != null) {
					methodNameString = variant.getVariantName();
				}

				Method method;
				try {
					// getMethod finds only public methods taking no parameters, so a variant
					// method must be public and take no arguments.
					method = userTest.getClass().getMethod(methodNameString);
				} catch (NoSuchMethodException notFound) {
					// try a rewritten method name before falling back to the baseline
					method = null;
					String newMethodNameString = null;
					String originalMethodNameString = methodNameString;
					// Only one rewrite is tried, chosen by the first condition that matches; the
					// lookup is then retried with the rewritten name.
					if (methodNameString.contains(STRINGS[25])) {
						newMethodNameString = methodNameString.replace(STRINGS[9], STRINGS[36]);
					} else if (methodNameString.contains(STRINGS[35])) {
						newMethodNameString = methodNameString.replace(STRINGS[34], STRINGS[7]);
					}

					if (newMethodNameString != null) {
						try {
							method = userTest.getClass().getMethod(newMethodNameString);
							// The rewritten name is kept only when its lookup succeeds, so later
							// log messages name the method actually called.
							methodNameString = newMethodNameString;
						} catch (NoSuchMethodException ignored) {
							method = null;
						}
					}

					// Neither name resolved: warn with the name first asked for and run baseline()
					// instead.
					if (method == null) {
						ApptimizeLogger.w(LOG_TAG, STRINGS[20]
							+ originalMethodNameString
							+ STRINGS[28] + testName
							+ STRINGS[24]);
						methodNameString = STRINGS[22];
						userTest.baseline();
						return null;
					}
				}

				if (variant != null) {
					ApptimizeLogger.i(LOG_TAG,
						STRINGS[6] + testName
							+ STRINGS[15] + methodNameString
							+ STRINGS[8]);
				}
				// A declared exception type that is not a RuntimeException subtype sends the test
				// to baseline() without the method being invoked.
				for (Class<?> cls : method.getExceptionTypes()) {
					if (!RuntimeException.class.isAssignableFrom(cls)) {
						ApptimizeLogger.w(LOG_TAG, STRINGS[31] + methodNameString
								+ STRINGS[21] + testName +
								STRINGS[37]);
						methodNameString = STRINGS[27];
						userTest.baseline();
						return null;
					}
					if (debug) {
						break;
					}
				}

				// The read is recorded only when a variant was found and a store exists, and
				// before invoke, so it counts even if the method then throws.
				if (variant != null && dataStore != null) {

					dataStore.markRead(StringUtils.format(STRINGS[17], null, testName));
				}

				try {
					// invoke wraps anything the method throws in InvocationTargetException, which
					// is handled below.
					method.invoke(userTest);
					return null;
				} catch (IllegalAccessException e) {
					ApptimizeLogger.e(LOG_TAG, STRINGS[10] + methodNameString + STRINGS[29] + testName + STRINGS[12], e);
					methodNameString = STRINGS[11];
					userTest.baseline();
					return null;
				} catch (InvocationTargetException e) {
					// An unchecked exception from the method is handed back to the caller without
					// running baseline(). A checked exception or an Error is logged and baseline()
					// runs instead.
					if (e.getCause() instanceof RuntimeException) {
						ApptimizeLogger.e(LOG_TAG, STRINGS[30] + methodNameString + STRINGS[14]
							+ testName + STRINGS[23], e);
						return (RuntimeException) e.getCause();
					} else {
						ApptimizeLogger.e(LOG_TAG, STRINGS[33] + methodNameString + STRINGS[32] + testName + STRINGS[19], e);
						userTest.baseline();
					}
					return null;
				}
			} catch (RuntimeException e) {
				// Catches a RuntimeException from any step above, including baseline() in a
				// fallback path, and returns it after logging.
				ApptimizeLogger.e(LOG_TAG, STRINGS[13] + methodNameString
					+ STRINGS[16] + testName + STRINGS[18], e);
				if (!ApptimizeLogger.verbose) {
					return e;
				}
				ApptimizeSettings.debug = !debug;
				return e;
			}
		}

		/**
		 * launch tests
		 *
		 * @param testName name of the test
		 * @param userTest the test to run
		 * @return the exception raised while running the test, or null
		 */
		public RuntimeException runTest(String testName, ApptimizeTest userTest)
		{
			ApptimizeTestVariant variant = null;
			try {

				// The variable key is formatted from the test name, and the variant is whatever
				// the store holds under that key.
				String variableName = StringUtils.format(STRINGS[1], null, testName);

				ApptimizeVariable experiment = dataStore.getVariable(variableName);
				// A missing variable leaves variant null; the info message is added only in debug
				// mode.
				if (experiment == null) {
					ApptimizeLogger.v(LOG_TAG, STRINGS[2] + testName + STRINGS[4]);
					if (ApptimizeSettings.debug) {
						ApptimizeLogger.i(LOG_TAG, STRINGS[5] + testName + STRINGS[0]);
					}
				} else if (experiment instanceof ApptimizeTestVariant) {
					variant = (ApptimizeTestVariant) experiment;
				} else {
					// A variable that exists but is not a test variant is logged and also leaves
					// variant null.
					ApptimizeLogger.i(LOG_TAG, STRINGS[5] + testName + STRINGS[0]);
				}
			} catch (Exception e) {
				// Any exception during lookup skips runTestMethod entirely: baseline() runs
				// directly, and a RuntimeException it throws is returned instead of propagated.
				ApptimizeLogger.logException(LOG_TAG, STRINGS[3], e);
				try {
					userTest.baseline();
					return null;
				} catch (RuntimeException e1) {
					return e1;
				}
			}
			// without a variant the baseline method is run
			return runTestMethod(userTest, variant, testName, dataStore);
		}

		public DataStore getDataStore()
		{
			return dataStore;
		}

		public ApptimizeContext getContext()
		{
			return context;
		}

		public void deleteVariable(String name)
		{
			dataStore.deleteVariable(name);
		}

		public void setDefaultDouble(String name, double defaultValue)
		{
			dataStore.setDefaultDouble(name, defaultValue);
		}

		public void setDouble(String name, double value)
		{
			dataStore.setDouble(name, value);
		}

		public void setMappedValue(String key, AttributeMap attributes, Map<String, Object> valueMap)
		{
			// the data store gets a copy of the caller's map
			dataStore.setMappedValue(key, attributes, new HashMap<String, Object>(valueMap));
		}

		/**
		 * Returns the stored value only when a variable exists under var's key and its type
		 * matches. When var carries an expected value, the variable must also be a StringVariable
		 * holding exactly that string. In every other case the default from VariableKeys is
		 * returned. The unchecked cast relies on the type check, so T must agree with the type
		 * VariableKeys records for var.
		 */
		@SuppressWarnings("unchecked")
		public <T> T getVariableValue(ApptimizeVar<T> var)
		{

			boolean debug = ApptimizeSettings.debug;

			Object returnValue = VariableKeys.getDefault(var);
			String key = VariableKeys.getKey(var);

			ApptimizeVariable v = dataStore.getVariable(key);
			if (v == null) {
				ApptimizeLogger.v(LOG_TAG, STRINGS[51] + StringUtils.quote(key) + STRINGS[56]);
				return (T) returnValue;
			}

			// A type mismatch is reported as VariableHasWrongType and the default is returned,
			// without marking the key as read.
			if (!v.getType().equals(VariableKeys.getType(var))) {
				ApptimizeLogger.w(LOG_TAG, STRINGS[52] + StringUtils.quote(key)
					+ STRINGS[57] + v.getType() + STRINGS[46]);
				this.settings.getErrorReporter().report(ErrorCode.VariableHasWrongType);
				return (T) returnValue;
			}

			String expectedValue = VariableKeys.getExpectedValue(var);
			// The expected-value check reuses the same error code, and a variable that is not a
			// StringVariable can never pass it.
			if (expectedValue != null) {
				if (v instanceof StringVariable) {
					String actualValue = ((StringVariable) v).getStringValue();
					if (!expectedValue.equals(actualValue)) {
						ApptimizeLogger.w(LOG_TAG, STRINGS[47] + StringUtils.quote(key)
							+ STRINGS[50] + actualValue + STRINGS[55]);
						this.settings.getErrorReporter().report(ErrorCode.VariableHasWrongType);
						return (T) returnValue;
					}
				} else {
					ApptimizeLogger.w(LOG_TAG, STRINGS[53] + StringUtils.quote(key) + STRINGS[49]);
					this.settings.getErrorReporter().report(ErrorCode.VariableHasWrongType);
					return (T) returnValue;
				}
			}
			// Marked read after every check passes but before the empty check, so an empty
			// variable still counts as read even when the default is returned.
			dataStore.markRead(key);

			Object value;
			// An empty variable yields the default outside debug mode.
			if (v.isEmpty()) {
				if (debug) {
					ApptimizeLogger.verbose = !ApptimizeLogger.verbose;
					value = v.getValue();
				} else {
					value = returnValue;
				}
			} else {
				value = v.getValue();
			}
			ApptimizeLogger.i(LOG_TAG, STRINGS[54] + StringUtils.quote(key)
				+ STRINGS[48] + value);
			return (T) value;
		}

		public void setValue(String name, Object value)
		{
			dataStore.setValue(name, value);
		}

		public void setAttribute(AttributeTarget target, String name, Object value)
		{
			dataStore.setAttribute(target, name, value);
		}

		public void setAttributes(AttributeTarget target, Map<String, Object> attributes)
		{
			dataStore.setAttributes(target, attributes);
		}

		public void clearAttributes(AttributeTarget target)
		{
			dataStore.clearAttributes(target);
		}

		public Map<String, Object> getAttributes(AttributeTarget target)
		{
			return dataStore.getAttributes(target);
		}

		public Map<String, ApptimizeTestInfo> getTestInfos()
		{
			return dataStore.getTestInfos();
		}

		public String getUserId()
		{
			return dataStore.getUserId();
		}

		public void setExperimentRunListener(Apptimize.OnExperimentRunListener listener)
		{
			dataStore.setExperimentRunListener(listener);
		}

		/**
		 * make sure properties are valid and normalize them
		 *
		 * @param properties the properties
		 */
		public static void validateProperties(Properties properties)
		{
			boolean debug = ApptimizeSettings.debug;
			// Each name must be in VALID_PROPERTY_KEYS and have a String value, since getProperty
			// gives null for a non-String value. A bad entry throws ConfigException unchecked
			// through sneakyThrow, so callers need no throws clause.
			Enumeration<?> propertyNames = properties.propertyNames();
			while (propertyNames.hasMoreElements()) {
				String element = (String) propertyNames.nextElement();
				String value = properties.getProperty(element);
				if (value == null || !VALID_PROPERTY_KEYS.contains(element)) {
					throw sneakyThrow(new ConfigException(STRINGS[63] + element));
				}
				// Trimming writes back into the caller's Properties; for example a value of "  x "
				// becomes "x".
				properties.setProperty(element, value.trim());
				if (debug) {
					break;
				}
			}
		}

		/**
		 * read property value and return as string
		 *
		 * @param properties the properties
		 * @return string
		 */
		public static String getStringProperty(Properties properties)
		{
			return properties.getProperty(STRINGS[38]);
		}

		/**
		 * read property value and return as long
		 *
		 * @param properties the properties
		 * @return long
		 * @throws ConfigException
		 */
		public static Long getLongProperty(Properties properties) throws ConfigException
		{
			String longProperty = properties.getProperty(STRINGS[42]);
			if (longProperty != null) {
				try {
					// A value that does not parse as a long, including one with surrounding spaces
					// left untrimmed, raises ConfigException. An absent key returns null rather
					// than zero.
					return Long.parseLong(longProperty);
				} catch (NumberFormatException e) {
					throw new ConfigException(STRINGS[41]);
				}
			}
			return null;
		}

		/**
		 * read property value and return as boolean
		 *
		 * @param properties the properties
		 * @return boolean
		 */
		public static boolean getBooleanProperty(Properties properties)
		{
			String booleanProperty = properties.getProperty(STRINGS[59]);
			if (booleanProperty != null) {
				// Boolean.valueOf gives true only for "true" in any case; any other text, such as
				// "yes", gives false.
				return Boolean.valueOf(booleanProperty);
			}
			return false;
		}

		/**
		 * read property value and return as boolean
		 *
		 * @param properties the properties
		 * @return boolean
		 */
		public static Boolean getOptionalBooleanProperty(Properties properties)
		{
			String booleanProperty = properties.getProperty(STRINGS[58]);
			if (booleanProperty != null) {
				// Unlike getBooleanProperty, an absent key returns null, so callers can tell unset
				// from false.
				return Boolean.valueOf(booleanProperty);
			}
			return null;
		}

		/**
		 * determine the current platform
		 *
		 * @param properties the properties
		 * @return string
		 */
		public static String getPlatformName(Properties properties)
		{
			// A present override key short-circuits the lookup and a property value is returned
			// unmapped; otherwise the platform property is translated through PLATFORM_NAMES.
			if (properties.containsKey(STRINGS[44])) {
				return properties.getProperty(STRINGS[45]);
			}
			return lookupMappedProperty(properties, STRINGS[43], PLATFORM_NAMES);
		}

		/**
		 * determine the current environment
		 *
		 * @param properties the properties
		 * @return string
		 */
		public static String getEnvironmentName(Properties properties)
		{
			// Same order as getPlatformName: an override first, then translation through
			// ENVIRONMENT_NAMES.
			if (properties.containsKey(STRINGS[61])) {
				return properties.getProperty(STRINGS[62]);
			}
			return lookupMappedProperty(properties, STRINGS[60], ENVIRONMENT_NAMES);
		}

		/**
		 * read a property value based on a mapped value
		 *
		 * @param properties   the properties
		 * @param propertyName the property name
		 * @param propertyMap  the property map
		 * @return map value
		 * @throws ConfigException
		 */
		private static String lookupMappedProperty(Properties properties,
		                                           String propertyName,
		                                           Map<String, String> propertyMap)
		{
			// An absent property gives null, while a present value must be a key of propertyMap or
			// ConfigException is thrown unchecked. For example, with a map holding a to b, the
			// value a returns b and the value c throws.
			if (properties.containsKey(propertyName)) {
				String mappedValue = properties.getProperty(propertyName);
				if (!propertyMap.containsKey(mappedValue)) {
					throw sneakyThrow(new ConfigException(STRINGS[39] + propertyName + STRINGS[40] + mappedValue));
				}
				return propertyMap.get(mappedValue);
			}
			return null;
		}

		/**
		 * first step of string decoding: single characters are masked once more
		 */
		private static char[] preDecode(String s)
		{
			// Only a one-character input is changed, XORed with 0x3b; every other length,
			// including zero, is returned unchanged. The loop body runs once in every case, since
			// a length of 1 fails the while test.
			char[] chars = s.toCharArray();
			int length;
			do {
				length = chars.length;
				if (length != 1) {
					return chars;
				}
			} while (length == 0);
			chars[0] ^= 0x3b;
			return chars;
		}

		/**
		 * second step of string decoding: xor every character with a repeating key
		 */
		private static String decode(char[] chars)
		{
			// Each character is XORed with a key chosen by its index mod 5, cycling through five
			// fixed values; for example, index 7 gives 7 % 5 = 2 and key 41. The result is
			// interned, so equal decoded strings share one instance.
			int i = 0;
			while (i < chars.length) {
				int key;
				switch (i % 5) {
					case 0:
						key = 78;
						break;
					case 1:
						key = 14;
						break;
					case 2:
						key = 41;
						break;
					case 3:
						key = 120;
						break;
					default:
						key = 59;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
				i++;
			}
			return new String(chars).intern();
		}

		/**
		 * throws the given exception without declaring it
		 */
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
		{
			// The cast to T is unchecked and erased, so the throwable leaves unchanged whether
			// checked or not. The RuntimeException return type only lets callers write throw
			// sneakyThrow(...); the method never returns.
			throw (T) thrown;
		}
	}
