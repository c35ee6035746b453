package app.linkage;

import org.jetbrains.annotations.Nullable;

/** The icon of an item in a tile, 12 units square; with no item it stays empty. */
public class IndicatorWidget extends Component2 {
    private static final double SIZE = 12.0;
    private static final double ICON_SIZE = 16.0;

    @Nullable
    private final ValueHandle item;

    public IndicatorWidget(Component2 owner, @Nullable ClassFilter2 filter) {
        this(owner, filter == null ? null : ValueHandle.of(filter));
    }

    public IndicatorWidget(Component2 owner, @Nullable ValueHandle item) {
        this.item = item;
        setWidth(SIZE);
        setHeight(SIZE);
    }

    @Override
    public void paint() {
        if (item != null) {
            RenderUtils.drawItem(item, SIZE / ICON_SIZE, getX(), getY());
        }
    }
}
