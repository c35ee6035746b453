package app.linkage;

/** Told of the presses on a widget and on the pop-ups it opens. */
public interface ClickListener extends PointListener {
}
