/*
 * Encodes outgoing Packet objects for a Netty pipeline by writing each packet's id as a VarInt and
 * then the packet's own serialized body. The id comes from the PacketRegistry stored on the
 * channel, looked up for this encoder's direction. The rest of the class links code lazily:
 * decodeIndex turns encoded long keys into slots of the shared names and cache tables, and
 * resolveClass, resolveMethod and resolveField replace each slot with the loaded Class, Method or
 * Field on first use. bootstrap builds mutable call sites that resolve a method handle through
 * invokeBootstrap and resolveHandle on their first call, then relink to that handle. CallLinkage
 * keeps the lazily made handles and call sites in static cells shared by every caller.
 */
package app.linkage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class PacketEncoder extends MessageToByteEncoder<Packet> {
   /**
    * names holds the decoded text for each table slot; a non-null entry tells decodeIndex the slot
    * is already decoded.
    */
   private static final String[] names = new String[5];
   /**
    * cache holds, per slot, either a String, which marks the slot as unresolved, or the resolved
    * Class, Method or Field that replaces it; both tables are static, shared by all instances, and
    * read and written without locking.
    */
   private static final Object[] cache = new Object[5];
   /**
    * direction is passed to PacketRegistry.getPacketId, so the same packet can map to a different
    * id in each direction.
    */
   private final PacketDirection direction;
   /**
    * verbose switches error handling in encode: when set, an unregistered packet throws and a
    * failing write prints its stack trace and is swallowed; when clear, an unregistered packet is
    * dropped and a failing write rethrows.
    */
   private final boolean verbose;
   private static int[] indexes;

   static {
      // initTables must run first so the tables are filled before any resolve method reads them.
      initTables();
      if (getIndexes() != null) {
         setIndexes(new int[5]);
      }
   }
   
   public static int[] getIndexes() {
      return indexes;
   }

   /**
    * The site starts with a target that packs every call argument into an Object[] and passes it,
    * with the lookup, the site itself, the call name and the type bound in front, to the handle
    * from invokeHandle, so the first call goes through invokeBootstrap, which relinks the site.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lkp, String methodName, MethodType type) {
      MutableCallSite mcs = new MutableCallSite(type);
      try {
         MethodHandle invoker = invokeHandle().asCollector(Object[].class, type.parameterCount());
         MethodHandle mhi = MethodHandles.insertArguments(invoker, 0, lkp, mcs, methodName, type);
         // explicitCastArguments adapts the collected handle's generic signature back to the exact
         // call site type, which setTarget requires.
         mcs.setTarget(MethodHandles.explicitCastArguments(mhi, type));
         return mcs;
      } catch (Exception e) {
         // The call name and type go into the message so a failing site can be told apart from
         // others.
         throw new RuntimeException(" : " + methodName + " : " + type.toString(), e);
      }
   }

   public PacketEncoder(PacketDirection direction, boolean verbose) {
      this.direction = direction;
      this.verbose = verbose;
   }

   public static void setIndexes(int[] indexes) {
      PacketEncoder.indexes = indexes;
   }

   /**
    * Checks methods declared on clazz itself, then its interfaces and their superinterfaces
    * recursively, depth first in declaration order; superclasses are not searched here, since
    * resolveMethod walks them itself.
    */
   private static Method findMethod(Class<?> clazz, String name, Class<?> returnType, int paramTypesLength, Class<?>[] paramTypes) {
      Method mi = findDeclaredMethod(clazz, name, returnType, paramTypesLength, paramTypes);
      if (mi != null) {
         return mi;
      } else {
         Class[] interfaces = clazz.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               mi = findMethod(interfaces[i], name, returnType, paramTypesLength, paramTypes);
               if (mi != null) {
                  return mi;
               }
            }
         }

         return null;
      }
   }

   // Decodes the cached entry selected by the code in place and returns its index.
   private static int decodeIndex(long code) {
      // The top 18 bits give the slot index, so a code must encode an index below the table length
      // of 5 or the array access throws.
      int index1 = (int)(code >>> 46);
      // A slot that is already decoded, or that already holds a resolved object rather than a
      // String, is returned unchanged, so each slot is decoded at most once.
      if (names[index1] != null) {
         return index1;
      } else {
         Object stuff = cache[index1];
         if (!(stuff instanceof String)) {
            return index1;
         } else {
            int offset = 0;

            // Bits 42 to 47 form a 6-bit selector, always 0 to 63, that picks the offset used
            // below; the default branch is reached only for 63.
            switch ((int)(code >>> 42 & 63L)) {
               case 0:
                  offset = 4;
                  break;
               case 1:
                  offset = 41;
                  break;
               case 2:
                  offset = 16;
                  break;
               case 3:
                  offset = 5;
                  break;
               case 4:
                  offset = 34;
                  break;
               case 5:
                  offset = 0;
                  break;
               case 6:
                  offset = 63;
                  break;
               case 7:
                  offset = 38;
                  break;
               case 8:
                  offset = 30;
                  break;
               case 9:
                  offset = 10;
                  break;
               case 10:
                  offset = 56;
                  break;
               case 11:
                  offset = 22;
                  break;
               case 12:
                  offset = 26;
                  break;
               case 13:
                  offset = 44;
                  break;
               case 14:
                  offset = 47;
                  break;
               case 15:
                  offset = 32;
                  break;
               case 16:
                  offset = 15;
                  break;
               case 17:
                  offset = 19;
                  break;
               case 18:
                  offset = 12;
                  break;
               case 19:
                  offset = 36;
                  break;
               case 20:
                  offset = 48;
                  break;
               case 21:
                  offset = 39;
                  break;
               case 22:
                  offset = 61;
                  break;
               case 23:
                  offset = 17;
                  break;
               case 24:
                  offset = 57;
                  break;
               case 25:
                  offset = 50;
                  break;
               case 26:
                  offset = 18;
                  break;
               case 27:
                  offset = 6;
                  break;
               case 28:
                  offset = 37;
                  break;
               case 29:
                  offset = 33;
                  break;
               case 30:
                  offset = 40;
                  break;
               case 31:
                  offset = 52;
                  break;
               case 32:
                  offset = 46;
                  break;
               case 33:
                  offset = 43;
                  break;
               case 34:
                  offset = 8;
                  break;
               case 35:
                  offset = 62;
                  break;
               case 36:
                  offset = 28;
                  break;
               case 37:
                  offset = 51;
                  break;
               case 38:
                  offset = 54;
                  break;
               case 39:
                  offset = 13;
                  break;
               case 40:
                  offset = 58;
                  break;
               case 41:
                  offset = 31;
                  break;
               case 42:
                  offset = 7;
                  break;
               case 43:
                  offset = 49;
                  break;
               case 44:
                  offset = 21;
                  break;
               case 45:
                  offset = 53;
                  break;
               case 46:
                  offset = 2;
                  break;
               case 47:
                  offset = 27;
                  break;
               case 48:
                  offset = 9;
                  break;
               case 49:
                  offset = 25;
                  break;
               case 50:
                  offset = 20;
                  break;
               case 51:
                  offset = 29;
                  break;
               case 52:
                  offset = 24;
                  break;
               case 53:
                  offset = 45;
                  break;
               case 54:
                  offset = 14;
                  break;
               case 55:
                  offset = 59;
                  break;
               case 56:
                  offset = 55;
                  break;
               case 57:
                  offset = 1;
                  break;
               case 58:
                  offset = 35;
                  break;
               case 59:
                  offset = 60;
                  break;
               case 60:
                  offset = 23;
                  break;
               case 61:
                  offset = 11;
                  break;
               case 62:
                  offset = 3;
                  break;
               default:
                  offset = 42;
            }

            // The low 42 bits hold six 7-bit values, highest first, and each has the offset
            // subtracted modulo 128 to form one key; for example a value of 3 with offset 5 gives
            // 3 - 5 = -2, which becomes 126.
            int[] chunk = new int[6];
            int offsetCode = offset;

            for (int i = 0; i < chunk.length; i++) {
               int c = (int)(code >>> 7 * (5 - i) & 127L) - offsetCode;
               if (c < 0) {
                  c += 128;
               }

               chunk[i] = c;
            }

            char[] chars = ((String)stuff).toCharArray();

            // Characters are XORed with the keys in turn, cycling every six characters; a key of 0
            // stops decoding at that character and leaves the rest of the string as stored.
            for (int i = 0; i < chars.length; i++) {
               int key = chunk[i % chunk.length];
               if (key == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ key);
            }

            // The decoded text goes into names while cache keeps the String, so the resolve
            // methods can still see that the slot is unresolved and replace it.
            names[index1] = new String(chars);
            return index1;
         }
      }
   }

   /**
    * Works like findMethod but for fields: the class's own declared fields first, then its
    * interfaces recursively, with the field type matched exactly.
    */
   private static Field findField(Class<?> clazz, String name, Class<?> type) {
      Field fi = findDeclaredField(clazz, name, type);
      if (fi != null) {
         return fi;
      } else {
         Class[] interfaces = clazz.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Field fi1 = findField(interfaces[i], name, type);
               if (fi1 != null) {
                  return fi1;
               }
            }
         }

         return null;
      }
   }

   private static Exception unwrap(Exception e) {
      return e;
   }

   /**
    * The slot's decoded text is a run of tokens split by character code 8: a base-36 class code,
    * the method name, then base-36 type codes, each followed by the separator. The found Method
    * replaces the slot in cache, so later calls return it directly.
    */
   private static Method resolveMethod(long code) {
      int index = decodeIndex(code);
      Object info = cache[index];

      if (!(info instanceof String)) {
         return (Method)info;
      } else {
         String name = names[index];
         Class<?> clazz = null;
         Class[] parameterTypes = null;
         Class returnType = null;
         int ptIndex = name.indexOf(8);
         Class clazz2 = resolveClass(Long.parseLong(name.substring(0, ptIndex), 36));
         ptIndex++;
         int index2 = name.indexOf(8, ptIndex);
         String methodName = name.substring(ptIndex, index2);
         int parameterTypesLength = -1;

         // Counts the separators after the method name, which equals the number of type tokens
         // when every token ends in a separator; for example, three type tokens T1, T2 and R give
         // a count of 3, that is, two parameter types and one return type.
         while (true) {
            index2++;
            parameterTypesLength++;
            if ((index2 = name.indexOf(8, index2)) <= -1) {
               // index2 restarts at the first type token so the type codes are read in a second
               // pass, once the array size is known.
               parameterTypes = new Class[parameterTypesLength - 1];
               index2 = name.indexOf(8, ptIndex) + 1;

               // The last encoded type is the return type, the others are parameter types.
               for (int i = 0; i < parameterTypesLength; i++) {
                  int index3 = name.indexOf(8, index2);
                  clazz = resolveClass(Long.parseLong(name.substring(index2, index3), 36));
                  returnType = clazz;
                  if (i < parameterTypes.length) {
                     parameterTypes[i] = clazz;
                  }

                  index2 = index3 + 1;
               }

               Class clazz3 = clazz2;

               // First pass: methods declared on the class and on each superclass, stopping once
               // the class named java.lang.Object has been checked.
               while (true) {
                  Method methodInfo = findDeclaredMethod(clazz3, methodName, returnType, parameterTypesLength - 1, parameterTypes);
                  if (methodInfo != null) {
                     cache[index] = methodInfo;
                     return methodInfo;
                  }

                  if (clazz3.getName().equals("java.lang.Object")) {
                     break;
                  }

                  clazz3 = clazz3.getSuperclass();
                  if (clazz3 == null) {
                     clazz3 = resolveClass(211535752236566L);
                     break;
                  }
               }

               Class clazz4 = clazz2;

               // Second pass: the interfaces of the class and of each superclass, each searched
               // together with its superinterfaces through findMethod.
               while (true) {
                  Class[] interfaces;
                  if ((interfaces = clazz4.getInterfaces()) != null) {
                     for (int i = 0; i < interfaces.length; i++) {
                        Method md = findMethod(interfaces[i], methodName, returnType, parameterTypesLength - 1, parameterTypes);
                        if (md != null) {
                           cache[index] = md;
                           return md;
                        }
                     }
                  }

                  if (clazz4.getName().equals("java.lang.Object")) {
                     break;
                  }

                  clazz4 = clazz4.getSuperclass();
                  if (clazz4 == null) {
                     clazz4 = resolveClass(211535752236566L);
                  }
               }

               // When neither pass finds a match, the message lists the declaring class, return
               // type, name and parameter types, to identify the lookup that failed.
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchMethodException");
               sb.append(" in ");
               sb.append(clazz2.getName());
               sb.append(' ');
               sb.append(returnType.getName());
               sb.append(' ');
               sb.append(methodName);
               sb.append('(');

               for (int i = 0; i < parameterTypesLength - 1; i++) {
                  sb.append(parameterTypes[i].getName());
                  if (i + 1 < parameterTypesLength - 1) {
                     sb.append(", ");
                  }
               }

               sb.append(')');
               throw new RuntimeException(sb.toString());
            }
         }
      }
   }

   /**
    * Only fields declared directly on clazz are checked, and the type must be the identical Class
    * object, so a field of a subtype or supertype does not match.
    */
   private static Field findDeclaredField(Class<?> clazz, String name, Class<?> type) {
      for (Field field : clazz.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Matches the name, the return type and every parameter type by identity; a mismatch at any
    * parameter jumps to the next declared method through the labeled loop.
    */
   private static Method findDeclaredMethod(Class<?> clazz, String name, Class<?> returnType, int paramTypesLength, Class<?>[] paramTypes) {
      block5:
      for (Method method : clazz.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameterTypes = method.getParameterTypes();
            // Checking the length first keeps the loop below from reading past the end of either
            // array.
            if (parameterTypes.length != paramTypesLength) {
               continue;
            }

            for (int i = 0; i < paramTypesLength; i++) {
               if (parameterTypes[i] != paramTypes[i]) {
                  continue block5;
               }
            }

            return method;
         }
      }

      return null;
   }

   @Override
   protected void encode(ChannelHandlerContext context, Packet packet, ByteBuf buf) throws Exception {
      // The channel must carry a PacketRegistry under CallSiteLinker33.attributeKey before the
      // first packet is encoded; if it is unset, get returns null and the next line throws.
      PacketRegistry packetRegistry = (PacketRegistry)context.channel().attr(CallSiteLinker33.attributeKey).get();
      int packetId = packetRegistry.getPacketId(this.direction, packet);
      // An id of -1 means the registry has no id for this packet in this direction.
      if (packetId == -1) {
         if (!this.verbose) {
            return;
         }

         // The message prefix comes from siteCall and is followed by the packet's class name.
         throw new RuntimeException(siteCall(3353, 315331352995537L) + packet.getClass().getName());
      } else {
         ByteBufAccessor buffer = new ByteBufAccessor(buf);
         // The id goes first so the reader can tell the packet type before reading its body.
         buffer.writeVarInt(packetId);

         try {
            packet.write(buffer);
         } catch (Exception e) {
            // In verbose mode the error is only printed, and the id plus whatever bytes write
            // produced before it failed stay in buf.
            if (this.verbose) {
               e.printStackTrace();
               return;
            }

            throw e;
         }
      }
   }

   /**
    * Loads the class named by the slot's decoded text with Class.forName on first use and stores
    * the Class in cache; a slot that already holds a Class is returned without decoding or
    * loading.
    */
   private static Class<?> resolveClass(long code) {
      int index = decodeIndex(code);
      Object info = cache[index];

      try {
         if (info instanceof String) {
            Class<?> result = Class.forName(names[index]);
            cache[index] = result;
            return result;
         }
      } catch (Exception e) {
         // Only the exception's text is kept, and the original cause is not attached.
         throw new RuntimeException(e.toString());
      }

      return (Class<?>)info;
   }

   private static void initTables() {
      // Slots 0, 2, 3 and 4 start as String values, which marks them as unresolved; slot 1 starts
      // as the resolved int class, so resolving it never loads anything by name.
      cache[0] = "";
      cache[1] = int.class;
      names[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * The key is the call's last argument. The site is relinked to the resolved handle so later
    * calls skip this method, and the handle is invoked once with the spread arguments to produce
    * this call's result.
    */
   private static Object invokeBootstrap(MethodHandles.Lookup lkp, MutableCallSite mcs, String methodName, MethodType type, Object[] args) {
      try {
         MethodHandle mh = resolveHandle(lkp, mcs, methodName, type, (Long)args[args.length - 1]);
         mcs.setTarget(MethodHandles.explicitCastArguments(mh, type));
         return mh.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         // rethrow lets any Throwable, checked or not, leave unchanged from a method that declares
         // none.
         throw rethrow(thrown);
      }
   }

   // The first character of the call name selects the kind of field or method handle.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lkp, MutableCallSite mcs, String methodName, MethodType type, long key) {
      MethodHandle ret = null;
      Field f = null;
      Method m = null;
      char callType = methodName.charAt(0);
      // 'q' and 'í' select an instance field getter and setter, and 'a' and 'Y' their static
      // forms; for methods, 'Á' selects a virtual call, 'V' a static one, and any other character
      // a special call with the declaring class as caller.
      boolean isGetter = callType == 'q';
      boolean isSetter = callType == '\u00ed';
      boolean isStaticGetter = callType == 'a';
      boolean isStaticSetter = callType == 'Y';

      try {
         if (isGetter || isSetter || isStaticGetter || isStaticSetter) {
            f = resolveField(key);
            Field fi = f;
            Class<?> declaring = fi.getDeclaringClass();
            String fieldName = fi.getName();
            Class<?> fieldType = fi.getType();
            if (isGetter) {
               ret = lkp.findGetter(declaring, fieldName, fieldType);
            } else if (isSetter) {
               ret = lkp.findSetter(declaring, fieldName, fieldType);
            } else if (isStaticGetter) {
               ret = lkp.findStaticGetter(declaring, fieldName, fieldType);
            } else {
               ret = lkp.findStaticSetter(declaring, fieldName, fieldType);
            }
         } else {
            m = resolveMethod(key);
            Method meth = m;
            Class<?> declaring = meth.getDeclaringClass();
            String methodName2 = meth.getName();
            MethodType declaredType = MethodType.methodType(meth.getReturnType(), meth.getParameterTypes());
            if (callType == '\u00c1') {
               ret = lkp.findVirtual(declaring, methodName2, declaredType);
            } else if (callType == 'V') {
               ret = lkp.findStatic(declaring, methodName2, declaredType);
            } else {
               ret = lkp.findSpecial(declaring, methodName2, declaredType, declaring);
            }
         }

         // The call site passes the key as an extra last long argument, so it is dropped here to
         // let the handle accept it and ignore it.
         return MethodHandles.dropArguments(ret, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // The message names the exception type, the field or method being linked if one was
         // resolved, and the exception text.
         StringBuilder sb = new StringBuilder();
         sb.append(e.getClass().getName());
         sb.append(" : ");
         sb.append(f != null ? f.toString() : (m != null ? m.toString() : " null "));
         sb.append(" : ").append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   /**
    * The slot's decoded text holds a base-36 class code, the field name and a base-36 type code,
    * split by character code 8, with no separator after the type; the found Field replaces the
    * slot in cache.
    */
   private static Field resolveField(long code) {
      int index = decodeIndex(code);
      Object info = cache[index];
      if (!(info instanceof String)) {
         return (Field)info;
      } else {
         String name = names[index];
         Class<?> clazz = null;
         Class<?> type = null;
         int ptIndex = name.indexOf(8);
         Class clazz2 = resolveClass(Long.parseLong(name.substring(0, ptIndex), 36));
         ptIndex++;
         int index2 = name.indexOf(8, ptIndex);
         String fieldName = name.substring(ptIndex, index2);
         index2++;
         clazz = resolveClass(Long.parseLong(name.substring(index2), 36));
         type = clazz;
         Class clazz3 = clazz2;

         // Each level checks its declared fields, then its interfaces, then moves to the
         // superclass; the walk throws once the class named java.lang.Object has been checked
         // without a match.
         while (true) {
            Field fieldInfo = findDeclaredField(clazz3, fieldName, type);
            if (fieldInfo != null) {
               cache[index] = fieldInfo;
               return fieldInfo;
            }

            Class[] interfaces = clazz3.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field fi = findField(interfaces[i], fieldName, type);
                  if (fi != null) {
                     cache[index] = fi;
                     return fi;
                  }
               }
            }

            if (clazz3.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException");
               sb.append(" in ");
               sb.append(clazz2.getName());
               sb.append(' ');
               sb.append(type.getName());
               sb.append(' ');
               sb.append(fieldName);
               throw new RuntimeException(sb.toString());
            }

            clazz3 = clazz3.getSuperclass();
            if (clazz3 == null) {
               clazz3 = resolveClass(211535752236566L);
            }
         }
      }
   }

   /**
    * The cast to T is erased, so the throwable leaves unchanged; the RuntimeException return type
    * only lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T)throwable;
   }

   /**
    * Makes the handle that bootstrap's sites call first, only once, and stores either it or the
    * linkage failure in cell 0; a stored failure is thrown again on every later call.
    */
   private static MethodHandle invokeHandle() {
      CallLinkage site = CallLinkage.cells.get(0);
      if (site == null) {
         MethodHandle handle;
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            handle = lookup.findStatic(PacketEncoder.class, "", invokeType());
            site = CallLinkage.keep(0, handle, null);
         } catch (ReflectiveOperationException error) {
            site = CallLinkage.keep(0, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            site = CallLinkage.keep(0, null, error);
         }
      }

      return (MethodHandle)site.get();
   }

   /**
    * Matches invokeBootstrap's parameters: lookup, call site, name, type and the packed arguments.
    */
   private static MethodType invokeType() {
      Class<?>[] args = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, args);
   }

   /**
    * Uses the call site kept in cell 1, created on first use through bootstrapHandle, and invokes
    * it with the index and key to get a String; invokeExact needs the target type to be exactly
    * (int, long)String, which CallLinkage.site checks.
    */
   private static String siteCall(int index, long key) {
      CallLinkage site = CallLinkage.cells.get(1);
      if (site == null) {
         try {
            Object callSite = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
            site = CallLinkage.keep(1, callSite, null);
         } catch (LinkageError error) {
            site = CallLinkage.keep(1, null, error);
         }
      }

      try {
         CallSite callSite = (CallSite)site.get();
         return (String)callSite.getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // pass rethrows the failure unchanged, including checked exceptions.
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Follows the same caching pattern as invokeHandle, using cell 2 and the bootstrap method type.
    */
   private static MethodHandle bootstrapHandle() {
      CallLinkage site = CallLinkage.cells.get(2);
      if (site == null) {
         MethodHandle handle;
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            handle = lookup.findStatic(PacketEncoder.class, "", bootstrapType());
            site = CallLinkage.keep(2, handle, null);
         } catch (ReflectiveOperationException error) {
            site = CallLinkage.keep(2, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            site = CallLinkage.keep(2, null, error);
         }
      }

      return (MethodHandle)site.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] args = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, args);
   }

   private static MethodType siteType() {
      Class<?>[] args = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, args);
   }

   /**
    * Holds either a lazily made value or the LinkageError raised while making it, in one of three
    * shared cells.
    */
   private static final class CallLinkage {
      final Object value;
      final LinkageError error;
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int index, Object value, LinkageError error) {
         // compareAndSet keeps the first entry stored, so when threads race only one result wins
         // and every caller returns that one.
         cells.compareAndSet(index, null, new CallLinkage(value, error));
         return cells.get(index);
      }

      /**
       * A cell that stored an error throws it again on every get, so a failed link stays failed.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes a bootstrap method with lookup, name and type, then checks that it returned a
       * CallSite whose target type equals the requested type in args[2]; Errors pass through, and
       * any other throwable becomes a BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object made = bootstrap.invokeWithArguments(args);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(args[2])) {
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
       * Accepts only a bootstrap with at least two parameters whose first is a Lookup, and passes
       * its result through an identity handle of the expected class in args[2], so a result of the
       * wrong type fails the cast.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Class expect = (Class)args[2];
               return MethodHandles.identity(expect).invoke(bootstrap.invokeWithArguments(args));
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
       * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
       * Otherwise access, missing method and missing field problems get their matching errors, any
       * other problem gets IncompatibleClassChangeError, and the original cause, or the exception
       * itself, is attached.
       */
      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
            LinkageError fail = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
               fail = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
               fail = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
               fail = new NoSuchFieldError(e.getMessage());
            }

            fail.initCause(e.getCause() == null ? e : e.getCause());
            return fail;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
         throw (T)e;
      }
   }
}
