package win.dailypickle.report.html;

import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Locale;

/**
 * Text helpers shared by the HTML and Markdown reports: HTML escaping, sizes, languages and JSON
 * re-indentation.
 */
public final class Text {

    private Text() {}

    /** Escapes {@code & < > " '}; null gives "". */
    public static String esc(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            escTo(sb, s.charAt(i));
        }
        return sb.toString();
    }

    public static void escTo(StringBuilder sb, char ch) {
        switch (ch) {
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '&' -> sb.append("&amp;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
        }
    }

    /** 512 gives "512 B", 1536 gives "1.5 KB", 2097152 gives "2.0 MB". */
    public static String humanSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }

    /** "application/problem+json" gives "json"; every other type gives "none", since only Prism's
     *  JSON component is on the page. */
    public static String mimeToLanguage(String mime) {
        return mime != null && mime.toLowerCase(Locale.ROOT).contains("json") ? "json" : "none";
    }

    /** A doc string's media type, such as "json" or "application/json", maps like a MIME type. */
    public static String docStringLanguage(String mediaType) {
        return mimeToLanguage(mediaType);
    }

    /** For "json", text that parses as JSON comes back indented by 2 spaces; anything else is
     *  returned unchanged. */
    public static String prettyPrint(String text, String lang) {
        if (!"json".equals(lang) || !isJson(text)) return text;
        StringBuilder sb = new StringBuilder(text.length() * 2);
        try {
            streamPretty(new StringReader(text), sb, lang);
        } catch (IOException e) {
            throw new UncheckedIOException(e); // a StringReader into a StringBuilder never throws
        }
        return sb.toString();
    }

    private static boolean isJson(String text) {
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            reader.setStrictness(Strictness.STRICT);
            reader.skipValue();
            return reader.peek() == JsonToken.END_DOCUMENT;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Re-indents JSON one char at a time, never holding the whole text: {"a":[1,{}]} gives
     * "{\n  \"a\": [\n    1,\n    {}\n  ]\n}". Whitespace outside strings is dropped; strings, with
     * their escapes and brackets, are copied as they are. Other languages are copied through.
     */
    public static void streamPretty(Reader in, Appendable out, String lang) throws IOException {
        boolean json = "json".equals(lang);
        boolean inString = false;
        boolean escaped = false;
        // Set after "{" or "[": the line break is written only once the container proves
        // non-empty, so an empty one stays "{}".
        boolean openPending = false;
        int depth = 0;
        int c;
        while ((c = in.read()) >= 0) {
            char ch = (char) c;
            if (!json || inString) {
                out.append(ch);
                if (escaped) escaped = false;
                else if (ch == '\\') escaped = true;
                else if (ch == '"') inString = false;
                continue;
            }
            if (Character.isWhitespace(ch)) continue;
            if (ch == '}' || ch == ']') {
                depth--;
                if (!openPending) newLine(out, depth);
                openPending = false;
                out.append(ch);
                continue;
            }
            if (openPending) {
                newLine(out, depth);
                openPending = false;
            }
            out.append(ch);
            switch (ch) {
                case '{', '[' -> { depth++; openPending = true; }
                case ',' -> newLine(out, depth);
                case ':' -> out.append(' ');
                case '"' -> inString = true;
                default -> { }
            }
        }
    }

    private static void newLine(Appendable out, int depth) throws IOException {
        out.append('\n');
        for (int i = 0; i < depth * 2; i++) out.append(' ');
    }
}
