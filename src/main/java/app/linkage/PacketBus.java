/*
 * Routes packets onto their channel's Netty event loop and tracks in-flight packet keys in a
 * concurrent set. Each dispatch or forward first checks whether it is running on that loop; if
 * not, it resubmits itself there and returns. On the loop, the key is added before the packet is
 * handled, attached or written. The highest-priority read and write events remove the key again,
 * and dispatchRead also removes it right after handling. isPending reports whether a key is
 * currently in the set.
 */
package app.linkage;

import io.netty.channel.ChannelFutureListener;
import io.netty.util.internal.ConcurrentSet;

import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PacketBus implements Bindings {
   private final Set<Object> handled = new ConcurrentSet();
   private final ReentrantReadWriteLock eventQueue = new ReentrantReadWriteLock();
   public static PacketBus instance = new PacketBus();
   
   @MethodHint(
      mode = Priority.HIGHEST
   )
   public void onRead(PacketEvent event) {
      this.markHandled(event.getPacket());
   }
   
   public void onWrapped(PacketEvent2 event) {
      // Ignored or filtered packets return before any key is added or the channel is touched.
      if (PacketFilter.isIgnored(event.getPacket())) {
         return;
      }
      
      if (PacketFilter.isFiltered(event.getPacket())) {
         return;
      }
      
      GlChannelHolder networkManager = event.getNetworkManager();
      if (networkManager.getChannel().eventLoop().inEventLoop()) {
         this.isHandled(event.getPacket());
         try {
            networkManager.attach(event.getPacket());
         } catch (Exception ignored) {
            // failures while passing the packet on are ignored
         }
      } else {
         // Re-entering through the loop runs the filter checks again on the loop thread before the
         // packet is attached.
         networkManager.getChannel().eventLoop().execute(() -> {
            this.onWrapped(event);
         });
      }

   }
   
   public boolean isHandled(GlHandleBase packet) {
      // Adds the key and returns true only if it was already present; the dispatch methods call it
      // for the side effect and discard the result.
      return !this.handled.add(packet.getKey());
   }
   
   public void dispatchRead(GlHandleBase packet, ItemStack target) {
      if (target.isClosed()) {
         return;
      }

      GlChannelHolder link = target.getLink();
      if (link.getChannel().eventLoop().inEventLoop()) {
         this.isHandled(packet);
         try {
            packet.handle(target);
         } catch (Exception ignored) {
            // failures while handling the packet are ignored
         }

         this.markHandled(packet);
      } else {
         link.getChannel().eventLoop().execute(() -> {
            this.dispatchRead(packet, target);
         });
      }

   }
   
   @MethodHint(
      mode = Priority.HIGHEST
   )
   public void onWrite(PacketEvent2 event) {
      this.markHandled(event.getPacket());
   }
   
   public void markHandled(GlHandleBase packet) {
      this.handled.remove(packet.getKey());
   }
   
   public void dispatchWrite(GlHandleBase packet, ItemStack target) {
      if (target.isClosed()) {
         return;
      }
      
      GlChannelHolder link = target.getLink();
      if (link.getChannel().eventLoop().inEventLoop()) {
         this.isHandled(packet);
         // FIRE_EXCEPTION_ON_FAILURE passes a failed write into the channel pipeline as an
         // exception instead of dropping it silently.
         link.getChannel().writeAndFlush(packet).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
      } else {
         link.getChannel().eventLoop().execute(() -> {
            this.dispatchWrite(packet, target);
         });
      }

   }
   
   public boolean isPending(GlHandleBase packet) {
      return this.handled.contains(packet.getKey());
   }
   
   public static void runOnEventLoop(GlChannelHolder holder, Runnable task) {
      if (holder.getChannel().eventLoop().inEventLoop()) {
         task.run();
      } else {
         holder.getChannel().eventLoop().execute(task);
      }

   }
   
   public static void runOnMainLoop(Runnable task) {
      GlChannelHolder holder = Settings.getConnection().getHandler().getLink();
      if (holder.getChannel().eventLoop().inEventLoop()) {
         task.run();
      } else {
         holder.getChannel().eventLoop().execute(task);
      }

   }
}
