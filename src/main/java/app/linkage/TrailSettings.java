package app.linkage;

/** How long a trail stays: its length in ticks of 50 ms, also the number of samples kept. */
final class TrailSettings {
    private static int trailLength = 20;

    private TrailSettings() {
    }

    static int getTrailLength() {
        return trailLength;
    }
}
