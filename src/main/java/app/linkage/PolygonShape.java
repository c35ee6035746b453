/*
 * A feed panel of the given size whose limit is set to six on creation.
 */
package app.linkage;

public class PolygonShape extends FeedPanel {

	public PolygonShape(double width, double height) {
		super(width, height);
		setLimit(6);
	}
}
