/*
 * Shows one friend entry with an invite button, and pressing it sends an invite through the server
 * connector and turns the result into success or error messages. onInvite checks the current host
 * graph first. If there is no host graph, it waits for listenForInvite to report success and sends
 * the invite then. The rest of the class is a lazy linkage layer: string sites and bootstrapped
 * call sites resolve classes, methods and fields from the encoded entries in lookupNames and
 * lookupCache. Each resolved member replaces its table entry, so it is looked up only once. The
 * static initializer must fill both tables before any lookup runs.
 */
package app;

import app.linkage.*;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The inviting flag stops a second press from starting another invite until a completion callback
 * or an early return clears it.
 */
public class InviteFriendPanel extends EntityPanel {
   /**
    * Holds the decoded text for each table slot, or null until decodeIndex writes it. Class slots
    * hold a class name, and member slots hold a separator-delimited spec.
    */
   private static final String[] lookupNames;
   /**
    * A String in a slot means it is not resolved yet. After resolution the slot holds the Class,
    * Method or Field, and findMethod, findField and loadClass check the slot's runtime type to
    * choose their path.
    */
   private static final Object[] lookupCache = new Object[5];
   /**
    * Set true when an invite starts. Cleared by the invite and listener completion callbacks, or
    * by onInvite when it returns early.
    */
   boolean inviting;
   /**
    * The invite button built in the constructor. Its enabled state is copied from the panel on
    * every updateState.
    */
   private final TagWidget refreshTask;

   /**
    * Returns its argument unchanged, so catch blocks can write throw wrap(e) and keep the original
    * exception.
    */
   private static RenderException wrap(RenderException exception) {
      return exception;
   }

   /**
    * Slot 1 holds int.class directly and also gets a name. For a key whose upper bits select index
    * 1, decodeIndex returns at once because the name is present, and loadClass returns int.class
    * without calling Class.forName, because the slot is no longer a String.
    */
   private static void initTables() {
      lookupCache[0] = "";
      lookupCache[1] = Integer.TYPE;
      lookupNames[1] = "java/lang/Integer";
      lookupCache[2] = "";
      lookupCache[3] = "";
      lookupCache[4] = "";
   }

   @Override
   protected void updateLayout2() {
   }

