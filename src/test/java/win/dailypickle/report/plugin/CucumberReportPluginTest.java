/*
 * Runs Cucumber end to end with the report plugin and checks the JSON, HTML and Markdown it
 * writes. It also unit-checks plugin argument parsing, the Gherkin source parser and
 * Status.derive. The end-to-end test sets dailypickle system properties before the run and clears
 * them in finally. Its expected names, statuses and attachments come from the features on the
 * class path and the glue package. The field helper reads private plugin fields by reflection.
 */
package win.dailypickle.report.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.cucumber.core.cli.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

import win.dailypickle.report.html.ReportConfig;
import win.dailypickle.report.model.Status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CucumberReportPluginTest {

    @TempDir
    Path dir;

    @Test
    void cucumberRunWritesJsonHtmlMarkdownAndAttachments() throws Exception {
        // The attachment directory sits next to the JSON file, and report.json gives
        // report-attachments. It is seeded with a stale att- file and an unrelated file to check
        // the cleanup at run start.
        Path json = dir.resolve("out/report.json");
        Path attachments = dir.resolve("out/report-attachments");
        Files.createDirectories(attachments);
        Files.writeString(attachments.resolve("att-000099.txt"), "stale");
        Files.writeString(attachments.resolve("keep.txt"), "mine");
        // title overrides the theme's title, and meta keys become page metadata such as branch.
        // The two tags.links properties turn tag links on with a base URL.
        System.setProperty("dailypickle.title", "Nightly");
        System.setProperty("dailypickle.meta.branch", "main");
        System.setProperty("dailypickle.tags.links.enabled", "true");
        System.setProperty("dailypickle.tags.links.url", "https://tracker.test/");
        try {
            // The plugin argument is the output path, a colon, then the theme, here report.json
            // with the built-in light theme.
            Main.run("--plugin", "win.dailypickle.report.plugin.CucumberReportPlugin:" + json + ":light",
                    "--glue", "win.dailypickle.report.glue", "classpath:features");
        } finally {
            // Cleared even if the run throws, since system properties are global to the JVM and
            // would carry into later tests.
            List.of("dailypickle.title", "dailypickle.meta.branch", "dailypickle.tags.links.enabled",
                    "dailypickle.tags.links.url").forEach(System::clearProperty);
        }

        JsonObject run = JsonParser.parseString(Files.readString(json)).getAsJsonObject();
        assertFalse(run.get("generated").getAsString().isEmpty());
        // Two features ran.
        assertEquals(2, run.getAsJsonObject("featureSummary").get("total").getAsInt());
        JsonArray features = run.getAsJsonArray("features");
        JsonObject orders = features.get(0).getAsJsonObject();
        assertEquals("Orders", orders.get("name").getAsString());
        assertEquals("Orders are placed and paid.", orders.get("description").getAsString());
        assertEquals("[\"@smoke\",\"@team-shop\"]", orders.get("tags").toString());
        assertEquals("FAILED", orders.get("status").getAsString());
        JsonArray scenarios = orders.getAsJsonArray("scenarios");
        JsonObject placed = scenarios.get(0).getAsJsonObject();
        assertEquals("Place an order", placed.get("name").getAsString());
        JsonArray steps = placed.getAsJsonArray("steps");
        // Step 1's data table is kept as rows of strings with the header first; step 2's doc
        // string has media type json.
        assertEquals("[[\"name\",\"qty\"],[\"pen\",\"2\"]]",
                steps.get(1).getAsJsonObject().getAsJsonObject("dataTable").get("rows").toString());
        assertEquals("json", steps.get(2).getAsJsonObject().getAsJsonObject("docString").get("mediaType").getAsString());
        JsonArray stepAttachments = steps.get(3).getAsJsonObject().getAsJsonArray("attachments");
        // The small attachment is inlined as Base64 data.
        assertEquals("{\"ok\":true}", new String(Base64.getDecoder().decode(
                stepAttachments.get(0).getAsJsonObject().get("data").getAsString())));
        // The 5000-byte attachment goes to a numbered file instead. Its path is recorded relative
        // to the JSON file's directory, along with its size.
        JsonObject large = stepAttachments.get(1).getAsJsonObject();
        assertEquals("report-attachments/att-000001.txt", large.get("path").getAsString());
        assertEquals(5000, large.get("sizeBytes").getAsLong());
        // The After hook's attachment lands on the scenario, not on a step.
        assertEquals("hook", placed.getAsJsonArray("attachments").get(0).getAsJsonObject().get("name").getAsString());
        JsonArray broken = scenarios.get(1).getAsJsonObject().getAsJsonArray("steps");
        // The step after the failing one is reported SKIPPED.
        assertEquals("boom", broken.get(1).getAsJsonObject().getAsJsonObject("error").get("message").getAsString());
        assertEquals("SKIPPED", broken.get(2).getAsJsonObject().get("status").getAsString());
        JsonObject misc = features.get(1).getAsJsonObject();
        // The second feature holds a pending scenario and an undefined step, and its status is
        // UNDEFINED.
        assertEquals("UNDEFINED", misc.get("status").getAsString());
        assertEquals("PENDING", misc.getAsJsonArray("scenarios").get(0).getAsJsonObject().get("status").getAsString());

        // Stale att-* files go at run start, other files stay.
        assertEquals("x".repeat(5000), Files.readString(attachments.resolve("att-000001.txt")));
        // The run wrote only att-000001, yet att-000099 is gone.
        assertFalse(Files.exists(attachments.resolve("att-000099.txt")));
        assertTrue(Files.exists(attachments.resolve("keep.txt")));

        String html = Files.readString(dir.resolve("out/report.html"));
        assertTrue(html.contains("<title>Nightly</title>"));
        // The light theme's --color-bg reaches the page's CSS variables.
        assertTrue(html.contains("--color-bg:#ffffff;"));
        assertTrue(html.contains("branch: <span class=\"nav-meta-val\" title=\"main\">main</span>"));
        // With links on, a tag links under the configured base URL, while @fast is rendered as a
        // plain span.
        assertTrue(html.contains("<a class=\"gh-tag\" href=\"https://tracker.test/area-orders\""));
        assertTrue(html.contains("<span class=\"gh-tag\">@fast</span>"));
        assertTrue(html.contains("id=\"scenario-1-1\""));
        assertTrue(html.contains("window.REPORT_DATA = {"));

        String md = Files.readString(dir.resolve("out/report.md"));
        // The heading counts failed, pending and undefined scenarios and ends with the generated
        // time.
        assertTrue(md.startsWith("# dailypickle — 1 FAILED, 1 pending, 1 undefined · "));
        assertTrue(md.contains("\n### FAILED: Broken order\n"));
        assertTrue(md.contains("\n  boom\n"));
        // An undefined step is listed with an arrow and its status.
        assertTrue(md.contains("\n- Given nobody defined this → undefined\n"));
    }

    @Test
    void pluginArgumentSplitsOutputAndTheme() throws Exception {
        // The colon after .json separates the theme, so out.json:dark gives the output path
        // out.json.
        CucumberReportPlugin themed = new CucumberReportPlugin("out.json:dark");
        assertEquals(Paths.get("out.json"), field(themed, "outputPath"));
        // A Windows drive colon is not taken as a theme separator, and with no theme the default
        // title applies.
        CucumberReportPlugin windows = new CucumberReportPlugin("C:\\r\\out.json");
        assertEquals(Paths.get("C:\\r\\out.json"), field(windows, "outputPath"));
        assertEquals("dailypickle", ((ReportConfig) field(windows, "reportConfig")).title());
        Path theme = Files.writeString(dir.resolve("t.json"), "{\"title\":\"From file\"}");
        // A theme given as a .json path is loaded from that file.
        CucumberReportPlugin filed = new CucumberReportPlugin("out.json:" + theme);
        assertEquals(Paths.get("out.json"), field(filed, "outputPath"));
        assertEquals("From file", ((ReportConfig) field(filed, "reportConfig")).title());
    }

    @Test
    void gherkinSourceParserReadsDescriptionAndFeatureTags() {
        // The #note comment and the @c after it on the tag line are dropped. The description keeps
        // its inner blank line and stops before the scenario's tags.
        String source = """
                # comment
                @a @b #note @c
                Feature: F
                  First line

                  second line

                  @s
                  Scenario: S
                """;
        assertEquals("First line\n\nsecond line", GherkinSourceParser.parseDescription(source));
        assertEquals(List.of("@a", "@b"), GherkinSourceParser.parseFeatureTags(source));
        // No description gives an empty string, an Example keyword ends the description like
        // Scenario does, and a null source gives no tags.
        assertEquals("", GherkinSourceParser.parseDescription("Feature: F\n  Scenario: S\n"));
        assertEquals("About", GherkinSourceParser.parseDescription("Feature: F\n  About\n  Example: E\n    Given x\n"));
        assertEquals(List.of(), GherkinSourceParser.parseFeatureTags(null));
    }

    @Test
    void statusDeriveKeepsTheWorstAndIgnoresSkipped() {
        // The worse status wins: FAILED beats PENDING and UNDEFINED, and SKIPPED does not pull
        // PASSED down.
        assertEquals(Status.FAILED, Status.derive(Status.PENDING, Status.FAILED));
        assertEquals(Status.FAILED, Status.derive(Status.FAILED, Status.UNDEFINED));
        assertEquals(Status.PASSED, Status.derive(Status.PASSED, Status.SKIPPED));
    }

    /**
     * Looks only at fields declared on the target's own class, so an inherited field would not be
     * found.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
