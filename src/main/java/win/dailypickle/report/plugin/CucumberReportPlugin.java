/*
 * Listens to Cucumber run events and turns them into a report model, then writes it as JSON, HTML
 * and Markdown files beside each other. Each test case gets a ScenarioAccumulator, keyed by case
 * id, from case start to case finish; steps and embeds are added to it, and the finished Scenario
 * is moved into a per-feature-URI list. Feature names and sources come from the source events, and
 * only URIs that got a name become features. At run end the features are sorted, folded into
 * statuses and summaries, and handed to the three writers. Embeds above a byte threshold are
 * written to a sibling attachments directory, and that directory is emptied of old files when the
 * run starts.
 */
package win.dailypickle.report.plugin;

import com.google.gson.GsonBuilder;

import io.cucumber.plugin.ConcurrentEventListener;
import io.cucumber.plugin.event.DataTableArgument;
import io.cucumber.plugin.event.DocStringArgument;
import io.cucumber.plugin.event.EmbedEvent;
import io.cucumber.plugin.event.EventHandler;
import io.cucumber.plugin.event.EventPublisher;
import io.cucumber.plugin.event.Node;
import io.cucumber.plugin.event.PickleStepTestStep;
import io.cucumber.plugin.event.Result;
import io.cucumber.plugin.event.TestCase;
import io.cucumber.plugin.event.TestCaseFinished;
import io.cucumber.plugin.event.TestCaseStarted;
import io.cucumber.plugin.event.TestRunFinished;
import io.cucumber.plugin.event.TestRunStarted;
import io.cucumber.plugin.event.TestSourceParsed;
import io.cucumber.plugin.event.TestSourceRead;
import io.cucumber.plugin.event.TestStepFinished;
import io.cucumber.plugin.event.TestStepStarted;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import win.dailypickle.report.html.HtmlReportGenerator;
import win.dailypickle.report.html.ReportConfig;
import win.dailypickle.report.html.ReportProperties;
import win.dailypickle.report.html.ThemeLoader;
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
import win.dailypickle.report.text.MdReportGenerator;

/**
 * Cucumber plugin that collects run data and writes JSON, HTML and Markdown reports.
 * Activated via {@code --plugin win.dailypickle.report.plugin.CucumberReportPlugin:<output-path>[:<theme>]}.
 */
public final class CucumberReportPlugin implements ConcurrentEventListener {

    /**
     * Fallback output path for the no-argument constructor. The HTML and Markdown reports and the
     * attachments directory all take their names from this file's base name.
     */
    private static final String DEFAULT_OUTPUT = "build/reports/dailypickle/dailypickle-report.json";

    /** System property for the default output path (used when the plugin receives no argument). */
    public static final String OUTPUT_PROPERTY = "dailypickle.output";

    /** System property for the default theme name or file path. */
    public static final String THEME_PROPERTY = "dailypickle.theme";
    /** System property to override the HTML report title. */
    public static final String TITLE_PROPERTY = "dailypickle.title";
    /** System property to enable linking tags to an external URL. */
    public static final String TAG_LINKS_ENABLED_PROPERTY = "dailypickle.tags.links.enabled";
    /** System property for the tag-link URL pattern. */
    public static final String TAG_LINKS_URL_PROPERTY = "dailypickle.tags.links.url";
    /** System property listing environment variable names to capture in the report metadata (comma-separated). */
    public static final String ENV_PROPERTY = "dailypickle.env";

    /** System property prefix for arbitrary report metadata — {@code dailypickle.meta.<key>} becomes a
     * report entry with key {@code <key>} and the property value. */
    private static final String META_PREFIX = "dailypickle.meta.";

    /** System property for the inline-attachment threshold (in bytes); larger payloads are externalised. */
    public static final String INLINE_LIMIT_PROPERTY = "dailypickle.attachments.inlineLimit";
    /**
     * Payloads up to and including this many bytes are inlined as base64. With the default, 4096
     * bytes stay inline and 4097 bytes go to a file.
     */
    private static final long DEFAULT_INLINE_LIMIT = 4096;

