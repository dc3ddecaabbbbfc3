/*
 * Renders a whole Cucumber run as one self-contained HTML page. generate opens the output file and
 * hands a buffered UTF-8 writer to writeHtml. writeHtml splits a classpath template at its content
 * marker, fills the head and tail tokens (title, CSS, navigation bar, scripts), and streams the
 * run, performance, errors and per-feature views in between. Feature, scenario and step markup is
 * written straight to the writer, so external attachments can be streamed from disk as base64 or
 * escaped text instead of being built into one string. collectErrors runs once, and its map feeds
 * both the errors view and the script data, so both see the same messages in the same order.
 */
package win.dailypickle.report.html;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;

import win.dailypickle.report.model.Attachment;
import win.dailypickle.report.model.CountSummary;
import win.dailypickle.report.model.CucumberRun;
import win.dailypickle.report.model.DataTable;
import win.dailypickle.report.model.DocString;
import win.dailypickle.report.model.Feature;
import win.dailypickle.report.model.Scenario;
import win.dailypickle.report.model.Status;
import win.dailypickle.report.model.Step;
import win.dailypickle.report.model.StepError;

/**
 * Keeps only the config and the embed limit, both fixed at construction. All other rendering state
 * lives in local builders and the writer passed down the call chain.
 */
public final class HtmlReportGenerator {

    /** Property controlling the max size of an external attachment that is base64-embedded into
     *  the report; larger attachments are linked instead. */
    public static final String EMBED_LIMIT_PROPERTY = "dailypickle.attachments.embedLimit";

    /**
     * Used when the embed-limit property is not set: 250 × 1024 × 1024 = 262,144,000 bytes. An
     * external attachment whose declared sizeBytes is above the limit is emitted as a path link
     * instead of being embedded.
     */
    private static final long DEFAULT_EMBED_LIMIT = 250L * 1024 * 1024; // 250 MB

    /** Text payloads at or under this size are syntax-highlighted client-side; larger payloads are
     *  highlighted server-side at generation time instead. */
    private static final long MAX_CLIENT_BYTES = 1024 * 1024; // 1 MB

    /**
     * Emitted empty before every stack trace and text attachment, so both get the same code-block
     * layout. aria-hidden keeps it out of the accessibility tree.
     */
    private static final String GUTTER_HTML =
            "              <div class=\"ln-gutter\" aria-hidden=\"true\"></div>\n";

    private final ReportConfig config;
    /**
     * Read once in the constructor, so changing the system setting later has no effect on an
     * existing generator.
     */
    private final long embedLimit;

    public HtmlReportGenerator(ReportConfig config) {
        this.config = config;
        // DEFAULT_EMBED_LIMIT is passed as the fallback for the property lookup.
        this.embedLimit = ReportProperties.getLong(EMBED_LIMIT_PROPERTY, DEFAULT_EMBED_LIMIT);
    }

    /** Writes the report straight to {@code outputPath} through a buffered writer, creating the
     *  parent directory if needed. */
    public void generate(CucumberRun run, Path outputPath) throws IOException {
        // getParent is null when outputPath is a bare file name. Attachments then resolve against
        // the empty path, which toAbsolutePath turns into the working directory.
        Path reportDir = outputPath.getParent();
        if (reportDir != null) {
            Files.createDirectories(reportDir);
        }
        // The buffer holds 1 << 16 = 65,536 chars. try-with-resources flushes and closes the
        // stream even when writeHtml throws, so a failure can leave a partly written file.
        try (Writer w = new BufferedWriter(
                new OutputStreamWriter(Files.newOutputStream(outputPath), StandardCharsets.UTF_8),
                1 << 16)) {
            writeHtml(run, reportDir != null ? reportDir : Path.of(""), w);
        }
    }

    private void writeHtml(CucumberRun run, Path reportDir, Writer w) throws IOException {
        List<Feature> features = run.features();
        // These labels are the feature file names without ".feature". Here they go only into the
        // script data.
        List<String> featureLabels = features.stream().map(HtmlReportGenerator::featureShortName).toList();
        // Computed once and shared by the errors view and the script data, so their message order
        // and scenario pairs match.
        Map<String, List<int[]>> errors = collectErrors(features);
        String template = readResource("/report-template.html");
        // Every token value is built before anything is written. CSS, navigation and the full
        // script bundle are therefore held in memory while the body streams. Both halves of the
        // template are rendered with this same map.
        Map<String, String> values = Map.of(
                "TITLE", Text.esc(config.title()),
                "STYLES", buildCss(),
                "NAV", buildNav(run, features),
                "SCRIPTS", buildScripts(run, features, featureLabels, errors));
        // The views are written raw between the two rendered halves, not passed through
        // renderTemplate. Any "{{...}}" text inside report data is therefore never treated as a
        // token.
        String contentMarker = "{{CONTENT}}";
        int contentAt = template.indexOf(contentMarker);
        w.write(renderTemplate(template.substring(0, contentAt), values));
        w.write(buildRunView(run, features));
        w.write(buildPerformanceView(features));
        w.write(buildErrorsView(features, errors));
        // The loop index becomes the view-feature-N id and the first number in scenario ids. These
        // match the indices used by the dropdown, the failures panel and the errors view.
        for (int i = 0; i < features.size(); i++) {
            writeFeatureView(w, reportDir, features.get(i), i);
        }
        // The chart overlay markup follows the last feature view and comes before the template
        // tail.
        w.write("""
<div id="chart-overlay" style="display:none" onclick="closeChartOverlay(event)">
  <div class="chart-overlay-box" onclick="event.stopPropagation()">
    <div class="chart-overlay-hdr">
      <span id="chart-overlay-title" class="chart-overlay-title"></span>
      <button class="chart-ctrl" onclick="closeChartOverlay()" title="Close">&#x2715;</button>
    </div>
    <div class="chart-overlay-body"><canvas id="chart-overlay-canvas"></canvas></div>
  </div>
</div>
""");
        // Starts just past the marker, so "{{CONTENT}}" itself never reaches the output.
        w.write(renderTemplate(template.substring(contentAt + contentMarker.length()), values));
    }

