package app.linkage;

/**
 * Carries one UserState; read and write use the buffer's enum methods, and the no-argument
 * constructor leaves it null until read runs.
 */
public class UserStatePacket implements Packet {
  private UserState userState;

  @Override
  public void read(ByteBufAccessor packetBuffer) {
    this.userState = packetBuffer.readEnum(UserState.class);
  }

  public UserStatePacket(UserState userState) {
    this.userState = userState;
  }

  public UserStatePacket() {}

  public UserState getUserState() {
    return this.userState;
  }

  @Override
  public void write(ByteBufAccessor packetBuffer) {
    packetBuffer.writeEnum(this.userState);
  }
}
