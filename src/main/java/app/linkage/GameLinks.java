package app.linkage;

import java.util.List;

/**
 * Stand-in for the game's members that the wrappers reach through the links that {@link AppContext2}
 * and {@link Game} hold (directions, hit results, positions, the world's block positions, the timer,
 * text, records). The game is not here: each call fails as a call into the game does without it.
 */
public class GameLinks {
    static IllegalStateException notRunning() {
        return new IllegalStateException("no game is running");
    }

    public Integer kind(Object direction) { throw notRunning(); }
    public Integer legacyKind(Object direction) { throw notRunning(); }
    public int neighborKind(Object direction) { throw notRunning(); }
    public int legacyNeighborKind(Object direction) { throw notRunning(); }
    public Object[] values() { throw notRunning(); }
    public Object[] legacyValues() { throw notRunning(); }
    public Object[] quadrantValues() { throw notRunning(); }
    public Integer quadrantIndex(Object direction) { throw notRunning(); }
    public Object name(Object direction) { throw notRunning(); }
    public Object position(Object direction) { throw notRunning(); }
    public int legacyX(Object direction) { throw notRunning(); }
    public int legacyY(Object direction) { throw notRunning(); }
    public int legacyZ(Object direction) { throw notRunning(); }

    public Object getParams(Object hit) { throw notRunning(); }
    public Object getTarget(Object hit) { throw notRunning(); }
    public void setTarget(Object hit, Object target) { throw notRunning(); }
    public Object getWindow(Object hit) { throw notRunning(); }
    public Vec32 getPosition(Object hit) { throw notRunning(); }
    public int getLeft(Object hit) { throw notRunning(); }
    public int getTop(Object hit) { throw notRunning(); }
    public int getRight(Object hit) { throw notRunning(); }
    public int getBottom(Object hit) { throw notRunning(); }
    public Object fromTarget(Object entity, Object position) { throw notRunning(); }
    public Object fromTargetLegacy(Object entity, Object position) { throw notRunning(); }
    public Object fromParts(Object position, Object direction, Object blockPos, boolean inside) { throw notRunning(); }
    public Object fromPartsLegacy(Object ref, Object position, Object direction, Object blockPos) { throw notRunning(); }

    public Object newBlockPos(int x, int y, int z) { throw notRunning(); }
    public Object newBlockPosAt(double x, double y, double z) { throw notRunning(); }
    public Object blockPosOf(Object raw) { throw notRunning(); }
    public Object offsetBlockPos(Object pos, Object direction, int distance) { throw notRunning(); }
    public long readPrimary() { throw notRunning(); }

    public char[] getChars(Object text) { throw notRunning(); }
    public int getCount(Object text) { throw notRunning(); }
    public Object lookup(Object result, Object pos) { throw notRunning(); }
    public long readLong(Object slot) { throw notRunning(); }
    public Object lookupAt(Object list, int index) { throw notRunning(); }
    public Object invoke(Object target, Object region, Object state, Object pos) { throw notRunning(); }
    public List list(Object handle) { throw notRunning(); }
}
