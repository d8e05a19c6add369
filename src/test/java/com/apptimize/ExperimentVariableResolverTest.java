/*
 * Exercises ExperimentVariableResolver over a fresh DataStore per test: reading and validating
 * properties, code-block runs with fallback to baseline, and variables with defaults, type
 * mismatch and expected values. It also covers mapped values that depend on user attributes.
 * RecordingTest logs which methods ran, so each case compares the order of runs.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

	public class ExperimentVariableResolverTest
	{
		// every hidden literal of the resolver is blank, so tests and properties are looked up under ""
		private static final String HIDDEN = "";

		/**
		 * Rebuilt before every test by setUp, so no stored variable, attribute or run record
		 * carries between tests.
		 */
		private DataStore dataStore;
		private ExperimentVariableResolver resolver;

		/**
		 * a caller's test object that records what ran
		 */
		public static class RecordingTest implements ApptimizeTest
		{
			final List<String> ran = new ArrayList<String>();
			/**
			 * One shared instance, so assertSame can prove the resolver hands back the very
			 * exception thrown.
			 */
			static final RuntimeException FAILURE = new IllegalStateException("variant failed");

			public void baseline()
			{
				ran.add("baseline");
			}

			public void blue()
			{
				ran.add("blue");
			}

			/**
			 * Declares a checked exception; the fallback test expects the baseline to run instead
			 * of this method.
			 */
			public void checked() throws Exception
			{
				ran.add("checked");
			}

			public void failing()
			{
				throw FAILURE;
			}

			public void broken()
			{
				// An Error rather than an Exception; the tests expect the baseline to run in its
				// place.
				throw new AssertionError("variant broke");
			}
		}

		@Before
		public void setUp()
		{
			dataStore = new DataStore("user-1");
			resolver = new ExperimentVariableResolver(dataStore, new ApptimizeContext(), new ApptimizeSettings());
		}

		@Test
		public void propertiesAreValidatedTrimmedAndRead() throws ConfigException
		{
			Properties properties = new Properties();
			// Padded with spaces to show the getters trim: all four read the same property and
			// return 12.
			properties.setProperty(HIDDEN, " 12 ");
			ExperimentVariableResolver.validateProperties(properties);
			assertEquals("12", ExperimentVariableResolver.getStringProperty(properties));
			assertEquals(Long.valueOf(12), ExperimentVariableResolver.getLongProperty(properties));
			assertEquals("12", ExperimentVariableResolver.getPlatformName(properties));
			assertEquals("12", ExperimentVariableResolver.getEnvironmentName(properties));
		}

		@Test
		public void badOrMissingPropertiesAreRefusedOrAbsent() throws ConfigException
		{
			Properties unknown = new Properties();
			unknown.setProperty("color", "red");
			try {
				ExperimentVariableResolver.validateProperties(unknown);
				fail("unknown property accepted");
			} catch (Exception e) {
				assertTrue(e instanceof ConfigException);
			}
			Properties notNumber = new Properties();
			// Present but not a number, so the long reader must throw rather than return null.
			notNumber.setProperty(HIDDEN, "twelve");
			try {
				ExperimentVariableResolver.getLongProperty(notNumber);
				fail("no number read as long");
			} catch (ConfigException expected) {
			}
			Properties none = new Properties();
			// With nothing set, the long and optional boolean readers give null and the plain
			// boolean reader gives false.
			assertNull(ExperimentVariableResolver.getLongProperty(none));
			assertNull(ExperimentVariableResolver.getOptionalBooleanProperty(none));
			assertFalse(ExperimentVariableResolver.getBooleanProperty(none));
		}

		@Test
		public void runTestRunsBaselineThenStoredVariant()
		{
			final List<String> heard = new ArrayList<String>();
			resolver.setExperimentRunListener(new Apptimize.OnExperimentRunListener()
			{
				public void onExperimentRun(String testName, String variantName, boolean firstRun)
				{
					heard.add(testName + "/" + variantName + "/" + firstRun);
				}
			});
			RecordingTest test = new RecordingTest();
			// No variant stored yet, so the baseline runs, null comes back and the listener hears
			// nothing.
			assertNull(resolver.runTest("colors", test));
			resolver.setValue(HIDDEN, new ApptimizeTestVariant("colors", "blue"));
			assertNull(resolver.runTest("colors", test));
			// The same variant twice: firstRun is true on the first run and false on the second,
			// as the test is already recorded.
			assertNull(resolver.runTest("colors", test));
			assertEquals(Arrays.asList("baseline", "blue", "blue"), test.ran);
			assertEquals(Arrays.asList("colors/blue/true", "colors/blue/false"), heard);
			assertEquals("blue", resolver.getTestInfos().get("colors").getVariantName());
			assertEquals("user-1", resolver.getUserId());
		}

		@Test
		public void runTestFallsBackToBaselineOrReturnsFailure()
		{
			RecordingTest test = new RecordingTest();
			// RecordingTest has no green method, so the baseline runs.
			resolver.setValue(HIDDEN, new ApptimizeTestVariant("colors", "green"));
			assertNull(resolver.runTest("colors", test));
			resolver.setValue(HIDDEN, new ApptimizeTestVariant("colors", "checked"));
			assertNull(resolver.runTest("colors", test));
			resolver.setValue(HIDDEN, new ApptimizeTestVariant("colors", "broken"));
			assertNull(resolver.runTest("colors", test));
			// Neither checked nor broken recorded itself; all three runs fell back to baseline.
			assertEquals(Arrays.asList("baseline", "baseline", "baseline"), test.ran);
			resolver.setValue(HIDDEN, new ApptimizeTestVariant("colors", "failing"));
			// An exception thrown by the variant method comes back as the return value instead of
			// propagating.
			assertSame(RecordingTest.FAILURE, resolver.runTest("colors", test));
		}

		@Test
		public void variableIsReadBackThenDeleted()
		{
			ApptimizeVar<Double> price = new ApptimizeVar<Double>("price", Double.class, 1.0, null);
			resolver.setDouble("price", 2.5);
			assertEquals(Double.valueOf(2.5), resolver.getVariableValue(price));
			// Deleting removes the stored 2.5, so the read falls back to the declared default.
			resolver.deleteVariable("price");
			assertEquals(Double.valueOf(1.0), resolver.getVariableValue(price));
		}

		@Test
		public void variableFallsBackToDefault()
		{
			assertEquals(Double.valueOf(1.0), resolver.getVariableValue(new ApptimizeVar<Double>("missing", Double.class, 1.0, null)));

			resolver.setValue("label", "text");
			PrintStream err = System.err;
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			// Captures standard error, where ErrorReporter's warning lands through
			// ApptimizeLogger.w.
			System.setErr(new PrintStream(log, true));
			try {
				assertEquals(Double.valueOf(1.0), resolver.getVariableValue(new ApptimizeVar<Double>("label", Double.class, 1.0, null)));
			} finally {
				// Restored in finally, so a failed assertion does not leave standard error
				// redirected for later tests.
				System.setErr(err);
			}
			assertTrue(log.toString().contains(ErrorCode.VariableHasWrongType.name()));

			ApptimizeVar<String> mode = new ApptimizeVar<String>("mode", String.class, "off", "on");
			resolver.setValue("mode", "on");
			assertEquals("on", resolver.getVariableValue(mode));
			// Any value but the expected on yields the default off, even though a value is stored.
			resolver.setValue("mode", "auto");
			assertEquals("off", resolver.getVariableValue(mode));

			ApptimizeVar<Double> rate = new ApptimizeVar<Double>("rate", Double.class, 3.0, null);
			// On an absent name this stores 9.0 flagged empty, yet the read gives the declared
			// 3.0; the second call below is ignored because rate already exists.
			resolver.setDefaultDouble("rate", 9.0);
			assertEquals(Double.valueOf(3.0), resolver.getVariableValue(rate));
			resolver.setDouble("rate", 4.0);
			resolver.setDefaultDouble("rate", 9.0);
			assertEquals(Double.valueOf(4.0), resolver.getVariableValue(rate));
		}

		@Test
		@SuppressWarnings({"rawtypes", "unchecked"})
		public void mappedValueFollowsAttributes()
		{
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("size", 3);
			AttributeMap needed = new AttributeMap();
			needed.put(AttributeTarget.USER, Collections.<String, Object>singletonMap("plan", "pro"));
			resolver.setMappedValue("sizes", needed, values);
			ApptimizeVar<Map> sizes = new ApptimizeVar<Map>("sizes", Map.class, Collections.emptyMap(), null);
			// No USER attributes yet, so the store hides the mapped value and the empty-map
			// default comes back.
			assertEquals(Collections.emptyMap(), resolver.getVariableValue(sizes));

			resolver.setAttribute(AttributeTarget.USER, "plan", "pro");
			assertEquals(values, resolver.getVariableValue(sizes));
			assertEquals("pro", resolver.getAttributes(AttributeTarget.USER).get("plan"));

			// Removes every USER attribute, so the condition fails again.
			resolver.clearAttributes(AttributeTarget.USER);
			assertTrue(resolver.getAttributes(AttributeTarget.USER).isEmpty());
			assertEquals(Collections.emptyMap(), resolver.getVariableValue(sizes));
		}
	}