    /** Replaces {@code {{TOKEN}}} placeholders in one pass via a StringBuilder — an unknown token
     *  is emitted verbatim. */
    private static String renderTemplate(String template, Map<String, String> values) {
        // Presizes to template length plus the total length of all values. That is exact when each
        // known token appears once.
        int extra = values.values().stream().mapToInt(String::length).sum();
        StringBuilder out = new StringBuilder(template.length() + extra);
        int i = 0;
        while (i < template.length()) {
            // Trace for "a{{X}}b{{Y}}c" with only X→"1". First pass: start=1, end=4, appends "a"
            // then "1", i=6. Second pass: start=7, end=10, Y is unknown so "{{Y}}" is copied,
            // i=12. Third pass: start=-1, so "c" is appended. Result: "a1b{{Y}}c".
            int start = template.indexOf("{{", i);
            int end = start < 0 ? -1 : template.indexOf("}}", start + 2);
            // Also covers a "{{" with no later "}}": the rest of the template, including that
            // "{{", is copied as is.
            if (end < 0) {
                out.append(template, i, template.length());
                break;
            }
            out.append(template, i, start);
            // Keys match exactly, without trimming, so "{{ TITLE }}" stays unchanged. The key runs
            // to the first "}}" after the "{{", so "{{a{{TITLE}}" reads the unknown key "a{{TITLE"
            // and is copied verbatim.
            String value = values.get(template.substring(start + 2, end));
            if (value != null) {
                out.append(value);
            } else {
                out.append(template, start, end + 2);
            }
            i = end + 2;
        }
        return out.toString();
    }

