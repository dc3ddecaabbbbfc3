package win.dailypickle.report.html;

import java.util.Map;

/**
 * What the HTML page takes from a theme and the run's properties. cssVariables override the
 * defaults of the page's :root block by exact name, e.g. "--color-bg" to "#ffffff"; extraCss is
 * appended after the page styles; tagLinkUrl is null when tag links are off.
 */
public record ReportConfig(
        String title,
        Map<String, String> cssVariables,
        Map<String, String> metadata,
        String extraCss,
        String tagLinkUrl
) {
    public static ReportConfig defaults() {
        return new ReportConfig("dailypickle", Map.of(), Map.of(), null, null);
    }
}
