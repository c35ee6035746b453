/*
 * Tracks one contact: profile handle, nickname, display name, UUID, connection state, level, note
 * and flags. Constructors take a PacketHandle, a SessionProfile or a GroupMember and chain down to
 * the two-argument constructor for defaults. setStatus and setPending together decide whether this
 * instance's onlineListener is in the app feed, refreshing the HUD on each change. Going online
 * also pushes a timed alert unless one with the same message already exists. Equality compares
 * profile ids, and the hash comes from the profile.
 */
package app.linkage;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class PingTarget {
   protected PacketHandle profile;
   private ConnectionState status;
   private boolean pending;
   private int lastLevel;
   private boolean completed;
   private String displayName;
   protected String nickname;
   private boolean visible;
   private static String[] ids;
   private UUID uuid;
   private ValueAdapter onlineListener;
   private boolean flagged;
   @Nullable
   private String note;
   static {
      // At class initialisation ids is still null, so this installs a five-element array.
      if (getIds() == null) {
         setIds(new String[5]);
      }
   }
   @Nullable
   public UUID getUuid() {
      return uuid;
   }
   public PingTarget(PacketHandle profile, String nickname) {
      this.displayName = "";
      this.visible = true;
      this.status = ConnectionState.OFFLINE;
      this.lastLevel = -1;
      this.profile = profile;
      this.setNickname(nickname);
      // One listener per instance, so the same object is both added to and removed from the feed.
      this.onlineListener = new ValueAdapter(this);
   }
   public boolean isFlagged() {
      return flagged;
   }
   public boolean isVisible() {
      return visible;
   }
   public PingTarget(SessionProfile apiFriend) {
      // Chains through PingTarget(PacketHandle), which sets the nickname from the user model's
      // name, then overwrites the defaults with session data.
      this(apiFriend.getUserModel());
      this.status = ConnectionState.fromState(apiFriend.getState());
      this.uuid = apiFriend.getUuid();
      this.displayName = apiFriend.getUsername();
      this.visible = apiFriend.isUsernameVisible();
      this.note = apiFriend.getServer();
   }
   public String getDisplayName() {
      return displayName;
   }
   public void setNickname(String nickname) {
      this.nickname = nickname;
   }
   public void setStatus(ConnectionState status) {
      this.status = status;
      if (status.equals(ConnectionState.ONLINE)) {
         // The alert is built before the duplicate check because its message is what the loop
         // compares against.
         TimedAlert alert = new TimedAlert(AlertKind.FRIENDS_ONLINE, "§f" + this.getNickname() + " §7is online", new TextWidget("", AlertKind.FRIENDS_ONLINE), 0.0, 0.0, 4000L);

         boolean allow = true;

         for (TimedAlert entry : AppController.current.getNotifier().getAlerts()) {
            if (entry instanceof TimedAlert) {
               // The loop stops at the first alert with an equal message, so a single duplicate
               // suppresses the push.
               allow = !((TimedAlert) entry).getMessage().equals(alert.getMessage());
            }

            if (!allow) {
               break;
            }
         }

         if (allow) {
            AppController.current.getNotifier().push(alert);
         }
      }

      // The feed changes here only while pending is set; statuses other than ONLINE and OFFLINE
      // leave it as it is.
      if (this.pending) {
         if (status == ConnectionState.ONLINE) {
            AppController.current.getFeed().add(this.onlineListener);
            MessageUtil.refreshHud();
         } else if (status == ConnectionState.OFFLINE) {
            AppController.current.getFeed().remove(this.onlineListener);
            MessageUtil.refreshHud();
         }

      }
   }
   public void setVisible(boolean visible) {
      this.visible = visible;
   }
   public int getLastLevel() {
      return this.lastLevel;
   }
   public void setUuidAndName(UUID uuid, String displayName) {
      this.uuid = uuid;
      this.displayName = displayName;
   }
   public void setDisplayName(String displayName) {
      this.displayName = displayName;
   }
   public void updateFrom(SessionProfile apiFriend) {
      // Assigns status directly instead of calling setStatus, so no alert is shown and the feed is
      // not touched; visibility is also left unchanged.
      this.status = ConnectionState.fromState(apiFriend.getState());
      this.displayName = apiFriend.getUsername();
      this.uuid = apiFriend.getUuid();
      this.note = apiFriend.getServer();
   }
   public void setLastLevel(int lastLevel) {
      this.lastLevel = lastLevel;
   }
   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (!(o instanceof PingTarget)) {
         return false;
      } else {
         PingTarget that = (PingTarget) o;
         // A contact built from a name alone has a null profile, so calling equals or hashCode on
         // it throws NullPointerException.
         return this.profile.getId() == that.profile.getId();
      }
   }
   public PingTarget(String name) {
      this(null, name);
   }
   public void setPending(boolean active) {
      this.pending = active;
      // Turning pending on while OFFLINE adds nothing, but turning it off always removes the
      // listener and refreshes the HUD.
      if (this.pending) {
         if (this.status == ConnectionState.OFFLINE) {
            return;
         }

         AppController.current.getFeed().add(this.onlineListener);
         MessageUtil.refreshHud();
      } else {
         AppController.current.getFeed().remove(this.onlineListener);
         MessageUtil.refreshHud();
      }

   }
   public PacketHandle getProfile() {
      return profile;
   }
   @Nullable
   public String getNote() {
      return note;
   }
   public String getNickname() {
      return nickname;
   }
   public ConnectionState getStatus() {
      return status;
   }
   public void setFlagged(boolean flagged) {
      this.flagged = flagged;
   }
   public boolean isCompleted() {
      return completed;
   }
   public static void setIds(String[] values) {
      ids = values;
   }
   public void setCompleted(boolean completed) {
      this.completed = completed;
   }
   public static String[] getIds() {
      return ids;
   }
   public PingTarget(PacketHandle apiPlayer) {
      this(apiPlayer, apiPlayer.getName());
   }
   public boolean isPending() {
      return pending;
   }
   public PingTarget(GroupMember squadMember) {
      this(squadMember.getModel());
      // Group members always start ONLINE, and lastLevel holds their group user id.
      this.status = ConnectionState.ONLINE;
      this.uuid = squadMember.getUuid();
      this.displayName = squadMember.getUsername();
      this.lastLevel = squadMember.getGroupUserId();
   }
   public ValueAdapter getOnlineListener() {
      return onlineListener;
   }
   @Override
   public int hashCode() {
      return this.profile.hashCode();
   }
   public void setNote(@Nullable String note) {
      this.note = note;
   }
}