    /**
     * Output order: the :root custom-property block, then the bundled report.css, then any extra
     * CSS. Extra CSS therefore comes last in cascade order and can override bundled rules of equal
     * specificity.
     */
    private String buildCss() {
        // Only the names listed below are looked up. Override keys not in this list are never
        // written, and --radius cannot be overridden.
        Map<String, String> overrides = config.cssVariables();
        StringBuilder sb = new StringBuilder();
        sb.append(":root{\n");
        cssVar(sb, overrides, "--color-pass",          "#22c55e");
        cssVar(sb, overrides, "--color-fail",          "#ef4444");
        cssVar(sb, overrides, "--color-pending",       "#f59e0b");
        cssVar(sb, overrides, "--color-undefined",     "#a855f7");
        cssVar(sb, overrides, "--color-ambiguous",     "#f97316");
        cssVar(sb, overrides, "--color-skipped",       "#64748b");
        cssVar(sb, overrides, "--color-bg",            "#1e1e1e");
        cssVar(sb, overrides, "--color-panel",         "#252526");
        cssVar(sb, overrides, "--color-inset",         "#2d2d2d");
        cssVar(sb, overrides, "--color-active",        "#3c3c3c");
        cssVar(sb, overrides, "--color-text",          "#d4d4d4");
        cssVar(sb, overrides, "--color-text-secondary","#6b7280");
        cssVar(sb, overrides, "--color-border",        "#3c3c3c");
        cssVar(sb, overrides, "--gh-keyword",          "#569cd6");
        cssVar(sb, overrides, "--gh-tag",              "#c586c0");
        cssVar(sb, overrides, "--gh-step-keyword",     "#4ec9b0");
        cssVar(sb, overrides, "--gh-text",             "#d4d4d4");
        cssVar(sb, overrides, "--gh-description",      "#6a9955");
        cssVar(sb, overrides, "--gh-param",            "#9cdcfe");
        cssVar(sb, overrides, "--gh-string",           "#ce9178");
        cssVar(sb, overrides, "--gh-table-sep",        "#569cd6");
        cssVar(sb, overrides, "--font-mono",           "ui-monospace,'Cascadia Code','JetBrains Mono',Consolas,monospace");
        cssVar(sb, overrides, "--font-sans",           "-apple-system,BlinkMacSystemFont,'Segoe UI',sans-serif");
        sb.append("  --radius:4px;\n}\n");
        sb.append(readResource("/report.css"));
        if (config.extraCss() != null && !config.extraCss().isBlank()) {
            sb.append("\n").append(config.extraCss()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Writes one declaration per line, for example "  --color-pass:#22c55e;" when no override
     * exists for that name.
     */
    private static void cssVar(StringBuilder sb, Map<String, String> overrides, String name, String def) {
        sb.append("  ").append(name).append(":").append(overrides.getOrDefault(name, def)).append(";\n");
    }

    private String buildNav(CucumberRun run, List<Feature> features) {
        StringBuilder sb = new StringBuilder();
        sb.append("<nav class=\"navbar\">\n")
          .append("  <span class=\"brand\">dailypickle</span>\n")
          .append("  <div class=\"nav-tabs\">\n")
          .append("    <button class=\"nav-tab active\" onclick=\"switchView('run',this)\">Run</button>\n")
          .append("    <button class=\"nav-tab\" onclick=\"switchView('performance',this)\">Performance</button>\n")
          .append("    <button class=\"nav-tab\" onclick=\"switchView('errors',this)\">Errors</button>\n")
          .append("    <div class=\"nav-dropdown\" id=\"feat-dropdown-wrap\">\n")
          .append("      <button class=\"nav-tab\" onclick=\"toggleDropdown()\">Features &#9662;</button>\n")
          .append("      <div class=\"dropdown-menu\" id=\"feat-dropdown\">\n");

        // The dot class is "pass" only for PASSED; every other status gets "fail". The icon still
        // reflects the exact status.
        for (int i = 0; i < features.size(); i++) {
            Feature feature = features.get(i);
            String statusClass = feature.status() == Status.PASSED ? "pass" : "fail";
            sb.append("""
          <button onclick="switchFeature(%d)"><span class="dd-status %s">%s</span> %s</button>
""".formatted(i, statusClass, statusIcon(feature.status()), Text.esc(feature.name())));
        }
        sb.append("""
      </div>
    </div>
  </div>
  <div class="search-wrap" id="search-wrap">
    <input id="search-input" class="search-input" type="search" placeholder="Search…"
      autocomplete="off" oninput="onSearch(this.value)" onkeydown="onSearchKey(event)">
    <div class="search-results" id="search-results"></div>
  </div>
""");
        // The generated text is escaped, the duration is a raw number, and metadata entries follow
        // the map's own iteration order.
        StringBuilder meta = new StringBuilder(Text.esc(run.generated()));
        meta.append(" &nbsp;&#8226;&nbsp; ").append(run.durationMs()).append("ms");
        for (Map.Entry<String, String> entry : config.metadata().entrySet()) {
            // Escaped once and reused for both the title attribute and the visible text.
            String value = Text.esc(entry.getValue());
            meta.append(" &nbsp;&#8226;&nbsp; ").append(Text.esc(entry.getKey()))
                .append(": <span class=\"nav-meta-val\" title=\"").append(value).append("\">")
                .append(value).append("</span>");
        }
        // meta is a format argument, not part of the format string, so a '%' in metadata values
        // cannot break formatting.
        sb.append("  <div class=\"nav-meta\">%s</div>\n</nav>\n".formatted(meta));
        return sb.toString();
    }

    private String buildRunView(CucumberRun run, List<Feature> features) {
        StringBuilder sb = new StringBuilder();
        // Carries the "active" class so it matches the Run tab, which is the one rendered active
        // in the navigation bar.
        sb.append("<div id=\"view-run\" class=\"view active\">\n");
        sb.append(buildSummaryCards(run));
        sb.append("  <div class=\"two-col\">\n");
        sb.append(buildFailuresPanel(features));
        sb.append("    <div class=\"charts-col\">\n");
        sb.append("""
      <div class="panel chart-panel" id="chart-panel-scenarios">
        <div class="chart-panel-hdr">
          <span class="chart-panel-title">Scenario status</span>
          <div class="chart-ctrls">
            <button class="chart-ctrl chart-ctrl-min" onclick="toggleChartMin('chart-panel-scenarios')" title="Collapse">&#8722;</button>
            <button class="chart-ctrl" onclick="maximizeChart('scenarios')" title="Expand">&#9633;</button>
          </div>
        </div>
        <div class="chart-wrap"><canvas id="chart-scenarios"></canvas></div>
      </div>
      <div class="panel chart-panel" id="chart-panel-share">
        <div class="chart-panel-hdr">
          <span class="chart-panel-title">Feature share</span>
          <div class="chart-ctrls">
            <button class="chart-ctrl chart-ctrl-min" onclick="toggleChartMin('chart-panel-share')" title="Collapse">&#8722;</button>
            <button class="chart-ctrl" onclick="maximizeChart('share')" title="Expand">&#9633;</button>
          </div>
        </div>
        <div class="chart-wrap"><canvas id="chart-share"></canvas></div>
      </div>
""");
        sb.append("    </div>\n  </div>\n</div>\n");
        return sb.toString();
    }

    private String buildSummaryCards(CucumberRun run) {
        return "  <div class=\"summary-cards\">\n"
                + summaryCard("Features", run.featureSummary())
                + summaryCard("Scenarios", run.scenarioSummary())
                + summaryCard("Steps", run.stepSummary())
                + "  </div>\n";
    }

    private String summaryCard(String label, CountSummary summary) {
        // Precedence is failed, then pending, then pass. For example, 0 failed and 2 pending gives
        // "pending". Skipped, undefined and ambiguous counts never change the accent.
        String accent = summary.failed() > 0 ? "fail"
                : summary.pending() > 0 ? "pending"
                : "pass";
        StringBuilder sb = new StringBuilder();
        sb.append("""
    <div class="card card-%s">
      <div class="card-total">%d</div>
      <div class="card-label">%s</div>
      <div class="card-breakdown">
""".formatted(accent, summary.total(), label));

        // Zero counts are left out of the breakdown; only the total is always shown.
        if (summary.passed() > 0) sb.append("        <span class=\"pass\">%d passed</span>\n".formatted(summary.passed()));
        if (summary.failed() > 0) sb.append("        <span class=\"fail\">%d failed</span>\n".formatted(summary.failed()));
        if (summary.pending() > 0) sb.append("        <span class=\"pending\">%d pending</span>\n".formatted(summary.pending()));
        if (summary.skipped() > 0) sb.append("        <span class=\"skipped\">%d skipped</span>\n".formatted(summary.skipped()));
        if (summary.undefined() > 0) sb.append("        <span class=\"undefined\">%d undefined</span>\n".formatted(summary.undefined()));
        if (summary.ambiguous() > 0) sb.append("        <span class=\"ambiguous\">%d ambiguous</span>\n".formatted(summary.ambiguous()));
        sb.append("      </div>\n    </div>\n");
        return sb.toString();
    }

    private String buildFailuresPanel(List<Feature> features) {
        StringBuilder sb = new StringBuilder("<div class=\"panel panel-scroll\">\n  <h2>Failures &amp; pending</h2>\n");
        boolean any = false;
        // fi and si index the unsorted feature and scenario lists. This lets jumpToScenario(fi,
        // si) line up with the scenario-fi-si ids written by writeGherkinScenario.
        for (int fi = 0; fi < features.size(); fi++) {
            List<Scenario> scenarios = features.get(fi).scenarios();
            for (int si = 0; si < scenarios.size(); si++) {
                Scenario scenario = scenarios.get(si);
                // Only FAILED and PENDING are listed. The fallback message below appears whenever
                // neither status occurs, whatever other statuses are present.
                if (scenario.status() == Status.FAILED || scenario.status() == Status.PENDING) {
                    any = true;
                    String statusCssClass = scenario.status() == Status.FAILED ? "fail" : "pending";
                    sb.append("""
      <div class="failure-link" onclick="jumpToScenario(%d,%d)">
        <span class="badge badge-%s">%s</span>
        <div class="failure-text">
          <span class="failure-feature">%s</span>
          <span class="failure-scenario">%s</span>
        </div>
      </div>
""".formatted(fi, si, statusCssClass, statusIcon(scenario.status()),
                            Text.esc(featureShortName(features.get(fi))),
                            Text.esc(scenario.name())));
                }
            }
        }
        if (!any) sb.append("      <div class=\"all-pass\">&#10003; All scenarios passed</div>\n");
        sb.append("    </div>\n");
        return sb.toString();
    }

    private String buildPerformanceView(List<Feature> features) {
        List<Feature> sorted = features.stream()
                .sorted(Comparator.comparingLong(Feature::durationMs).reversed()).toList();
        // Clamped to at least 1, so the bar division below never divides by zero. An empty list or
        // all-zero durations give maxMs 1 and 0% bars.
        long maxMs = Math.max(1, sorted.stream().mapToLong(Feature::durationMs).max().orElse(1));

        StringBuilder sb = new StringBuilder("<div id=\"view-performance\" class=\"view\">\n");
        sb.append("""
  <div class="panel">
    <h2>Feature durations</h2>
    <table class="perf-table">
      <thead>
        <tr>
          <th>Feature</th><th>Total</th><th>Avg&nbsp;/&nbsp;scenario</th><th></th>
        </tr>
      </thead>
      <tbody>
""");
        for (Feature feature : sorted) {
            // Integer division truncates: 1000 ms over 3 scenarios shows 333 ms. A feature with no
            // scenarios shows 0.
            long avgScenarioDurationMs = feature.scenarios().isEmpty() ? 0
                    : feature.durationMs() / feature.scenarios().size();
            // Multiplies before dividing, in long arithmetic, to keep precision. For example, 100
            // ms against a max of 400 ms gives 100*100/400 = 25%.
            int barWidthPct = (int) (feature.durationMs() * 100 / maxMs);
            sb.append("          <tr><td>%s</td><td class=\"num\">%dms</td><td class=\"num\">%dms</td>"
                    .formatted(Text.esc(feature.name()), feature.durationMs(), avgScenarioDurationMs));
            sb.append("<td><div class=\"bar-bg\"><div class=\"bar-fill\" style=\"width:%d%%\"></div></div></td></tr>\n"
                    .formatted(barWidthPct));
        }
        sb.append("      </tbody>\n    </table>\n  </div>\n");
        sb.append(buildOutliersPanel(features));
        sb.append("  <div class=\"panel\">\n    <div class=\"chart-wrap\"><canvas id=\"chart-perf\"></canvas></div>\n  </div>\n");
        sb.append("</div>\n");
        return sb.toString();
    }

    /**
     * A scenario is an outlier when it takes at least twice its own feature's mean scenario time.
     * Example: durations 100, 100 and 400 give a mean of 200. 400 ≥ 400, so it is listed as "2×
     * avg".
     */
    private String buildOutliersPanel(List<Feature> features) {
        StringBuilder sb = new StringBuilder("<div class=\"panel\">\n  <h2>Outliers</h2>\n");
        boolean any = false;
        for (Feature feature : features) {
            if (feature.scenarios().isEmpty()) {
                continue;
            }
            OptionalDouble optAvg = feature.scenarios().stream().mapToLong(Scenario::durationMs).average();
            if (optAvg.isEmpty()) {
                continue;
            }
            double featureAvgMs = optAvg.getAsDouble();
            for (Scenario scenario : feature.scenarios()) {
                // A mean of zero (every scenario 0 ms) is skipped, so the division for the
                // multiplier never divides by zero.
                if (featureAvgMs > 0 && scenario.durationMs() >= featureAvgMs * 2) {
                    any = true;
                    // Rounded to the nearest whole number: 50 ms against a mean of 23.33 is 2.14,
                    // shown as 2.
                    long multiplier = Math.round(scenario.durationMs() / featureAvgMs);
                    sb.append("""
              <div class="outlier-row"><span class="badge badge-pending">&#9651;</span><span class="outlier-label">%s &rsaquo; %s</span><span class="num">%dms</span><span class="muted">%d&#215; avg</span></div>
"""
                            .formatted(Text.esc(feature.name()), Text.esc(scenario.name()),
                                    scenario.durationMs(), multiplier));
                }
            }
        }
        if (!any) {
            sb.append("    <div class=\"all-pass\">No outliers detected</div>\n");
        }
        sb.append("  </div>\n");
        return sb.toString();
    }

    /**
     * The feature header is built in a builder and written before the scenarios. After that only
     * one scenario's header or step is buffered at a time.
     */
    private void writeFeatureView(Writer w, Path reportDir, Feature feature, int featureIndex) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<div id=\"view-feature-%d\" class=\"view\">\n".formatted(featureIndex));
        sb.append("  <div class=\"gherkin-file\">\n");
        if (!feature.tags().isEmpty()) {
            sb.append("    <div class=\"gh-line\">");
            for (String tag : feature.tags()) {
                sb.append("<span class=\"gh-tag\">%s</span> ".formatted(Text.esc(tag)));
            }
            sb.append("</div>\n");
        }
        sb.append("    <div class=\"gh-line gh-feature-line\"><span class=\"gh-keyword\">Feature:</span> ");
        sb.append("<span class=\"gh-feature-name\">%s</span></div>\n".formatted(Text.esc(feature.name())));
        if (!feature.description().isBlank()) {
            // The -1 limit keeps trailing empty lines. Each line, blank or not, becomes its own
            // indented description row.
            for (String line : feature.description().split("\n", -1)) {
                sb.append("    <div class=\"gh-line gh-description\">  %s</div>\n".formatted(Text.esc(line)));
            }
        }
        sb.append("    <div class=\"gh-spacer gh-feature-gap\"></div>\n");
        w.write(sb.toString());
        List<Scenario> scenarios = feature.scenarios();
        for (int i = 0; i < scenarios.size(); i++) {
            writeGherkinScenario(w, reportDir, scenarios.get(i), featureIndex, i);
        }
        w.write("  </div>\n</div>\n");
    }

    private String renderScenarioTag(String tag) {
        if (config.tagLinkUrl() != null && tag.indexOf('-') >= 0) {
            String ref = tag.startsWith("@") ? tag.substring(1) : tag;
            return "<a class=\"gh-tag\" href=\"%s\" target=\"_blank\" rel=\"noopener\">%s</a> "
                    .formatted(Text.esc(config.tagLinkUrl() + ref), Text.esc(tag));
        }
        return "<span class=\"gh-tag\">%s</span> ".formatted(Text.esc(tag));
    }

    private void writeGherkinScenario(Writer w, Path reportDir, Scenario scenario,
                                      int featureIndex, int scenarioIndex) throws IOException {
        // The lowercased enum name, for example FAILED → "failed", becomes the badge class. This
        // differs from the "fail"/"pending" classes used in the failures panel.
        String statusCss = scenario.status().name().toLowerCase(Locale.ROOT);
        // Any status other than PASSED, including SKIPPED, starts expanded with a downward
        // chevron. Passed scenarios start collapsed.
        boolean failed = scenario.status() != Status.PASSED;
        StringBuilder sb = new StringBuilder();
        sb.append("    <div class=\"gh-scenario\" id=\"scenario-%d-%d\">\n".formatted(featureIndex, scenarioIndex));
        if (!scenario.tags().isEmpty()) {
            sb.append("      <div class=\"gh-line\">");
            for (String tag : scenario.tags()) {
                sb.append(renderScenarioTag(tag));
            }
            sb.append("</div>\n");
        }
        sb.append("""
      <div class="gh-line gh-scenario-header" onclick="toggleScenario(this)">
        <span class="gh-keyword">Scenario:</span>
        <span class="gh-scenario-name">%s</span>
        <span class="gh-status-line">
          <span class="badge badge-%s">%s</span>
          <span class="muted gh-dur">%dms</span>
          <span class="gh-chevron">%s</span>
        </span>
      </div>
""".formatted(Text.esc(scenario.name()), statusCss, statusIcon(scenario.status()),
                scenario.durationMs(), failed ? "&#9660;" : "&#9658;"));
        sb.append("      <div class=\"gh-steps%s\">\n".formatted(failed ? " expanded" : ""));
        // The scenario header is flushed before attachments and steps so those can stream straight
        // to the writer.
        w.write(sb.toString());
        // Scenario-level attachments come before the first step, inside the steps container.
        if (!scenario.attachments().isEmpty()) {
            writeAttachments(w, reportDir, scenario.attachments());
        }
        for (Step step : scenario.steps()) {
            writeGherkinStep(w, reportDir, step);
        }
        w.write("      </div>\n    </div>\n    <div class=\"gh-spacer\"></div>\n");
    }

    /**
     * The step row, data table, doc string and error are built in one builder. Attachments are
     * streamed after that. The row's closing div comes last, so attachments sit inside the step
     * row.
     */
    private void writeGherkinStep(Writer w, Path reportDir, Step step) throws IOException {
        String statusCss = step.status().name().toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        sb.append("""
        <div class="gh-step-row">
          <div class="gh-step-main">
            <span class="badge badge-%s gh-step-badge">%s</span>
            <span class="gh-step-keyword">%s</span><span class="gh-step-text">%s</span><span class="muted gh-dur">%dms</span>
          </div>
""".formatted(statusCss, statusIcon(step.status()), Text.esc(step.keyword()),
                escGherkinStepText(step.name()), step.durationMs()));
        if (step.dataTable() != null) {
            sb.append(buildGherkinTable(step.dataTable()));
        }
        if (step.docString() != null) {
            sb.append(buildGherkinDocString(step.docString()));
        }
        if (step.error() != null) {
            sb.append(buildStepError(step.error()));
        }
        w.write(sb.toString());
        if (!step.attachments().isEmpty()) {
            writeAttachments(w, reportDir, step.attachments());
        }
        w.write("        </div>\n");
    }

    /**
     * Column count is the longest row's size. Shorter rows are padded with empty cells. Widths use
     * raw String length before escaping, so padding lines up in visible characters. Example: rows
     * [a, bb] and [ccc] give widths 3 and 2, and the second row's missing cell is padded with two
     * spaces. The first row is styled as the header.
     */
    private String buildGherkinTable(DataTable table) {
        List<List<String>> rows = table.rows();
        if (rows.isEmpty()) {
            return "";
        }
        int cols = rows.stream().mapToInt(List::size).max().orElse(0);
        int[] widths = new int[cols];
        for (List<String> row : rows) {
            for (int col = 0; col < row.size(); col++) {
                widths[col] = Math.max(widths[col], row.get(col).length());
            }
        }
        StringBuilder sb = new StringBuilder("          <div class=\"gh-table-wrap\">\n");
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            sb.append("            <div class=\"gh-table-row\">");
            List<String> row = rows.get(rowIndex);
            for (int col = 0; col < cols; col++) {
                String cell = col < row.size() ? row.get(col) : "";
                int pad = widths[col] - cell.length();
                sb.append("<span class=\"gh-table-sep\">| </span>");
                sb.append("<span class=\"gh-table-cell%s\">%s%s</span>"
                        .formatted(rowIndex == 0 ? " gh-table-head" : "", Text.esc(cell), " ".repeat(pad)));
            }
            sb.append("<span class=\"gh-table-sep\"> |</span></div>\n");
        }
        sb.append("          </div>\n");
        return sb.toString();
    }

