/*
 * Turns a parsed Cucumber run into one Markdown string and writes it as UTF-8 to the output path.
 * When no scenario is failed, pending, undefined or ambiguous, the file holds a single header
 * line. Otherwise it carries a header naming the problem counts, scenario and step summary lines,
 * and then each non-passing feature, scenario and step. Step errors, doc strings, data tables and
 * readable attachments are nested under each step with two-space indentation. Attachments are
 * decoded from Base64 or read from a file beside the output, pretty-printed, and fenced; if that
 * fails, a bracketed metadata line is written instead.
 */
package win.dailypickle.report.text;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import win.dailypickle.report.html.Text;
import win.dailypickle.report.model.Attachment;
import win.dailypickle.report.model.CountSummary;
import win.dailypickle.report.model.CucumberRun;
import win.dailypickle.report.model.DataTable;
import win.dailypickle.report.model.DocString;
import win.dailypickle.report.model.Feature;
import win.dailypickle.report.model.Scenario;
import win.dailypickle.report.model.Status;
import win.dailypickle.report.model.Step;

/**
 * Writes a {@link CucumberRun} as a Markdown failure summary. Text attachments
 * are inlined as fenced code blocks so an LLM can read them.
 */
public final class MdReportGenerator {

    private static final Set<String> EXTRA_TEXT_TYPES = Set.of(
            "application/json",
            "application/xml",
            "application/yaml"
    );

    /**
     * External text attachments larger than this are not inlined — a metadata
     * line is written instead, keeping the Markdown file readable.
     */
    private static final long MAX_EXTERNAL_INLINE_BYTES = 65_536;

    /** Generates the Markdown failure summary at {@code outputPath}, creating parent directories first. */
    public void generate(CucumberRun run, Path outputPath) throws IOException {
        // getParent() is null for a bare file name; baseDir then stays null and external
        // attachment paths resolve against the working directory.
        Path baseDir = outputPath.getParent();
        if (baseDir != null) Files.createDirectories(baseDir);
        // baseDir is passed down so external attachments are read from the directory of the report
        // itself.
        Files.writeString(outputPath, buildMd(run, baseDir), StandardCharsets.UTF_8);
    }

    private String buildMd(CucumberRun run, Path baseDir) {
        CountSummary scenarios = run.scenarioSummary();
        CountSummary steps = run.stepSummary();
        StringBuilder sb = new StringBuilder();

        // Only scenario counts decide this; skipped scenarios alone still yield the all-passed
        // header.
        if (scenarios.failed() == 0 && scenarios.pending() == 0
                && scenarios.undefined() == 0 && scenarios.ambiguous() == 0) {
            sb.append("# dailypickle — all passed · ").append(run.generated()).append("\n");
            return sb.toString();
        }

        // With 2 failed and 1 pending scenario the header reads "# dailypickle — 2 FAILED, 1
        // pending · " followed by the generated value.
        sb.append("# dailypickle — ").append(failureLabel(scenarios)).append(" · ").append(run.generated()).append("\n\n");
        appendSummary(sb, "scenarios", scenarios);
        appendSummary(sb, "steps", steps);

        for (Feature feature : run.features()) {
            if (feature.status() == Status.PASSED) continue;
            sb.append("\n## ").append(feature.name()).append("\n");
            for (Scenario scenario : feature.scenarios()) {
                if (scenario.status() == Status.PASSED) continue;
                sb.append("\n### ").append(scenario.status()).append(": ").append(scenario.name()).append("\n");
                appendAttachments(sb, scenario.attachments(), baseDir);
                for (Step step : scenario.steps()) {
                    // Passed and skipped steps are both left out, so only failed, pending,
                    // undefined or ambiguous steps are listed.
                    if (step.status() == Status.PASSED || step.status() == Status.SKIPPED) continue;
                    sb.append("\n- ").append(step.keyword()).append(" ").append(step.name());
                    // Failed steps get no suffix; any other listed status is appended in lower
                    // case, e.g. "→ undefined".
                    if (step.status() != Status.FAILED) sb.append(" → ").append(step.status().name().toLowerCase(Locale.ROOT));
                    sb.append("\n");
                    if (step.docString() != null) appendDocString(sb, step.docString());
                    if (step.dataTable() != null) appendDataTable(sb, step.dataTable());
                    if (step.error() != null) {
                        sb.append("  ").append(step.error().message()).append("\n");
                        String trace = step.error().stackTrace();
                        if (trace != null && !trace.isBlank()) {
                            // The fence and every trace line are indented two spaces so the block
                            // stays nested under the step's list item.
                            sb.append("  ```\n");
                            // The -1 limit keeps trailing empty strings, so a trace ending in a
                            // newline yields a final indented blank line.
                            for (String line : trace.split("\n", -1)) {
                                sb.append("  ").append(line).append("\n");
                            }
                            sb.append("  ```\n");
                        }
                    }
                    appendAttachments(sb, step.attachments(), baseDir);
                }
            }
        }
        return sb.toString();
    }

