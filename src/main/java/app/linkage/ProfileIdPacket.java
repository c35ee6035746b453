/*
 * Carries one long profile id, which write and read serialise as a single long; the no-argument
 * constructor leaves the id at 0 until read fills it.
 */
package app.linkage;

public class ProfileIdPacket implements Packet {
   private long profileId;
   @Override
   public void read(ByteBufAccessor buf) {
      this.profileId = buf.readLong();
   }
   public ProfileIdPacket() {
   }
   public ProfileIdPacket(long profileId) {
      this.profileId = profileId;
   }
   @Override
   public void write(ByteBufAccessor buf) {
      buf.writeLong(this.profileId);
   }
   public long getProfileId() {
      return profileId;
   }
}
