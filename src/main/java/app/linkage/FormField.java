package app.linkage;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

public class FormField<T> extends Component2 {

    private static final double ROW_HEIGHT = 12.0;

    private final Labeler<T> labeler;
    private final List<T> options;
    private final Field target = new Field();
    private final PanelClickListener clickListener = new PanelClickListener(this);
    private String label;
    private T selected;
    private Runnable onChange;
    private boolean expanded;
    private boolean editable = true;
    private boolean disabled;
    private boolean backgroundVisible = true;
    private boolean hoverEffect;
    private boolean centered;
    private double labelWidth = 40.0;
    private float fieldWidth = 70.0F;
    private double margin = 2.0;
    private Color backgroundColor = Palette.SURFACE;

    public FormField(List<T> options) {
        this("", String::valueOf, options);
    }

    public FormField(String title, Labeler<T> labeler, List<T> options) {
        this.label = title;
        this.labeler = labeler;
        this.options = new ArrayList<>(options);
        target.disabled = this.options.isEmpty();
        setHeight(ROW_HEIGHT);
    }

    static Field getTarget(FormField<?> field) {
        return field.target;
    }

    static void activate(FormField<?> field) {
        field.expanded = !field.expanded;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public T getSelected() {
        return selected;
    }

    public void setSelected(T selected) {
        this.selected = selected;
    }

    public void select(int index) {
        selected = options.get(index);
        expanded = false;
        if (onChange != null) {
            onChange.run();
        }
    }

    public void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        if (disabled) {
            expanded = false;
        }
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundVisible(boolean backgroundVisible) {
        this.backgroundVisible = backgroundVisible;
    }

    public void setHoverEffect(boolean hoverEffect) {
        this.hoverEffect = hoverEffect;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    public void setMargin(double margin) {
        this.margin = margin;
    }

    public double getLabelWidth() {
        return labelWidth;
    }

    public void setLabelWidth(double labelWidth) {
        this.labelWidth = labelWidth;
    }

    public void setFieldWidth(float fieldWidth) {
        this.fieldWidth = fieldWidth;
    }

    @Override
    public double getPreferredWidth() {
        return labelWidth + fieldWidth + margin * 2.0;
    }

    @Override
    public double getPreferredHeight() {
        return ROW_HEIGHT + (expanded ? options.size() * ROW_HEIGHT : 0.0);
    }

    @Override
    public double getHeight() {
        return getPreferredHeight();
    }

    @Override
    public void paint() {
        super.paint();
        TextRenderer renderer = getFont(0.75);
        double fieldX = getX() + margin + labelWidth;
        double textY = getY() + ROW_HEIGHT / 2.0 - 3.0;
        renderer.drawString(label, getX() + margin, textY, disabled ? Palette.TEXT_DIM : Palette.TEXT);
        if (backgroundVisible) {
            RenderUtils.drawFilledRectFloat(fieldX, getY() + 1.0, fieldWidth, ROW_HEIGHT - 2.0, backgroundColor);
        }
        Color frame = hoverEffect && isHovered() && !disabled ? Palette.ACCENT_HOVER : Palette.BORDER;
        RenderUtils.drawRectOutlineDefault(fieldX, getY() + 1.0, fieldWidth, ROW_HEIGHT - 2.0, frame);
        String shown = labeler.label(selected);
        double shownX = centered ? fieldX + fieldWidth / 2.0 - renderer.getStringWidth(shown) / 2.0 : fieldX + 3.0;
        renderer.drawString(shown, shownX, textY, disabled ? Palette.TEXT_DIM : Palette.TEXT);
        if (expanded) {
            for (int i = 0; i < options.size(); i++) {
                double rowY = getY() + ROW_HEIGHT * (i + 1);
                RenderUtils.drawFilledRectFloat(fieldX, rowY, fieldWidth, ROW_HEIGHT, options.get(i) == selected ? Palette.HOVER_FILL : Palette.SURFACE);
                renderer.drawString(labeler.label(options.get(i)), fieldX + 3.0, rowY + ROW_HEIGHT / 2.0 - 3.0, Palette.TEXT);
            }
        }
    }

    @Override
    public void handlePress(CallSiteLinker event) {
        double fieldX = getX() + margin + labelWidth;
        double py = event.getY();
        if (expanded && event.getX() >= fieldX && event.getX() <= fieldX + fieldWidth && py >= getY() + ROW_HEIGHT) {
            int index = (int) ((py - getY() - ROW_HEIGHT) / ROW_HEIGHT);
            if (index >= 0 && index < options.size()) {
                select(index);
            }
        } else {
            clickListener.onPointPressed(new Point(event.getX(), event.getY()), null);
        }
        super.handlePress(event);
    }

    static final class Field {
        private boolean disabled;

        boolean isDisabled() {
            return disabled;
        }
    }
}
