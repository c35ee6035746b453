package app.linkage;

/**
 * Stand-in for the game's item renderer: the depth offset items are drawn at, and the call that
 * draws an item into the interface, which has nothing to draw without the game.
 */
public class SoundPlayer2 {
    private float volume;

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void stopSound(Object world, Object player, ValueHandle item, int x, int y) {
    }
}