    private final Path outputPath;
    private final ReportConfig reportConfig;
    /**
     * Read once per plugin instance, when the instance is built.
     */
    private final long inlineLimit = ReportProperties.getLong(INLINE_LIMIT_PROPERTY, DEFAULT_INLINE_LIMIT);
    /**
     * Shared by all scenarios, so file names stay unique even when parallel scenarios embed at the
     * same time. The first file gets number 1.
     */
    private final AtomicLong attachmentCounter = new AtomicLong();
    /**
     * Set after the first successful directory creation so that later externalisations skip
     * createDirectories.
     */
    private volatile boolean attachmentsDirReady;
    /**
     * Set in onRunStarted. If it is never set, toMs reports a run duration of 0.
     */
    private volatile Instant runStart;
    /**
     * Filled from TestSourceParsed. Its keys decide which features appear in the report, so
     * scenarios under a URI missing here are left out.
     */
    private final ConcurrentHashMap<URI, String> featureNames = new ConcurrentHashMap<>();
    /**
     * Raw Gherkin text per URI, later passed to GherkinSourceParser for the description and
     * feature tags.
     */
    private final ConcurrentHashMap<URI, String> featureSources = new ConcurrentHashMap<>();
    /**
     * Keyed by test case id. An entry exists only between TestCaseStarted and TestCaseFinished, so
     * step and embed events for other cases are ignored.
     */
    private final ConcurrentHashMap<UUID, ScenarioAccumulator> activeScenarios = new ConcurrentHashMap<>();
    /**
     * Finished scenarios grouped by feature URI. Each list is synchronized because cases of one
     * feature may finish on different threads.
     */
    private final ConcurrentHashMap<URI, List<Scenario>> completedScenarios = new ConcurrentHashMap<>();

    public CucumberReportPlugin() {
        this(ReportProperties.get(OUTPUT_PROPERTY, DEFAULT_OUTPUT));
    }

    /**
     * The text after the last colon is taken as a theme only if it looks like one.
     * "out/r.json:dark" gives path "out/r.json" and theme "dark". "C:\r.json" is one whole path.
     * "out/r.json:" has an empty candidate, so the whole argument, colon included, becomes the
     * path.
     */
    public CucumberReportPlugin(String arg) {
        int sep = arg.lastIndexOf(':');
        // Skip a Windows drive letter ("C:\...") so it is never mistaken for a separator.
        if (sep == 1 && Character.isLetter(arg.charAt(0))) sep = -1;
        // sep > 0 also rejects a colon at index 0, which would leave an empty output path.
        if (sep > 0) {
            String candidate = arg.substring(sep + 1);
            // A theme alias has no path separators; a theme file path is recognised by ThemeLoader.
            if (!candidate.isEmpty()
                    && (!(candidate.contains("/") || candidate.contains("\\")) || ThemeLoader.isFilePath(candidate))) {
                this.outputPath = Paths.get(arg.substring(0, sep));
                this.reportConfig = resolveConfig(candidate);
                return;
            }
        }
        // No theme in the argument: the theme property is used, and when it is absent
        // resolveConfig falls back to defaults.
        this.outputPath = Paths.get(arg);
        this.reportConfig = resolveConfig(ReportProperties.get(THEME_PROPERTY));
    }

    /**
     * The given config is used as it is; no title, metadata or tag-link properties are applied.
     */
    public CucumberReportPlugin(String outputPath, ReportConfig reportConfig) {
        this.outputPath = Paths.get(outputPath);
        this.reportConfig = reportConfig;
    }

    /** Builds the report config: base (theme or defaults) with system-property title override and metadata. */
    private static ReportConfig resolveConfig(String themeName) {
        // A null theme name selects the default config instead of asking ThemeLoader.
        ReportConfig base = themeName == null ? ReportConfig.defaults() : ThemeLoader.load(themeName);
        // Only the title can fall back to the base value. The CSS variables and extra CSS come
        // from the base, while metadata and the tag-link URL are always rebuilt from properties,
        // replacing whatever the base held.
        return new ReportConfig(
                ReportProperties.get(TITLE_PROPERTY, base.title()),
                base.cssVariables(), readMetadata(), base.extraCss(),
                resolveTagLinkUrl());
    }

