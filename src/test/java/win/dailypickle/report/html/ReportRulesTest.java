/*
 * Checks rules shared by the reports: JSON re-indentation by both Text.prettyPrint and
 * Text.streamPretty, theme loading from built-in names, files and unknown or broken input, and the
 * Markdown report. The Markdown report must be one line for an all-passed run and detailed on
 * failure. The scenario and run helpers build a one-feature run whose counts match one scenario's
 * status.
 */
package win.dailypickle.report.html;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import win.dailypickle.report.model.Attachment;
import win.dailypickle.report.model.CountSummary;
import win.dailypickle.report.model.CucumberRun;
import win.dailypickle.report.model.Feature;
import win.dailypickle.report.model.Scenario;
import win.dailypickle.report.model.Status;
import win.dailypickle.report.model.Step;
import win.dailypickle.report.model.StepError;
import win.dailypickle.report.text.MdReportGenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReportRulesTest {

    @TempDir
    Path dir;

    @Test
    void jsonIsReindentedAlikeByBothMethods() throws Exception {
        // Covers each branch of streamPretty with a leading space, spaces around a colon, empty {}
        // and [], and a string holding commas, braces and escaped quotes. Whitespace is dropped,
        // empty containers stay on one line, and string content is copied untouched.
        String json = " {\"a\" : [1, {}, []], \"s\": \"x, {y} [\\\"z\\\"]\", \"o\": {\"k\": null}}";
        String expected = """
                {
                  "a": [
                    1,
                    {},
                    []
                  ],
                  "s": "x, {y} [\\"z\\"]",
                  "o": {
                    "k": null
                  }
                }""";
        assertEquals(expected, Text.prettyPrint(json, "json"));
        StringBuilder streamed = new StringBuilder();
        Text.streamPretty(new StringReader(json), streamed, "json");
        assertEquals(expected, streamed.toString());
        // Text that is not JSON, or not marked as JSON, stays as it is.
        assertEquals("{\"a\": [1,", Text.prettyPrint("{\"a\": [1,", "json"));
        assertEquals("{\"a\": 1}", Text.prettyPrint("{\"a\": 1}", "none"));
    }

    @Test
    void themeLoaderReadsAliasFileAndFallsBackOnUnknown() throws Exception {
        // light and dark are built-in class-path themes; light sets --color-bg, and dark keeps the
        // title dailypickle.
        assertEquals("#ffffff", ThemeLoader.load("light").cssVariables().get("--color-bg"));
        assertEquals("dailypickle", ThemeLoader.load("dark").title());
        Path file = Files.writeString(dir.resolve("t.json"),
                "{\"title\":\"Mine\",\"cssVariables\":{\"--color-bg\":\"#000\"},\"extraCss\":\".x{}\"}");
        // A path ending in .json is read as a file. metadata stays empty and tagLinkUrl null,
        // since a theme sets only title, cssVariables and extraCss.
        ReportConfig fromFile = ThemeLoader.load(file.toString());
        assertEquals(new ReportConfig("Mine", java.util.Map.of("--color-bg", "#000"), java.util.Map.of(), ".x{}", null),
                fromFile);
        // An unknown name finds no resource and an unclosed "{" fails to parse; both fall back to
        // the defaults.
        assertEquals(ReportConfig.defaults(), ThemeLoader.load("no-such-theme"));
        assertEquals(ReportConfig.defaults(), ThemeLoader.load(Files.writeString(dir.resolve("bad.json"), "{").toString()));
    }

    @Test
    void markdownIsOneLineWhenAllPassedAndDetailedOnFailure() throws Exception {
        Step passed = new Step("Given", "ok", Status.PASSED, 1, null, null, null, List.of());
        Path md = dir.resolve("r.md");
        new MdReportGenerator().generate(run(scenario("Good", Status.PASSED, List.of(passed))), md);
        // With every scenario passed, the whole report is one heading line ending in the run's
        // generated text, here today.
        assertEquals("# dailypickle — all passed · today\n", Files.readString(md));

        // The attachment path log.json is relative to the report's directory. Its JSON is embedded
        // pretty-printed in a json fence.
        Files.writeString(dir.resolve("log.json"), "{\"a\":1}");
        Step failed = new Step("When", "it breaks", Status.FAILED, 1, new StepError("boom", "trace line"),
                null, null, List.of(Attachment.external("log", "application/json", "log.json", 7)));
        // The passed step is left out. Only the failed step appears, followed by its message, its
        // trace in a fence, and its attachment's name, type and indented content.
        new MdReportGenerator().generate(run(scenario("Bad", Status.FAILED, List.of(passed, failed))), md);
        assertEquals("""
                # dailypickle — 1 FAILED · today

                scenarios: 1 total · 1 FAILED
                steps: 2 total · 1 passed · 1 FAILED

                ## F

                ### FAILED: Bad

                - When it breaks
                  boom
                  ```
                  trace line
                  ```
                  log (application/json):
                  ```json
                  {
                    "a": 1
                  }
                  ```
                """, Files.readString(md));
    }

    /**
     * Counts start at zero here because run() rebuilds the scenario with step counts.
     */
    private static Scenario scenario(String name, Status status, List<Step> steps) {
        return new Scenario(name, 3, List.of(), status, 2, CountSummary.ZERO, steps, List.of());
    }

    private static CucumberRun run(Scenario scenario) {
        // For the failing two-step case, one is 1 total, 0 passed, 1 failed, and steps is 2 total,
        // 1 passed, 1 failed. For the passing one-step case they are 1, 1, 0 and 1, 1, 0.
        int failed = scenario.status() == Status.FAILED ? 1 : 0;
        CountSummary one = new CountSummary(1, 1 - failed, failed, 0, 0, 0, 0);
        CountSummary steps = new CountSummary(scenario.steps().size(), 1, failed, 0, 0, 0, 0);
        // Rebuilt so the scenario carries the step counts, while the feature and the run carry the
        // one-scenario counts.
        Scenario counted = new Scenario(scenario.name(), 3, List.of(), scenario.status(), 2, steps,
                scenario.steps(), List.of());
        Feature feature = new Feature("F", "", "f.feature", List.of(), scenario.status(), 2, one, List.of(counted));
        return new CucumberRun("today", 2, one, List.of(feature));
    }
}
