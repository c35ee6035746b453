package app.linkage;

/** Hands a click on the skin's label on to its panel, which it closes. */
class Delegator implements Task2 {
    private final ButtonSkin skin;

    Delegator(ButtonSkin skin) {
        this.skin = skin;
    }

    @Override
    public void run() {
        skin.getHolder().setEnabled(false);
    }
}
