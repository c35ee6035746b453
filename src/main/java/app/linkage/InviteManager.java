/*
 * Keeps the pending invites, keyed by their target in an insertion-ordered map, together with the
 * current host group. Map changes lock the map itself; the HUD and notification calls run outside
 * that lock. Adding or removing an invite also subscribes or unsubscribes an InvitePanel on the
 * social module's HUD, and setting the host rebuilds the social view. The static half resolves
 * classes, methods and fields from packed long keys and binds the results to mutable call sites.
 * Call sites, method handles and linkage errors are stored in shared cells, and resolved members
 * in static tables indexed by slot.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.UnmodifiableView;

public class InviteManager {

	   /**
	    * Per slot, the decoded descriptor text. An entry stays null until decodeSlot fills it;
	    * slot 1 is preset by initTables.
	    */
	   private static final String[] nameTable = new String[5];

	   @Nullable
	   private NodeGraph host;

	   /**
	    * Shared static array; the static initializer creates a five-element array if none was set.
	    */
	   private static String[] strings;

	   /**
	    * Holds at most one invite per target, because put replaces an earlier invite for the same
	    * target.
	    */
	   private final Map<PingTarget, Invite> invites = new LinkedHashMap<>();

	   /**
	    * Per slot, either the encoded String or, once resolved, the Class, Method or Field.
	    * resolveClass, resolveMethod and resolveField replace the String entry with the result.
	    */
	   private static final Object[] resolvedCache = new Object[5];

	   public @UnmodifiableView Collection<Invite> getInvites() {
	      return this.invites.values();
	   }

	   /**
	    * Returns null when no invite is stored for the target.
	    */
	   public @Nullable Invite findInvite(PingTarget target) {
	      synchronized (this.invites){
	         return this.invites.get(target);
	      }
	   }

	   public @Nullable NodeGraph getHost() {
	      return this.host;
	   }

	   public @Nullable NodeGraph getCurrentGroup() {
	      return getHost();
	   }

	   /**
	    * The host is assigned before the social module refreshes, and the party list and friend
	    * list are rebuilt on every call, including the null that clear passes.
	    */
	   public void setHost(@Nullable NodeGraph host) {
	      this.host = host;
	      ModuleManager2.getModule(GameScreen3.class).refresh();
	      GameScreen2 socialView = ModuleManager2.getModule(GameScreen3.class).getModel();
	      socialView.getPartyList().rebuild();
	      socialView.getFriendList().reload();
	   }

	   public void addInvite(Invite invite) {
	      synchronized (this.invites){
	         // Keyed by target, so a second invite from the same target replaces the first in the
	         // map. Both invites still get a HUD panel, because subscribe runs for each call.
	         this.invites.put(invite.getTarget(), invite);
	      }

	      ModuleManager2.getModule(GameScreen3.class).getModel().getHud().subscribe(new InvitePanel(invite));
	      // The message text comes from linkedSite. The target's nickname and the alert kind go
	      // with it to the notifier.
	      AppController.current.getNotifier().show(linkedSite(2259, 293219244355875L), invite.getTarget().getNickname(), AlertKind.FRIENDS_PARTY_INVITE, 4000L);
	   }

	   public void removeInvite(Invite invite) {
	      synchronized (this.invites){
	         // Removal is by target, so this drops whatever invite is stored for that target, even
	         // a different object than the one passed in.
	         this.invites.remove(invite.getTarget());
	      }

	      ModuleManager2.getModule(GameScreen3.class).getModel().getHud().unsubscribeKey(invite);
	   }

	   public void clear() {
	      this.setHost((NodeGraph)null);
	      // Iterate over a copy, since removeInvite modifies the map.
	      Iterator<Invite> iterator = new ArrayList<>(this.invites.values()).iterator();

	      while(iterator.hasNext()) {
	         Invite invite = iterator.next();
	         this.removeInvite(invite);
	      }

	   }

	   // Lazily links the string-producing call site and invokes it.
	   private static String linkedSite(int index, long key) {
	      // Cell 0 holds the linked call site, or the error from linking it. After the first
	      // attempt, later calls reuse the stored outcome.
	      Object linked = CallSiteLinkage.cells.get(0);
	      if (linked == null) {
	         try {
	            // The bootstrap handle builds the site for the type (int, long) -> String.
	            // CallSiteLinkage.site rejects a site whose target type differs from that type.
	            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
	         } catch (LinkageError error) {
	            linked = CallSiteLinkage.keep(0, (Object)null, error);
	         }
	      }

	      try {
	         // invokeExact needs the exact type (int, long) -> String, which the casts and the int
	         // and long arguments supply. A stored linkage error is thrown from get() before the
	         // call.
	         return (String)((CallSite)((CallSiteLinkage)linked).get()).getTarget().invokeExact(index, key);
	      } catch (Throwable thrown) {
	         throw CallSiteLinkage.pass(thrown);
	      }
	   }

	   /**
	    * Runs on the first call through a site built by bootstrap. The key is always the last
	    * argument; the resolved handle becomes the site's target, so later calls skip this method.
	    */
	   private static Object invokeLinked(Lookup lookup, MutableCallSite site, String kindName, MethodType type, Object[] arguments) {
	      try {
	         long key = (Long)arguments[arguments.length - 1];
	         MethodHandle handle = resolveHandle(lookup, site, kindName, type, key);
	         // explicitCastArguments adapts the handle's parameter and return types to the site's
	         // type, so setTarget accepts it.
	         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
	         // The spreader unpacks the collected arguments, key included, into the handle's
	         // parameters. The handle ignores the key because resolveHandle dropped a long at its
	         // last position.
	         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
	      } catch (Throwable thrown) {
	         // rethrow lets any Throwable leave unchanged, without being wrapped.
	         throw rethrow(thrown);
	      }
	   }

	   private static MethodHandle linkHandle() {
	      // Cell 2 caches the static method handle of type linkType, or the LinkageError from
	      // looking it up.
	      Object linked = CallSiteLinkage.cells.get(2);
	      if (linked == null) {
	         try {
	            linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(InviteManager.class, "", linkType()), (LinkageError)null);
	         } catch (ReflectiveOperationException error) {
	            // Reflective failures become the matching LinkageError through failure(), so they
	            // can be stored and rethrown like any linkage error.
	            linked = CallSiteLinkage.keep(2, (Object)null, CallSiteLinkage.failure(error));
	         } catch (LinkageError error) {
	            linked = CallSiteLinkage.keep(2, (Object)null, error);
	         }
	      }

	      return (MethodHandle)((CallSiteLinkage)linked).get();
	   }

	   private static MethodType linkType() {
	      // Matches the parameter list of invokeLinked: lookup, site, kind name, site type and the
	      // collected arguments.
	      return MethodType.methodType(Object.class, new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
	   }

	   private static MethodHandle bootstrapHandle() {
	      // Cell 1 caches the bootstrap handle of type bootstrapType, built the same way as the
	      // handle in cell 2.
	      Object linked = CallSiteLinkage.cells.get(1);
	      if (linked == null) {
	         try {
	            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(InviteManager.class, "", bootstrapType()), (LinkageError)null);
	         } catch (ReflectiveOperationException error) {
	            linked = CallSiteLinkage.keep(1, (Object)null, CallSiteLinkage.failure(error));
	         } catch (LinkageError error) {
	            linked = CallSiteLinkage.keep(1, (Object)null, error);
	         }
	      }

	      return (MethodHandle)((CallSiteLinkage)linked).get();
	   }

	   private static MethodType bootstrapType() {
	      return MethodType.methodType(CallSite.class, new Class[]{Lookup.class, String.class, MethodType.class});
	   }

	   /**
	    * The site's first target collects every call argument into an Object[]. It prepends
	    * lookup, site, kindName and type, giving the linkType shape, so the first call runs the
	    * link handle, which swaps in the real target.
	    */
	   private static CallSite bootstrap(Lookup lookup, String kindName, MethodType type) {
	      MutableCallSite site = new MutableCallSite(type);

	      try {
	         MethodHandle target = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, kindName, type}), type);
	         site.setTarget(target);
	         return site;
	      } catch (Exception ex) {
	         // The message carries the kind name and site type; the original exception becomes the
	         // cause.
	         throw new RuntimeException("" + " : " + kindName + " : " + type.toString(), ex);
	      }
	   }

	   private static MethodType siteType() {
	      return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
	   }

	   /**
	    * Slot 1 is preset as the primitive int type with its name filled in, so decodeSlot returns
	    * early for it. Entries 0, 2, 3 and 4 hold Strings that the resolve methods treat as
	    * unresolved.
	    */
	   private static void initTables() {
	      resolvedCache[0] = "";
	      resolvedCache[1] = Integer.TYPE;
	      nameTable[1] = "java/lang/Integer";
	      resolvedCache[2] = "";
	      resolvedCache[3] = "";
	      resolvedCache[4] = "";
	   }

	   // Decodes the descriptor of the slot held in the key's top bits and caches it in nameTable.
	   private static int decodeSlot(long key) {
	      // The slot comes from the bits above 46 and must be below 5, the length of both tables,
	      // or the array access throws.
	      int slot = (int)(key >>> 46);
	      // An entry that is already decoded, or a cache entry that is no longer a String because
	      // it was resolved, needs no more work.
	      if (nameTable[slot] != null) {
	         return slot;
	      } else {
	         Object cached = resolvedCache[slot];
	         if (!(cached instanceof String)) {
	            return slot;
	         } else {
	            int offset;
	            // Bits 42 to 47 pick the offset that is subtracted from each 7-bit mask group
	            // below.
	            switch((int)(key >>> 42 & 63L)) {
	            case 0:
	               offset = 45;
	               break;
	            case 1:
	               offset = 63;
	               break;
	            case 2:
	               offset = 17;
	               break;
	            case 3:
	               offset = 18;
	               break;
	            case 4:
	               offset = 44;
	               break;
	            case 5:
	               offset = 9;
	               break;
	            case 6:
	               offset = 52;
	               break;
	            case 7:
	               offset = 55;
	               break;
	            case 8:
	               offset = 42;
	               break;
	            case 9:
	               offset = 41;
	               break;
	            case 10:
	               offset = 48;
	               break;
	            case 11:
	               offset = 0;
	               break;
	            case 12:
	               offset = 21;
	               break;
	            case 13:
	               offset = 10;
	               break;
	            case 14:
	               offset = 40;
	               break;
	            case 15:
	               offset = 58;
	               break;
	            case 16:
	               offset = 28;
	               break;
	            case 17:
	               offset = 43;
	               break;
	            case 18:
	               offset = 11;
	               break;
	            case 19:
	               offset = 30;
	               break;
	            case 20:
	               offset = 31;
	               break;
	            case 21:
	               offset = 1;
	               break;
	            case 22:
	               offset = 62;
	               break;
	            case 23:
	               offset = 3;
	               break;
	            case 24:
	               offset = 39;
	               break;
	            case 25:
	               offset = 20;
	               break;
	            case 26:
	               offset = 16;
	               break;
	            case 27:
	               offset = 46;
	               break;
	            case 28:
	               offset = 6;
	               break;
	            case 29:
	               offset = 61;
	               break;
	            case 30:
	               offset = 38;
	               break;
	            case 31:
	               offset = 59;
	               break;
	            case 32:
	               offset = 29;
	               break;
	            case 33:
	               offset = 51;
	               break;
	            case 34:
	               offset = 32;
	               break;
	            case 35:
	               offset = 56;
	               break;
	            case 36:
	               offset = 37;
	               break;
	            case 37:
	               offset = 60;
	               break;
	            case 38:
	               offset = 23;
	               break;
	            case 39:
	               offset = 24;
	               break;
	            case 40:
	               offset = 4;
	               break;
	            case 41:
	               offset = 19;
	               break;
	            case 42:
	               offset = 47;
	               break;
	            case 43:
	               offset = 2;
	               break;
	            case 44:
	               offset = 36;
	               break;
	            case 45:
	               offset = 5;
	               break;
	            case 46:
	               offset = 13;
	               break;
	            case 47:
	               offset = 49;
	               break;
	            case 48:
	               offset = 7;
	               break;
	            case 49:
	               offset = 53;
	               break;
	            case 50:
	               offset = 27;
	               break;
	            case 51:
	               offset = 26;
	               break;
	            case 52:
	               offset = 12;
	               break;
	            case 53:
	               offset = 25;
	               break;
	            case 54:
	               offset = 14;
	               break;
	            case 55:
	               offset = 57;
	               break;
	            case 56:
	               offset = 50;
	               break;
	            case 57:
	               offset = 34;
	               break;
	            case 58:
	               offset = 8;
	               break;
	            case 59:
	               offset = 33;
	               break;
	            case 60:
	               offset = 15;
	               break;
	            case 61:
	               offset = 54;
	               break;
	            case 62:
	               offset = 22;
	               break;
	            default:
	               offset = 35;
	            }

	            // Six 7-bit groups from the low 42 bits, high group first, each minus the offset,
	            // wrapped into 0 to 127. Example: a group of 5 with offset 9 gives -4, and adding
	            // 128 makes it 124.
	            int[] masks = new int[6];

	            for(int i = 0; i < 6; ++i) {
	               int part = (int)(key >>> 7 * (5 - i) & 127L) - offset;
	               if (part < 0) {
	                  part += 128;
	               }

	               masks[i] = part;
	            }

	            char[] chars = ((String)cached).toCharArray();

	            // Masks repeat every six characters; a zero mask ends the loop and leaves the
	            // remaining characters unchanged.
	            for(int i = 0; i < chars.length; ++i) {
	               int mask = masks[i % masks.length];
	               if (mask == 0) {
	                  break;
	               }

	               chars[i] = (char)(chars[i] ^ mask);
	            }

	            // The result is stored, so each slot is decoded at most once.
	            nameTable[slot] = new String(chars);
	            return slot;
	         }
	      }
	   }

	   /**
	    * Loads the class named by the slot's decoded text on first use and stores the Class in
	    * place of the String. A cache entry that is not a String is cast and returned as is.
	    */
	   private static Class resolveClass(long key) {
	      int slot = decodeSlot(key);
	      Object cached = resolvedCache[slot];

	      try {
	         if (cached instanceof String) {
	            cached = Class.forName(nameTable[slot]);
	            resolvedCache[slot] = cached;
	            return (Class)cached;
	         }
	      } catch (Exception ex) {
	         // Only the exception's text survives; the original is not attached as the cause.
	         throw new RuntimeException(ex.toString());
	      }

	      return (Class)cached;
	   }

	   /**
	    * A method matches only if its name, its return type and every parameter type are
	    * identical. The first match in getDeclaredMethods order wins, and null means none matched.
	    */
	   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
	      for (Method method : owner.getDeclaredMethods()) {
	         if (method.getName().equals(name) && method.getReturnType() == returnType) {
	            Class[] declaredTypes = method.getParameterTypes();
	            if (declaredTypes.length == parameterCount) {
	               int index = 0;

	               while(true) {
	                  if (index >= parameterCount) {
	                     return method;
	                  }

	                  if (declaredTypes[index] != parameterTypes[index]) {
	                     break;
	                  }

	                  ++index;
	               }
	            }
	         }
	      }

	      return null;
	   }

	   private static Field findDeclaredField(Class owner, String name, Class type) {
	      for (Field field : owner.getDeclaredFields()) {
	         if (field.getName().equals(name) && field.getType() == type) {
	            return field;
	         }
	      }

	      return null;
	   }

	   /**
	    * Searches the class's own methods, then each superinterface depth-first, and returns the
	    * first match or null. Superclasses are not searched here.
	    */
	   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
	      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
	      if (method != null) {
	         return method;
	      } else {
	         Class[] interfaces = owner.getInterfaces();
	         if (interfaces != null) {
	            for(int i = 0; i < interfaces.length; ++i) {
	               Method found = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
	               if (found != null) {
	                  return found;
	               }
	            }
	         }

	         return null;
	      }
	   }

	   /**
	    * Same order as findMethodInHierarchy: declared fields first, then superinterfaces
	    * depth-first.
	    */
	   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
	      Field field = findDeclaredField(owner, name, type);
	      if (field != null) {
	         return field;
	      } else {
	         Class[] interfaces = owner.getInterfaces();
	         if (interfaces != null) {
	            for(int i = 0; i < interfaces.length; ++i) {
	               Field found = findFieldInHierarchy(interfaces[i], name, type);
	               if (found != null) {
	                  return found;
	               }
	            }
	         }

	         return null;
	      }
	   }

	   // The descriptor holds owner, name and the types, each followed by '\b'; the last type is the return type.
	   private static Method resolveMethod(long key) {
	      int slot = decodeSlot(key);
	      Object cached = resolvedCache[slot];
	      if (!(cached instanceof String)) {
	         return (Method)cached;
	      } else {
	         String descriptor = nameTable[slot];
	         int end = descriptor.indexOf('\b');
	         String ownerKey = descriptor.substring(0, end);
	         // The owner and each type entry are base-36 numbers that are themselves keys for
	         // resolveClass.
	         Class owner = resolveClass(Long.parseLong(ownerKey, 36));
	         int start = end + 1;
	         end = descriptor.indexOf('\b', start);
	         String name = descriptor.substring(start, end);
	         // Counts the separators after the name, so each type needs a trailing '\b'. Example:
	         // types a and b give "a\bb\b", typeCount 2, one parameter (a), and b as the return
	         // type.
	         int typeCount = -1;
	         int position = end;

	         do {
	            ++typeCount;
	            ++position;
	         } while((position = descriptor.indexOf('\b', position)) > -1);

	         Class[] parameterTypes = new Class[typeCount - 1];
	         int typeStart = end + 1;
	         Class returnType = null;

	         for(int i = 0; i < typeCount; ++i) {
	            int typeEnd = descriptor.indexOf('\b', typeStart);
	            // Each resolved type passes through returnType, so after the loop it holds the
	            // last type, the return type.
	            returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
	            if (i < parameterTypes.length) {
	               parameterTypes[i] = returnType;
	            }

	            typeStart = typeEnd + 1;
	         }

	         Class current = owner;

	         // First pass: declared methods of the owner and each superclass up to Object. When a
	         // superclass is null, the class for the fixed key is resolved but then overwritten by
	         // owner.
	         while(true) {
	            Method method = findDeclaredMethod(current, name, returnType, parameterTypes.length, parameterTypes);
	            if (method != null) {
	               resolvedCache[slot] = method;
	               return method;
	            }

	            if (!current.getName().equals("java.lang.Object")) {
	               current = current.getSuperclass();
	               if (current != null) {
	                  continue;
	               }

	               current = resolveClass(239098164843483L);
	            }

	            current = owner;

	            // Second pass: the interfaces of the owner and of each superclass, searched with
	            // findMethodInHierarchy. It throws once the interfaces of java.lang.Object have
	            // been searched without a match.
	            while(true) {
	               Class[] interfaces = current.getInterfaces();
	               int index;
	               if (interfaces != null) {
	                  for(index = 0; index < interfaces.length; ++index) {
	                     method = findMethodInHierarchy(interfaces[index], name, returnType, parameterTypes.length, parameterTypes);
	                     if (method != null) {
	                        resolvedCache[slot] = method;
	                        return method;
	                     }
	                  }
	               }

	               if (current.getName().equals("java.lang.Object")) {
	                  StringBuffer message = new StringBuffer();
	                  // The message gives owner, return type, name and parameter types, e.g.
	                  // "NoSuchMethodException in A int m(B, C)".
	                  message.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

	                  for(index = 0; index < parameterTypes.length; ++index) {
	                     message.append(parameterTypes[index].getName());
	                     if (index + 1 < parameterTypes.length) {
	                        message.append(", ");
	                     }
	                  }

	                  message.append(')');
	                  throw new RuntimeException(message.toString());
	               }

	               current = current.getSuperclass();
	               if (current == null) {
	                  current = resolveClass(239098164843483L);
	               }
	            }
	         }
	      }
	   }

	   /**
	    * The descriptor is owner, name and type separated by '\b', with no trailing separator; the
	    * type is the rest of the text.
	    */
	   private static Field resolveField(long key) {
	      int slot = decodeSlot(key);
	      Object cached = resolvedCache[slot];
	      if (!(cached instanceof String)) {
	         return (Field)cached;
	      } else {
	         String descriptor = nameTable[slot];
	         int end = descriptor.indexOf('\b');
	         String ownerKey = descriptor.substring(0, end);
	         Class owner = resolveClass(Long.parseLong(ownerKey, 36));
	         int start = end + 1;
	         end = descriptor.indexOf('\b', start);
	         String name = descriptor.substring(start, end);
	         String typeKey = descriptor.substring(end + 1);
	         Class type = resolveClass(Long.parseLong(typeKey, 36));
	         Class current = owner;

	         // For each class from the owner up: declared fields, then its interfaces depth-first,
	         // then its superclass. The search throws at java.lang.Object, and the first match is
	         // cached.
	         while(true) {
	            Field field = findDeclaredField(current, name, type);
	            if (field != null) {
	               resolvedCache[slot] = field;
	               return field;
	            }

	            Class[] interfaces = current.getInterfaces();
	            int index;
	            if (interfaces != null) {
	               for(index = 0; index < interfaces.length; ++index) {
	                  Field found = findFieldInHierarchy(interfaces[index], name, type);
	                  if (found != null) {
	                     resolvedCache[slot] = found;
	                     return found;
	                  }
	               }
	            }

	            if (current.getName().equals("java.lang.Object")) {
	               StringBuffer message = new StringBuffer();
	               message.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
	               throw new RuntimeException(message.toString());
	            }

	            current = current.getSuperclass();
	            if (current == null) {
	               current = resolveClass(239098164843483L);
	            }
	         }
	      }
	   }

	   // The first character of the site name selects field access (four marked characters) or a virtual, static or special call.
	   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String kindName, MethodType type, long key) {
	      Method method = null;
	      Field field = null;
	      MethodHandle handle = null;
	      char kind = kindName.charAt(0);

	      try {
	         // The four character codes checked here select field handles; any other first
	         // character resolves a method.
	         if (kind != 163 && kind != 240 && kind != 249 && kind != 205) {
	            method = resolveMethod(key);
	            Class owner = method.getDeclaringClass();
	            String name = method.getName();
	            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
	            if (kind == 'f') {
	               handle = lookup.findVirtual(owner, name, methodType);
	            } else if (kind == 203) {
	               handle = lookup.findStatic(owner, name, methodType);
	            } else {
	               // Any method kind other than 'f' and code 203 is bound with findSpecial, using
	               // the owner as the calling class.
	               handle = lookup.findSpecial(owner, name, methodType, owner);
	            }
	         } else {
	            field = resolveField(key);
	            Class owner = field.getDeclaringClass();
	            String name = field.getName();
	            Class fieldType = field.getType();
	            // Codes 163, 240 and 249 select getter, setter and static getter; any other field
	            // code, which can only be 205 here, gives a static setter.
	            if (kind == 163) {
	               handle = lookup.findGetter(owner, name, fieldType);
	            } else if (kind == 240) {
	               handle = lookup.findSetter(owner, name, fieldType);
	            } else if (kind == 249) {
	               handle = lookup.findStaticGetter(owner, name, fieldType);
	            } else {
	               handle = lookup.findStaticSetter(owner, name, fieldType);
	            }
	         }

	         // Inserts an ignored long at the last position of the site's type, so the handle's
	         // arity includes the key. Example: a site with three parameters gets the long at
	         // index 2.
	         MethodHandle dropped = MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
	         return dropped;
	      } catch (Exception ex) {
	         StringBuilder message = new StringBuilder();
	         // Names the exception class and the field or method resolved so far, or " null " when
	         // resolution failed before either was set.
	         message.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(ex.toString());
	         throw new RuntimeException(message.toString());
	      }
	   }

	static {
	      // Runs before any lookup, so resolvedCache holds its entries before decodeSlot reads
	      // them.
	      initTables();
	      if (getStrings() == null) {
	         setStrings(new String[5]);
	      }

	}

	public static void setStrings(String[] strings) {
	      InviteManager.strings = strings;
	   }

	   public static String[] getStrings() {
	      return strings;
	   }

	   @SuppressWarnings("unchecked")
	   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	      throw (T)thrown;
	   }

	/**
	 * Shared storage for linkage results: cell 0 holds the call site, cell 1 the bootstrap handle
	 * and cell 2 the link handle. Each cell holds a value or an error.
	 */
	private static final class CallSiteLinkage {
	      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
	      final Object value;
	      final LinkageError error;

	      CallSiteLinkage(Object value, LinkageError error) {
	         this.value = value;
	         this.error = error;
	      }

	      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
	         CallSiteLinkage made = new CallSiteLinkage(value, error);
	         // compareAndSet stores only into an empty cell. When threads race, every caller gets
	         // back the first entry stored, which may not be the one it made.
	         cells.compareAndSet(cell, null, made);
	         return cells.get(cell);
	      }

	      /**
	       * A stored error is thrown again on every call, so a failed link keeps failing instead
	       * of being retried.
	       */
	      Object get() {
	         if (this.error != null) {
	            throw this.error;
	         } else {
	            return this.value;
	         }
	      }

	      static Object site(MethodHandle bootstrap, Object... arguments) {
	         try {
	            Object made = bootstrap.invokeWithArguments(arguments);
	            if (made instanceof CallSite) {
	               // The site's target type must equal arguments[2], the requested MethodType, or
	               // WrongMethodTypeException is raised and wrapped.
	               if (((CallSite)made).getTarget().type().equals(arguments[2])) {
	                  return made;
	               } else {
	                  throw new WrongMethodTypeException();
	               }
	            } else {
	               throw new ClassCastException();
	            }
	         } catch (Error error) {
	            throw error;
	         } catch (Throwable thrown) {
	            throw new BootstrapMethodError(thrown);
	         }
	      }

	      static Object constant(MethodHandle bootstrap, Object... arguments) {
	         try {
	            // Accepts only a bootstrap with at least two parameters and a Lookup first. The
	            // result is passed through an identity handle of the Class in arguments[2], which
	            // casts it to that type.
	            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
	               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
	            } else {
	               throw new BootstrapMethodError();
	            }
	         } catch (Error error) {
	            throw error;
	         } catch (Throwable thrown) {
	            throw new BootstrapMethodError(thrown);
	         }
	      }

	      static LinkageError failure(ReflectiveOperationException thrown) {
	         // A LinkageError cause is returned directly. Otherwise the exception type picks the
	         // error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and
	         // IncompatibleClassChangeError for any other type.
	         if (thrown.getCause() instanceof LinkageError) {
	            return (LinkageError)thrown.getCause();
	         } else {
	            Object error = new IncompatibleClassChangeError(thrown.getMessage());
	            if (thrown instanceof IllegalAccessException) {
	               error = new IllegalAccessError(thrown.getMessage());
	            }

	            if (thrown instanceof NoSuchMethodException) {
	               error = new NoSuchMethodError(thrown.getMessage());
	            }

	            if (thrown instanceof NoSuchFieldException) {
	               error = new NoSuchFieldError(thrown.getMessage());
	            }

	            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
	            return (LinkageError)error;
	         }
	      }

	      @SuppressWarnings("unchecked")
	      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
	         throw (T)thrown;
	      }
	   }
}
