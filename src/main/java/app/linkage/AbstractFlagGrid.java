/*
 * Keeps listener events as boolean flags. Paired set/clear callbacks write 20 per-index flags for
 * hovered, selected, visible and active, plus a 20 by 100 cell grid. Other callbacks do nothing,
 * readiness and activity always report true, and subclasses supply both handle overloads. The
 * flags are protected so subclasses can read them when handling.
 */
package app.linkage;

public abstract class AbstractFlagGrid implements Listener4, CompositeListener
{
    private static final int ROWS = 20;
    private static final int COLUMNS = 100;
    /**
     * Indexed [row][column]. onPair sets a cell and onRange clears it, so the last call for a pair
     * decides its value.
     */
    protected boolean[][] cells;
    protected boolean[] visible;
    protected boolean[] selected;
    protected boolean[] hovered;
    protected boolean[] active;
    private String name;
    
    /**
     * All arrays have fixed sizes and start all false. Any index outside 0..19, or a column
     * outside 0..99, makes the callbacks throw ArrayIndexOutOfBoundsException.
     */
    public AbstractFlagGrid(final String name) {
        this.selected = new boolean[20];
        this.visible = new boolean[20];
        this.hovered = new boolean[20];
        this.active = new boolean[20];
        this.cells = new boolean[20][100];
        this.name = name;
    }
    
    @Override
    public void onPair(final int n, final int n2) {
        // Calling it twice for the same pair leaves the cell true.
        this.cells[n][n2] = true;
    }
    
    @Override
    public void onRange(final int n, final int n2) {
        this.cells[n][n2] = false;
    }
    
    @Override
    public void onSelect(final int n) {
        // Paired with onRelease, which clears the same index.
        this.hovered[n] = true;
    }
    
    @Override
    public void onRelease(final int n) {
        this.hovered[n] = false;
    }
    
    @Override
    public void onFocus(final int n) {
        // Paired with onChange, which clears the same index.
        this.selected[n] = true;
    }
    
    @Override
    public void onChange(final int n) {
        this.selected[n] = false;
    }
    
    @Override
    public void onIndexed(final int n) {
        // Paired with onDepth, which clears the same index.
        this.visible[n] = true;
    }
    
    @Override
    public void onDepth(final int n) {
        this.visible[n] = false;
    }
    
    @Override
    public void onDelta(final int n) {
        // Paired with onHeight, which clears the same index.
        this.active[n] = true;
    }
    
    @Override
    public void onHeight(final int n) {
        this.active[n] = false;
    }
    
    @Override
    public abstract void handle(final Bounds3 p0) throws BaseException;
    
    @Override
    public String getName() {
        return this.name;
    }
    
    @Override
    public void setInputSource(final InputState inputState) {
    }
    
    @Override
    public abstract void handle(final Bounds3 p0, final int p1) throws BaseException;
    
    @Override
    public void reset() {
    }
    
    @Override
    public void onTriple(final int n, final int n2, final int n3) {
    }
    
    @Override
    public void onQuad(final int n, final int n2, final int n3, final int n4) {
    }
    
    @Override
    public void onQuadB(final int n, final int n2, final int n3, final int n4) {
    }
    
    @Override
    public void onQuadA(final int n, final int n2, final int n3, final int n4) {
    }
    
    @Override
    public void onKey(final int n, final char c) {
    }
    
    @Override
    public void onCharKey(final int n, final char c) {
    }
    
    @Override
    public void onTriB(final int n, final int n2, final int n3) {
    }
    
    @Override
    public void onSingle(final int n) {
    }
    
    @Override
    public void start() {
    }
    
    /**
     * Hard-wired to true, with no check of any flag.
     */
    @Override
    public boolean isReady() {
        return true;
    }
    
    @Override
    public boolean isActive() {
        return true;
    }
}
