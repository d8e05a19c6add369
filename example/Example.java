/*
 * Walks one user's resolver through each kind of job in turn. It runs a code-block test before and
 * after a variant is stored, and reads a set double beside a missing one. It reads a mapped value
 * before and after the user gains the needed attribute, then checks and reads configuration
 * properties. Results go to standard output, and the last step catches and prints the refusal.
 */
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeContext;
import com.apptimize.ApptimizeSettings;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeTestVariant;
import com.apptimize.ApptimizeVar;
import com.apptimize.AttributeMap;
import com.apptimize.AttributeTarget;
import com.apptimize.DataStore;
import com.apptimize.ExperimentVariableResolver;

	/**
	 * goes once through each job of the resolver, as an app would
	 */
	public class Example
	{
		public static class ButtonTest implements ApptimizeTest
		{
			public void baseline()
			{
				System.out.println("ran baseline");
			}

			public void red()
			{
				System.out.println("ran red");
			}

			public void green()
			{
				System.out.println("ran green");
			}
		}

		@SuppressWarnings({"rawtypes", "unchecked"})
		public static void main(String[] args) throws Exception
		{
			DataStore dataStore = new DataStore("user-1");
			ExperimentVariableResolver resolver = new ExperimentVariableResolver(dataStore, new ApptimizeContext(), new ApptimizeSettings());
			resolver.setExperimentRunListener(new Apptimize.OnExperimentRunListener()
			{
				public void onExperimentRun(String testName, String variantName, boolean firstRun)
				{
					System.out.println("listener: " + testName + " " + variantName + " first run " + firstRun);
				}
			});

			// code-block test: the hidden variant name is blank, so the variant is stored under ""
			resolver.runTest("button", new ButtonTest());
			// Before this line no variant is stored, so the first run is expected to print the
			// baseline; the run after it prints green and the listener reports a first run.
			resolver.setValue("", new ApptimizeTestVariant("button", "green"));
			resolver.runTest("button", new ButtonTest());

			// dynamic variables
			resolver.setDouble("price", 2.5);
			// Expected to print the stored 2.5; the next line asks for a name never set and gets
			// the declared default 1.0.
			System.out.println("price: " + resolver.getVariableValue(new ApptimizeVar<Double>("price", Double.class, 1.0, null)));
			System.out.println("missing: " + resolver.getVariableValue(new ApptimizeVar<Double>("missing", Double.class, 1.0, null)));

			// a mapped value for users on the pro plan
			AttributeMap needed = new AttributeMap();
			needed.put(AttributeTarget.USER, Collections.<String, Object>singletonMap("plan", "pro"));
			resolver.setMappedValue("limits", needed, Collections.<String, Object>singletonMap("uploads", 10));
			ApptimizeVar<Map> limits = new ApptimizeVar<Map>("limits", Map.class, Collections.emptyMap(), null);
			// With no USER attributes yet the condition fails and this prints the empty-map
			// default; after the attribute is set the next read prints {uploads=10}.
			System.out.println("limits before: " + resolver.getVariableValue(limits));
			resolver.setAttribute(AttributeTarget.USER, "plan", "pro");
			System.out.println("limits after: " + resolver.getVariableValue(limits));

			// configuration properties: the only accepted name is the blank one
			Properties properties = new Properties();
			properties.setProperty("", " 12 ");
			ExperimentVariableResolver.validateProperties(properties);
			// Expected to print 12, the value read back with its spaces trimmed.
			System.out.println("long property: " + ExperimentVariableResolver.getLongProperty(properties));
			Properties unknown = new Properties();
			unknown.setProperty("color", "red");
			try {
				// A property under any other name is refused with a ConfigException, caught and
				// printed here rather than ending main.
				ExperimentVariableResolver.validateProperties(unknown);
			} catch (Exception e) {
				System.out.println("refused: " + e);
			}
		}
	}
