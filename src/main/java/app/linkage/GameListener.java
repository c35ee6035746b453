package app.linkage;

import java.awt.Point;

/** A press on the social screen or one of its pop-ups: the screen updates what it shows. */
class GameListener implements ClickListener {
    final GameScreen3 screen;

    GameListener(GameScreen3 screen) {
        this.screen = screen;
    }

    @Override
    public void onPointPressed(Point point, MouseButton button) {
        screen.refresh();
    }
}
