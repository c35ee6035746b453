/*
 * Static numeric helpers for rounding, clamping, angle wrapping, snapping to a step, random ranges
 * and tests of which side of a line a point lies on. The float and double overloads follow the
 * same rules.
 */
package app.linkage;

import java.util.Random;

public class MathUtil {

    public static int floor(double value) {
        int i = (int) value;
        // The cast truncates toward zero, so negatives need a correction: -2.5 casts to -2, and
        // since -2.5 < -2 the result is -3.
        return value < i ? i - 1 : i;
    }

    public static int ceil(double value) {
        int i = (int) value;
        // Positive fractions truncate down, so 2.5 casts to 2 and then steps up to 3. For -2.5 the
        // cast gives -2, which is already the ceiling.
        return value > i ? i + 1 : i;
    }

    public static int toInt(double value) {
        // Rounds up, not to the nearest integer: 2.1 gives 3.
        return ceil(value);
    }

    public static int abs(int value) {
        return value >= 0 ? value : -value;
    }

    public static float sin(float value) {
        return (float) Math.sin(value);
    }

    public static float cos(float value) {
        return (float) Math.cos(value);
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }

    public static double sqrt(double value) {
        return Math.sqrt(value);
    }

    public static double length(double[] components) {
        double sum = 0.0;
        for (double c : components) {
            sum += c * c;
        }
        return Math.sqrt(sum);
    }

    public static double distance(double x1, double y1, double z1, double x2, double y2, double z2) {
        return length(new double[]{x2 - x1, y2 - y1, z2 - z1});
    }

    public static float clamp(float value, float min, float max) {
        // Min is tested first, so a value below min gives min, and anything else is capped at max.
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float wrapDegrees(float angle) {
        // The remainder keeps the sign of the angle, so it lies in (-360, 360), and the two shifts
        // bring it into [-180, 180). For example, 540 becomes 180 and then -180, and -190 becomes
        // 170.
        angle %= 360.0F;
        if (angle >= 180.0F) {
            angle -= 360.0F;
        }
        if (angle < -180.0F) {
            angle += 360.0F;
        }
        return angle;
    }

    public static double wrapDegrees(double angle) {
        angle %= 360.0;
        if (angle >= 180.0) {
            angle -= 360.0;
        }
        if (angle < -180.0) {
            angle += 360.0;
        }
        return angle;
    }

    public static int wrapDegreesInt(int angle) {
        angle %= 360;
        if (angle >= 180) {
            angle -= 360;
        }
        if (angle < -180) {
            angle += 360;
        }
        return angle;
    }

    public static float wrapAngle(float angle) {
        return wrapDegrees(angle);
    }

    public static double snap(double value, double step) {
        // A step of zero or less returns the value unchanged. Otherwise 7.3 with step 0.5 becomes
        // round(14.6) = 15, and 15 * 0.5 = 7.5.
        return step <= 0.0 ? value : Math.round(value / step) * step;
    }

    public static double roundToStep(double value, double step) {
        return snap(value, step);
    }

    public static int randomInt(Random random, int min, int max) {
        // Max is exclusive, and an empty or reversed range returns min.
        return min >= max ? min : min + random.nextInt(max - min);
    }

    public static boolean isPointInside(double a, double b, double c, double x, double y) {
        // Uses the sign of a*x + b*y + c, so a point on the line counts as inside.
        return a * x + b * y + c >= 0.0;
    }

    public static boolean isPointOutside(double a, double b, double c, double x, double y) {
        return a * x + b * y + c < 0.0;
    }
}
