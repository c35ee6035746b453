package app.linkage;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class GroupMember {

    private final PacketHandle model;

    private final UUID uuid;

    private final String username;

    @Nullable
    private final String server;

    private final int groupUserId;

    public GroupMember(ByteBufAccessor buf) {
        this.model = new PacketHandle(buf);
        this.uuid = buf.readUUID();
        this.username = buf.readString(16);
        if (buf.readBoolean()) {
            this.server = buf.readString(128);
        } else {
            this.server = null;
        }
        this.groupUserId = buf.readInt();
    }

    public String getUsername() {
        return this.username;
    }

    public long getModelId() {
        return this.model.getId();
    }

    public GroupMember(PacketHandle model, UUID uuid, String username, @Nullable String server, int groupUserId) {
        this.model = model;
        this.uuid = uuid;
        this.username = username;
        this.server = server;
        this.groupUserId = groupUserId;
    }

    public String getModelName() {
        return this.model.getName();
    }

    public UUID getUuid() {
        return this.uuid;
    }

    @Nullable
    public String getServer() {
        return this.server;
    }

    public int getGroupUserId() {
        return this.groupUserId;
    }

    public PacketHandle getModel() {
        return this.model;
    }

    public void write(ByteBufAccessor buf) {
        this.model.write(buf);
        buf.writeUUID(this.uuid);
        buf.writeString(this.username);
        boolean hasServer = this.server != null;
        buf.writeBoolean(hasServer);
        if (this.server != null) {
            buf.writeString(this.server);
        }
        buf.writeInt(this.groupUserId);
    }
}
