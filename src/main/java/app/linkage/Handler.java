package app.linkage;

import java.util.function.BiConsumer;

/** Filters the search panel by what is typed in the paddle's field, after each key. */
class Handler implements BiConsumer<Character, Integer> {
    final Paddle paddle;
    final LayoutPanel panel;

    Handler(Paddle paddle, LayoutPanel panel) {
        this.paddle = paddle;
        this.panel = panel;
    }

    @Override
    public void accept(Character character, Integer key) {
        panel.setLabel(Paddle.getTicker(paddle).getInput());
    }
}
