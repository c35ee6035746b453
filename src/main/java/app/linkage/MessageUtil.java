/*
 * Static helpers that route chat, notices and packets into the UI of the GameScreen3 module,
 * looked up through ModuleManager2 on each call. Chat goes into the offline view of the matching
 * controller, and events go to the module controller's queue.
 */
package app.linkage;

public final class MessageUtil {

    private static int[] sharedBuffer;

    static {
        // The field starts null, so class initialization creates a one-element array, which
        // setSharedBuffer may later replace.
        if (getSharedBuffer() == null)
          setSharedBuffer(new int[1]);
    }

    public static void sendChatMessage(PingTarget handle, PingTarget userFrom, String m) {
        // With no controller for the handle's profile id, the method returns before marking the
        // handle.
        SyncController2 controller = AppController.current.getAccountData().getControllers().getEntry(handle.getProfile().getId());
        if (controller == null)
            return;
        handle.setCompleted(true);
        handle.setFlagged(true);

        if (userFrom != null) {
            // A 4000 ms alert appears only when a sender is given; otherwise the card shows the
            // local account as sender.
            AppController.current.getNotifier().show("Message from §f" + userFrom.getNickname(), m, AlertKind.FRIENDS_NEW_CHAT, 4000L);
        }
        PingTarget from = userFrom == null ? AppController.current.getAccountData().getSelf() : userFrom;

        OptionsPanel2 card = new OptionsPanel2(from, new StaticLabel(m));


        MainPanel messages = controller.getModel().getDetailsPanel().getOfflineView().getSize();
        messages.render(card);
        messages.relayout();
        controller.getModel().refresh();
    }

    public static void dispatchEvent(Message2 e) {
        ModuleManager2.getModule(GameScreen3.class).getController().enqueue(e);
    }

    /** Drops the shown message and those waiting. */
    public static void clearMessages() {
        MessageBubble bubble = ModuleManager2.getModule(GameScreen3.class).getController();
        bubble.getPending().clear();
        bubble.clear();
    }

    public static void reloadState() {
        ModuleManager2.getModule(GameScreen3.class).getSettings().reload();
        refreshHud();
    }

    public static int[] getSharedBuffer() {
        return sharedBuffer;
    }

    public static void setSharedBuffer(int[] sharedBuffer) {
        MessageUtil.sharedBuffer = sharedBuffer;
    }

    public static void refreshHud() {
        ModuleManager2.getModule(GameScreen3.class).getRenderState().invalidate();
    }

    public static GameScreen3 findRootOfType(Component2 component) {
        try {
            // Stops only at the exact class GameScreen3, not a subclass; exceptions thrown during
            // the walk are swallowed.
            while (!component.getClass().equals(GameScreen3.class)) {
                component = component.getParent();
            }
        } catch (Exception ex) {
        }

        return (GameScreen3) component;
    }

    public static void postMessage(MessageType messageType, String key) {
        Message2 message = new Message2(messageType, key);
        MessageUtil.dispatchEvent(message);
    }

    public static void postNotice(MessageType messageType, String key) {
        Message2 message = new Message2(messageType, key);
        MessageUtil.dispatchEvent(message);
    }

    public static void sendPacket(ToolbarPanel packet) {

        Workspace w = ModuleManager2.getModule(GameScreen3.class).getModel().getContainer().getWorkspace();
        // Without a workspace the packet is dropped.
        if (w == null)
            return;
        MainPanel hud = w.getStage().getSize();
        hud.render(packet);
    }
}