    /**
     * The language comes from the media type and picks both the pretty-printer and the language-X
     * classes. Content is pretty-printed first and escaped after. The media-type label appears
     * only when it is non-blank.
     */
    private String buildGherkinDocString(DocString doc) {
        String lang = Text.docStringLanguage(doc.mediaType());
        String mediaTypeSpan = (doc.mediaType() != null && !doc.mediaType().isBlank())
                ? "<span class=\"gh-docstring-type\">%s</span>".formatted(Text.esc(doc.mediaType()))
                : "";
        return "  <div class=\"gh-docstring-wrap\">\n"
                + "    <span class=\"gh-docstring-delim\">\"\"\"%s</span>\n".formatted(mediaTypeSpan)
                + "    <pre class=\"gh-docstring language-%s\"><code class=\"language-%s\">%s</code></pre>\n"
                    .formatted(lang, lang, Text.esc(Text.prettyPrint(doc.content(), lang)))
                + "    <span class=\"gh-docstring-delim\">\"\"\"</span>\n"
                + "  </div>\n";
    }

    private String buildStepError(StepError error) {
        StringBuilder sb = new StringBuilder(
                "          <div class=\"step-error\">\n            <span class=\"error-message\">%s</span>\n"
                        .formatted(Text.esc(error.message())));
        // Only a non-blank stack trace adds the toggle and code block. The message span is always
        // written.
        if (error.stackTrace() != null && !error.stackTrace().isBlank()) {
            sb.append("""
              <div class="stack-toggle" onclick="toggleStack(this)">&#9658; stack trace</div>
              <div class="code-block">
""");
            sb.append(GUTTER_HTML);
            sb.append("              <pre class=\"stack-trace\">%s</pre>\n".formatted(Text.esc(error.stackTrace())));
            sb.append("            </div>\n");
        }
        sb.append("          </div>\n");
        return sb.toString();
    }

