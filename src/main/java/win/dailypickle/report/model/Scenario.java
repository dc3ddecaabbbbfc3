/*
 * One executed scenario: its steps, its stored step tallies, and the attachments embedded outside
 * any step.
 */
package win.dailypickle.report.model;

import java.util.List;

public record Scenario(
        String name,
        int line,
        List<String> tags,
        Status status,
        long durationMs,
        CountSummary stepSummary,
        List<Step> steps,
        List<Attachment> attachments
) {}
