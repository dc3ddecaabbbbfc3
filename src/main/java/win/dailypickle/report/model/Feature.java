/*
 * One feature's report entry. The scenario summary is stored, while stepSummary sums each
 * scenario's stored step summary from ZERO on every call.
 */
package win.dailypickle.report.model;

import java.util.List;

public record Feature(
        String name,
        String description,
        String uri,
        List<String> tags,
        Status status,
        long durationMs,
        CountSummary scenarioSummary,
        List<Scenario> scenarios
) {
    public CountSummary stepSummary() {
        return scenarios.stream()
                .map(Scenario::stepSummary)
                .reduce(CountSummary.ZERO, CountSummary::add);
    }
}
