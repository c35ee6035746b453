package app.linkage;

public abstract class AbstractFlagGrid implements Listener4, CompositeListener
{
    private static final int ROWS = 20;
    private static final int COLUMNS = 100;
    protected boolean[][] cells;
    protected boolean[] visible;
    protected boolean[] selected;
    protected boolean[] hovered;
    protected boolean[] active;
    private String name;
    
    public AbstractFlagGrid(final String name) {
        this.selected = new boolean[20];
        this.visible = new boolean[20];
        this.hovered = new boolean[20];
        this.active = new boolean[20];
        this.cells = new boolean[20][100];
        this.name = name;
    }
    
    @Override
    public void markCell(final int n, final int n2) {
        this.cells[n][n2] = true;
    }
    
    @Override
    public void clearCell(final int n, final int n2) {
        this.cells[n][n2] = false;
    }
    
    @Override
    public void setHovered(final int n) {
        this.hovered[n] = true;
    }
    
    @Override
    public void unhover(final int n) {
        this.hovered[n] = false;
    }
    
    @Override
    public void select(final int n) {
        this.selected[n] = true;
    }
    
    @Override
    public void deselect(final int n) {
        this.selected[n] = false;
    }
    
    @Override
    public void show(final int n) {
        this.visible[n] = true;
    }
    
    @Override
    public void hide(final int n) {
        this.visible[n] = false;
    }
    
    @Override
    public void setActive(final int n) {
        this.active[n] = true;
    }
    
    @Override
    public void deactivate(final int n) {
        this.active[n] = false;
    }
    
    @Override
    public abstract void handle(final Bounds3 p0) throws BaseException;
    
    @Override
    public String getName() {
        return this.name;
    }
    
    @Override
    public void onEvent(final Event2 event2) {
    }
    
    @Override
    public abstract void handle(final Bounds3 p0, final int p1) throws BaseException;
    
    @Override
    public void onUpdate() {
    }
    
    @Override
    public void onPress(final int n, final int n2, final int n3) {
    }
    
    @Override
    public void onDrag(final int n, final int n2, final int n3, final int n4) {
    }
    
    @Override
    public void onDrop(final int n, final int n2, final int n3, final int n4) {
    }
    
    @Override
    public void onScroll(final int n, final int n2, final int n3, final int n4) {
    }
    
    @Override
    public void onKeyChar(final int n, final char c) {
    }
    
    @Override
    public void onKeyTyped(final int n, final char c) {
    }
    
    @Override
    public void onClickCell(final int n, final int n2, final int n3) {
    }
    
    @Override
    public void onClickRow(final int n) {
    }
    
    @Override
    public void onReset() {
    }
    
    @Override
    public boolean isReady() {
        return true;
    }
    
    @Override
    public boolean isEnabled() {
        return true;
    }
}
