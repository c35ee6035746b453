package app.linkage;

/** The social screen's on/off switch: turning it over switches the screen between its two states. */
class OptionsToggle extends ToggleSwitch {
    final GameScreen3 screen;

    OptionsToggle(GameScreen3 screen, String leftText, String rightText, boolean on) {
        super(leftText, rightText, on);
        this.screen = screen;
    }

    @Override
    public void setOn(Boolean on) {
        super.setOn(on);
        screen.setActive(on);
    }
}
