/*
 * One executed step with its outcome, error, table or doc-string argument, and attachments.
 */
package win.dailypickle.report.model;

import java.util.List;

public record Step(
        String keyword,
        String name,
        Status status,
        long durationMs,
        StepError error,
        DataTable dataTable,
        DocString docString,
        List<Attachment> attachments
) {}