    /**
     * Order is preserved. External attachments are streamed directly to the writer, while inline
     * ones are built as strings first.
     */
    private void writeAttachments(Writer w, Path reportDir, List<Attachment> attachments) throws IOException {
        w.write("          <div class=\"attachments\">\n");
        for (Attachment a : attachments) {
            if (a.isExternal()) {
                writeExternalAttachment(w, reportDir, a);
                continue;
            }
            w.write(buildInlineAttachment(a));
        }
        w.write("          </div>\n");
    }

    /**
     * Starts with the display name, then an optional size span. The MIME type appears only for
     * named attachments. The size text appears whenever it is non-null, with a middle dot between
     * the two parts. An unnamed inline attachment, called with null, yields just the display name.
     */
    private static String attachmentLabel(Attachment a, String sizeText) {
        boolean named = a.name() != null && !a.name().isBlank();
        StringBuilder meta = new StringBuilder();
        if (named) {
            meta.append(Text.esc(a.mimeType()));
        }
        if (sizeText != null) {
            if (!meta.isEmpty()) {
                meta.append(" &#183; ");
            }
            meta.append(sizeText);
        }
        String label = Text.esc(a.displayName());
        if (meta.isEmpty()) {
            return label;
        }
        return label + " <span class=\"attachment-size\">" + meta + "</span>";
    }

