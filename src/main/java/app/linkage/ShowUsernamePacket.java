/*
 * Carries one boolean, showUsername, serialised to and from a ByteBufAccessor as a single boolean
 * value.
 */
package app.linkage;

public class ShowUsernamePacket implements Packet {
    private boolean showUsername;


    @Override
    public void write(ByteBufAccessor byteBufAccessor) {
        byteBufAccessor.writeBoolean(showUsername);
    }

    /**
     * Leaves the flag false until read fills it from a buffer.
     */
    public ShowUsernamePacket() {
    }

    public ShowUsernamePacket(boolean showUsername) {
        this.showUsername = showUsername;
    }

    @Override
    public void read(ByteBufAccessor byteBufAccessor) {
        this.showUsername = byteBufAccessor.readBoolean();
    }
    public boolean getShowUsername() {
        return showUsername;
    }
}
