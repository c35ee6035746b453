package app.linkage;

/** Stand-in for the game's options and key bindings. There is no game here. */
public class GameSettings {
    private final Object handle;

    public GameSettings(Object handle) {
        this.handle = handle;
    }

    /** The player the game's session plays. */
    public LocalPlayer getPlayer() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isActive() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isSelected() {
        throw new IllegalStateException("no game is running");
    }

    public ToggleHolder2 getToggle() {
        throw new IllegalStateException("no game is running");
    }

    public int getFlags() {
        throw new IllegalStateException("no game is running");
    }

    /** The interface scale option: 0 is automatic. */
    public int getMaxSamples() {
        throw new IllegalStateException("no game is running");
    }

    public int getPerspective() {
        throw new IllegalStateException("no game is running");
    }

    public int getCount() {
        return this.getFlags();
    }

    public KeyBind keyForward() {
        throw new IllegalStateException("no game is running");
    }

    public KeyBind keyBack() {
        throw new IllegalStateException("no game is running");
    }

    public KeyBind keyLeft() {
        throw new IllegalStateException("no game is running");
    }

    public KeyBind keyRight() {
        throw new IllegalStateException("no game is running");
    }

    public KeyBind keyJump() {
        throw new IllegalStateException("no game is running");
    }

    public KeyBind keySneak() {
        throw new IllegalStateException("no game is running");
    }

    public KeyBind keySprint() {
        throw new IllegalStateException("no game is running");
    }

    public KeyBind keyUse() {
        throw new IllegalStateException("no game is running");
    }

    public KeyBind attackBinding() {
        throw new IllegalStateException("no game is running");
    }

    public KeyBind triggerBinding() {
        throw new IllegalStateException("no game is running");
    }

    public KeyBind getSamplerZ() {
        return keyForward();
    }

    public KeyBind getSamplerM() {
        return keyBack();
    }

    public KeyBind getSamplerI() {
        return keyLeft();
    }

    public KeyBind getSamplerJ() {
        return keyRight();
    }

    public KeyBind getSamplerQ() {
        return keyJump();
    }

    public KeyBind getSamplerA() {
        return keySneak();
    }

    public KeyBind keyMove() {
        return keyBack();
    }

    public KeyBind keyHold() {
        return keyUse();
    }

    public KeyBind gpsLink() {
        return keyBack();
    }

    public KeyBind leftSensorLink() {
        return keyLeft();
    }

    public KeyBind rightSensorLink() {
        return keyRight();
    }

    public KeyBind modifierLink() {
        return keySneak();
    }

    public KeyBind actionControl() {
        return keyUse();
    }
}
