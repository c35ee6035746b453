package app.linkage;

import io.netty.channel.Channel;

/** The host's network connection, handed in with its packet events. */
public interface GlChannelHolder {
    Channel getChannel();

    void attach(GlHandleBase packet);
}
