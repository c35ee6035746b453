/*
 * Splits the screen size into the largest sample count that keeps each sample at least 320 by 240,
 * capped by a configured maximum, and exposes the resulting per-sample size. The count is computed
 * once in the constructor from Settings, while a separate static flag records initialization for
 * callers.
 */
package app.linkage;

public class Sampler {
    private static boolean initialized;
    private final double averageWidth;
    private final double averageHeight;
    private int sampleCount;
    private int rawWidth;
    private int rawHeight;

    public static void setInitialized(boolean initialized) {
        Sampler.initialized = initialized;
    }

    public int getWidth() {
        return rawWidth;
    }

    public Sampler() {
        rawWidth = Settings.getScreenWidth();
        rawHeight = Settings.getScreenHeight();
        sampleCount = 1;
        int maxSamples = Settings.getOptions().getMaxSamples();
        // A configured maximum of 0 falls back to 1000.
        if (maxSamples == 0) maxSamples = 1000;

        // The count grows while the next value still leaves both dimensions at 320 by 240 or more.
        // For 1920 by 1080, a count of 5 would give 384 by 216, so the count stops at 4.
        while (sampleCount < maxSamples && rawWidth / (sampleCount + 1) >= 320 && rawHeight / (sampleCount + 1) >= 240) {
            sampleCount++;
        }

        // Floating-point division keeps fractions, e.g. 1920 / 4 = 480.0 and 1080 / 4 = 270.0.
        averageWidth = (double) rawWidth / sampleCount;
        averageHeight = (double) rawHeight / sampleCount;

        // From here on, the raw fields hold the per-sample size, not the screen size.
        rawWidth = MathUtil.toInt(averageWidth);
        rawHeight = MathUtil.toInt(averageHeight);
    }

    public int getHeight() {
        return rawHeight;
    }

    public static boolean isNotInitialized() {
        return !isInitialized();
    }

    public double getAverageWidth() {
        return averageWidth;
    }

    /**
     * Returns the same count as getSampleCount.
     */
    public int getScaleFactor() {
        return sampleCount;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public double getAverageHeight() {
        return averageHeight;
    }
    
    static {
        if (isInitialized()) {
            setInitialized(true);
        }
    }
}
