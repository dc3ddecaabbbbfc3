/*
 * Root of the report for a whole run. The feature summary is stored, while scenario and step
 * summaries are refolded from ZERO over every feature on each call.
 */
package win.dailypickle.report.model;

import java.util.List;

public record CucumberRun(
        String generated,
        long durationMs,
        CountSummary featureSummary,
        List<Feature> features
) {
    public CountSummary scenarioSummary() {
        return features.stream()
                .map(Feature::scenarioSummary)
                .reduce(CountSummary.ZERO, CountSummary::add);
    }

    public CountSummary stepSummary() {
        return features.stream()
                .map(Feature::stepSummary)
                .reduce(CountSummary.ZERO, CountSummary::add);
    }
}
