/*
 * Wraps one PacketHandle as a packet body; write delegates to the handle, and read replaces it
 * with one built from the buffer.
 */
package app.linkage;

public class GroupLeaderPacket implements Packet {
   private PacketHandle groupLeader;

   public GroupLeaderPacket(PacketHandle groupLeader) {
       this.groupLeader = groupLeader;
   }

   public PacketHandle getGroupLeader() {
       return this.groupLeader;
   }

   @Override
   public void write(ByteBufAccessor buffer) {
      this.groupLeader.write(buffer);
   }
   /**
    * No-argument form leaves the handle null until read fills it.
    */
   public GroupLeaderPacket() {
   }

   @Override
   public void read(ByteBufAccessor buffer) {
      this.groupLeader = new PacketHandle(buffer);
   }
}
