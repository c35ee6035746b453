/*
 * A panel of caller-given size that holds an OptionsMenu and hands it to OptionsMenu.redraw before
 * each base update.
 */
package app.linkage;

class SpinnerHolder extends ShadowPainter {

    @Override
    public void update() {
        OptionsMenu.redraw(wheel);
        super.update();
    }

    final OptionsMenu wheel;

    SpinnerHolder(OptionsMenu wheel, double width, double height) {
        super(width, height);
        this.wheel = wheel;
    }
}
