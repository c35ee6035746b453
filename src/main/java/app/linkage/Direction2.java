/*
 * Wraps a six-valued direction object taken from the `directions` accessor of AppContext2. Each
 * wrapper lazily caches its kind, quadrant index, position and neighbor, and two static tables
 * index all wrappers by kind (6 slots) and by quadrant (4 slots). Config3.getCachedValue() picks
 * the accessor calls: above 13 the newer calls are used, and from 14 to 34 the quadrant data comes
 * straight from the accessor instead of being derived from the kind. Named singletons come from
 * CallDispatcher constants, and fromName maps a lowercased name onto them. The private members
 * link method handles lazily: keyed entries in stringTable and lookupCache are deciphered by
 * decodeIndex, resolved by reflection into classes, methods or fields, and bound through bootstrap
 * methods whose results are memoized in CallLinkage cells.
 */
package app.linkage;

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
 * Every accessor call passes the inherited `handle`, so a wrapper is only meaningful for the raw
 * object it was constructed from.
 */
public class Direction2 extends LinkFlags {
   public static final int FACE_0 = 0;
   public static final int FACE_1 = 1;
   public static final int FACE_2 = 2;
   public static final int FACE_3 = 3;
   public static final int FACE_4 = 4;
   public static final int FACE_5 = 5;
   /**
    * Indexed by each wrapper's own kind (0 to 5); filled once by kindValues and shared by ofKind
    * and getNeighbor.
    */
   private static Direction2[] kindTable;
   private static Direction2 firstInstance;
   private static Direction2 fourthInstance;
   /**
    * Four slots indexed by quadrant; a slot can stay null if no direction maps to it.
    */
   private static Direction2[] quadrantTable;
   private static Direction2 fifthInstance;
   private static Direction2 thirdInstance;
   /**
    * Boxed so that null means "not computed yet"; -1 is a real cached value for directions outside
    * the four quadrants.
    */
   private Integer index;
   private ColorRgb position;
   private Integer kind;
   private Direction2 neighbor;
   private static Direction2 sixthInstance;
   private static Direction2 secondInstance;
   /**
    * Parallel to lookupCache: holds the deciphered spec text for a slot once decodeIndex has run
    * on it.
    */
   private static final String[] stringTable;
   /**
    * Each slot holds either a String still to be resolved, or the resolved Class, Method or Field
    * that replaces it after first use.
    */
   private static final Object[] lookupCache;

   /**
    * Builds the quadrant table once and returns the same array afterwards, so callers must not
    * modify it.
    */
   public static Direction2[] quadrantValues() {
      if (quadrantTable == null) {
         Direction2[] table = new Direction2[4];
         // In this range the accessor lists quadrant values in order, and element i goes into slot
         // i; more than four values would overflow the table.
         if (Config3.getCachedValue() > 13 && Config3.getCachedValue() < 35) {
            Object[] rawValues = AppContext2.getInstance().directions.quadrantValues();

            for(int i = 0; i < rawValues.length; ++i) {
               table[i] = new Direction2(rawValues[i]);
            }
         } else {
            // Otherwise each kind-table entry is placed by its derived index, for example a kind-3
            // direction lands in slot 0. Kinds 0 and 1 give -1 and are left out.
            Direction2[] byKind = kindValues();
            int count = byKind.length;

            for(int i = 0; i < count; ++i) {
               Direction2 direction = byKind[i];
               int quadrant = direction.getIndex();
               // The guard also skips null kind-table slots only if getIndex is never reached for
               // them; a null entry here would throw a NullPointerException.
               if (quadrant != -1) {
                  table[quadrant] = direction;
               }
            }
         }

         quadrantTable = table;
      }

      return quadrantTable;
   }

   /**
    * Throws ArrayIndexOutOfBoundsException for a kind outside 0 to 5, and returns null if the
    * accessor supplied no value of that kind.
    */
   public static Direction2 ofKind(int kind) {
      return kindValues()[kind];
   }

   /**
    * Position coordinates are carried in a ColorRgb, with x, y and z read from its red, green and
    * blue components.
    */
   public int getX() {
      return this.getPosition().getRed();
   }

