/*
 * Sends a friend request for a player name and, in the callback it passes, turns the response
 * status into a typed message whose text comes from one of six string loaders. Each loader caches
 * a call site in its own LinkageCell slot and invokes that site's target with an id and a key. The
 * rest of the class resolves classes, fields and methods from key-selected slots of linkCache and
 * stringTable. decodeStringIndex transforms a slot's text once, and the resolvers parse that text
 * and cache the reflective result. bootstrap and invokeBootstrap link a MutableCallSite on its
 * first call and then retarget it to a direct handle.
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

public class CallSiteLinker29 {
   /**
    * Holds the transformed text for each slot once decodeStringIndex has processed it. A non-null
    * entry marks the slot as done, so a repeat call skips the transform.
    */
   private static final String[] stringTable = new String[5];
   /**
    * Holds, per slot, either a String that still awaits resolution or the Class, Field or Method
    * that a resolver stored in its place. Each resolver picks its path with an instanceof String
    * check on this entry.
    */
   private static final Object[] linkCache = new Object[5];

   /**
    * The lambda is handed to sendRequest and maps each response status to a message type and text.
    * Only SENT yields FRIENDINVITESENT. Every other status, including any not tested here, yields
    * WARNING.
    */
   public static void sendFriendRequest(String playerName) {
      ServerConnector.getInstance().getManager().sendRequest(playerName, response -> {
         MessageType type;
         String message;
         if (response.getStatus() == FriendRequestStatus.SENT) {
            type = MessageType.FRIENDINVITESENT;
            // Each branch passes its own id (8966 to 8971) and the same key to a different loader,
            // so each status gets its text through a separate linked slot.
            message = loadString0(8966, 287012667607836L);
         } else if (response.getStatus() == FriendRequestStatus.ALREADY_SENT) {
            type = MessageType.WARNING;
            message = loadString1(8967, 287012667607836L);
         } else if (response.getStatus() == FriendRequestStatus.SELF_REQUEST) {
            type = MessageType.WARNING;
            message = loadString2(8968, 287012667607836L);
         } else if (response.getStatus() == FriendRequestStatus.ALREADY_FRIENDS) {
            type = MessageType.WARNING;
            message = loadString3(8969, 287012667607836L);
         } else if (response.getStatus() == FriendRequestStatus.INVALID_USER) {
            type = MessageType.WARNING;
            message = loadString4(8970, 287012667607836L);
         } else {
            type = MessageType.WARNING;
            message = loadString5(8971, 287012667607836L);
         }

         // Runs once per response, after exactly one branch has set both values.
         MessageUtil.dispatchEvent(new Message2(type, message));
      });
   }

   /**
    * Searches depth-first: first the fields declared by curClazz, then each of its superinterfaces
    * in declared order, recursing into theirs. The first match wins and null means none was found.
    * A match needs the exact name and the identical type (==), so a field whose type is only a
    * subtype of fieldType does not match.
    */
   private static Field findFieldInInterfaces(Class curClazz, String fieldName, Class fieldType) {
      Field field = findDeclaredField(curClazz, fieldName, fieldType);
      if (field != null) {
         return field;
      }

      Class[] interfaces = curClazz.getInterfaces();
      if (interfaces != null) {
         for(int i = 0; i < interfaces.length; ++i) {
            Field found = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
            if (found != null) {
               return found;
            }
         }
      }

      return null;
   }

   /**
    * Runs on the first invocation through a call site built by bootstrap. The last element of args
    * must be the boxed long key, and any failure, including a bad cast, is rethrown unchanged.
    * After linking, the call site points straight at the real handle, and this first call still
    * returns a result by invoking that handle with the collected arguments.
    */
   private static Object invokeBootstrap(Lookup lookup, MutableCallSite callSite, String signature, MethodType methodType, Object[] args) {
      try {
         // The handle from createMethodHandle ignores its trailing long, so it accepts the same
         // argument list as the call site, key included.
         MethodHandle target = createMethodHandle(lookup, callSite, signature, methodType, ((Long)args[args.length - 1]).longValue());
         // setTarget needs a handle of exactly the call site's type, so explicitCastArguments
         // adapts the resolved handle's parameter and return types to methodType.
         callSite.setTarget(MethodHandles.explicitCastArguments(target, methodType));
         // Spreads the whole array, key included, because the handle's parameter count equals
         // args.length.
         return target.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Uses the same order as findFieldInInterfaces: the declared methods of curClazz first, then
    * each superinterface recursively. The first match on name, identical return type and identical
    * parameter types is returned, or null if none matches.
    */
   private static Method findMethodInInterfaces(Class curClazz, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findDeclaredMethod(curClazz, methodName, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      }

      Class[] interfaces = curClazz.getInterfaces();
      if (interfaces != null) {
         for(int i = 0; i < interfaces.length; ++i) {
            Method found = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount, paramTypes);
            if (found != null) {
               return found;
            }
         }
      }

      return null;
   }

   /**
    * Checks only fields declared directly on curClazz. Inherited fields are found by callers that
    * walk the hierarchy themselves.
    */
   private static Field findDeclaredField(Class curClazz, String fieldName, Class fieldType) {
      for(Field field : curClazz.getDeclaredFields()) {
         if (field.getName().equals(fieldName) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   // Decrypts the table entry selected by the top bits of the key once and returns its index.
   private static int decodeStringIndex(long key) {
      // The bits from 46 upward pick the slot, so for the five-slot tables they must give 0 to 4.
      // For example, a key whose bits from 46 up equal 3 selects slot 3.
      int index = (int)(key >>> 46);
      // The slot's text is already transformed, so the work is skipped.
      if (stringTable[index] != null) {
         return index;
      } else if (!(linkCache[index] instanceof String)) {
         return index;
      } else {
         int offset = 0;
         int i = 0;
         // Bits 42 to 47 give a value from 0 to 63 that selects a fixed offset. The only value not
         // listed, 63, falls to the default.
         switch((int)(key >>> 42 & 63L)) {
            case 0:
               offset = 57;
               break;
            case 1:
               offset = 51;
               break;
            case 2:
               offset = 39;
               break;
            case 3:
               offset = 31;
               break;
            case 4:
               offset = 10;
               break;
            case 5:
               offset = 0;
               break;
            case 6:
               offset = 40;
               break;
            case 7:
               offset = 52;
               break;
            case 8:
               offset = 46;
               break;
            case 9:
               offset = 61;
               break;
            case 10:
               offset = 20;
               break;
            case 11:
               offset = 42;
               break;
            case 12:
               offset = 50;
               break;
            case 13:
               offset = 5;
               break;
            case 14:
               offset = 53;
               break;
            case 15:
               offset = 35;
               break;
            case 16:
               offset = 33;
               break;
            case 17:
               offset = 22;
               break;
            case 18:
               offset = 63;
               break;
            case 19:
               offset = 44;
               break;
            case 20:
               offset = 58;
               break;
            case 21:
               offset = 45;
               break;
            case 22:
               offset = 25;
               break;
            case 23:
               offset = 7;
               break;
            case 24:
               offset = 1;
               break;
            case 25:
               offset = 16;
               break;
            case 26:
               offset = 21;
               break;
            case 27:
               offset = 6;
               break;
            case 28:
               offset = 3;
               break;
            case 29:
               offset = 9;
               break;
            case 30:
               offset = 36;
               break;
            case 31:
               offset = 19;
               break;
            case 32:
               offset = 32;
               break;
            case 33:
               offset = 27;
               break;
            case 34:
               offset = 49;
               break;
            case 35:
               offset = 13;
               break;
            case 36:
               offset = 17;
               break;
            case 37:
               offset = 60;
               break;
            case 38:
               offset = 2;
               break;
            case 39:
               offset = 54;
               break;
            case 40:
               offset = 47;
               break;
            case 41:
               offset = 29;
               break;
            case 42:
               offset = 43;
               break;
            case 43:
               offset = 30;
               break;
            case 44:
               offset = 37;
               break;
            case 45:
               offset = 59;
               break;
            case 46:
               offset = 12;
               break;
            case 47:
               offset = 48;
               break;
            case 48:
               offset = 14;
               break;
            case 49:
               offset = 38;
               break;
            case 50:
               offset = 56;
               break;
            case 51:
               offset = 8;
               break;
            case 52:
               offset = 15;
               break;
            case 53:
               offset = 34;
               break;
            case 54:
               offset = 55;
               break;
            case 55:
               offset = 23;
               break;
            case 56:
               offset = 4;
               break;
            case 57:
               offset = 18;
               break;
            case 58:
               offset = 62;
               break;
            case 59:
               offset = 26;
               break;
            case 60:
               offset = 28;
               break;
            case 61:
               offset = 24;
               break;
            case 62:
               offset = 41;
               break;
            default:
               offset = 11;
         }

         // Six 7-bit groups are taken from the low 42 bits of the key: k = 0 reads bits 35 to 41
         // and k = 5 reads bits 0 to 6.
         int[] xorKey = new int[6];

         for(int k = 0; k < 6; ++k) {
            // Subtracting the offset and adding 128 when the result is negative keeps each value
            // in 0 to 127. For example, a group of 10 with offset 57 gives -47, which becomes 81.
            int v = (int)(key >>> 7 * (5 - k) & 127L) - offset;
            if (v < 0) {
               v += 128;
            }

            xorKey[k] = v;
         }

         // Works on a char copy and builds a new String from it, so the cached text in linkCache
         // stays as it was.
         char[] chars = ((String)linkCache[index]).toCharArray();
         int k = 0;

         while(true) {
            if (k >= chars.length) {
               // Both exits store the result in stringTable. linkCache keeps its String until a
               // resolver replaces it.
               stringTable[index] = new String(chars);
               return index;
            }

            // Key values repeat every six characters: character 7 uses xorKey[1].
            int v = xorKey[k % xorKey.length];
            // A zero key value ends the loop, so that character and all after it are stored as
            // they were.
            if (v == 0) {
               break;
            }

            chars[k] = (char)(chars[k] ^ v);
            ++k;
         }

         stringTable[index] = new String(chars);
         return index;
      }
   }

   /**
    * Returns a MutableCallSite whose first target is invokeBootstrap with lookup, the site itself,
    * signature and methodType bound in front. asCollector gathers the call's own arguments into
    * one Object[], so the first call links the site and later calls go to whatever target
    * invokeBootstrap installed.
    */
   private static CallSite bootstrap(Lookup lookup, String signature, MethodType methodType) {
      MutableCallSite ret = new MutableCallSite(methodType);

      try {
         MethodHandle target = MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, ret, signature, methodType);
         ret.setTarget(MethodHandles.explicitCastArguments(target, methodType));
         return ret;
      } catch (Exception e) {
         // The message carries the signature and type so that a failed link can be traced to its
         // call.
         throw new RuntimeException("" + " : " + signature + " : " + methodType.toString(), e);
      }
   }

   /**
    * A method is kept only if its name and identical return type match, its parameter count equals
    * paramCount, and each parameter type is identical by position. paramTypes must hold at least
    * paramCount entries.
    */
   private static Method findDeclaredMethod(Class curClazz, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] vals = curClazz.getDeclaredMethods();
      Method[] candidates = vals;
      int count = vals.length;

      for(int m = 0; m < count; ++m) {
         Method v = candidates[m];
         if (v.getName().equals(methodName) && v.getReturnType() == returnType) {
            Class[] varTypes = v.getParameterTypes();
            if (varTypes.length == paramCount) {
               boolean found = true;

               for(int k = 0; k < paramCount; ++k) {
                  if (varTypes[k] != paramTypes[k]) {
                     found = false;
                     break;
                  }
               }

               if (found) {
                  return v;
               }
            }
         }
      }

      return null;
   }

   /**
    * The slot text holds an owner key, a field name and a type key, separated by the character
    * with code 8. Both keys are base-36 numbers that are passed to resolveClass. The search walks
    * from the owner up through its superclasses; at each level it checks declared fields first,
    * then that level's interfaces recursively. The Field found replaces the text in linkCache, so
    * a later call takes the cached branch.
    */
   private static Field resolveField(long key) {
      int index = decodeStringIndex(key);
      Object entry = linkCache[index];
      if (entry instanceof String) {
         String info = stringTable[index];
         // indexOf(8) looks for the character with code 8, not the digit. If it is missing, the
         // index is -1 and substring throws.
         int end = info.indexOf(8);
         String ownerName = info.substring(0, end);
         // Radix 36 uses 0 to 9 and a to z, so "z" parses to 35 and "10" to 36.
         Class ownerClazz = resolveClass(Long.parseLong(ownerName, 36));
         int start = end + 1;
         int next = info.indexOf(8, start);
         String fieldName = info.substring(start, next);
         start = next + 1;
         String fieldType = info.substring(start);
         Class fieldClazz = resolveClass(Long.parseLong(fieldType, 36));
         Class curClazz = ownerClazz;

         while(true) {
            Field field = findDeclaredField(curClazz, fieldName, fieldClazz);
            if (field != null) {
               linkCache[index] = field;
               return field;
            }

            Class[] classes = curClazz.getInterfaces();
            if (classes != null) {
               for(int i = 0; i < classes.length; ++i) {
                  field = findFieldInInterfaces(classes[i], fieldName, fieldClazz);
                  if (field != null) {
                     linkCache[index] = field;
                     return field;
                  }
               }
            }

            // Once Object has been searched without a match, the loop ends with an error naming
            // the owner, the field type and the field name.
            if (curClazz.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ").append(ownerClazz.getName()).append(' ').append(fieldClazz.getName()).append(' ').append(fieldName);
               throw new RuntimeException(sb.toString());
            }

            curClazz = curClazz.getSuperclass();
            // getSuperclass gives null for an interface, and the walk then continues from the
            // class that key resolves to.
            if (curClazz == null) {
               curClazz = resolveClass(261072890995302L);
            }
         }
      } else {
         return (Field)entry;
      }
   }

   /**
    * The slot text holds an owner key and a method name, then type keys that each end with the
    * character code 8. The last type key is the return type and the ones before it are the
    * parameter types. The declared methods of the owner and its superclasses are searched first,
    * then the interfaces of each class in that chain, and the Method found is cached in linkCache.
    */
   private static Method resolveMethod(long key) {
      int index = decodeStringIndex(key);
      Object entry = linkCache[index];
      if (entry instanceof String) {
         String info = stringTable[index];
         int end = info.indexOf(8);
         String ownerName = info.substring(0, end);
         Class ownerClazz = resolveClass(Long.parseLong(ownerName, 36));
         int start = end + 1;
         int nameEnd = info.indexOf(8, start);
         String methodName = info.substring(start, nameEnd);
         int countTypes = -1;
         int i = nameEnd;

         // Counts the separators after the one that ends the name. For two parameter types and a
         // return type, the loop finds three, so countTypes is 3 and types has length 2.
         do {
            ++countTypes;
            i = i + 1;
            i = info.indexOf(8, i);
         } while(i > -1);

         Class[] types = new Class[countTypes - 1];
         Class returnType = null;
         start = nameEnd + 1;

         // Each parsed class overwrites returnType, so after the loop it holds the last type,
         // while only the first types.length classes go into types.
         for(int k = 0; k < countTypes; ++k) {
            end = info.indexOf(8, start);
            String className = info.substring(start, end);
            returnType = resolveClass(Long.parseLong(className, 36));
            if (k < types.length) {
               types[k] = returnType;
            }

            start = end + 1;
         }

         Class curClazz = ownerClazz;

         // The first pass checks only the methods declared by the owner and then by each
         // superclass.
         while(true) {
            Method method = findDeclaredMethod(curClazz, methodName, returnType, types.length, types);
            if (method != null) {
               linkCache[index] = method;
               return method;
            }

            if (curClazz.getName().equals("java.lang.Object")) {
               break;
            }

            curClazz = curClazz.getSuperclass();
            // With no superclass, the class for that key is resolved, its result is not used, and
            // the first pass ends.
            if (curClazz == null) {
               resolveClass(261072890995302L);
               break;
            }
         }

         // The second pass walks the same chain again from the owner, this time searching each
         // level's interfaces.
         curClazz = ownerClazz;

         while(true) {
            Class[] classes = curClazz.getInterfaces();
            if (classes != null) {
               for(int k = 0; k < classes.length; ++k) {
                  Method method = findMethodInInterfaces(classes[k], methodName, returnType, types.length, types);
                  if (method != null) {
                     linkCache[index] = method;
                     return method;
                  }
               }
            }

            if (curClazz.getName().equals("java.lang.Object")) {
               break;
            }

            curClazz = curClazz.getSuperclass();
            if (curClazz == null) {
               curClazz = resolveClass(261072890995302L);
            }
         }

         // Neither pass matched, so the error spells out the owner, the return type, the name and
         // the full parameter list.
         StringBuffer sb = new StringBuffer();
         sb.append("NoSuchMethodException in ").append(ownerClazz.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

         for(int k = 0; k < types.length; ++k) {
            sb.append(types[k].getName());
            if (k + 1 < types.length) {
               sb.append(", ");
            }
         }

         sb.append(')');
         throw new RuntimeException(sb.toString());
      } else {
         // Returns the Method cached by an earlier call for this slot.
         return (Method)entry;
      }
   }

   /**
    * The first character of the signature picks the kind of access. Four characters select a field
    * getter, setter, static getter or static setter through resolveField. Any other character
    * resolves a method: 'ó' gives a virtual handle, 'ì' a static one, and anything else a special
    * handle with the owner as caller. The caller's lookup decides whether access is allowed.
    */
   private static MethodHandle createMethodHandle(Lookup lookup, MutableCallSite callSite, String signature, MethodType methodType, long key) {
      char accessType = signature.charAt(0);
      Object member = null;
      Field field = null;
      Method method = null;

      try {
         MethodHandle ret;
         Class owner;
         String name;
         if (accessType != 'Y' && accessType != 'í' && accessType != 'È' && accessType != '$') {
            method = resolveMethod(key);
            owner = method.getDeclaringClass();
            name = method.getName();
            MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (accessType == 'ó') {
               ret = lookup.findVirtual(owner, name, mt);
            } else if (accessType == 'ì') {
               ret = lookup.findStatic(owner, name, mt);
            } else {
               ret = lookup.findSpecial(owner, name, mt, owner);
            }
         } else {
            field = resolveField(key);
            owner = field.getDeclaringClass();
            name = field.getName();
            Class fieldClazz = field.getType();
            if (accessType == 'Y') {
               ret = lookup.findGetter(owner, name, fieldClazz);
            } else if (accessType == 'í') {
               ret = lookup.findSetter(owner, name, fieldClazz);
            } else if (accessType == 'È') {
               ret = lookup.findStaticGetter(owner, name, fieldClazz);
            } else {
               ret = lookup.findStaticSetter(owner, name, fieldClazz);
            }
         }

         // Adds an ignored long as the last parameter, so the handle matches call sites whose
         // final argument is the key.
         return MethodHandles.dropArguments(ret, methodType.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         // The message names whichever field or method was resolved before the failure, or " null
         // " if it failed before either was found.
         StringBuilder sb = (new StringBuilder()).append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   /**
    * The first call runs Class.forName on the transformed text and caches the Class in linkCache.
    * Later calls skip the lookup and return the cached Class.
    */
   private static Class resolveClass(long key) {
      int index = decodeStringIndex(key);
      Object entry = linkCache[index];
      Class ret = null;

      try {
         if (entry instanceof String) {
            ret = Class.forName(stringTable[index]);
            linkCache[index] = ret;
            return ret;
         }
      } catch (Exception e) {
         // Only the failure's toString is kept in the new exception; the original is not attached
         // as its cause.
         throw new RuntimeException(e.toString());
      }

      ret = (Class)entry;
      return ret;
   }

   /**
    * The cast to T is erased, so the original Throwable is thrown without wrapping. The
    * RuntimeException return type lets callers write throw before the call.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
      throw (T)t;
   }

   /**
    * Uses cells slot 0. The first call links a call site with type (int, long) String through
    * bootstrapHandle and stores either the site or the LinkageError that linking threw. Later
    * calls reuse that cell, so a failed link throws the same error again.
    */
   private static String loadString0(int id, long key) {
      CallSiteLinker29.LinkageCell linked = LinkageCell.cells.get(0);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact static types int, long and a String result, so the cast and
         // argument types must stay as they are or a WrongMethodTypeException follows.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Caches, in slot 1, a handle to a static method of this class with type bootstrapType. A
    * reflective failure is stored as the LinkageError chosen by failure.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker29.LinkageCell linked = LinkageCell.cells.get(1);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(CallSiteLinker29.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Must match the (int, long) String shape that each loadString call uses with invokeExact.
    */
   private static MethodType stringSiteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same as loadString0 but on slot 2. Slots 1 and 7 hold handles, so each loader owns a distinct
    * slot and they must stay distinct.
    */
   private static String loadString1(int id, long key) {
      CallSiteLinker29.LinkageCell linked = LinkageCell.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern as loadString1, on slot 3.
    */
   private static String loadString2(int id, long key) {
      CallSiteLinker29.LinkageCell linked = LinkageCell.cells.get(3);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern as loadString1, on slot 4.
    */
   private static String loadString3(int id, long key) {
      CallSiteLinker29.LinkageCell linked = LinkageCell.cells.get(4);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern as loadString1, on slot 5.
    */
   private static String loadString4(int id, long key) {
      CallSiteLinker29.LinkageCell linked = LinkageCell.cells.get(5);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern as loadString1, on slot 6, the last string slot before the handle in slot 7.
    */
   private static String loadString5(int id, long key) {
      CallSiteLinker29.LinkageCell linked = LinkageCell.cells.get(6);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Caches, in slot 7, the handle that bootstrap binds and collects arguments into. Failures are
    * stored the same way as in bootstrapHandle.
    */
   private static MethodHandle invokeBootstrapHandle() {
      CallSiteLinker29.LinkageCell linked = LinkageCell.cells.get(7);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(7, MethodHandles.lookup().findStatic(CallSiteLinker29.class, "", invokeBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(7, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(7, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches invokeBootstrap's parameters. bootstrap binds the first four and collects the call's
    * arguments into the trailing Object[].
    */
   private static MethodType invokeBootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   static {
      // Fills the tables when the class is initialised, before any resolver can read them.
      initStringTable();
   }

   /**
    * Slots 0, 2, 3 and 4 get String entries, so they await the transform. Slot 1 gets a Class
    * together with a stringTable entry, so decodeStringIndex returns at once for it and
    * resolveClass returns the cached Class without calling forName.
    */
   private static void initStringTable() {
      linkCache[0] = "";
      linkCache[1] = Integer.TYPE;
      stringTable[1] = "java/lang/Integer";
      linkCache[2] = "";
      linkCache[3] = "";
      linkCache[4] = "";
   }

   /**
    * Pairs a linked value with the LinkageError met while linking it. Only one of the two is set
    * by the callers above, and cells has eight slots, one per cached item.
    */
   private static final class LinkageCell {
      static final AtomicReferenceArray<CallSiteLinker29.LinkageCell> cells = new AtomicReferenceArray<>(8);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet installs a cell only if the slot is still empty. Re-reading the slot means
       * that, if two threads race, both get the winner's cell.
       */
      static CallSiteLinker29.LinkageCell keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new CallSiteLinker29.LinkageCell(value, error));
         return cells.get(index);
      }

      /**
       * A stored error is thrown again on every call, so a failed link fails the same way each
       * time.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls bootstrap with the lookup, name and type, and accepts only a CallSite whose target
       * type equals that type (varargs[2]). An Error passes through unchanged; any other Throwable
       * is wrapped in a BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... varargs) {
         try {
            Object result = bootstrap.invokeWithArguments(varargs);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(varargs[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap handle whose first parameter is Lookup and that takes at least two
       * parameters. Its result passes through identity on the class in varargs[2], which checks
       * the result against that class.
       */
      static Object constant(MethodHandle bootstrap, Object... varargs) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
               return MethodHandles.identity((Class<?>)varargs[2]).invoke(bootstrap.invokeWithArguments(varargs));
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
       * If the cause is already a LinkageError, it is returned as is. Otherwise the exception type
       * picks the error, with IncompatibleClassChangeError as the default. The cause attached is
       * the original cause, or the exception itself when there is none.
       */
      static LinkageError failure(ReflectiveOperationException exception) {
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            Object mapped = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               mapped = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               mapped = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               mapped = new NoSuchFieldError(exception.getMessage());
            }

            ((LinkageError)mapped).initCause((Throwable)(exception.getCause() == null ? exception : exception.getCause()));
            return (LinkageError)mapped;
         }
      }

      /**
       * Rethrows without wrapping, in the same way as sneakyThrow.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
