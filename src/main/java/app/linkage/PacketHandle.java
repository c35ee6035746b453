/*
 * Holds a packet's numeric id and display name, and carries its own reflective linking runtime.
 * Instances read and write their two fields through a ByteBufAccessor, compare and hash by id
 * alone, and build toString text from two strings supplied by lazily created call sites. The
 * runtime keeps two parallel five-slot tables: decodeSlot XOR-decodes an encoded entry into
 * decodedStrings. resolveClass, resolveField and resolveMethod then turn the decoded text into
 * reflective objects and cache them back into resolved. bootstrapCallSite and invokeLinked turn
 * those into method handles on first call, and LinkCell caches each lazily linked value, or its
 * linking error, per index.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class PacketHandle {
   /**
    * Per-slot cache: a slot starts as an encoded String and is replaced by the Class, Field or
    * Method it resolves to, so the instanceof String checks below tell unresolved slots from
    * resolved ones.
    */
   private static final Object[] resolved = new Object[5];
   /**
    * Decoded text for each slot, filled by decodeSlot; a non-null entry makes decodeSlot return at
    * once without decoding again.
    */
   private static final String[] decodedStrings = new String[5];
   private static String label;
   private final long id;
   private final String name;

   static {
      // Must run before any resolve method, because decodeSlot and the resolvers read the slots it
      // fills.
      initTables();
      if (getLabel() != null) {
         setLabel("");
      }
   }

   /**
    * Reads the long id and then the name, the same order write emits them, so a handle written by
    * write reads back with an equal id.
    */
   public PacketHandle(ByteBufAccessor zeusPacketBuffer) {
      this.id = zeusPacketBuffer.readLong();
      this.name = zeusPacketBuffer.readString(16);
   }

   public PacketHandle(long id, String displayName) {
      this.id = id;
      this.name = displayName;
   }

   public long getId() {
      return this.id;
   }

   public String getName() {
      return this.name;
   }

   /**
    * Identity is the id only: two handles with the same id and different names are equal, and the
    * exact class must match, so a subclass instance never equals a PacketHandle.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (o != null && this.getClass() == o.getClass()) {
         PacketHandle other = (PacketHandle)o;
         return this.id == other.id;
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      // Folds the high 32 bits into the low 32, matching equals by using only id; for example id
      // 0x1_0000_0001 gives 1 ^ 1 = 0.
      return (int)(this.id ^ this.id >>> 32);
   }

   @Override
   public String toString() {
      // Produces the id prefix, the id, the name prefix and the name, then closes with a quote and
      // a brace; each prefix string comes from its own lazily linked call site.
      return new StringBuilder().append(idPrefix(213, 314181684977478L)).append(this.id).append(namePrefix(214, 314181684977478L))
            .append(this.name).append('\'').append('}').toString();
   }

   /**
    * Write order must stay long then string, because the buffer constructor reads in that order.
    */
   public void write(ByteBufAccessor zeusPacketBuffer) {
      zeusPacketBuffer.writeLong(this.id);
      zeusPacketBuffer.writeString(this.name);
   }

   public static void setLabel(String s) {
      label = s;
   }

   public static String getLabel() {
      return label;
   }

   // Seeds the lookup slots; slot 1 is preset to int.
   private static void initTables() {
      // Slot 1 is stored as a Class rather than a String, so decodeSlot and resolveClass treat it
      // as already resolved and never decode it or call Class.forName for it.
      Object[] table = resolved;
      table[0] = "";
      table[1] = int.class;
      decodedStrings[1] = "java/lang/Integer";
      table[2] = "";
      table[3] = "";
      table[4] = "";
   }

   /**
    * decodeSlot runs first so an encoded slot has its text in decodedStrings before forName reads
    * it.
    */
   private static Class resolveClass(long key) {
      int index = decodeSlot(key);
      Object entry = resolved[index];

      Class cl;
      try {
         // An unresolved slot is loaded once through Class.forName and the Class replaces the
         // string, so later calls return the cached class; a load failure is rethrown as a
         // RuntimeException carrying only the exception's text.
         if (entry instanceof String) {
            cl = Class.forName(decodedStrings[index]);
            resolved[index] = cl;
            return cl;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      cl = (Class)entry;
      return cl;
   }

   /**
    * Matches on exact name and exact field type (==), and searches only fields declared directly
    * on holder; returns null when nothing matches.
    */
   private static Field findDeclaredField(Class holder, String name, Class type) {
      for (Field f : holder.getDeclaredFields()) {
         if (f.getName().equals(name) && f.getType() == type) {
            return f;
         }
      }

      return null;
   }

   /**
    * Depth-first search of current, then each of its superinterfaces in declaration order,
    * returning the first match or null; superclasses are not visited here.
    */
   private static Field findFieldInHierarchy(Class current, String name, Class type) {
      Field f = findDeclaredField(current, name, type);
      if (f != null) {
         return f;
      } else {
         Class[] itfs = current.getInterfaces();
         if (itfs != null) {
            for (int i = 0; i < itfs.length; i++) {
               f = findFieldInHierarchy(itfs[i], name, type);
               if (f != null) {
                  return f;
               }
            }
         }

         return null;
      }
   }

   // The decoded entry holds owner class key, field name and field type key, separated by char 8.
   private static Field resolveField(long key) {
      int index = decodeSlot(key);
      // A cached Field skips all parsing; only an encoded slot is parsed. Type keys are base-36
      // longs, so a token "zz" parses to 35 * 36 + 35 = 1295.
      if (resolved[index] instanceof String) {
         String data = decodedStrings[index];
         int s = data.indexOf(8);
         int class2 = s + 1;
         Class<?> dec = resolveClass(Long.parseLong(data.substring(0, s), 36));
         s = data.indexOf(8, class2);
         String fieldName = data.substring(class2, s);
         Class<?> fieldType = resolveClass(Long.parseLong(data.substring(s + 1), 36));
         Class dc = dec;

         // Walks up the class chain: at each level it checks the class's own fields, then its
         // interfaces, so a field declared lower in the hierarchy wins over one higher up.
         while (true) {
            Field found = findDeclaredField(dc, fieldName, fieldType);
            if (found != null) {
               resolved[index] = found;
               return found;
            }

            Class[] itfs = dc.getInterfaces();
            if (itfs != null) {
               for (int i = 0; i < itfs.length; i++) {
                  found = findFieldInHierarchy(itfs[i], fieldName, fieldType);
                  if (found != null) {
                     resolved[index] = found;
                     return found;
                  }
               }
            }

            // Reaching java.lang.Object with no match ends the search with a RuntimeException
            // naming the owner, type and field.
            String className = dc.getName();
            if (className.equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ").append(dec.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(sb.toString());
            }

            // getSuperclass returns null for interfaces and primitives; the walk then continues
            // from the class resolved from the fixed key.
            dc = dc.getSuperclass();
            if (dc == null) {
               dc = resolveClass(277828584952716L);
            }
         }
      } else {
         return (Field)resolved[index];
      }
   }

   /**
    * A method matches only with the same name, the identical return type and exactly paramCount
    * parameters, each identical (==) to paramTypes in order; there is no widening, boxing or
    * covariant match.
    */
   private static Method findDeclaredMethod(Class holder, String name, Class returnType, int paramCount, Class[] paramTypes) {
      for (Method m : holder.getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getReturnType() == returnType) {
            Class[] mparams = m.getParameterTypes();
            if (mparams.length == paramCount) {
               int i;
               // The loop stops at the first mismatching parameter, so i reaching paramCount means
               // all of them matched.
               for (i = 0; i < paramCount && mparams[i] == paramTypes[i]; i++) {
               }

               if (i >= paramCount) {
                  return m;
               }
            }
         }
      }

      return null;
   }

   /**
    * Same depth-first interface search as findFieldInHierarchy, but for methods: holder's own
    * declared methods first, then each superinterface recursively.
    */
   private static Method findMethod(Class holder, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method m = findDeclaredMethod(holder, name, returnType, paramCount, paramTypes);
      if (m != null) {
         return m;
      } else {
         Class[] itfs = holder.getInterfaces();
         if (itfs != null) {
            for (int i = 0; i < itfs.length; i++) {
               m = findMethod(itfs[i], name, returnType, paramCount, paramTypes);
               if (m != null) {
                  return m;
               }
            }
         }

         return null;
      }
   }

   // The decoded entry holds owner class key, method name, parameter type keys and the return type key, separated by char 8.
   private static Method resolveMethod(long key) {
      int index = decodeSlot(key);
      if (resolved[index] instanceof String) {
         String data = decodedStrings[index];
         // The token count starts at -1 and the loop counts each char-8 separator after the name.
         // For "C␈m␈P1␈R␈" (␈ = char 8) it finds two, so tokenCount is 2 and paramCount is 1; with
         // no parameters, "C␈m␈R␈" gives tokenCount 1 and paramCount 0.
         int s = data.indexOf(8);
         int class2 = s + 1;
         Class<?> dec = resolveClass(Long.parseLong(data.substring(0, s), 36));
         s = data.indexOf(8, class2);
         String methodName = data.substring(class2, s);
         int tokenCount = -1;
         int next = s;

         do {
            tokenCount++;
            next++;
         } while ((next = data.indexOf(8, next)) > -1);

         int paramCount = tokenCount - 1;
         Class[] paramTypes = new Class[paramCount];
         // the last type read is the return type
         Class returnType = null;
         // Every type token, the last one included, must be followed by char 8: indexOf would
         // otherwise return -1 and substring would throw.
         int pos = s + 1;

         for (int i = 0; i < tokenCount; i++) {
            int oldPos = pos;
            pos = data.indexOf(8, pos);
            // Each parsed type is stored as a parameter while i < paramCount, so after the loop
            // returnType holds the final token.
            returnType = resolveClass(Long.parseLong(data.substring(oldPos, pos), 36));
            if (i < paramCount) {
               paramTypes[i] = returnType;
            }

            pos++;
         }

         Class dc = dec;

         // The first pass checks only declared methods up the class chain, so a class or
         // superclass method is preferred over any interface method.
         while (true) {
            Method found = findDeclaredMethod(dc, methodName, returnType, paramCount, paramTypes);
            if (found != null) {
               resolved[index] = found;
               return found;
            }

            String className = dc.getName();
            if (className.equals("java.lang.Object")) {
               break;
            }

            dc = dc.getSuperclass();
            if (dc == null) {
               resolveClass(277828584952716L);
               break;
            }
         }

         // The second pass restarts at the owner class and searches the interfaces of each class
         // up the chain; a method found nowhere ends in a RuntimeException listing the return
         // type, name and parameter types.
         dc = dec;

         while (true) {
            Class[] itfs = dc.getInterfaces();
            if (itfs != null) {
               for (int i = 0; i < itfs.length; i++) {
                  Method found = findMethod(itfs[i], methodName, returnType, paramCount, paramTypes);
                  if (found != null) {
                     resolved[index] = found;
                     return found;
                  }
               }
            }

            String className = dc.getName();
            if (className.equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchMethodException in ").append(dec.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

               for (int ix = 0; ix < paramCount; ix++) {
                  sb.append(paramTypes[ix].getName());
                  if (ix + 1 < paramCount) {
                     sb.append(", ");
                  }
               }

               sb.append(')');
               throw new RuntimeException(sb.toString());
            }

            dc = dc.getSuperclass();
            if (dc == null) {
               dc = resolveClass(277828584952716L);
            }
         }
      } else {
         return (Method)resolved[index];
      }
   }

   // The first char of the name selects the kind of handle: field getters/setters or virtual, static and special methods.
   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String type, MethodType methodType, long key) {
      // The opcode comes from the first character of the call-site name.
      int opCode = type.charAt(0);
      Field field = null;
      Method method = null;
      MethodHandle mh = null;

      try {
         // Codes 99, 181, 67 and 249 pick a field handle: getter, setter, static getter or static
         // setter, in that order. For methods, 212 gives findVirtual, 236 gives findStatic, and
         // any other code gives findSpecial with the owner as caller class.
         if (opCode != 99 && opCode != 181 && opCode != 67 && opCode != 249) {
            method = resolveMethod(key);
            Class<?> dec = method.getDeclaringClass();
            String name = method.getName();
            MethodType rtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (opCode == 212) {
               mh = lookup.findVirtual(dec, name, rtype);
            } else if (opCode == 236) {
               mh = lookup.findStatic(dec, name, rtype);
            } else {
               mh = lookup.findSpecial(dec, name, rtype, dec);
            }
         } else {
            field = resolveField(key);
            Class<?> dec = field.getDeclaringClass();
            String name = field.getName();
            Class<?> ftype = field.getType();
            if (opCode == 99) {
               mh = lookup.findGetter(dec, name, ftype);
            } else if (opCode == 181) {
               mh = lookup.findSetter(dec, name, ftype);
            } else if (opCode == 67) {
               mh = lookup.findStaticGetter(dec, name, ftype);
            } else {
               mh = lookup.findStaticSetter(dec, name, ftype);
            }
         }

         // The call site's last parameter is the long lookup key, which the target does not take,
         // so it is dropped. For a site of type (Object,int,long) the long at index 2 is discarded
         // before the call reaches the target.
         return MethodHandles.dropArguments(mh, methodType.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   /**
    * The initial target is a trampoline into invokeLinked. The first call through the site
    * resolves the real handle and retargets the site, so later calls go straight to it.
    */
   private static CallSite bootstrapCallSite(Lookup lookup, String name, MethodType mtype) {
      MutableCallSite site = new MutableCallSite(mtype);

      try {
         MethodHandle mh = invokeLinkedHandle();
         // Gathers every call-site argument, lookup key included, into one Object[] for
         // invokeLinked's last parameter.
         mh = mh.asCollector(Object[].class, mtype.parameterCount());
         // Binds the leading invokeLinked arguments, so the trampoline's remaining parameter list
         // matches mtype.
         mh = MethodHandles.insertArguments(mh, 0, lookup, site, name, mtype);
         mh = MethodHandles.explicitCastArguments(mh, mtype);
         site.setTarget(mh);
         return site;
      } catch (Exception e) {
         StringBuilder erm = new StringBuilder();
         throw new RuntimeException(erm.append("").append(" : ").append(name).append(" : ").append(mtype.toString()).toString(), e);
      }
   }

   // Resolves the target on first call, installs it in the call site and invokes it; the last argument is the lookup key.
   private static Object invokeLinked(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] values) {
      try {
         // The key is the last call argument, boxed as Long by asCollector. The retargeting
         // happens before the call, so a second call through the site no longer resolves anything.
         MethodHandle mh = resolveHandle(lookup, site, name, type, (Long)values[values.length - 1]);
         site.setTarget(MethodHandles.explicitCastArguments(mh, type));
         // Spreads all values, key included, into mh; the dropped long parameter absorbs the key.
         // Any Throwable is rethrown as is, checked ones included.
         return mh.asSpreader(Object[].class, values.length).invoke(values);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   // Decodes the encoded entry of the slot selected by the key in place, using a shift derived from the key bits.
   private static int decodeSlot(long key) {
      // The top 18 bits give the slot index, and bits 42 to 47 give a selector, which the switch
      // maps to a base value. The two fields share bits 46 and 47.
      int index = (int)(key >>> 46);
      if (decodedStrings[index] != null) {
         return index;
      } else if (!(resolved[index] instanceof String)) {
         return index;
      } else {
         int base = 0;
         // Each selector from 0 to 62 has its own case; every other value, which here can only be
         // 63, falls to the default base.
         switch ((int)(key >>> 42 & 63L)) {
            case 0:
               base = 28;
               break;
            case 1:
               base = 4;
               break;
            case 2:
               base = 40;
               break;
            case 3:
               base = 21;
               break;
            case 4:
               base = 38;
               break;
            case 5:
               base = 7;
               break;
            case 6:
               base = 32;
               break;
            case 7:
               base = 56;
               break;
            case 8:
               base = 47;
               break;
            case 9:
               base = 5;
               break;
            case 10:
               base = 20;
               break;
            case 11:
               base = 51;
               break;
            case 12:
               base = 53;
               break;
            case 13:
               base = 37;
               break;
            case 14:
               base = 41;
               break;
            case 15:
               base = 43;
               break;
            case 16:
               base = 19;
               break;
            case 17:
               base = 15;
               break;
            case 18:
               base = 58;
               break;
            case 19:
               base = 9;
               break;
            case 20:
               base = 55;
               break;
            case 21:
               base = 57;
               break;
            case 22:
               base = 42;
               break;
            case 23:
               base = 48;
               break;
            case 24:
               base = 54;
               break;
            case 25:
               base = 1;
               break;
            case 26:
               base = 18;
               break;
            case 27:
               base = 34;
               break;
            case 28:
               base = 0;
               break;
            case 29:
               base = 25;
               break;
            case 30:
               base = 52;
               break;
            case 31:
               base = 16;
               break;
            case 32:
               base = 30;
               break;
            case 33:
               base = 11;
               break;
            case 34:
               base = 17;
               break;
            case 35:
               base = 49;
               break;
            case 36:
               base = 62;
               break;
            case 37:
               base = 60;
               break;
            case 38:
               base = 46;
               break;
            case 39:
               base = 8;
               break;
            case 40:
               base = 45;
               break;
            case 41:
               base = 24;
               break;
            case 42:
               base = 22;
               break;
            case 43:
               base = 50;
               break;
            case 44:
               base = 39;
               break;
            case 45:
               base = 44;
               break;
            case 46:
               base = 35;
               break;
            case 47:
               base = 3;
               break;
            case 48:
               base = 10;
               break;
            case 49:
               base = 12;
               break;
            case 50:
               base = 36;
               break;
            case 51:
               base = 14;
               break;
            case 52:
               base = 31;
               break;
            case 53:
               base = 6;
               break;
            case 54:
               base = 33;
               break;
            case 55:
               base = 27;
               break;
            case 56:
               base = 2;
               break;
            case 57:
               base = 13;
               break;
            case 58:
               base = 63;
               break;
            case 59:
               base = 61;
               break;
            case 60:
               base = 29;
               break;
            case 61:
               base = 26;
               break;
            case 62:
               base = 23;
               break;
            default:
               base = 59;
         }

         // Six 7-bit groups from bits 35 down to 0 each become a sub-key equal to the group minus
         // base, wrapped into 0..127. For example, a group of 100 with base 30 gives 70, and a
         // group of 10 gives -20 + 128 = 108.
         int[] sub = new int[6];

         for (int i = 0; i < 6; i++) {
            int off = (int)(key >>> 7 * (5 - i) & 127L) - base;
            if (off < 0) {
               off += 128;
            }

            sub[i] = off;
         }

         char[] data = ((String)resolved[index]).toCharArray();

         // Characters are XORed with the sub-keys in rotation: index 0 uses sub[0], index 6 uses
         // sub[0] again.
         for (int i = 0; i < data.length; i++) {
            int off = sub[i % sub.length];
            // A zero sub-key, which happens when a group equals base, stops decoding there and
            // leaves the remaining characters as stored.
            if (off == 0) {
               break;
            }

            data[i] = (char)(data[i] ^ off);
         }

         decodedStrings[index] = new String(data);
         return index;
      }
   }

   /**
    * Throws thrown unchanged while the compiler sees no checked exception. The RuntimeException
    * return type exists only so callers can write "throw rethrow(t)".
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String namePrefix(int slot, long key) {
      // Cell 0 holds this helper's call site. The first caller builds it, and a LinkageError is
      // cached too, so each later call rethrows that same error from get.
      LinkCell linked = LinkCell.cells.get(0);
      if (linked == null) {
         try {
            linked = LinkCell.store(0, LinkCell.createCallSite(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkCell.store(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact type (int,long)String, the type given by stringSiteType and
         // checked by createCallSite.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw LinkCell.propagate(thrown);
      }
   }

   /**
    * Cell 1 caches the bootstrap method handle shared by both string helpers, so the lookup is
    * attempted at most once per successful store.
    */
   private static MethodHandle bootstrapCallSiteHandle() {
      LinkCell linked = LinkCell.cells.get(1);
      if (linked == null) {
         try {
            linked = LinkCell.store(1, MethodHandles.lookup().findStatic(PacketHandle.class, "", bootstrapCallSiteType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkCell.store(1, null, LinkCell.toLinkageError(error));
         } catch (LinkageError error) {
            linked = LinkCell.store(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Bootstrap shape (Lookup, String, MethodType) returning CallSite, the signature
    * bootstrapCallSite has.
    */
   private static MethodType bootstrapCallSiteType() {
      Class<?>[] parameters = {Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Shared call-site type for namePrefix and idPrefix: an int slot and a long key giving a
    * String.
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String idPrefix(int slot, long key) {
      LinkCell linked = LinkCell.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkCell.store(2, LinkCell.createCallSite(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkCell.store(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw LinkCell.propagate(thrown);
      }
   }

   /**
    * Cell 3 caches the handle to the trampoline used by bootstrapCallSite; reflective failures are
    * stored as the matching LinkageError.
    */
   private static MethodHandle invokeLinkedHandle() {
      LinkCell linked = LinkCell.cells.get(3);
      if (linked == null) {
         try {
            linked = LinkCell.store(3, MethodHandles.lookup().findStatic(PacketHandle.class, "", invokeLinkedType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkCell.store(3, null, LinkCell.toLinkageError(error));
         } catch (LinkageError error) {
            linked = LinkCell.store(3, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Parameter list of invokeLinked: lookup, site, name, type and the collected argument array.
    */
   private static MethodType invokeLinkedType() {
      Class<?>[] parameters = {Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Caches a linked value, or the error raised while linking it, per cell.
   private static final class LinkCell {
      /**
       * Four cells: 0 for namePrefix's call site, 1 for the bootstrap handle, 2 for idPrefix's
       * call site and 3 for the trampoline handle.
       */
      static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      /**
       * compareAndSet keeps the first stored cell. A thread that loses the race gets the winner's
       * cell back, so every caller sees the same value or error.
       */
      static LinkCell store(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new LinkCell(value, error));
         return cells.get(index);
      }

      LinkCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * A cell holding an error rethrows it on every get, so a failed link is never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The arguments are (lookup, name, type), so arguments[2] is the expected MethodType. A
       * bootstrap result that is not a CallSite, or whose target type differs, fails; any
       * non-Error is wrapped in BootstrapMethodError.
       */
      static Object createCallSite(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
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
       * Rejects a bootstrap with fewer than two parameters or no leading Lookup. The result goes
       * through an identity handle of the class in arguments[2], which casts it to that type.
       */
      static Object createConstant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned directly. Otherwise later checks override earlier ones:
       * IncompatibleClassChangeError by default, IllegalAccessError, NoSuchMethodError or
       * NoSuchFieldError by exception type.
       */
      static LinkageError toLinkageError(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
               err = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
               err = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
               err = new NoSuchFieldError(e.getMessage());
            }

            // The cause becomes the original's cause when present, otherwise the reflective
            // exception itself.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
         }
      }

      /**
       * Same unchecked rethrow as rethrow; callers write "throw LinkCell.propagate(t)" so the
       * compiler sees a throw.
       */
      static <T extends Throwable> RuntimeException propagate(Throwable t) throws T {
         throw (T)t;
      }
   }
}
