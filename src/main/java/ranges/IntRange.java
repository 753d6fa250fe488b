package ranges;

/**
 * The whole numbers from start to endInclusive; empty when start is above endInclusive.
 */
public final class IntRange {
    private final int start;
    private final int endInclusive;

    public IntRange(int start, int endInclusive) {
        this.start = start;
        this.endInclusive = endInclusive;
    }

    public Integer getStart() {
        return start;
    }

    public Integer getEndInclusive() {
        return endInclusive;
    }

    public boolean isEmpty() {
        return start > endInclusive;
    }

    @Override
    public String toString() {
        return start + ".." + endInclusive;
    }
}
