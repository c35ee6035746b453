/*
 * A clickable row drawn over the base widget: an optional square icon on the left, then the title
 * centred vertically.
 */
package app.linkage;

/** A row of a list: an icon and a title; a click on it runs its action. */
public class LabelWidget extends ClickableWidget {
    private final String title;
    private final String icon;

    public LabelWidget(String title, String icon, Runnable action) {
        this.title = title;
        this.icon = icon;
        addListener(action);
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public void paint() {
        super.paint();
        // The icon is a square six smaller than the row, leaving 3 on each side; a row 20 high
        // gives a 14 by 14 icon.
        double size = getHeight() - 6.0;
        if (icon != null) {
            Notifications.drawText(getColor(), (float) (getX() + 3.0), (float) (getY() + 3.0), icon, (float) size, (float) size, false);
        }
        TextRenderer font = getTextRenderer(0.8);
        double y = getY() + getHeight() / 2.0 - font.getStringHeight(title) / 2.0;
        // The title starts at x + size + 8, so it is indented by the icon's size even when there
        // is no icon. It uses the text colour while hovered and the muted colour otherwise.
        font.drawString(title, getX() + size + 8.0, y, isHovered() ? Palette.text : Palette.mutedText);
    }
}