   /**
    * Computed once per wrapper. With a Config3 value of 20 the accessor answers directly; with 10
    * or 40 the switch below maps the kind instead.
    */
   public int getIndex() {
      if (this.index == null) {
         if (Config3.getCachedValue() > 13 && Config3.getCachedValue() < 35) {
            this.index = AppContext2.getInstance().directions.quadrantIndex(this.handle);
         } else {
            // Older and newer versions have no direct lookup, so derive it from the kind.
            int quadrant = -1;
            // Kinds 2, 3, 4 and 5 map to quadrants 2, 0, 1 and 3; every other kind gets -1.
            switch(this.getKind()) {
            case 2:
               quadrant = 2;
               break;
            case 3:
               quadrant = 0;
               break;
            case 4:
               quadrant = 1;
               break;
            case 5:
               quadrant = 3;
               break;
            default:
               quadrant = -1;
            }

            this.index = quadrant;
         }
      }

      return this.index;
   }

   /**
    * Cached after the first call. A Config3 value of 13 or less selects the legacy accessor.
    */
   public int getKind() {
      if (this.kind == null) {
         if (Config3.getCachedValue() > 13) {
            this.kind = AppContext2.getInstance().directions.kind(this.handle);
         } else {
            this.kind = AppContext2.getInstance().directions.legacyKind(this.handle);
         }
      }

      return this.kind;
   }

   /**
    * Each wrapper is stored at the slot named by its own kind, so the order of the raw values does
    * not matter. A duplicate kind overwrites the earlier wrapper, and a kind of 6 or more throws.
    */
   public static Direction2[] kindValues() {
      if (kindTable == null) {
         Object[] rawValues;
         if (Config3.getCachedValue() > 13) {
            rawValues = AppContext2.getInstance().directions.values();
         } else {
            rawValues = AppContext2.getInstance().directions.legacyValues();
         }

         Direction2[] table = new Direction2[6];
         Object[] source = rawValues;
         int count = rawValues.length;

         for(int i = 0; i < count; ++i) {
            Object rawValue = source[i];
            Direction2 direction = new Direction2(rawValue);
            table[direction.getKind()] = direction;
         }

         kindTable = table;
      }

      return kindTable;
   }

   /**
    * Java's % keeps the sign of the dividend: 5 % 4 is 1, but -1 % 4 is -1, so a valid index
    * relies on MathUtil.abs applied to that remainder.
    */
   public static Direction2 fromWrappedIndex(int value) {
      Direction2[] table = quadrantValues();
      return table[MathUtil.abs(value % table.length)];
   }

   /**
    * Below 14 this getter reads the fifth CallDispatcher constant, and getFifthInstance reads the
    * sixth, so the two swap sources across that boundary.
    */
   public static Direction2 getSixthInstance() {
      if (sixthInstance == null) {
         if (Config3.getCachedValue() > 13) {
            sixthInstance = new Direction2(CallDispatcher.sixthConstant(AppContext2.getInstance().directions).getObject(null));
         } else {
            sixthInstance = new Direction2(CallDispatcher.fifthConstant(AppContext2.getInstance().directions).getObject(null));
         }
      }

      return sixthInstance;
   }