    /**
     * Inline data is base64. Images put it straight into a data URI without decoding. Every other
     * type is decoded to UTF-8 text and shown in a code block with a copy button. No size check
     * applies on this path.
     */
    private String buildInlineAttachment(Attachment a) {
        StringBuilder sb = new StringBuilder();
        String lang = Text.mimeToLanguage(a.mimeType());
        boolean isImage = isImageMime(a.mimeType());
        sb.append("""
          <div class="attachment">
            <div class="attachment-header">
              <div class="attachment-toggle" onclick="toggleAttachment(this)"><span class="att-arrow">&#9658;</span> %s</div>
""".formatted(attachmentLabel(a, null)));
        if (!isImage) {
            sb.append("""
            <button class="copy-btn" onclick="copyAttachment(this)" title="Copy to clipboard">copy</button>
""");
        }
        sb.append("              </div>\n");
        if (isImage) {
            sb.append("""
            <div class="attachment-body">
              <img src="data:%s;base64,%s" style="max-width:100%%">
            </div>
""".formatted(Text.esc(a.mimeType()), Text.esc(a.data())));
        } else {
            String decoded = decodeAttachment(a.data());
            sb.append("              <div class=\"code-block\">\n");
            sb.append(GUTTER_HTML);
            sb.append("              <pre class=\"attachment-body language-none\"><code class=\"language-none\"%s>%s</code></pre>\n"
                    .formatted(dataLangAttr(lang), Text.esc(decoded)));
            sb.append("              </div>\n");
        }
        sb.append("            </div>\n");
        return sb.toString();
    }

    private void writeExternalAttachment(Writer w, Path reportDir, Attachment a) throws IOException {
        // The attachment path is resolved against the absolute, normalized report directory. After
        // normalization it must still lie under that directory and be a regular file. A path like
        // "../x.txt" or a missing file falls back to a plain link.
        Path baseDir = reportDir.toAbsolutePath().normalize();
        Path file = baseDir.resolve(a.path()).normalize();
        boolean exists = file.startsWith(baseDir) && Files.isRegularFile(file);
        // Uses the declared size, not the file's real length.
        boolean underEmbedLimit = a.sizeBytes() <= embedLimit;

        if (!exists || !underEmbedLimit) {
            w.write(buildAttachmentLink(a));
            return;
        }

        // Three branches. Images stream into an img data URI. Text-like types stream escaped into
        // a code block. Everything else becomes a download link carrying a data URI. In the text
        // blocks, the trailing backslash suppresses the newline, so the base64 follows "base64,"
        // directly inside the quoted attribute.
        if (isImageMime(a.mimeType())) {
            w.write("""
          <div class="attachment">
            <div class="attachment-header">
              <div class="attachment-toggle" onclick="toggleAttachment(this)"><span class="att-arrow">&#9658;</span> %s</div>
            </div>
            <div class="attachment-body">
              <img src="data:%s;base64,\
"""
                    .formatted(attachmentLabel(a, Text.humanSize(a.sizeBytes())),
                            Text.esc(a.mimeType())));
            writeBase64File(w, file);
            // Closes the src attribute opened by the template above. writeBase64File must run
            // between the two writes.
            w.write("\" style=\"max-width:100%\">\n              </div>\n            </div>\n");
        } else if (isTextMime(a.mimeType())) {
            String lang = Text.mimeToLanguage(a.mimeType());
            // Three outcomes. A known language at or under 1 MiB gets a data-lang attribute and
            // plain escaped text. A known language above 1 MiB is highlighted here. Language
            // "none" is only escaped. Example: a 2 MiB payload with a known language takes the
            // server-side path.
            boolean pretty = !"none".equals(lang);
            w.write("""
          <div class="attachment">
            <div class="attachment-header">
              <div class="attachment-toggle" onclick="toggleAttachment(this)"><span class="att-arrow">&#9658;</span> %s</div>
              <button class="copy-btn" onclick="copyAttachment(this)" title="Copy to clipboard">copy</button>
            </div>
            <div class="code-block">
"""
                    .formatted(attachmentLabel(a, Text.humanSize(a.sizeBytes()))));
            // Client-side highlighting only for small payloads; larger payloads are highlighted
            // server-side at generation time.
            boolean clientSide = pretty && a.sizeBytes() <= MAX_CLIENT_BYTES;
            w.write(GUTTER_HTML);
            w.write("              <pre class=\"attachment-body language-none\"><code class=\"language-none\"%s>"
                    .formatted(clientSide ? dataLangAttr(lang) : ""));
            if (pretty && !clientSide) {
                writePrettyEscapedFile(w, file, lang);
            } else {
                writeEscapedFile(w, file);
            }
            w.write("</code></pre>\n              </div>\n            </div>\n");
        } else {
            // Falls back to the last '/'-separated segment of the path when the attachment has no
            // name.
            String downloadName = (a.name() != null && !a.name().isBlank())
                    ? a.name() : fileName(a.path());
            w.write("""
          <div class="attachment">
            <div class="attachment-header">
              <a class="attachment-link" download="%s" href="data:%s;base64,\
"""
                    .formatted(Text.esc(downloadName), Text.esc(a.mimeType())));
            writeBase64File(w, file);
            // Closes the href attribute; the label becomes the link text.
            w.write("\">&#8599; %s</a>\n              </div>\n            </div>\n"
                    .formatted(attachmentLabel(a, Text.humanSize(a.sizeBytes()))));
        }
    }

    /**
     * The href is the attachment path exactly as recorded. A browser resolves a relative href
     * against the report file's own location.
     */
    private String buildAttachmentLink(Attachment a) {
        return """
          <div class="attachment">
            <div class="attachment-header">
              <a class="attachment-link" href="%s" target="_blank">&#8599; %s</a>
            </div>
          </div>
""".formatted(Text.esc(a.path()),
                attachmentLabel(a, Text.humanSize(a.sizeBytes())));
    }

