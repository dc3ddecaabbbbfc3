/*
 * Runs the Cucumber engine over the example package as one JUnit Platform suite.
 */
package example;

import org.junit.platform.suite.api.IncludeEngines;
import org.junit.platform.suite.api.SelectPackages;
import org.junit.platform.suite.api.Suite;

@Suite
@IncludeEngines("cucumber")
@SelectPackages("example")
public class RunCucumberTest {
}
