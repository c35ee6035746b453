package app.linkage;

/** An overlay about one player; its cells draw that player. */
public class PlayerHudOverlay extends Component2 {
    private final ViewFloats player;

    public PlayerHudOverlay(ViewFloats player) {
        this.player = player;
    }

    public ViewFloats getPlayer() {
        return player;
    }
}