   /**
    * The call site passes its member key as the last argument. The resolved handle becomes the
    * site's permanent target, with explicit casts to the site type, so later calls skip this
    * method. The current call is then completed by spreading the collected argument array into the
    * new handle.
    */
   private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) throws Throwable {
      long key = (Long)args[args.length - 1];
      MethodHandle handle = resolveHandle(lookup, site, name, type, key);
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      return handle.asSpreader(Object[].class, args.length).invoke(args);
   }

   /**
    * The first character of the name selects the access: 'ú', 'c', 'O' and 'H' select an instance
    * getter, instance setter, static getter and static setter on a field. Any other character
    * selects a method, where 'ð' is virtual, 'A' is static and the rest use findSpecial with the
    * owner as caller.
    */
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char accessKind = name.charAt(0);
      Field field = null;
      Method method = null;
      MethodHandle handle = null;

      try {
         Class owner;
         String memberName;
         if (accessKind != 'ú' && accessKind != 'c' && accessKind != 'O' && accessKind != 'H') {
            method = resolveMethod(key);
            owner = method.getDeclaringClass();
            memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (accessKind == 'ð') {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (accessKind == 'A') {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            owner = field.getDeclaringClass();
            memberName = field.getName();
            Class fieldType = field.getType();
            if (accessKind == 'ú') {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (accessKind == 'c') {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (accessKind == 'O') {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // The call site's type still ends with the long key. Dropping a long at that position
         // makes the handle accept the key and ignore it, so the handle and the site type line up.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception e) {
         // Any lookup failure becomes a RuntimeException naming the exception class, the member
         // that was resolved (or " null " if resolution failed first), and the original text.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName());
         message.append(" : ");
         message.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
         message.append(" : ");
         message.append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Lazily created. The cached wrapper is returned on later calls, so callers can compare
    * singletons by identity.
    */
   public static Direction2 getFirstInstance() {
      if (firstInstance == null) {
         return firstInstance = new Direction2(CallDispatcher.firstConstant(AppContext2.getInstance().directions).getObject(null));
      } else {
         return firstInstance;
      }
   }

   public static Direction2 getSecondInstance() {
      if (secondInstance == null) {
         return secondInstance = new Direction2(CallDispatcher.secondConstant(AppContext2.getInstance().directions).getObject(null));
      } else {
         return secondInstance;
      }
   }

   /**
    * The neighbor is fetched as a kind and looked up with ofKind, so the result is the shared
    * kind-table wrapper rather than a new object. It is cached on this instance after the first
    * call.
    */
   public Direction2 getNeighbor() {
      int neighborKind;
      if (this.neighbor == null) {
         if (Config3.getCachedValue() > 13) {
            neighborKind = AppContext2.getInstance().directions.neighborKind(this.handle);
         } else {
            neighborKind = AppContext2.getInstance().directions.legacyNeighborKind(this.handle);
         }

         this.neighbor = ofKind(neighborKind);
      }

      return this.neighbor;
   }

   /**
    * The spec has the owner's class key in base 36, the member name, and then one class key per
    * type. Each part is terminated by the character with code 8. A slot that already holds a
    * Method is returned without parsing.
    */
   private static Method resolveMethod(long key) {
      int slot = decodeIndex(key);
      Object cached = lookupCache[slot];
      if (!(cached instanceof String)) {
         return (Method)cached;
      } else {
         String spec = stringTable[slot];
         int ownerEnd = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, ownerEnd), 36));
         int nameStart = ownerEnd + 1;
         int nameEnd = spec.indexOf(8, nameStart);
         String memberName = spec.substring(nameStart, nameEnd);
         int typeCount = -1;
         int cursor = nameEnd;

         // This loop counts the separators after the name. For a spec shaped owner␈name␈P␈R␈ it
         // finds two, so typeCount is 2 and paramCount is 1.
         do {
            ++typeCount;
            ++cursor;
         } while((cursor = spec.indexOf(8, cursor)) > -1);

         // The last listed type is the return type, the ones before it are parameters.
         int paramCount = typeCount - 1;
         Class[] paramTypes = new Class[paramCount];
         Class returnType = null;
         int typeStart = nameEnd + 1;

         // Every key is resolved into returnType, but only the first paramCount are also kept as
         // parameters, so after the loop returnType holds the last one.
         for(int t = 0; t < typeCount; ++t) {
            int typeEnd = spec.indexOf(8, typeStart);
            returnType = resolveClass(Long.parseLong(spec.substring(typeStart, typeEnd), 36));
            if (t < paramCount) {
               paramTypes[t] = returnType;
            }

            typeStart = typeEnd + 1;
         }

         Class current = owner;

         // First pass: declared methods of the owner and each superclass, stopping after the class
         // named java.lang.Object. A null superclass means the owner has no class chain (an
         // interface, for example). In that case the class under a fixed key is resolved and the
         // pass ends.
         while(true) {
            Method found = findDeclaredMethod(current, memberName, returnType, paramCount, paramTypes);
            if (found != null) {
               // The Method replaces the String in the cache, so decodeIndex and this method take
               // their quick paths next time.
               lookupCache[slot] = found;
               return found;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(265223680868610L);
               break;
            }
         }

         Class searched = owner;

         // Second pass: the interface trees of every class in the chain, searched depth-first.
         // When the chain ends with a null superclass, the search continues from the class under
         // the fixed key.
         while(true) {
            Class[] interfaces = searched.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method found = findMethodInSupers(interfaces[i], memberName, returnType, paramCount, paramTypes);
                  if (found != null) {
                     lookupCache[slot] = found;
                     return found;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(265223680868610L);
            }
         }

         // Nothing matched in either pass; the exception text lists the owner, return type, name
         // and parameter types in source form.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(memberName).append('(');

         for(int i = 0; i < paramCount; ++i) {
            message.append(paramTypes[i].getName());
            if (i + 1 < paramCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Matches only members declared directly on the owner, and compares the return type and every
    * parameter type by class identity. No boxing or subtype match is accepted, and the first hit
    * in getDeclaredMethods order wins.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = owner.getDeclaredMethods();
      int count = methods.length;

      for(int m = 0; m < count; ++m) {
         Method candidate = methods[m];
         if (candidate.getName().equals(name) && candidate.getReturnType() == returnType) {
            Class[] candidateTypes = candidate.getParameterTypes();
            if (candidateTypes.length == paramCount) {
               int p = 0;
               while(p < paramCount && candidateTypes[p] == paramTypes[p]) {
                  ++p;
               }

               if (p >= paramCount) {
                  return candidate;
               }
            }
         }
      }

      return null;
   }

   /**
    * Checks the owner first, then recurses depth-first into its superinterfaces, and returns the
    * first match found.
    */
   private static Method findMethodInSupers(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method found = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
      if (found != null) {
         return found;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               found = findMethodInSupers(interfaces[i], name, returnType, paramCount, paramTypes);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * The name is lowercased with the default locale, and the switch on its hash only narrows the
    * candidates. Each case still compares the text with equals against a string produced by a
    * linked site, so hash collisions cannot select the wrong direction.
    */
   public static Direction2 fromName(String name) {
      if (name != null) {
         byte choice;
         matched: {
            String lower = name.toLowerCase();
            switch(lower.hashCode()) {
            case 3089570:
               if (lower.equals(stringSite0(8739, 336868809741416L))) {
                  choice = 0;
                  break matched;
               }
               break;
            case 109627853:
               if (lower.equals(stringSite1(8742, 336868809741416L))) {
                  choice = 3;
                  break matched;
               }
               break;
            case 105007365:
               if (lower.equals(stringSite2(8741, 336868809741416L))) {
                  choice = 2;
                  break matched;
               }
               break;
            case 3645871:
               if (lower.equals(stringSite3(8743, 336868809741416L))) {
                  choice = 4;
                  break matched;
               }
               break;
            case 3105789:
               if (lower.equals(stringSite4(8744, 336868809741416L))) {
                  choice = 5;
                  break matched;
               }
               break;
            case 3739:
               if (lower.equals(stringSite5(8740, 336868809741416L))) {
                  choice = 1;
                  break matched;
               }
            }

            // Reached when no hash case matched or when equals failed after a matching hash.
            choice = -1;
         }

         // Choices 0 to 5 select the first, second, fourth, third, fifth and sixth singletons in
         // that order.
         switch(choice) {
         case 0:
            return getFirstInstance();
         case 1:
            return getSecondInstance();
         case 2:
            return getFourthInstance();
         case 3:
            return getThirdInstance();
         case 4:
            return getFifthInstance();
         case 5:
            return getSixthInstance();
         default:
            break;
         }
      }

      // A null name and an unrecognized name both end here with an IllegalStateException.
      throw new IllegalStateException(stringSite6(8745, 336868809741416L));
   }

   public static Direction2 getFourthInstance() {
      if (fourthInstance == null) {
         return fourthInstance = new Direction2(CallDispatcher.fourthConstant(AppContext2.getInstance().directions).getObject(null));
      } else {
         return fourthInstance;
      }
   }

   /**
    * Divides by 90 and adds 0.5 so that MathUtil.floor rounds to the nearest quarter turn. The & 3
    * then keeps the two low bits, which also folds negatives: 100 gives 1, 359 gives 4 and then 0,
    * and -90 gives -1 and then 3.
    */
   public static Direction2 fromAngle(double angle) {
      return fromWrappedIndex(MathUtil.floor(angle / 90.0D + 0.5D) & 3);
   }

   public static Direction2 getThirdInstance() {
      if (thirdInstance == null) {
         return thirdInstance = new Direction2(CallDispatcher.thirdConstant(AppContext2.getInstance().directions).getObject(null));
      } else {
         return thirdInstance;
      }
   }

   /**
    * The cached fields start null and fill on first access; table builders and singleton getters
    * create all wrappers shown here.
    */
   public Direction2(Object raw) {
      super(raw);
   }

   /**
    * The site's first target collects every call argument into an Object[] and has the lookup,
    * site, name and type bound in front. The first invocation therefore runs bootstrapInvoke,
    * which relinks the site to the resolved member.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle handle = bootstrapInvokeHandle().asCollector(Object[].class, type.parameterCount());
         handle = MethodHandles.insertArguments(handle, 0, lookup, site, name, type);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return site;
      } catch (Exception e) {
         // The failure message joins the name and the requested type, and keeps the original
         // exception as its cause.
         StringBuilder message = new StringBuilder();
         message.append("");
         message.append(" : ");
         message.append(name);
         message.append(" : ");
         message.append(type.toString());
         throw new RuntimeException(message.toString(), e);
      }
   }

   /**
    * Newer accessors return a single value that ColorRgb wraps. The legacy path reads three
    * separate coordinates into an IntPosition, which is stored in the ColorRgb-typed field.
    */
   public ColorRgb getPosition() {
      int x;
      int y;
      int z;
      if (this.position == null) {
         if (Config3.getCachedValue() > 13) {
            this.position = new ColorRgb(AppContext2.getInstance().directions.position(this.handle));
         } else {
            x = AppContext2.getInstance().directions.legacyX(this.handle);
            y = AppContext2.getInstance().directions.legacyY(this.handle);
            z = AppContext2.getInstance().directions.legacyZ(this.handle);
            this.position = new IntPosition(x, y, z);
         }
      }

      return this.position;
   }

   /**
    * Not cached; String.valueOf turns a null name into the text "null" instead of throwing.
    */
   public String getName() {
      return String.valueOf(AppContext2.getInstance().directions.name(this.handle));
   }

   /**
    * Slot 1 already holds a resolved class and a filled stringTable entry, so decodeIndex and
    * resolveClass return it directly. The other slots hold String entries that are still to be
    * resolved.
    */
   private static void initStringTable() {
      lookupCache[0] = "";
      lookupCache[1] = int.class;
      stringTable[1] = "java/lang/Integer";
      lookupCache[2] = "";
      lookupCache[3] = "";
      lookupCache[4] = "";
   }

   public static Direction2 getFifthInstance() {
      if (fifthInstance == null) {
         if (Config3.getCachedValue() > 13) {
            fifthInstance = new Direction2(CallDispatcher.fifthConstant(AppContext2.getInstance().directions).getObject(null));
         } else {
            fifthInstance = new Direction2(CallDispatcher.sixthConstant(AppContext2.getInstance().directions).getObject(null));
         }
      }

      return fifthInstance;
   }

   public int getY() {
      return this.getPosition().getGreen();
   }

   public int getZ() {
      return this.getPosition().getBlue();
   }

   /**
    * The spec has the owner key, the member name and a single type key. The type key runs to the
    * end of the string with no trailing separator.
    */
   private static Field resolveField(long key) {
      int slot = decodeIndex(key);
      Object cached = lookupCache[slot];
      if (!(cached instanceof String)) {
         return (Field)cached;
      } else {
         String spec = stringTable[slot];
         int ownerEnd = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, ownerEnd), 36));
         int nameStart = ownerEnd + 1;
         int nameEnd = spec.indexOf(8, nameStart);
         String memberName = spec.substring(nameStart, nameEnd);
         int typeStart = nameEnd + 1;
         Class fieldType = resolveClass(Long.parseLong(spec.substring(typeStart), 36));
         Class current = owner;

         // For each class up the chain, the declared fields are checked first and then its
         // interfaces depth-first. The class named java.lang.Object is checked before the lookup
         // gives up with a RuntimeException.
         while(true) {
            Field found = findDeclaredField(current, memberName, fieldType);
            if (found != null) {
               lookupCache[slot] = found;
               return found;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  found = findFieldInSupers(interfaces[i], memberName, fieldType);
                  if (found != null) {
                     lookupCache[slot] = found;
                     return found;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(memberName);
               throw new RuntimeException(message.toString());
            }

            // A null superclass continues the walk from the class stored under the fixed key.
            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(265223680868610L);
            }
         }
      }
   }

   /**
    * Matches on name and exact field type identity; a field of a subtype or boxed type is not
    * accepted.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();
      int count = fields.length;

      for(int i = 0; i < count; ++i) {
         Field candidate = fields[i];
         if (candidate.getName().equals(name) && candidate.getType() == type) {
            return candidate;
         }
      }

      return null;
   }

   /**
    * Checks the owner, then recurses into each superinterface in declaration order and returns the
    * first match.
    */
   private static Field findFieldInSupers(Class owner, String name, Class type) {
      Field found = findDeclaredField(owner, name, type);
      if (found != null) {
         return found;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               found = findFieldInSupers(interfaces[i], name, type);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   // Returns the table slot of a key and deciphers that slot's string on first use.
   private static int decodeIndex(long key) {
      // The top 18 bits of the key are the slot. The deciphered text is kept in stringTable, so
      // each slot is worked out at most once.
      int slot = (int)(key >>> 46);
      if (stringTable[slot] != null) {
         return slot;
      } else {
         Object cached = lookupCache[slot];
         // A slot whose cache already holds a resolved object needs no text, so it is returned as
         // is.
         if (!(cached instanceof String)) {
            return slot;
         } else {
            // Bits 42 to 47 pick one of 64 offsets from the table below; selector 63 falls to the
            // default.
            int selector = (int)(key >>> 42 & 63L);
            byte offset;
            switch(selector) {
            case 0:
               offset = 27;
               break;
            case 1:
               offset = 0;
               break;
            case 2:
               offset = 24;
               break;
            case 3:
               offset = 32;
               break;
            case 4:
               offset = 18;
               break;
            case 5:
               offset = 58;
               break;
            case 6:
               offset = 12;
               break;
            case 7:
               offset = 57;
               break;
            case 8:
               offset = 54;
               break;
            case 9:
               offset = 53;
               break;
            case 10:
               offset = 37;
               break;
            case 11:
               offset = 61;
               break;
            case 12:
               offset = 5;
               break;
            case 13:
               offset = 56;
               break;
            case 14:
               offset = 6;
               break;
            case 15:
               offset = 31;
               break;
            case 16:
               offset = 35;
               break;
            case 17:
               offset = 49;
               break;
            case 18:
               offset = 25;
               break;
            case 19:
               offset = 3;
               break;
            case 20:
               offset = 46;
               break;
            case 21:
               offset = 63;
               break;
            case 22:
               offset = 28;
               break;
            case 23:
               offset = 10;
               break;
            case 24:
               offset = 50;
               break;
            case 25:
               offset = 40;
               break;
            case 26:
               offset = 29;
               break;
            case 27:
               offset = 38;
               break;
            case 28:
               offset = 19;
               break;
            case 29:
               offset = 33;
               break;
            case 30:
               offset = 1;
               break;
            case 31:
               offset = 44;
               break;
            case 32:
               offset = 45;
               break;
            case 33:
               offset = 48;
               break;
            case 34:
               offset = 30;
               break;
            case 35:
               offset = 21;
               break;
            case 36:
               offset = 60;
               break;
            case 37:
               offset = 16;
               break;
            case 38:
               offset = 4;
               break;
            case 39:
               offset = 14;
               break;
            case 40:
               offset = 43;
               break;
            case 41:
               offset = 51;
               break;
            case 42:
               offset = 47;
               break;
            case 43:
               offset = 22;
               break;
            case 44:
               offset = 55;
               break;
            case 45:
               offset = 23;
               break;
            case 46:
               offset = 9;
               break;
            case 47:
               offset = 34;
               break;
            case 48:
               offset = 36;
               break;
            case 49:
               offset = 41;
               break;
            case 50:
               offset = 20;
               break;
            case 51:
               offset = 52;
               break;
            case 52:
               offset = 7;
               break;
            case 53:
               offset = 13;
               break;
            case 54:
               offset = 59;
               break;
            case 55:
               offset = 15;
               break;
            case 56:
               offset = 8;
               break;
            case 57:
               offset = 2;
               break;
            case 58:
               offset = 39;
               break;
            case 59:
               offset = 17;
               break;
            case 60:
               offset = 62;
               break;
            case 61:
               offset = 11;
               break;
            case 62:
               offset = 42;
               break;
            default:
               offset = 26;
            }

            int shift = offset;
            int[] keys = new int[6];

            // The low 42 bits hold six 7-bit groups, read from the highest group down. Each group
            // minus the offset, wrapped into 0 to 127, becomes one mask. A group of 10 with an
            // offset of 27 gives -17, then 111.
            for(int i = 0; i < 6; ++i) {
               int part = (int)(key >>> 7 * (5 - i) & 127L) - shift;
               if (part < 0) {
                  part += 128;
               }

               keys[i] = part;
            }

            char[] chars = ((String)cached).toCharArray();

            // The masks are applied to the characters in turn by XOR, repeating every six
            // characters. The first zero mask stops the loop and leaves the remaining characters
            // unchanged.
            for(int i = 0; i < chars.length; ++i) {
               int mask = keys[i % keys.length];
               if (mask == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ mask);
            }

            stringTable[slot] = new String(chars);
            return slot;
         }
      }
   }

   /**
    * Loads the class named by the slot's text with Class.forName and caches the Class in place of
    * the String. A load failure becomes a RuntimeException carrying only the exception's text,
    * without its stack.
    */
   private static Class resolveClass(long key) {
      Object resolved = null;
      int slot = decodeIndex(key);
      Object cached = lookupCache[slot];

      try {
         if (cached instanceof String) {
            resolved = Class.forName(stringTable[slot]);
            lookupCache[slot] = resolved;
            return (Class)resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   /**
    * Cell 0 memoizes the handle for bootstrapInvoke. A lookup failure is stored as a LinkageError
    * and thrown again on every later call.
    */
   private static MethodHandle bootstrapInvokeHandle() {
      CallLinkage linked = CallLinkage.cells.get(0);
      if (linked == null) {
         try {
            // keep stores only into an empty cell, so when threads race the first stored result
            // wins and every thread returns that one.
            linked = CallLinkage.keep(0, MethodHandles.lookup().findStatic(Direction2.class, "", bootstrapInvokeType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(0, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(0, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Must match bootstrapInvoke's parameters exactly, or findStatic fails.
    */
   private static MethodType bootstrapInvokeType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Cell 1 holds this site. It is built once through bootstrapCallSiteHandle, and
    * CallLinkage.site checks that its target type is (int, long) String.
    */
   private static String stringSite0(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(1, CallLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }

      try {
         // invokeExact needs the exact static types int, long and String. The String cast and the
         // primitive arguments are part of the signature, not conversions.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         // Anything the target throws is rethrown unchanged, checked exceptions included, through
         // CallLinkage.pass.
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 2 memoizes the handle for bootstrapCallSite, and all the string sites share it.
    */
   private static MethodHandle bootstrapCallSiteHandle() {
      CallLinkage linked = CallLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(2, MethodHandles.lookup().findStatic(Direction2.class, "", bootstrapCallSiteType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapCallSiteType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * The (int, long) String shape of every string site; CallLinkage.site compares the built target
    * type with this exact type.
    */
   private static MethodType stringSiteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same linking as stringSite0, but with its own cell 3, so each string site gets a separate
    * MutableCallSite and is relinked on its own.
    */
   private static String stringSite1(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(3, CallLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String stringSite2(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(4, CallLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String stringSite3(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(5, CallLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String stringSite4(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(6, CallLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String stringSite5(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(7, CallLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Uses cell 8, the last of the nine cells; it supplies the message for fromName's failure.
    */
   private static String stringSite6(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(8, CallLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   static {
      // The arrays must exist before initStringTable and any decodeIndex call. Their length of 5
      // bounds the slots that keys can select.
      stringTable = new String[5];
      lookupCache = new Object[5];
      initStringTable();
   }

   /**
    * A memo cell that holds either a linked value or the LinkageError hit while linking, so a
    * failed link stays failed.
    */
   private static final class CallLinkage {
      /**
       * One cell per linked item: 0 and 2 hold bootstrap handles, 1 and 3 to 8 hold the string
       * call sites.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Returns whatever the cell holds after the attempt, which may be another thread's earlier
       * result instead of the one built here.
       */
      static CallLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The arguments are (lookup, name, type), so arguments[2] is the required type. The
       * wrong-type and non-CallSite cases are thrown inside the try and then wrapped as
       * BootstrapMethodError; Errors from the bootstrap pass through unwrapped.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite) {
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

      /**
       * Accepts only a bootstrap whose first parameter is a Lookup. Its result goes through an
       * identity handle for the class in arguments[2], and invoke's conversion casts it to that
       * class or fails with a wrapped ClassCastException.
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
       * A LinkageError cause is returned as it is. Otherwise IncompatibleClassChangeError is the
       * default, replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the
       * matching exception, and the original cause (or the exception itself) is attached.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError error;
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
            return error;
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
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
      }

      /**
       * The cast to T is erased, so any Throwable, checked ones included, is thrown as is without
       * wrapping. The RuntimeException return type only lets callers write `throw`; the method
       * never returns.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
