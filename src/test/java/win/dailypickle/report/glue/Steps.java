/*
 * Glue for the report's own feature runs. Its steps pass, fail with a given message, go pending,
 * take tables and doc strings, and attach a small JSON and a 5000-character text. The Before hook
 * stores the Scenario so the After hook can attach a text to every scenario.
 */
package win.dailypickle.report.glue;

import io.cucumber.java.After;
import io.cucumber.java.Before;
import io.cucumber.java.PendingException;
import io.cucumber.java.Scenario;
import io.cucumber.java.en.Given;
import io.cucumber.java.en.When;

import java.util.List;

public class Steps {

    private Scenario scenario;

    @Before
    public void before(Scenario scenario) {
        this.scenario = scenario;
    }

    @Given("a passing step")
    public void passing() {
    }

    @When("it fails with {string}")
    public void fails(String message) {
        throw new AssertionError(message);
    }

    @Given("it is pending")
    public void pending() {
        throw new PendingException();
    }

    @Given("these items:")
    public void items(List<List<String>> rows) {
    }

    @Given("the payload:")
    public void payload(String json) {
    }

    @Given("a small and a large attachment")
    public void attachments() {
        scenario.attach("{\"ok\":true}", "application/json", "small");
        // At 5000 characters, the plugin test expects this attachment to be written to a file
        // rather than inlined.
        scenario.attach("x".repeat(5000), "text/plain", "large");
    }

    @After
    public void after() {
        scenario.attach("from hook", "text/plain", "hook");
    }
}