    /**
     * For 5 scenarios with 3 passed and 2 failed this writes "scenarios: 5 total · 3 passed · 2
     * FAILED"; zero buckets are omitted.
     */
    private static void appendSummary(StringBuilder sb, String label, CountSummary s) {
        sb.append(label).append(": ").append(s.total()).append(" total");
        if (s.passed() > 0) sb.append(" · ").append(s.passed()).append(" passed");
        if (s.failed() > 0) sb.append(" · ").append(s.failed()).append(" FAILED");
        if (s.pending() > 0) sb.append(" · ").append(s.pending()).append(" pending");
        if (s.undefined() > 0) sb.append(" · ").append(s.undefined()).append(" undefined");
        if (s.ambiguous() > 0) sb.append(" · ").append(s.ambiguous()).append(" ambiguous");
        if (s.skipped() > 0) sb.append(" · ").append(s.skipped()).append(" skipped");
        sb.append("\n");
    }

    /** e.g. "2 FAILED, 1 pending" — only non-zero problem buckets, no "0 FAILED". */
    private static String failureLabel(CountSummary s) {
        StringBuilder sb = new StringBuilder();
        if (s.failed() > 0) append(sb, s.failed() + " FAILED");
        if (s.pending() > 0) append(sb, s.pending() + " pending");
        if (s.undefined() > 0) append(sb, s.undefined() + " undefined");
        if (s.ambiguous() > 0) append(sb, s.ambiguous() + " ambiguous");
        return sb.toString();
    }

    /**
     * A separator is added only when something is already present, so the first part has no
     * leading comma.
     */
    private static void append(StringBuilder sb, String part) {
        if (!sb.isEmpty()) sb.append(", ");
        sb.append(part);
    }

    private static void appendAttachments(StringBuilder sb, List<Attachment> attachments, Path baseDir) {
        for (Attachment att : attachments) {
            if (!isLlmReadable(att.mimeType())) continue;
            // Attachments marked external come from disk; all others carry their content in
            // data().
            String decoded = att.isExternal() ? readExternal(att, baseDir) : decodeInline(att);
            if (decoded != null) decoded = Text.prettyPrint(decoded, Text.mimeToLanguage(att.mimeType()));
            boolean named = att.name() != null && !att.name().isBlank();
            // A null result, from an oversized or unreadable external file, produces a line like
            // "[log, text/plain attachment: out/log.txt, 120 bytes]".
            if (decoded == null) {
                sb.append("  [");
                if (named) sb.append(att.name()).append(", ");
                sb.append(att.mimeType()).append(" attachment: ")
                        .append(att.path()).append(", ").append(att.sizeBytes()).append(" bytes]\n");
                continue;
            }
            if (named) {
                sb.append("  ").append(att.name()).append(" (").append(att.mimeType()).append("):\n");
            }
            sb.append("  ```").append(langFor(att.mimeType())).append("\n");
            for (String line : decoded.split("\n", -1)) {
                sb.append("  ").append(line).append("\n");
            }
            sb.append("  ```\n");
        }
    }

    /**
     * If data() is not valid Base64 the decoder throws IllegalArgumentException and the raw string
     * is used as-is.
     */
    private static String decodeInline(Attachment att) {
        try {
            return new String(Base64.getDecoder().decode(att.data()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            return att.data(); // already plain text, not Base64-encoded
        }
    }

    private static String readExternal(Attachment att, Path baseDir) {
        // The check uses the declared sizeBytes, not the file's real length; anything above 65,536
        // bytes is skipped.
        if (att.sizeBytes() > MAX_EXTERNAL_INLINE_BYTES) return null; // too large to inline readably
        try {
            // Path.resolve returns the attachment path unchanged when it is absolute, so baseDir
            // only affects relative paths.
            Path file = baseDir != null ? baseDir.resolve(att.path()) : Path.of(att.path());
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null; // missing/unreadable file — fall back to the metadata line
        }
    }

    private static void appendDocString(StringBuilder sb, DocString ds) {
        // A doc string without a media type gets a fence with no language tag.
        String lang = ds.mediaType() != null ? langFor(ds.mediaType()) : "";
        sb.append("  ```").append(lang).append("\n");
        for (String line : ds.content().split("\n", -1)) {
            sb.append("  ").append(line).append("\n");
        }
        sb.append("  ```\n");
    }

    private static void appendDataTable(StringBuilder sb, DataTable table) {
        List<List<String>> rows = table.rows();
        // An empty table writes nothing, not even a header separator.
        if (rows.isEmpty()) return;
        for (int i = 0; i < rows.size(); i++) {
            sb.append("  | ").append(String.join(" | ", rows.get(i))).append(" |\n");
            // The separator row follows the first row so Markdown renders it as the header; three
            // columns give "  | --- | --- | --- |".
            if (i == 0) {
                sb.append("  |");
                sb.repeat(" --- |", rows.getFirst().size());
                sb.append("\n");
            }
        }
    }

    private static boolean isLlmReadable(String mimeType) {
        if (mimeType == null) return false;
        if (mimeType.startsWith("text/") && !mimeType.equals("text/html")) return true;
        return EXTRA_TEXT_TYPES.contains(mimeType);
    }

    // Maps a MIME type to the language tag of a Markdown code fence.
    private static String langFor(String mimeType) {
        if (mimeType == null) return "";
        return switch (mimeType) {
            // Types without a case here, e.g. text/plain, still get a fence, just with no language
            // tag.
            case "application/json", "text/json" -> "json";
            case "application/xml", "text/xml" -> "xml";
            case "text/yaml", "application/yaml" -> "yaml";
            case "text/csv" -> "csv";
            default -> "";
        };
    }
}
