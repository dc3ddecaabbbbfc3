/*
 * A step's doc string content plus the media type given with it.
 */
package win.dailypickle.report.model;

public record DocString(String content, String mediaType) {
}
