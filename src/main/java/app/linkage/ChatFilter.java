/*
 * Catches packet events that carry the chat-filter option and fires a MessageEvent on the
 * payload's target text, so listeners can cancel the packet or rewrite the text before it goes on.
 */
package app.linkage;

public class ChatFilter implements Bindings {
    @MethodHint(mode = Priority.LOW)
    public void onChatMessage(PacketEvent event) {
        if (!event.getPacket().hasOption(Constants.CHAT_FILTER)) {
            return;
        }
        TargetNode target = new TargetNode(event.getPacket().getPayload());
        MessageEvent message = new MessageEvent(target.getTarget());
        message.fire();
        if (message.isCanceled()) {
            event.setCanceled(true);
            return;
        }
        // Reached only when no listener canceled, and writes back whatever text the listeners
        // left, which may be unchanged.
        target.setTarget(message.getMessage());
    }
}
