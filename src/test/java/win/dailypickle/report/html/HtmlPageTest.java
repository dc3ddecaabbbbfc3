/*
 * Generates a one-feature HTML report with a failing step and checks the page. Every inline event
 * handler must name a function that the bundled report.min.js assigns on window. Styles and the
 * data script must be inlined. A "</script>" in step text must not split the script block. An
 * attachment must be embedded or linked depending on where its path points.
 */
package win.dailypickle.report.html;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import win.dailypickle.report.model.Attachment;
import win.dailypickle.report.model.CountSummary;
import win.dailypickle.report.model.CucumberRun;
import win.dailypickle.report.model.Feature;
import win.dailypickle.report.model.Scenario;
import win.dailypickle.report.model.Status;
import win.dailypickle.report.model.Step;
import win.dailypickle.report.model.StepError;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HtmlPageTest {

    @TempDir
    Path dir;

    @Test
    void pageHandlersAreDefinedAndAssetsInlined() throws Exception {
        Files.createDirectories(dir.resolve("r-attachments"));
        // The file lies under the report's directory, so the page can read and embed it; its
        // "<text>" must come out escaped.
        Files.writeString(dir.resolve("r-attachments/att-000001.txt"), "external <text>");
        // The step name carries "</script>" to test the data object's escaping. The second
        // attachment's path climbs out of the report directory.
        Step failed = new Step("When", "it breaks </script>", Status.FAILED, 5, new StepError("boom", "at x"),
                null, null, List.of(
                        Attachment.external("log", "text/plain", "r-attachments/att-000001.txt", 15),
                        Attachment.external("escape", "text/plain", "../outside.txt", 15)));
        Scenario scenario = new Scenario("Bad", 4, List.of("@a-b"), Status.FAILED, 5,
                new CountSummary(1, 0, 1, 0, 0, 0, 0), List.of(failed), List.of());
        CountSummary one = new CountSummary(1, 0, 1, 0, 0, 0, 0);
        Feature feature = new Feature("F", "", "features/f.feature", List.of(), Status.FAILED, 5, one, List.of(scenario));
        Path page = dir.resolve("r.html");
        // Writes r.html into the temp directory, the directory that the relative attachment paths
        // resolve against.
        new HtmlReportGenerator(ReportConfig.defaults()).generate(new CucumberRun("now", 5, one, List.of(feature)), page);

        String html = Files.readString(page);
        String script;
        try (InputStream in = HtmlReportGenerator.class.getResourceAsStream("/report.min.js")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Captures the function name in onclick, oninput or onkeydown attributes, with or without
        // a leading "event.".
        Matcher handlers = Pattern.compile("on(?:click|input|keydown)=\"(?:event\\.)?(\\w+)\\(").matcher(html);
        int count = 0;
        while (handlers.find()) {
            // event.stopPropagation is a DOM method, not a page function, so it is not looked up
            // in the script.
            if (handlers.group(1).equals("stopPropagation")) continue;
            count++;
            assertTrue(script.contains("window." + handlers.group(1) + " = function"), handlers.group(1));
        }
        // Requires at least 14 matches, so a pattern that finds nothing cannot pass.
        assertTrue(count >= 14, "handlers found: " + count);
        assertFalse(html.contains("resource not found"));
        assertTrue(html.contains(".view.active{display:block}"));
        assertTrue(html.contains("window.REPORT_DATA = {"));
        assertTrue(html.contains("Prism") && html.contains("Chart"));
        // The step text's "</script>" is escaped inside the data object, so one script block remains.
        assertEquals(2, html.split("</script>", -1).length);
        // An attachment file under the report directory is embedded; a path leaving it is linked.
        assertTrue(html.contains("external &lt;text&gt;</code></pre>"));
        assertTrue(html.contains("<a class=\"attachment-link\" href=\"../outside.txt\""));
    }
}
