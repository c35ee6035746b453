/*
 * Wraps one FriendRequest as a Packet. read builds it from the buffer and write hands the buffer
 * to it, so write needs read or the one-argument constructor first.
 */
package app.linkage;

public class FriendRequestCodec implements Packet {
   /**
    * Null after the no-argument constructor until read runs.
    */
   private FriendRequest request;

   @Override
   public void read(ByteBufAccessor buf) {
      this.request = new FriendRequest(buf);
   }

   @Override
   public void write(ByteBufAccessor buf) {
      this.request.write(buf);
   }

   public FriendRequest getRequest() {
      return this.request;
   }

   public FriendRequestCodec(FriendRequest request) {
      this.request = request;
   }

   public FriendRequestCodec() {
   }
}