    /** Builds the tag-link URL pattern, or null when linking is not enabled or not configured. */
    private static String resolveTagLinkUrl() {
        // Linking stays off unless the enable flag is set, whatever the URL property holds.
        if (!ReportProperties.getBoolean(TAG_LINKS_ENABLED_PROPERTY)) return null;
        String url = ReportProperties.get(TAG_LINKS_URL_PROPERTY, "").trim();
        // The URL is trimmed first, so a value of only whitespace also counts as missing and
        // triggers the warning.
        if (url.isEmpty()) {
            System.err.println("[dailypickle] " + TAG_LINKS_ENABLED_PROPERTY + " is set but "
                    + TAG_LINKS_URL_PROPERTY + " is empty; tag links stay disabled.");
            return null;
        }
        return url;
    }

    @Override
    public void setEventPublisher(EventPublisher publisher) {
        // Every handler is wrapped by safely. The order of registration does not set the order in
        // which Cucumber delivers events.
        publisher.registerHandlerFor(TestRunStarted.class, safely(e -> onRunStarted(e)));
        publisher.registerHandlerFor(TestSourceRead.class, safely(e -> onSourceRead(e)));
        publisher.registerHandlerFor(TestSourceParsed.class, safely(e -> onSourceParsed(e)));
        publisher.registerHandlerFor(TestCaseStarted.class, safely(e -> onCaseStarted(e)));
        publisher.registerHandlerFor(TestStepStarted.class, safely(e -> onStepStarted(e)));
        publisher.registerHandlerFor(TestStepFinished.class, safely(e -> onStepFinished(e)));
        publisher.registerHandlerFor(EmbedEvent.class, safely(e -> onEmbed(e)));
        publisher.registerHandlerFor(TestCaseFinished.class, safely(e -> onCaseFinished(e)));
        publisher.registerHandlerFor(TestRunFinished.class, safely(e -> onRunFinished(e)));
    }

    /**
     * Wraps a handler so a failure while assembling the report never propagates out of a Cucumber
     * listener and fails test execution. Errors are reported and swallowed.
     */
    private static <T> EventHandler<T> safely(EventHandler<T> handler) {
        // Catches Exception only, so Errors still pass through to Cucumber. A failing event is
        // logged and then dropped, which can leave that scenario or step out of the report.
        return event -> {
            try {
                handler.receive(event);
            } catch (Exception e) {
                System.err.println("[dailypickle] Report event handling failed ("
                        + event.getClass().getSimpleName() + "): " + e);
            }
        };
    }

    // -------------------------------------------------------------------------
    // Event handlers
    // -------------------------------------------------------------------------

    private void onRunStarted(TestRunStarted event) {
        runStart = event.getInstant();
        // Old files are cleared before any embed can arrive, because attachmentCounter restarts at
        // 1 and new files would otherwise sit among files from a previous run.
        cleanAttachmentsDir();
    }

    private void onSourceRead(TestSourceRead event) {
        // Stores the raw source even if parsing later fails. buildFeature reads it by URI.
        featureSources.put(event.getUri(), event.getSource());
    }

    private void onSourceParsed(TestSourceParsed event) {
        // Uses the name of the first Feature node that has one. If there is none, the name comes
        // from the file name in the URI.
        String name = event.getNodes().stream()
                .filter(n -> n instanceof Node.Feature)
                .map(Node::getName)
                .flatMap(Optional::stream)
                .findFirst()
                .orElseGet(() -> nameFromUri(event.getUri()));
        featureNames.put(event.getUri(), name);
    }

    private void onCaseStarted(TestCaseStarted event) {
        // A second start for the same id replaces the accumulator and discards whatever was
        // collected so far.
        activeScenarios.put(event.getTestCase().getId(), new ScenarioAccumulator(event.getInstant()));
    }

