package app.linkage;

/** Told when the widget it is set on is clicked. */
public interface WidgetListener {
    void onClick(ClickableWidget widget);
}
