/*
 * Holds per-status tallies for a set of steps, scenarios or features. add sums them field by
 * field, and ZERO is its identity, so many summaries fold together with reduce.
 */
package win.dailypickle.report.model;

public record CountSummary(
        int total,
        int passed,
        int failed,
        int pending,
        int undefined,
        int ambiguous,
        int skipped
) {
    public static final CountSummary ZERO = new CountSummary(0, 0, 0, 0, 0, 0, 0);

    public CountSummary add(CountSummary other) {
        return new CountSummary(
                total + other.total,
                passed + other.passed,
                failed + other.failed,
                pending + other.pending,
                undefined + other.undefined,
                ambiguous + other.ambiguous,
                skipped + other.skipped
        );
    }
}