    private void onStepStarted(TestStepStarted event) {
        // Hook steps are not PickleStepTestStep, so stepActive stays false during hooks and their
        // embeds go to hookAttachments.
        if (!(event.getTestStep() instanceof PickleStepTestStep)) return;
        ScenarioAccumulator acc = activeScenarios.get(event.getTestCase().getId());
        if (acc == null) return;
        acc.stepStart = event.getInstant();
        acc.stepActive = true;
        // Reset the step accumulator so every embed seen between this and the matching
        // onStepFinished is attributed to the step that just started.
        acc.currentStepAttachments.clear();
    }

    private void onStepFinished(TestStepFinished event) {
        // Hook steps produce no Step entry. Their outcome shows only through the scenario's own
        // result.
        if (!(event.getTestStep() instanceof PickleStepTestStep pickleStep)) return;
        ScenarioAccumulator acc = activeScenarios.get(event.getTestCase().getId());
        if (acc == null) return;
        // Cleared before the step is built so that any embed after this point goes to the
        // scenario's hook attachments.
        acc.stepActive = false;

        Result result = event.getResult();
        DataTable dataTable = null;
        DocString docString = null;
        // A step carries at most one argument, so at most one of dataTable and docString is
        // non-null.
        if (pickleStep.getStep().getArgument() instanceof DataTableArgument dta) {
            dataTable = new DataTable(dta.cells());
        } else if (pickleStep.getStep().getArgument() instanceof DocStringArgument dsa) {
            docString = new DocString(dsa.getContent(), dsa.getMediaType());
        }

        // The keyword is trimmed, so "Given " becomes "Given". The attachment list is copied
        // because onStepStarted clears the shared list for the next step.
        acc.steps.add(new Step(
                pickleStep.getStep().getKeyword().trim(),
                pickleStep.getStep().getText(),
                mapStatus(result.getStatus()),
                result.getDuration().toMillis(),
                result.getError() != null ? toStepError(result.getError()) : null,
                dataTable,
                docString,
                List.copyOf(acc.currentStepAttachments)));
    }

    private void onEmbed(EmbedEvent event) {
        ScenarioAccumulator acc = activeScenarios.get(event.getTestCase().getId());
        if (acc == null) return;
        byte[] data = event.getData();
        Attachment attachment;
        // The comparison uses the raw byte count; the base64 text stored inline is about a third
        // larger.
        if (data.length <= inlineLimit) {
            attachment = Attachment.inline(
                    event.getName(), event.getMediaType(),
                    Base64.getEncoder().encodeToString(data), data.length);
        } else {
            try {
                // If the file cannot be written, the attachment is logged and dropped rather than
                // inlined.
                attachment = externalize(event.getName(), event.getMediaType(), data);
            } catch (IOException e) {
                System.err.println("[dailypickle] Failed to write attachment ("
                        + event.getMediaType() + ", " + data.length + " bytes): " + e.getMessage());
                return;
            }
        }
        // Embeds made while a step is active belong to that step. All others, such as those from
        // hooks, belong to the scenario.
        if (acc.stepActive) {
            acc.currentStepAttachments.add(attachment);
        } else {
            acc.hookAttachments.add(attachment);
        }
    }

    /** Writes a large payload under the report's attachments directory; returns a path reference. */
    private Attachment externalize(String name, String mimeType, byte[] data) throws IOException {
        if (!attachmentsDirReady) {
            Files.createDirectories(attachmentsDir());
            attachmentsDirReady = true;
        }
        // Gives names such as "att-000042.png". The counter advances before the write, so a failed
        // write leaves a gap in the numbering.
        String fileName = "att-%06d.%s".formatted(attachmentCounter.incrementAndGet(), extensionFor(mimeType));
        Files.write(attachmentsDir().resolve(fileName), data);
        // The stored path is relative to the report's directory, for example
        // "dailypickle-report-attachments/att-000001.png".
        return Attachment.external(name, mimeType, attachmentsDirName() + "/" + fileName, data.length);
    }

    private String attachmentsDirName() {
        String name = outputPath.getFileName().toString();
        // Only the last extension is dropped: "dailypickle-report.json" gives
        // "dailypickle-report-attachments", and "a.b.json" gives "a.b-attachments".
        String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        return base + "-attachments";
    }

