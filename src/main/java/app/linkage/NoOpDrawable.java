/*
 * A Component2 whose draw is empty, so it paints nothing.
 */
package app.linkage;

public class NoOpDrawable extends Component2 {

    @Override
    public void draw() {
    }
}