   /**
    * The cast to T is erased at runtime, so any Throwable, including a checked one, is rethrown as
    * is without a throws clause. The RuntimeException return type only lets callers write throw
    * rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   @Override
   public void updateState() {
      // Keeps the button's enabled state in step with the panel's on each state update, before the
      // base class updates its own state.
      this.refreshTask.setEnabled(this.isEnabled());
      super.updateState();
   }

   // Resolves the handle for a call site and makes it the site's permanent target before the first call.
   private static Object resolveAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) {
      try {
         // The last argument must be the boxed long key that every site routed here passes as its
         // final parameter. A non-Long value there fails the cast.
         MethodHandle handle = resolveHandle(lookup, site, kind, type, ((Long) arguments[arguments.length - 1]).longValue());
         // Installing the handle as the target, cast to the site's exact type, means later calls
         // go straight to the member and bypass this resolver.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The first call still has to be served here. The argument array is spread back into
         // individual parameters, the key included, because the handle accepts and drops it.
         return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable undeclared) {
         // Exceptions thrown by the target member reach the caller unchanged rather than wrapped.
         throw rethrow(undeclared);
      }
   }

   /**
    * Returns the Method cached in the slot, or parses the slot's spec, searches the owner's
    * hierarchy and caches the match in place of the string.
    */
   private static Method findMethod(long key) {
      int index = decodeIndex(key);
      Object cached = lookupCache[index];
      if (!(cached instanceof String)) {
         return (Method)cached;
      } else {
         // Entry layout: owner key, method name, parameter type keys and finally the return type key.
         String spec = lookupNames[index];
         // The owner's key is written in base 36 before the first separator character. It is
         // parsed back to a long and resolved like any other class key.
         int start = spec.indexOf('\b');
         key = Long.parseLong(spec.substring(0, start), 36);
         Class owner = loadClass(key);
         start++;
         int end = spec.indexOf('\b', start);
         String name = spec.substring(start, end);
         // Counts the type keys after the name. Each key is followed by a separator, so for a spec
         // of owner, name, k1, k2, k3 the loop stops with count 3: two parameter keys and one
         // return key.
         int count = -1;
         int cursor = end;

         do {
            ++count;
            ++cursor;
         } while((cursor = spec.indexOf('\b', cursor)) > -1);

         // The last key is the return type, so the spec must carry at least that one key for the
         // array size to be non-negative.
         Class[] parameterTypes = new Class[count - 1];
         Class returnType = null;
         cursor = end + 1;

         for(int i = 0; i < count; ++i) {
            end = spec.indexOf('\b', cursor);
            long typeKey = Long.parseLong(spec.substring(cursor, end), 36);
            // Every key is loaded into returnType, so once the loop ends it holds the class of the
            // last key, the return type.
            returnType = loadClass(typeKey);
            if (i < parameterTypes.length) {
               parameterTypes[i] = returnType;
            }

            cursor = end + 1;
         }

         Class current = owner;

         while(true) {
            Method method;
            // First pass: this checks the methods declared directly on each class from the owner
            // up toward java.lang.Object, with an exact match on name, return type and parameter
            // types.
            if ((method = findDeclaredMethod(current, name, returnType, parameterTypes.length, parameterTypes)) != null) {
               // Replacing the spec string with the Method makes later calls for the same key
               // return at the top of this method.
               lookupCache[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            // A null superclass means the owner is an interface or similar type. The class loaded
            // under the fixed key is discarded here, and the first pass ends.
            if ((current = current.getSuperclass()) == null) {
               loadClass(260875181120301L);
               break;
            }
         }

         current = owner;

         // Second pass: this searches every interface of each class in the chain, including
         // superinterfaces via findInheritedMethod. When a superclass is null, the walk continues
         // from the class loaded under the fixed key.
         while(true) {
            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method method;
                  if ((method = findInheritedMethod(interfaces[i], name, returnType, parameterTypes.length, parameterTypes)) != null) {
                     lookupCache[index] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               // Reaching java.lang.Object with no match ends the search with a readable signature
               // such as "NoSuchMethodException in Owner void run(int, long)".
               message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

               for(int i = 0; i < parameterTypes.length; ++i) {
                  message.append(parameterTypes[i].getName());
                  if (i + 1 < parameterTypes.length) {
                     message.append(", ");
                  }
               }

               message.append(')');
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = loadClass(260875181120301L);
            }
         }
      }
   }

   /**
    * The first character of kind selects the operation. Four characters choose field getters or
    * setters, static or instance. For methods, 'm' selects a virtual lookup, 'ù' a static lookup,
    * and any other character a special lookup with the owner as the caller class.
    */
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
      char operation = kind.charAt(0);
      Field field = null;
      Method method = null;

      MethodHandle handle;
      try {
         Class owner;
         String name;
         Class fieldType;
         MethodType methodType;
         if (operation != 'e' && operation != '¢' && operation != 'í' && operation != 'ý') {
            method = findMethod(key);
            owner = method.getDeclaringClass();
            name = method.getName();
            methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (operation == 'm') {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (operation == 'ù') {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = findField(key);
            owner = field.getDeclaringClass();
            name = field.getName();
            fieldType = field.getType();
            if (operation == 'e') {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (operation == '¢') {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (operation == 'í') {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }

         // The site type ends in the long key, which the member does not take, so a long parameter
         // that is then ignored is inserted last. For example, a virtual handle (Owner,int)void
         // under site type (Owner,int,long)void gets the long added at index 2.
         handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         // The message names the exception class, then the field or method if it was already found
         // (otherwise " null "), then the exception text.
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }

      return handle;
   }

   /**
    * Builds a call site of the requested type whose first target runs resolveAndInvoke. The
    * resolver handle takes lookup, site, kind, type and an Object[]. asCollector gathers the
    * site's parameters into that array, and insertArguments binds the first four values.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String kind, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         // explicitCastArguments adapts the collected Object-returning resolver to the exact site
         // type, so the site can be linked before the real member is known.
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(stringHandle1().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, kind, type}), type));
         return site;
      } catch (Exception e) {
         // Any failure while building the initial target is reported with the kind and the site
         // type.
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(kind).append(" : ").append(type.toString()).toString(), e);
      }
   }

   // Decodes the table entry selected by the upper bits of the key in place and returns its index.
   private static int decodeIndex(long key) {
      // The top 18 bits of the key select the slot. A slot whose name is already written, or whose
      // cache entry is already resolved, is returned without decoding again.
      int index = (int)(key >>> 46);
      if (lookupNames[index] != null) {
         return index;
      } else {
         Object entry = lookupCache[index];
         if (!(entry instanceof String)) {
            return index;
         } else {
            byte shift;
            // Bits 42 to 47 pick one of 64 base values. 63 falls to the default branch.
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  shift = 59;
                  break;
               case 1:
                  shift = 11;
                  break;
               case 2:
                  shift = 55;
                  break;
               case 3:
                  shift = 19;
                  break;
               case 4:
                  shift = 29;
                  break;
               case 5:
                  shift = 56;
                  break;
               case 6:
                  shift = 23;
                  break;
               case 7:
                  shift = 28;
                  break;
               case 8:
                  shift = 13;
                  break;
               case 9:
                  shift = 48;
                  break;
               case 10:
                  shift = 42;
                  break;
               case 11:
                  shift = 57;
                  break;
               case 12:
                  shift = 61;
                  break;
               case 13:
                  shift = 26;
                  break;
               case 14:
                  shift = 31;
                  break;
               case 15:
                  shift = 49;
                  break;
               case 16:
                  shift = 2;
                  break;
               case 17:
                  shift = 40;
                  break;
               case 18:
                  shift = 21;
                  break;
               case 19:
                  shift = 38;
                  break;
               case 20:
                  shift = 8;
                  break;
               case 21:
                  shift = 24;
                  break;
               case 22:
                  shift = 30;
                  break;
               case 23:
                  shift = 1;
                  break;
               case 24:
                  shift = 54;
                  break;
               case 25:
                  shift = 53;
                  break;
               case 26:
                  shift = 34;
                  break;
               case 27:
                  shift = 12;
                  break;
               case 28:
                  shift = 6;
                  break;
               case 29:
                  shift = 25;
                  break;
               case 30:
                  shift = 3;
                  break;
               case 31:
                  shift = 43;
                  break;
               case 32:
                  shift = 16;
                  break;
               case 33:
                  shift = 63;
                  break;
               case 34:
                  shift = 17;
                  break;
               case 35:
                  shift = 14;
                  break;
               case 36:
                  shift = 33;
                  break;
               case 37:
                  shift = 60;
                  break;
               case 38:
                  shift = 39;
                  break;
               case 39:
                  shift = 9;
                  break;
               case 40:
                  shift = 5;
                  break;
               case 41:
                  shift = 0;
                  break;
               case 42:
                  shift = 44;
                  break;
               case 43:
                  shift = 58;
                  break;
               case 44:
                  shift = 46;
                  break;
               case 45:
                  shift = 7;
                  break;
               case 46:
                  shift = 15;
                  break;
               case 47:
                  shift = 52;
                  break;
               case 48:
                  shift = 10;
                  break;
               case 49:
                  shift = 51;
                  break;
               case 50:
                  shift = 22;
                  break;
               case 51:
                  shift = 47;
                  break;
               case 52:
                  shift = 62;
                  break;
               case 53:
                  shift = 20;
                  break;
               case 54:
                  shift = 32;
                  break;
               case 55:
                  shift = 45;
                  break;
               case 56:
                  shift = 27;
                  break;
               case 57:
                  shift = 35;
                  break;
               case 58:
                  shift = 41;
                  break;
               case 59:
                  shift = 50;
                  break;
               case 60:
                  shift = 18;
                  break;
               case 61:
                  shift = 36;
                  break;
               case 62:
                  shift = 37;
                  break;
               default:
                  shift = 4;
            }

            byte base = shift;
            byte[] mask = new byte[6];

            for(int i = 0; i < 6; ++i) {
               byte value;
               // Each of six 7-bit groups, taken from the low 42 bits starting with bits 35 to 41,
               // has the base subtracted and is wrapped into 0..127. For example, group 10 with
               // base 20 gives -10, which becomes 118.
               if ((value = (byte)((int)(key >>> 7 * (5 - i) & 127L) - base)) < 0) {
                  value = (byte)(value + 128);
               }

               mask[i] = value;
            }

            char[] chars = ((String)entry).toCharArray();

            for(int i = 0; i < chars.length; ++i) {
               // A zero mask byte ends decoding, leaving the remaining characters as they are.
               // Otherwise each character is XORed with the mask bytes in turn, cycling every six
               // characters.
               if (mask[i % mask.length] == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ mask[i % mask.length]);
            }

            // Storing the decoded text marks the slot as done, so a later call returns at the
            // first check.
            lookupNames[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * Depth-first search: the interface's own declared methods, then each of its superinterfaces
    * recursively, in getInterfaces order. Returns null if none match.
    */
   private static Method findInheritedMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method;
      if ((method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes)) != null) {
         return method;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               if ((method = findInheritedMethod(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * Same caching scheme as findMethod. For each class from the owner upward, it checks the
    * declared fields, then the fields inherited through its interfaces, then moves to the
    * superclass.
    */
   private static Field findField(long key) {
      int index = decodeIndex(key);
      Object cached = lookupCache[index];
      if (!(cached instanceof String)) {
         return (Field)cached;
      } else {
         // Entry layout: owner key, field name and field type key.
         String spec = lookupNames[index];
         int start = spec.indexOf('\b');
         key = Long.parseLong(spec.substring(0, start), 36);
         Class owner = loadClass(key);
         start++;
         int end = spec.indexOf('\b', start);
         String name = spec.substring(start, end);
         end++;
         // Unlike a method spec, the field type key runs to the end of the string, with no
         // trailing separator.
         key = Long.parseLong(spec.substring(end), 36);
         Class fieldType = loadClass(key);
         Class current = owner;

         while(true) {
            Field field;
            if ((field = findDeclaredField(current, name, fieldType)) != null) {
               lookupCache[index] = field;
               return field;
            }

            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  if ((field = findInheritedField(interfaces[i], name, fieldType)) != null) {
                     lookupCache[index] = field;
                     return field;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               // Reaching java.lang.Object with no match throws with the owner, type and field
               // name in the message.
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               // A null superclass continues the search from the class loaded under the fixed key.
               current = loadClass(260875181120301L);
            }
         }
      }
   }

   /**
    * Resolves a class key. A still-unresolved slot is loaded by name with Class.forName and
    * cached, and a resolved slot returns its Class.
    */
   private static Class loadClass(long key) {
      int index = decodeIndex(key);
      Object cached = lookupCache[index];

      try {
         if (cached instanceof String) {
            Class loaded = Class.forName(lookupNames[index]);
            lookupCache[index] = loaded;
            return loaded;
         }
      } catch (Exception e) {
         // Loading failures become a RuntimeException that carries only the original exception's
         // text, not the exception itself.
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   /**
    * Shows one message per outcome. Success inserts the nickname between two decoded strings. The
    * three refusal outcomes share one error text that also includes the nickname. FAILED shows an
    * error without it. Any other outcome shows nothing.
    */
   private void reportResult(PingTarget entry, Result2 result) {
      try {
         switch(result.getResult()) {
         case SUCCESS:
            MessageUtil.dispatchEvent(new Message2(MessageType.SUCCESS, stringSite1(3502, 349629571864049L) + entry.getNickname() + stringSite2(3503, 349629571864049L)));
            break;
         case TOO_MANY_INVITES:
         case NOT_ONLINE:
         case ALREADY_INVITED:
            MessageUtil.dispatchEvent(new Message2(MessageType.ERROR, stringSite3(3505, 349629571864049L) + entry.getNickname() + stringSite4(3506, 349629571864049L)));
            break;
         case FAILED:
            MessageUtil.dispatchEvent(new Message2(MessageType.ERROR, stringSite5(3504, 349629571864049L)));
         }

      } catch (RenderException e) {
         throw wrap(e);
      }
   }

   /**
    * Only fields declared directly on this class are checked. The type must be the identical Class
    * object, so a subtype or a boxed type does not match.
    */
   private static Field findDeclaredField(Class type, String name, Class fieldType) {
      Field[] fields;
      int length = (fields = type.getDeclaredFields()).length;

      for(int i = 0; i < length; ++i) {
         Field field;
         if ((field = fields[i]).getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   static {
      // The name array has to exist before initTables writes slot 1 into it, so this assignment
      // must stay ahead of the call.
      lookupNames = new String[5];
      initTables();
   }

   public InviteFriendPanel(PingTarget entry) {
      super(entry, false, false);
      // The button label is produced by a string site. Press events go to onInvite through the
      // listener registered below.
      this.refreshTask = new MenuItemPadded(this, stringSite0(3499, 349629571864049L), Palette.H);
      this.inviting = false;
      this.refreshTask.addListener(this::onInvite);
      this.content.retainState();
      this.content.addChild(this.mainBar, new Object[0]);
      // The argument is the float 0.65f widened to double.
      this.refreshTask.setWidth(0.6499999761581421);
      this.refreshTask.setStrokeWidth(1.0F);
      // The main bar is added before the button, so the button comes after it in the content's
      // child order.
      this.content.addChild(this.refreshTask, new Object[0]);
   }

   /**
    * Same recursive interface search as findInheritedMethod, but for fields with an exact type
    * match.
    */
   private static Field findInheritedField(Class type, String name, Class fieldType) {
      Field field;
      if ((field = findDeclaredField(type, name, fieldType)) != null) {
         return field;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               if ((field = findInheritedField(interfaces[i], name, fieldType)) != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   private void onInvite() {
      try {
         // Ignores presses while an invite is pending or while the friend's status is OFFLINE. The
         // flag is not touched in either case.
         if (this.inviting) {
            return;
         }

         if (this.friend.getStatus() == ConnectionState.OFFLINE) {
            return;
         }
      } catch (RenderException e) {
         throw wrap(e);
      }

      this.inviting = true;
      // The flag is set before the host graph is checked, so every branch below either hands it to
      // a callback or clears it before returning.
      NodeGraph root = AppController.current.getAccountData().getGroups().getHost();

      try {
         // With a host graph that is not the default root, the press is dropped without a message.
         if (root != null && !root.isDefaultRoot()) {
            this.inviting = false;
            return;
         }

         if (root != null) {
            // A friend already in the graph's nodes gets one error, and a friend already in its
            // children gets another. Both branches clear the flag first.
            if (root.getNodes().contains(this.friend)) {
               this.inviting = false;
               MessageUtil.dispatchEvent(new Message2(MessageType.ERROR, stringSite6(3500, 349629571864049L)));
               return;
            }

            if (root.getChildren().contains(this.friend)) {
               this.inviting = false;
               MessageUtil.dispatchEvent(new Message2(MessageType.ERROR, stringSite7(3501, 349629571864049L)));
               return;
            }

            // The result callback reports the outcome, and the second callback clears the flag
            // once the invite completes.
            ServerConnector.getInstance().getManager().invite(this.friend.getProfile(), (result) -> {
               this.reportResult(this.friend, result);
            }, () -> {
               this.inviting = false;
            });
            // Returning here keeps the listen-then-invite path below for the case where there is
            // no host graph.
            return;
         }
      } catch (RenderException e) {
         throw wrap(e);
      }

      // Without a root, wait for the connection to come up and send the invite then.
      ServerConnector.getInstance().getManager().listenForInvite((response) -> {
         // Only a SUCCESS response sends the invite. Any other response leaves the flag to the
         // listener's completion callback.
         if (response.getCode() == OutcomeCode.SUCCESS) {
            this.inviting = true;
            ServerConnector.getInstance().getManager().invite(this.friend.getProfile(), (result) -> {
               this.reportResult(this.friend, result);
            }, () -> {
               this.inviting = false;
            });
         }

      }, () -> {
         this.inviting = false;
      });
   }

   /**
    * Returns the first declared method, in getDeclaredMethods order, with the same name, the
    * identical return type and identical parameter types in the same order. Returns null if there
    * is none.
    */
   private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods;
      int length = (methods = type.getDeclaredMethods()).length;

      for(int i = 0; i < length; ++i) {
         Method method;
         if ((method = methods[i]).getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declaredTypes;
            if ((declaredTypes = method.getParameterTypes()).length == parameterCount) {
               int position = 0;
               while(true) {
                  if (position >= parameterCount) {
                     return method;
                  }

                  if (declaredTypes[position] != parameterTypes[position]) {
                     break;
                  }

                  ++position;
               }
            }
         }
      }

      return null;
   }

   // Each string site links its call site once and then yields the decoded string for the given key.
   private static String stringSite0(int id, long key) {
      // Cell 0 belongs to this site. The other string sites use cells 2 to 8, and the two resolver
      // handles use cells 1 and 9.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            // site() calls the bootstrap with the lookup, name and type, and rejects any result
            // whose target type is not (int,long)String.
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(stringHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            // A linking failure is stored in the cell, so every later call throws the same error
            // instead of retrying.
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact (int,long)String signature, which is why the result cast
         // and argument types match stringSiteType.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Looks up a static bootstrap method of this class with type
    * (Lookup,String,MethodType)CallSite, once. Reflective failures are turned into a LinkageError
    * and cached like a result.
    */
   private static MethodHandle stringHandle0() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(InviteFriendPanel.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String stringSite1(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(stringHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String stringSite2(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(stringHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String stringSite3(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(stringHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String stringSite4(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(stringHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String stringSite5(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(stringHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String stringSite6(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(stringHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String stringSite7(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(stringHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same pattern in cell 9 for the resolver that bootstrapCallSite places in front of each new
    * call site. Its type must match resolverType.
    */
   private static MethodHandle stringHandle1() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(9, MethodHandles.lookup().findStatic(InviteFriendPanel.class, "", resolverType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(9, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(9, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType resolverType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
              Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Each of the ten cells holds either a linked value or the LinkageError raised while linking
    * it. An empty cell means linking has not been tried yet.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<InviteFriendPanel.CallSiteLinkage> cells = new AtomicReferenceArray<>(10);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static InviteFriendPanel.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet installs only into an empty cell, so when threads race, the first result
         // wins. Each caller returns the stored object, which may not be the one it just built.
         cells.compareAndSet(cell, null, new InviteFriendPanel.CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // The cached error is rethrown as the same instance each time the cell is read.
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Error subclasses pass through unchanged, and any other failure is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made;
            if (!((made = bootstrap.invokeWithArguments(arguments)) instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap whose first parameter is Lookup and that has at least two parameters.
       * The result is cast to the class given as arguments[2] through an identity handle.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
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

      /**
       * Maps a reflective exception to the matching LinkageError. For example, a
       * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
       * exception. A cause that is already a LinkageError is returned as is.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         }

         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if (thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
         }

         if (thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
         }

         if (thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
         }

         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same erased-cast rethrow as the outer class's rethrow, so failures from a linked target
       * reach the caller unwrapped.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
