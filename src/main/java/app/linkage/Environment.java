/*
 * Sends chat text, taking a callback that receives a PingTarget and a string.
 */
package app.linkage;

import java.util.function.BiConsumer;

public interface Environment {

    void sendChatMessage(String text, BiConsumer<PingTarget, String> callback);
}