    private Path attachmentsDir() {
        Path parent = outputPath.getParent();
        // With no parent, the directory resolves against the working directory, matching where a
        // bare output file name is written.
        return parent != null ? parent.resolve(attachmentsDirName()) : Paths.get(attachmentsDirName());
    }

    /** Removes stale externalised attachments from a previous run in the same directory. */
    private void cleanAttachmentsDir() {
        Path dir = attachmentsDir();
        // On a first run the directory does not exist yet and there is nothing to clean.
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.toList()) {
                // Removes only regular files whose names start with "att-"; the directory and any
                // other files stay.
                if (Files.isRegularFile(file) && file.getFileName().toString().startsWith("att-")) {
                    Files.deleteIfExists(file);
                }
            }
        } catch (IOException e) {
            System.err.println("[dailypickle] Failed to clean attachments dir " + dir + ": " + e.getMessage());
        }
    }

    private static String extensionFor(String mimeType) {
        // A missing mime type falls back to the same "bin" extension as an unknown one.
        if (mimeType == null) return "bin";
        String m = mimeType.toLowerCase(Locale.ROOT);
        // Exact image types are checked before the substring tests; otherwise "image/svg+xml"
        // would match "xml" below.
        if (m.equals("image/png")) return "png";
        if (m.equals("image/jpeg")) return "jpg";
        if (m.equals("image/gif")) return "gif";
        if (m.equals("image/svg+xml")) return "svg";
        if (m.equals("image/webp")) return "webp";
        // Order matters among the substring tests: "application/xhtml+xml" hits "xml" before
        // "html", and "text/csv" gets "csv" before the generic "text/" rule gives "txt".
        if (m.contains("json")) return "json";
        if (m.contains("xml")) return "xml";
        if (m.contains("html")) return "html";
        if (m.contains("yaml")) return "yaml";
        if (m.contains("csv")) return "csv";
        if (m.startsWith("text/")) return "txt";
        return "bin";
    }

    private void onCaseFinished(TestCaseFinished event) {
        TestCase tc = event.getTestCase();
        // Removing the entry ends collection for this case and frees its accumulator.
        ScenarioAccumulator acc = activeScenarios.remove(tc.getId());
        if (acc == null) return;

        Result result = event.getResult();
        // Copied once and reused for both the step tally and the scenario, so the two always
        // agree.
        List<Step> steps = List.copyOf(acc.steps);
        Scenario scenario = new Scenario(
                tc.getName(),
                tc.getLocation().getLine(),
                List.copyOf(tc.getTags()),
                mapStatus(result.getStatus()),
                result.getDuration().toMillis(),
                summarise(steps.stream().map(Step::status).toList()),
                steps,
                List.copyOf(acc.hookAttachments));

        // Creates the feature's synchronized list on the first finished scenario and appends to it
        // after that.
        completedScenarios
                .computeIfAbsent(tc.getUri(), uri -> Collections.synchronizedList(new ArrayList<>()))
                .add(scenario);
    }

    private void onRunFinished(TestRunFinished event) {
        // Measures from the run-start event to the run-finish event, and gives 0 if the start was
        // never recorded.
        long durationMs = toMs(runStart, event.getInstant());
        // Formats the finish instant in the system default zone, with the zone abbreviation at the
        // end.
        String generated = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z")
                .withZone(ZoneId.systemDefault())
                .format(event.getInstant());

        List<Feature> features = buildFeatures();
        CucumberRun run = new CucumberRun(
                generated,
                durationMs,
                summarise(features.stream().map(Feature::status).toList()),
                features);

        // Each writer catches its own failures, so a broken JSON write does not stop the HTML or
        // Markdown reports.
        writeReport(run);
        generateHtmlReport(run);
        generateTextReport(run);
    }

    // -------------------------------------------------------------------------
    // Aggregation helpers
    // -------------------------------------------------------------------------

    private List<Feature> buildFeatures() {
        // ConcurrentHashMap order is arbitrary, so features are sorted by URI text to keep the
        // report order stable between runs.
        return featureNames.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(URI::toString)))
                .map(e -> buildFeature(e.getKey(), e.getValue()))
                .toList();
    }

    private Feature buildFeature(URI uri, String name) {
        // A feature with no finished scenarios gets an empty list. Scenarios are sorted by source
        // line because they finish in arbitrary order.
        List<Scenario> scenarios = completedScenarios.getOrDefault(uri, List.of()).stream()
                .sorted(Comparator.comparingInt(Scenario::line))
                .toList();
        // Status.derive keeps the highest ordinal and ignores SKIPPED. [PASSED, SKIPPED, FAILED]
        // gives FAILED, while all-SKIPPED or no scenarios gives PASSED.
        Status status = scenarios.stream().map(Scenario::status).reduce(Status.PASSED, Status::derive);
        // Adds up scenario durations. When scenarios run in parallel this can exceed the feature's
        // wall-clock time.
        long durationMs = scenarios.stream().mapToLong(Scenario::durationMs).sum();
        // Null when no TestSourceRead arrived for this URI.
        String source = featureSources.get(uri);
        return new Feature(
                name,
                GherkinSourceParser.parseDescription(source),
                uri.toString(),
                GherkinSourceParser.parseFeatureTags(source),
                status,
                durationMs,
                summarise(scenarios.stream().map(Scenario::status).toList()),
                scenarios);
    }

    /** Tallies statuses into a {@link CountSummary}. */
    private static CountSummary summarise(List<Status> statuses) {
        // Each status falls into exactly one bucket, so the buckets always add up to total.
        int passed = 0, failed = 0, pending = 0, undefined = 0, ambiguous = 0, skipped = 0;
        for (Status s : statuses) {
            switch (s) {
                case PASSED -> passed++;
                case FAILED -> failed++;
                case PENDING -> pending++;
                case UNDEFINED -> undefined++;
                case AMBIGUOUS -> ambiguous++;
                case SKIPPED -> skipped++;
            }
        }
        return new CountSummary(statuses.size(), passed, failed, pending, undefined, ambiguous, skipped);
    }

    /** Collects report metadata from env-variable names ({@code dailypickle.env}) and
     * {@code dailypickle.meta.*} system properties. */
    private static Map<String, String> readMetadata() {
        // LinkedHashMap keeps environment entries first, in listed order, followed by the meta
        // properties.
        Map<String, String> meta = new LinkedHashMap<>();
        String envProp = ReportProperties.get(ENV_PROPERTY, "").trim();
        if (!envProp.isEmpty()) {
            // For "HOME, ,CI", the names are trimmed, blank entries are skipped, and names with no
            // environment value are left out.
            for (String name : envProp.split(",")) {
                name = name.trim();
                if (name.isEmpty()) continue;
                String val = System.getenv(name);
                if (val != null) meta.put(name, val);
            }
        }
        // dailypickle.meta.<key> properties become entries named <key>, in sorted key order.
        ReportProperties.keyNames().stream()
                .filter(key -> key.startsWith(META_PREFIX))
                .sorted()
                .forEach(key -> meta.put(key.substring(META_PREFIX.length()), ReportProperties.get(key)));
        // A meta key equal to an environment name replaces that value, because it is put later.
        // The returned map is read-only.
        return Collections.unmodifiableMap(meta);
    }

    private static Status mapStatus(io.cucumber.plugin.event.Status cucumberStatus) {
        return switch (cucumberStatus) {
            case PASSED -> Status.PASSED;
            case FAILED -> Status.FAILED;
            case SKIPPED -> Status.SKIPPED;
            case PENDING -> Status.PENDING;
            case UNDEFINED -> Status.UNDEFINED;
            case AMBIGUOUS -> Status.AMBIGUOUS;
            // UNUSED is reported as SKIPPED, so it is also ignored when statuses are folded with
            // Status.derive.
            case UNUSED -> Status.SKIPPED;
        };
    }

    private static StepError toStepError(Throwable error) {
        StringWriter sw = new StringWriter();
        // Keeps the whole printed trace, including causes; the message alone may be null.
        error.printStackTrace(new PrintWriter(sw));
        return new StepError(error.getMessage(), sw.toString());
    }

    private static long toMs(Instant start, Instant end) {
        // Millisecond difference: a start at epoch 1000 and an end at 3500 give 2500.
        return (start == null || end == null) ? 0L : end.toEpochMilli() - start.toEpochMilli();
    }

    /** Derives a feature name from the last path segment of a URI, dropping a {@code .feature} suffix. */
    private static String nameFromUri(URI uri) {
        // The scheme-specific part keeps the path without the scheme: "file:/x/login.feature"
        // becomes "login", and "classpath:a/b.txt" stays "b.txt".
        String path = uri.getSchemeSpecificPart();
        String filename = path.substring(path.lastIndexOf('/') + 1);
        return filename.endsWith(".feature") ? filename.substring(0, filename.length() - ".feature".length()) : filename;
    }

    private void writeReport(CucumberRun run) {
        try {
            if (outputPath.getParent() != null) {
                // A bare file name has no parent, and then the file goes to the working directory
                // without creating any directories.
                Files.createDirectories(outputPath.getParent());
            }
            // Written as UTF-8 and pretty-printed. Gson serialises the model records reflectively,
            // so renaming a record component changes the JSON keys.
            try (Writer writer = Files.newBufferedWriter(outputPath, StandardCharsets.UTF_8)) {
                new GsonBuilder()
                        .setPrettyPrinting()
                        .create()
                        .toJson(run, writer);
            }
        } catch (Exception | OutOfMemoryError e) {
            // A report write failure must never fail the test run — report it and carry on.
            System.err.println("[dailypickle] Failed to write report to " + outputPath + ": " + e);
        }
    }

    private void generateHtmlReport(CucumberRun run) {
        try {
            // The HTML report sits beside the JSON file and takes its base name.
            Path htmlPath = outputPathWithExtension(".html");
            new HtmlReportGenerator(reportConfig).generate(run, htmlPath);
        } catch (Exception | OutOfMemoryError e) {
            System.err.println("[dailypickle] Failed to write HTML report: " + e);
        }
    }

    private void generateTextReport(CucumberRun run) {
        try {
            Path mdPath = outputPathWithExtension(".md");
            new MdReportGenerator().generate(run, mdPath);
        } catch (Exception | OutOfMemoryError e) {
            System.err.println("[dailypickle] Failed to write MD report: " + e);
        }
    }

    private Path outputPathWithExtension(String newExtension) {
        String filename = outputPath.getFileName().toString();
        // Replaces only the last extension: "r.json" gives "r.html", "a.b.json" gives "a.b.html",
        // and "report" with no dot gives "report.md".
        int dotIdx = filename.contains(".") ? filename.lastIndexOf('.') : filename.length();
        String baseName = filename.substring(0, dotIdx);
        Path parent = outputPath.getParent();
        return parent != null ? parent.resolve(baseName + newExtension) : Paths.get(baseName + newExtension);
    }

    // -------------------------------------------------------------------------
    // Per-scenario accumulator (isolated from concurrent parallel scenarios)
    // -------------------------------------------------------------------------

    private static final class ScenarioAccumulator {
        /**
         * The case start instant, taken from the TestCaseStarted event.
         */
        final Instant start;
        /**
         * Set at each pickle step start. Step durations come from Cucumber's Result, not from this
         * value.
         */
        Instant stepStart;
        /**
         * True from a pickle step's start until its finish. onEmbed reads it to choose where an
         * attachment goes.
         */
        boolean stepActive;
        final List<Step> steps = new ArrayList<>();
        /**
         * Embeds made outside any pickle step, for example in hooks. They become the scenario's
         * own attachments.
         */
        final List<Attachment> hookAttachments = new ArrayList<>();
        // Attachments captured between onStepStarted and onStepFinished; they belong to that step.
        final List<Attachment> currentStepAttachments = new ArrayList<>();

        ScenarioAccumulator(Instant start) { this.start = start; }
    }
}
