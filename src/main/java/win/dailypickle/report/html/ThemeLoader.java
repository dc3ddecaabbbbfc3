package win.dailypickle.report.html;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

/**
 * Loads a theme: "themes/ci.json" is read as a JSON file, any other name such as "dark" as the
 * built-in theme /themes/dark.json on the class path. A theme holds optional "title",
 * "cssVariables" and "extraCss"; absent fields keep ReportConfig.defaults().
 */
public final class ThemeLoader {

    private record Theme(String title, Map<String, String> cssVariables, String extraCss) {}

    private ThemeLoader() {}

    /** "out/theme.json" is a file path; "dark" is a theme name. */
    public static boolean isFilePath(String candidate) {
        return candidate.toLowerCase(Locale.ROOT).endsWith(".json");
    }

    /** An unknown name, a missing file or bad JSON warns and gives the defaults. */
    public static ReportConfig load(String nameOrPath) {
        ReportConfig defaults = ReportConfig.defaults();
        try (Reader reader = open(nameOrPath)) {
            Theme theme = reader == null ? null : new Gson().fromJson(reader, Theme.class);
            if (theme == null) {
                System.err.println("[dailypickle] Theme '" + nameOrPath + "' not found or empty; using defaults.");
                return defaults;
            }
            return new ReportConfig(
                    theme.title() != null ? theme.title() : defaults.title(),
                    theme.cssVariables() != null ? Map.copyOf(theme.cssVariables()) : defaults.cssVariables(),
                    defaults.metadata(),
                    theme.extraCss(),
                    defaults.tagLinkUrl());
        } catch (Exception e) {
            System.err.println("[dailypickle] Failed to load theme '" + nameOrPath + "': " + e.getMessage()
                    + "; using defaults.");
            return defaults;
        }
    }

    private static Reader open(String nameOrPath) throws IOException {
        if (isFilePath(nameOrPath)) {
            return Files.newBufferedReader(Path.of(nameOrPath), StandardCharsets.UTF_8);
        }
        InputStream in = ThemeLoader.class.getResourceAsStream("/themes/" + nameOrPath + ".json");
        return in == null ? null : new InputStreamReader(in, StandardCharsets.UTF_8);
    }
}
