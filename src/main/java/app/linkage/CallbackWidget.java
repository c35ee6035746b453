package app.linkage;

/** A row that runs its callback when it is clicked. */
public class CallbackWidget extends ClickableWidget {
    public CallbackWidget() {
    }

    public CallbackWidget(Runnable callback) {
        setCallback(callback);
    }
}
