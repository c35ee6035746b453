package app.linkage;

/** A trail sample with the time it was taken. */
class TrailSegment {
    final PositionSample sample;
    private final long timestamp;

    TrailSegment(PositionSample sample) {
        this.sample = sample;
        this.timestamp = System.currentTimeMillis();
    }

    static long timestampOf(TrailSegment segment) {
        return segment.timestamp;
    }
}
