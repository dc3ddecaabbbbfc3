/*
 * A step failure's message and its full printed stack trace text.
 */
package win.dailypickle.report.model;

public record StepError(String message, String stackTrace) {}
