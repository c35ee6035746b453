package app.linkage;

/** The paddle's button hands on the text of its field, as Enter does. */
class Listener3 implements WidgetListener {
    final Paddle paddle;

    Listener3(Paddle paddle) {
        this.paddle = paddle;
    }

    @Override
    public void onClick(ClickableWidget widget) {
        Paddle.getTicker(paddle).submit();
    }
}
