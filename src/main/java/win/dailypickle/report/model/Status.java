package win.dailypickle.report.model;

/**
 * Status for steps / scenarios / features. Combined implicitly via the {@link #derive} fold
 * (declaration order is the severity ladder; later constants override earlier).
 */
public enum Status {
    /**
     * Constant order is the severity ladder for derive; reordering changes which status wins.
     * SKIPPED is last but never wins.
     */
    PASSED, PENDING, UNDEFINED, AMBIGUOUS, FAILED, SKIPPED;

    /** Folds a candidate status into the current worst-seen. SKIPPED is ignored — a skip never
     * overrides a more meaningful prior status. */
    public static Status derive(Status current, Status candidate) {
        if (candidate == SKIPPED) return current;
        return (candidate.ordinal() > current.ordinal()) ? candidate : current;
    }
}
