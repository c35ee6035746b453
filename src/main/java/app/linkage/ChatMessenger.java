/*
 * Sends chat text through the shared ServerConnector manager under the sender's profile, then
 * hands each reply's message to the caller's callback together with the sender.
 */
package app.linkage;

import java.util.function.BiConsumer;

public class ChatMessenger implements Environment {
   private final PingTarget sender;
   /**
    * Static, so it is shared by every instance and is read or replaced only through the static
    * accessors.
    */
   private static String[] buffer;

   static {
      if (getBuffer() != null) {
         setBuffer(new String[4]);
      }

   }

   public static void setBuffer(String[] newBuffer) {
      buffer = newBuffer;
   }

   @Override
   public void sendChatMessage(String text, BiConsumer<PingTarget, String> callback) {
      ServerConnector.getInstance().getManager().send(this.sender.getProfile(), text, (reply) -> {
         callback.accept(this.sender, reply.getMessage());
      });
   }

   public ChatMessenger(PingTarget sender) {
      this.sender = sender;
   }

   public static String[] getBuffer() {
      return buffer;
   }
}
