package win.dailypickle.report.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Miniature Gherkin parsers for reading structured metadata out of a raw
 * {@code .feature} file: the {@code Feature:} description and any tags declared
 * before the {@code Feature:} keyword.
 */
class GherkinSourceParser {

    static String parseDescription(String featureText) {
        if (featureText == null || featureText.isBlank()) return "";
        // The -1 limit keeps trailing empty lines, so blank lines survive as empty entries until
        // the trim below.
        String[] lines = featureText.split("\n", -1);
        List<String> descLines = new ArrayList<>();
        boolean inDesc = false;
        for (String line : lines) {
            String trimmed = line.trim();
            if (!inDesc) {
                // The description starts on the line after "Feature:". Text on the Feature line
                // itself is not included. Without a Feature line the result is "".
                if (trimmed.startsWith("Feature:")) {
                    inDesc = true;
                }
            } else {
                // The first tag line or block keyword ends the description.
                if (isDescriptionEnd(trimmed)) break;
                descLines.add(trimmed);
            }
        }
        // Only leading and trailing blank lines are dropped, so ["", "a", "", "b", ""] gives
        // "a\n\nb".
        int start = 0;
        while (start < descLines.size() && descLines.get(start).isEmpty()) start++;
        int end = descLines.size();
        while (end > start && descLines.get(end - 1).isEmpty()) end--;
        return String.join("\n", descLines.subList(start, end));
    }

    private static boolean isDescriptionEnd(String trimmed) {
        return trimmed.startsWith("@")
                || trimmed.startsWith("Scenario")
                || trimmed.startsWith("Background")
                || trimmed.startsWith("Rule")
                || trimmed.startsWith("Example");
    }

    /**
     * Feature-level tags: every {@code @tag} token between the start of the file
     * and the {@code Feature:} keyword, stopping at any {@code #} comment. Tags
     * appearing after the Feature line belong to scenarios, not the feature, and
     * are never included here.
     */
    static List<String> parseFeatureTags(String featureText) {
        if (featureText == null || featureText.isBlank()) return List.of();
        List<String> tags = new ArrayList<>();
        for (String line : featureText.split("\n", -1)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("Feature:")) break;
            if (!trimmed.startsWith("@")) continue;
            for (String token : trimmed.split("\\s+")) {
                // A "#" token ends the line, so "@a #note @b" yields only "@a".
                if (token.startsWith("#")) break;
                if (token.startsWith("@")) tags.add(token);
            }
        }
        return List.copyOf(tags);
    }
}
