package app.linkage;

import java.util.function.BiConsumer;

/** Party chat: a message goes to each other member of the current party, and each reply is handed back with its member. */
public class StageModel implements Environment {
    @Override
    public void sendChatMessage(String text, BiConsumer<PingTarget, String> callback) {
        NodeGraph party = AppController.current.getAccountData().getGroups().getHost();
        if (party == null) {
            return;
        }
        PingTarget self = AppController.current.getAccountData().getSelf();
        for (PingTarget member : party.getNodes()) {
            if (member.equals(self)) {
                continue;
            }
            ServerConnector.getInstance().getManager().send(member.getProfile(), text, reply -> callback.accept(member, reply.getMessage()));
        }
    }
}
