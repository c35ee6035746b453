package app.linkage;

/** A row of the animated player list: one player's state, with the animation its list ticks. */
public class AnimatedItem extends Component2 {
    private final PlayerState state;
    private final Spring animator = new Spring(0.15, 0.0, 1.0);

    public AnimatedItem(PlayerState state) {
        this.state = state;
    }

    public Spring getAnimator() {
        return animator;
    }
}
