/*
 * A confirm dialog: a message above a confirm and a cancel button, all three added as children of
 * one panel, which show places next to an anchor component. Each button closes the panel first and
 * then runs its own callback. Callers may also reach the buttons and the label directly and attach
 * their own click actions.
 */
package app.linkage;

public class ConfirmDialogModel extends ShadowPainter {

    private final TextLabel message;
    private final ShapeNode confirmButton;
    private final ShapeNode cancelButton;

    public ConfirmDialogModel(String message, String confirmText, String cancelText) {
        // Delegates with a default width of 120.
        this(message, confirmText, cancelText, 120.0);
    }

    public ConfirmDialogModel(String message, String confirmText, String cancelText, double width) {
        super(width, 45.0);
        this.message = new TextLabel(message, 0.8);
        this.confirmButton = new ShapeNode(confirmText, 0.7, Palette.primary, Palette.primaryHover, 8.0, 4.0);
        this.cancelButton = new ShapeNode(cancelText, 0.7, Palette.button, Palette.hover, 8.0, 4.0);
        // The children are added in this order: message, confirm, cancel.
        addChildren(this.message, this.confirmButton, this.cancelButton);
    }

    public ShapeNode getConfirmButton() {
        return confirmButton;
    }

    public ShapeNode getCancelButton() {
        return cancelButton;
    }

    public TextLabel getMessage() {
        return message;
    }

    /**
     * The detail argument goes to the constructor's cancel-text slot, so it labels the cancel
     * button. The message text is used as given.
     */
    public static ProxyWidget show(Component2 anchor, String message, String detail, Component2 extra, Runnable onConfirm,
            double width, String confirmText, Runnable onCancel) {
        ConfirmDialogModel model = new ConfirmDialogModel(message, confirmText, detail, width);
        if (extra != null) {
            // An extra component, when given, is added after the two buttons.
            model.addChild(extra);
        }
        // The proxy has to exist before the click handlers are set, because each handler removes
        // it.
        ProxyWidget proxy = ModuleManager2.addComponent(anchor, model, ShadowBox2.class);
        model.getConfirmButton().setOnClick(() -> {
            ModuleManager2.removeComponent(proxy);
            onConfirm.run();
        });
        // onCancel may be null, and then the panel only closes; onConfirm has no such check.
        model.getCancelButton().setOnClick(() -> {
            ModuleManager2.removeComponent(proxy);
            if (onCancel != null) {
                onCancel.run();
            }
        });
        proxy.show(anchor, proxy);
        return proxy;
    }
}
