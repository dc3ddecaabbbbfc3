package win.dailypickle.report.html;

import java.util.Set;

/**
 * Reads the report's settings from system properties, e.g. -Ddailypickle.title=Nightly.
 */
public final class ReportProperties {

    private ReportProperties() {}

    /** The property's value, or null when it is unset. */
    public static String get(String key) {
        return System.getProperty(key);
    }

    public static String get(String key, String def) {
        return System.getProperty(key, def);
    }

    /** "4096" gives 4096; an unset property gives def, and so does "4k", with a warning. */
    public static long getLong(String key, long def) {
        String value = get(key);
        if (value == null) return def;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            System.err.println("[dailypickle] " + key + "=" + value + " is not a number; using " + def + ".");
            return def;
        }
    }

    /** True only for "true", in any case. */
    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(get(key));
    }

    /** Names of all system properties. */
    public static Set<String> keyNames() {
        return System.getProperties().stringPropertyNames();
    }
}
