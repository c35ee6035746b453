package app.linkage;

/**
 * The state an {@link AbstractStateManager} holds before any state is added: id -1, does nothing.
 */
class TargetListener implements Event2 {
    final AbstractStateManager owner;

    TargetListener(AbstractStateManager owner) {
        this.owner = owner;
    }

    @Override
    public int getId() {
        return -1;
    }

    @Override
    public void init(Bounds3 bounds, AbstractStateManager manager) {
    }

    @Override
    public void enter(Bounds3 bounds, AbstractStateManager manager) {
    }

    @Override
    public void leave(Bounds3 bounds, AbstractStateManager manager) {
    }

    @Override
    public void render(Bounds3 bounds, AbstractStateManager manager, Canvas2 canvas) {
    }

    @Override
    public void update(Bounds3 bounds, AbstractStateManager manager, int delta) {
    }

    @Override
    public void setInputSource(InputState input) {
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void reset() {
    }

    @Override
    public void start() {
    }

    @Override
    public void onPair(int x, int y) {
    }

    @Override
    public void onRange(int x, int y) {
    }

    @Override
    public void onTriple(int a, int b, int c) {
    }

    @Override
    public void onTriB(int a, int b, int c) {
    }

    @Override
    public void onQuad(int a, int b, int c, int d) {
    }

    @Override
    public void onQuadA(int a, int b, int c, int d) {
    }

    @Override
    public void onQuadB(int a, int b, int c, int d) {
    }

    @Override
    public void onKey(int keyCode, char c) {
    }

    @Override
    public void onCharKey(int keyCode, char c) {
    }

    @Override
    public void onSelect(int value) {
    }

    @Override
    public void onRelease(int value) {
    }

    @Override
    public void onFocus(int value) {
    }

    @Override
    public void onChange(int value) {
    }

    @Override
    public void onIndexed(int value) {
    }

    @Override
    public void onDepth(int value) {
    }

    @Override
    public void onDelta(int value) {
    }

    @Override
    public void onHeight(int value) {
    }

    @Override
    public void onSingle(int value) {
    }
}