    /** Streams {@code file} as base64 without ever holding the whole file in memory. The chunk is
     *  a 3-byte multiple so the per-chunk encodings concatenate into valid base64. */
    private static void writeBase64File(Writer w, Path file) throws IOException {
        // The buffer holds 3 × 64 × 1024 = 196,608 bytes, a multiple of 3. readNBytes fills it
        // fully except at end of file, so only the last chunk can carry '=' padding. A short chunk
        // in the middle would insert padding mid-stream. An empty file writes nothing.
        Base64.Encoder encoder = Base64.getEncoder();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[3 * 64 * 1024];
            int n;
            while ((n = in.readNBytes(buf, 0, buf.length)) > 0) {
                // encodeToString encodes the whole array, so a partial last read is copied to its
                // exact length first.
                byte[] chunk = (n == buf.length) ? buf : Arrays.copyOf(buf, n);
                w.write(encoder.encodeToString(chunk));
            }
        }
    }

    /** Streams {@code file} to the writer HTML-escaped, one chunk at a time — never buffers the
     *  whole file. */
    private static void writeEscapedFile(Writer w, Path file) throws IOException {
        try (Reader r = newPayloadReader(file)) {
            char[] buf = new char[1 << 16];
            // Reused for every chunk of up to 65,536 chars. Escaping can make a chunk longer than
            // the initial capacity; the builder then grows.
            StringBuilder sb = new StringBuilder(65600);
            int n;
            while ((n = r.read(buf)) > 0) {
                sb.setLength(0);
                for (int i = 0; i < n; i++) {
                    Text.escTo(sb, buf[i]);
                }
                w.append(sb);
            }
        }
    }

    /** Streams {@code file} HTML-escaped into the writer and syntax-highlights it via the
     *  streaming highlighter. Only used when server-side highlighting applies. */
    private static void writePrettyEscapedFile(Writer w, Path file, String lang) throws IOException {
        try (Reader r = newPayloadReader(file)) {
            // Highlighter output goes through this buffer. The final flush writes the last partial
            // block, which would otherwise be lost when the method returns.
            HtmlEscapingAppendable out = new HtmlEscapingAppendable(w);
            Text.streamPretty(r, out, lang);
            out.flush();
        }
    }

    /**
     * The InputStreamReader(InputStream, Charset) constructor replaces malformed UTF-8 sequences
     * instead of throwing.
     */
    private static Reader newPayloadReader(Path file) throws IOException {
        // Buffered in front of InputStreamReader so per-char read() calls hit an in-memory array
        // instead of the charset decoder.
        return new UnsyncBufferedReader(new InputStreamReader(
                Files.newInputStream(file), StandardCharsets.UTF_8));
    }

    /** Unsynchronized buffered reader: the buffer-hit fast path is a plain array read with no lock
     *  overhead. Each instance is used by a single thread only. */
    private static final class UnsyncBufferedReader extends Reader {
        private final Reader in;
        private final char[] buf = new char[1 << 16];
        /**
         * Unread characters are buf[pos, end). end can be -1 after the underlying reader reports
         * end of stream.
         */
        private int pos;
        private int end;

        UnsyncBufferedReader(Reader in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            // Refills only when the buffer is empty. A result of -1 or 0 from the underlying
            // reader is reported as end of stream.
            if (pos >= end) {
                end = in.read(buf, 0, buf.length);
                pos = 0;
                if (end <= 0) {
                    return -1;
                }
            }
            return buf[pos++];
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            // When the buffer is empty, the bulk read bypasses it and reads directly into the
            // caller's array. Otherwise it returns only what is buffered, which can be fewer chars
            // than requested; Reader's contract allows that.
            if (pos >= end) {
                return in.read(cbuf, off, len);
            }
            int n = Math.min(len, end - pos);
            System.arraycopy(buf, pos, cbuf, off, n);
            pos += n;
            return n;
        }

        @Override
        public void close() throws IOException {
            // Closes only the wrapped reader; any buffered chars are discarded.
            in.close();
        }
    }

    /** Appendable that HTML-escapes each char and batches it into a buffer flushed to the
     *  underlying Writer in large blocks. Used so the streaming highlighter's per-char emits hit a
     *  plain array append instead of a per-char virtual Writer.write call. */
    private static final class HtmlEscapingAppendable implements Appendable {
        /**
         * The buffer is 8 chars past this threshold. A flush happens as soon as len reaches
         * FLUSH_AT, so len is at most 65,535 before an append. The longest entity adds 6, giving
         * at most 65,541, which stays in bounds.
         */
        private static final int FLUSH_AT = 1 << 16;
        private final Writer w;
        // headroom for the largest escaped entity (&quot; = 6 chars)
        private final char[] buf = new char[FLUSH_AT + 8];
        private int len;

        HtmlEscapingAppendable(Writer w) {
            this.w = w;
        }

        @Override
        public Appendable append(char ch) throws IOException {
            // Five characters are replaced: "a<b" becomes "a&lt;b", and an apostrophe becomes
            // "&#39;". All others are copied unchanged.
            switch (ch) {
                case '<' -> put("&lt;");
                case '>' -> put("&gt;");
                case '&' -> put("&amp;");
                case '"' -> put("&quot;");
                case '\'' -> put("&#39;");
                default -> buf[len++] = ch;
            }
            if (len >= FLUSH_AT) {
                flush();
            }
            return this;
        }

        /**
         * No bounds check here; it relies on the headroom reserved in buf.
         */
        private void put(String entity) {
            for (int i = 0; i < entity.length(); i++) {
                buf[len++] = entity.charAt(i);
            }
        }

        @Override
        public Appendable append(CharSequence csq) throws IOException {
            // Both CharSequence overloads pass through the single-char append, so every character
            // is escaped and counted toward the flush threshold.
            return append(csq, 0, csq.length());
        }

        @Override
        public Appendable append(CharSequence csq, int start, int end) throws IOException {
            for (int i = start; i < end; i++) {
                append(csq.charAt(i));
            }
            return this;
        }

        void flush() throws IOException {
            // Writes the pending chars to the wrapped writer but does not flush that writer. With
            // len 0 it writes nothing.
            w.write(buf, 0, len);
            len = 0;
        }
    }

    private static String fileName(String relativePath) {
        // Splits only on '/': "a/b/c.png" gives "c.png", and a name without '/' is returned whole.
        int slash = relativePath.lastIndexOf('/');
        return slash >= 0 ? relativePath.substring(slash + 1) : relativePath;
    }

    private static String dataLangAttr(String lang) {
        // "none" gives an empty string; "json" gives ` data-lang="json"`. The value is inserted
        // without escaping.
        return "none".equals(lang) ? "" : " data-lang=\"" + lang + "\"";
    }

    private static boolean isTextMime(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        String lower = mimeType.toLowerCase(Locale.ROOT);
        // Substring matches catch types like "application/ld+json" or "application/xml".
        // "image/svg+xml" also matches, but writeExternalAttachment tests for images first, so SVG
        // is embedded as an image. A null type counts as non-text and goes to the download branch.
        return lower.startsWith("text/")
                || lower.contains("json")
                || lower.contains("xml")
                || lower.contains("html")
                || lower.contains("javascript")
                || lower.contains("yaml");
    }

    /** Groups steps by their exact error message, collecting (featureIdx, scenarioIdx) pairs. */
    private static Map<String, List<int[]>> collectErrors(List<Feature> features) {
        // LinkedHashMap keeps messages in order of first occurrence, walking features, scenarios,
        // then steps.
        Map<String, List<int[]>> map = new LinkedHashMap<>();
        // dedup: per message, the set of (featureIdx << 32 | scenarioIdx) already recorded
        Map<String, Set<Long>> seen = new LinkedHashMap<>();
        for (int fi = 0; fi < features.size(); fi++) {
            List<Scenario> scenarios = features.get(fi).scenarios();
            for (int si = 0; si < scenarios.size(); si++) {
                for (Step step : scenarios.get(si).steps()) {
                    // Null or blank messages are skipped, so such failures never appear in the
                    // errors view.
                    if (step.error() == null || step.error().message() == null
                            || step.error().message().isBlank()) {
                        continue;
                    }
                    String msg = step.error().message();
                    // The feature index goes in the high 32 bits and the scenario index in the low
                    // 32. Both are non-negative, so the OR cannot collide. For example, fi=1, si=2
                    // packs to 4,294,967,298.
                    long packed = ((long) fi << 32) | si;
                    // add returns false for a repeat pair. If two steps of one scenario fail with
                    // the same message, the scenario is recorded once. Different messages are each
                    // recorded.
                    if (seen.computeIfAbsent(msg, k -> new HashSet<>()).add(packed)) {
                        map.computeIfAbsent(msg, k -> new ArrayList<>())
                                .add(new int[]{fi, si});
                    }
                }
            }
        }
        return map;
    }

    private String buildErrorsView(List<Feature> features, Map<String, List<int[]>> errorMap) {
        StringBuilder sb = new StringBuilder("<div id=\"view-errors\" class=\"view\">\n");
        // With no recorded messages, only a placeholder panel is written. No chart canvas is
        // emitted in that case.
        if (errorMap.isEmpty()) {
            sb.append("  <div class=\"panel\"><div class=\"all-pass\">&#10003; No errors recorded</div></div>\n</div>\n");
            return sb.toString();
        }
        sb.append("  <div class=\"panel\" style=\"margin-bottom:12px\">\n    <div class=\"chart-wrap\" id=\"error-chart-wrap\"><canvas id=\"chart-errors\"></canvas></div>\n  </div>\n");
        // Counts distinct messages: one gives "1 unique error", three give "3 unique errors".
        int unique = errorMap.size();
        sb.append("  <div class=\"panel panel-scroll\">\n    <h2>%d unique error%s</h2>\n    <div class=\"error-table\">\n"
                .formatted(unique, unique == 1 ? "" : "s"));
        for (var entry : errorMap.entrySet()) {
            // The badge count is the number of distinct scenarios for the message, not the number
            // of failing steps.
            List<int[]> scenarios = entry.getValue();
            sb.append("""
      <div class="error-row">
        <div class="error-header" onclick="toggleErrorDetail(this)">
          <span class="gh-chevron">&#9658;</span>
          <span class="error-msg" title="%s">%s</span>
          <span class="badge badge-failed">%d</span>
        </div>
        <div class="error-detail">
"""
                    .formatted(Text.esc(entry.getKey()), Text.esc(entry.getKey()), scenarios.size()));
            // Names are looked up by index in the same list collectErrors walked, so each pair
            // points at a real scenario.
            for (int[] indexPair : scenarios) {
                int fi = indexPair[0];
                int si = indexPair[1];
                sb.append("""
            <div class="error-scenario-row" onclick="jumpToScenario(%d,%d)">
              <span class="error-feat-name">%s</span>
              <span class="error-scen-name">%s</span>
            </div>
"""
                        .formatted(fi, si, Text.esc(features.get(fi).name()), Text.esc(features.get(fi).scenarios().get(si).name())));
            }
            sb.append("          </div>\n        </div>\n");
        }
        sb.append("      </div>\n  </div>\n</div>\n");
        return sb.toString();
    }

    private String buildScripts(CucumberRun run,
                                List<Feature> features,
                                List<String> featureLabels,
                                Map<String, List<int[]>> errors) {
        // The resources are concatenated in a fixed order, with JsData's output placed between the
        // Prism resources and the chart and report scripts. Missing resources become comment text
        // instead of failing the build.
        return readResource("/prism.min.js") + "\n"
                + readResource("/prism-json.min.js") + "\n"
                + JsData.emit(run, features, featureLabels, errors)
                + readResource("/chart.min.js") + "\n"
                + readResource("/report.min.js");
    }

    private static String decodeAttachment(String base64Data) {
        try {
            // Whitespace is trimmed first. The basic decoder rejects embedded line breaks, and on
            // rejection the raw string is shown instead. Undecodable UTF-8 bytes become
            // replacement characters.
            byte[] bytes = Base64.getDecoder().decode(base64Data.trim());
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return base64Data;
        }
    }

    private static boolean isImageMime(String mimeType) {
        // Null counts as not an image; the prefix test ignores case.
        return mimeType != null && mimeType.toLowerCase(Locale.ROOT).startsWith("image/");
    }

    /**
     * Takes the segment after the last '/' and strips a trailing ".feature" (8 chars). For
     * example, "features/login.feature" gives "login", and a URI without ".feature" keeps its full
     * last segment.
     */
    private static String featureShortName(Feature feature) {
        String uri = feature.uri();
        int slash = uri.lastIndexOf('/');
        String file = slash >= 0 ? uri.substring(slash + 1) : uri;
        return file.endsWith(".feature") ? file.substring(0, file.length() - 8) : file;
    }

    private static String statusIcon(Status status) {
        // The switch expression has no default, so it compiles only because all six Status
        // constants are handled. The returned entities are inserted into markup unescaped.
        return switch (status) {
            case PASSED    -> "&#10003;";
            case FAILED    -> "&#10007;";
            case PENDING   -> "&#9711;";
            case SKIPPED   -> "&#8212;";
            case UNDEFINED -> "?";
            case AMBIGUOUS -> "!";
        };
    }

    /** Escapes step text and wraps "quoted strings" and &lt;param&gt; placeholders in spans. */
    private static String escGherkinStepText(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            if (ch == '"') {
                int end = text.indexOf('"', i + 1);
                if (end > i) {
                    sb.append("<span class=\"gh-string\">\"")
                      .append(Text.esc(text.substring(i + 1, end)))
                      .append("\"</span>");
                    i = end + 1;
                    continue;
                }
            }
            if (ch == '<') {
                int end = text.indexOf('>', i + 1);
                if (end > i) {
                    sb.append("<span class=\"gh-param\">&lt;")
                      .append(Text.esc(text.substring(i + 1, end)))
                      .append("&gt;</span>");
                    i = end + 1;
                    continue;
                }
            }
            Text.escTo(sb, ch);
            i++;
        }
        return sb.toString();
    }

    private static String readResource(String path) {
        try (InputStream in = HtmlReportGenerator.class.getResourceAsStream(path)) {
            if (in == null) {
                return "/* resource not found: " + path + " */";
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "/* failed to load " + path + ": " + e.getMessage() + " */";
        }
    }
}
