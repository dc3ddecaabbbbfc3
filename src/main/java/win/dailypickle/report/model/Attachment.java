/*
 * Describes one attachment, held either inline as base64 text in data or as a path to a file
 * written elsewhere. Each factory sets exactly one of the two, and isExternal tests path.
 */
package win.dailypickle.report.model;

public record Attachment(String name, String mimeType, String data, String path, long sizeBytes) {

    public static Attachment inline(String name, String mimeType, String base64Data, long sizeBytes) {
        return new Attachment(name, mimeType, base64Data, null, sizeBytes);
    }

    public static Attachment external(String name, String mimeType, String path, long sizeBytes) {
        return new Attachment(name, mimeType, null, path, sizeBytes);
    }

    public boolean isExternal() { return path != null; }

    public String displayName() {
        // A null or blank name falls back to the mime type.
        return (name != null && !name.isBlank()) ? name : mimeType;
    }
}
