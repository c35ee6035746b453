package app.linkage;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/** The player's positions of the last ticks; it tells whether the player moved during them. */
public class PlayerHistory {
    private final int size;
    private final Deque<double[]> positions = new ArrayDeque<>();

    public PlayerHistory(int size) {
        this.size = size;
    }

    /** Adds the player's position of this tick, dropping the oldest beyond the size. */
    public void record(TextField2 player) {
        record(player.getX(), player.getY(), player.getZ());
    }

    public void record(double x, double y, double z) {
        positions.addLast(new double[]{x, y, z});
        while (positions.size() > size) {
            positions.removeFirst();
        }
    }

    /** Whether the player was at more than one position during the recorded ticks. */
    public boolean isReady() {
        double[] first = positions.peekFirst();
        for (double[] position : positions) {
            if (!Arrays.equals(position, first)) {
                return true;
            }
        }
        return false;
    }
}
