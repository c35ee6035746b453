/*
 * Wraps an operation's outcome as either a success with data or a failure with an error message,
 * with Gson names on its fields and a fromJson reader. The text pieces used by toString and
 * fromJson come from textSite calls, each of which lazily links a MutableCallSite through
 * bootstrap; the first call on a site runs invokeSite, which resolves a field or method from a
 * packed long key, pins it as the site's target and calls it. Resolution goes through decodeIndex,
 * which XOR-decodes an entry of names on first use, and then resolveClass, resolveMethod or
 * resolveField, which replace the String left in cache with the Class, Method or Field found.
 * Linkage stores each linked handle or linkage error in one of seven atomic cells, and the first
 * stored result wins.
 */
package app;

import app.linkage.ResultException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 操作结果的通用包装类：成功时带数据，失败时带错误信息
 * 
 * @param <T> 实际数据类型
 */
public class AccountResult<T> {
    /**
     * Serialized as "successful"; true only for instances made by of, false for those made by
     * error.
     */
    @SerializedName("successful")
    private final boolean success;
    /**
     * Null whenever success is false; the non-null rule on of is an annotation and is not checked
     * at runtime.
     */
    @SerializedName("data")
    @Nullable
    private final T data;
    /**
     * Decoded spec strings, one per cache slot, filled by decodeIndex the first time a slot is
     * used; slot 1 is preset by initTables.
     */
    private static final String[] names;
    /**
     * Null on success, and may also be null on failure because error accepts a null message.
     */
    @SerializedName("error")
    @Nullable
    private final String error;
    /**
     * Per slot, a String means the slot is not resolved yet; resolveClass, resolveMethod and
     * resolveField overwrite it with the resolved Class, Method or Field, which later lookups
     * return directly.
     */
    private static final Object[] cache = new Object[5];
    private static int[] intBuffer;

    static {
        // names must be allocated before initTables runs, because initTables writes names[1].
        names = new String[5];
        initTables();
        if (getIntBuffer() != null) {
            setIntBuffer(new int[5]);
        }
    }

    /**
     * Package-private so that outside the package the two factories are the only way to pick a
     * combination of data, error and flag.
     */
    AccountResult(@Nullable T data, @Nullable String error, boolean success) {
        this.data = data;
        this.error = error;
        this.success = success;
    }

    /**
     * Marks success and leaves error null.
     */
    public static <T> AccountResult<T> of(@NotNull T data) {
        return new AccountResult<>(data, null, true);
    }

    /**
     * Marks failure and leaves data null.
     */
    public static <T> AccountResult<T> error(@Nullable String error) {
        return new AccountResult<>(null, error, false);
    }

    @Override
    public String toString() {
        // Each textSite call passes its int to the member its site resolves, while the trailing
        // long is the key used to resolve that member and is then dropped, so the three pieces
        // differ only through their int and their cell.
        return textSite0(9406, 325877116978533L) + data + textSite1(9407, 325877116978533L) + error + '\''
                + textSite2(9408, 325877116978533L) + success + '}';
    }

    @Nullable
    public T getData() {
        return data;
    }

    @Nullable
    public String getError() {
        return error;
    }

    public boolean isSuccessful() {
        return success;
    }

    public static <T> AccountResult<T> fromJson(JsonObject object, Function<JsonElement, T> function) {
        // JsonObject.get returns null for an absent member, and both absent and JSON-null values
        // fall into the failure branch.
        JsonElement element = object.get(textSite3(9404, 325877116978533L));
        try {
            if (element == null || element.isJsonNull()) {
                // The message is read from a second member; if that member is absent too, get
                // returns null and getAsString throws NullPointerException.
                String message = object.get(textSite4(9405, 325877116978533L)).getAsString();
                return error(message);
            }
        } catch (ResultException exception) {
            throw propagate(exception);
        }
        // Whatever the function returns, including null, is wrapped as a success.
        T value = function.apply(element);
        return of(value);
    }

    /**
     * Returns its argument unchanged so callers can write throw propagate(e) and the compiler sees
     * the branch end.
     */
    private static ResultException propagate(ResultException exception) {
        return exception;
    }

   // 为动态调用点创建可变调用点，首次调用时再解析真正的目标
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      // The site starts with the exact type of the call, which Linkage.site later compares against
      // the requested type.
      MutableCallSite site = new MutableCallSite(type);
      try {
         // The first four invoker parameters are bound to lookup, site, name and type, and the
         // rest of the call's arguments are collected into one Object[], so the first call through
         // any site lands in the invoker with its arguments boxed.
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception exception) {
         // The message puts the site name and type after a leading " : ", and the original
         // exception becomes the cause.
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
               .append(type.toString()).toString(), exception);
      }
   }

   // 解析目标后固定到调用点，并执行本次调用；最后一个参数是编码后的键
   private static Object invokeSite(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         // The key is always the last argument; asCollector boxed the primitive long, so it
         // arrives here as a Long.
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
         // Later calls through this site go straight to the resolved handle and skip resolution.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The first call is run here with the same argument array, key included; the handle
         // accepts the key because resolveHandle appended a dropped long parameter.
         return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // rethrow throws the Throwable unchanged, including checked ones, without wrapping it.
         throw rethrow(thrown);
      }
   }

   // 名称的首字符决定访问方式：字段读写或方法调用
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle;
         if (kind != '\u00c6' && kind != 'j' && kind != 'Z' && kind != '\u00c3') {
            method = resolveMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'E') {
               handle = lookup.findVirtual(declaringClass, memberName, methodType);
            } else if (kind == '\u00d9') {
               handle = lookup.findStatic(declaringClass, memberName, methodType);
            } else {
               // findSpecial binds without virtual dispatch and uses the declaring class as the
               // special caller, so it succeeds only when the lookup may act for that class.
               handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
            }
         } else {
            field = resolveField(key);
            Class declaringClass = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == '\u00c6') {
               handle = lookup.findGetter(declaringClass, memberName, fieldType);
            } else if (kind == 'j') {
               handle = lookup.findSetter(declaringClass, memberName, fieldType);
            } else if (kind == 'Z') {
               handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
            }
         }
         // Appends an ignored long as the last parameter so the handle matches the site; for a
         // site of type (int,long)String and a resolved (int)String handle, the result is
         // (int,long)String.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception exception) {
         StringBuilder builder = new StringBuilder();
         // The original exception survives only as text in the message, together with whichever
         // member had been found when resolution failed.
         builder.append(exception.getClass().getName()).append(" : ")
               .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
               .append(" : ").append(exception.toString());
         throw new RuntimeException(builder.toString());
      }
   }

    private static Class resolveClass(long key) {
      // decodeIndex runs first so names[slot] holds the decoded class name before forName needs
      // it.
      int slot = decodeIndex(key);
      Object cachedValue = cache[slot];

      Class resolved;
      try {
         // A String entry means the class is not loaded yet; once loaded, the Class replaces it
         // and later calls take the cast below.
         if (cachedValue instanceof String) {
            resolved = Class.forName(names[slot]);
            cache[slot] = resolved;
            return resolved;
         }
      } catch (Exception exception) {
         throw new RuntimeException(exception.toString());
      }

      // Slots preset with a Class skip forName; Class.forName cannot produce primitive types, so
      // slot 1 holds Integer.TYPE directly and any key for slot 1 returns int.class.
      resolved = (Class)cachedValue;
      return resolved;
   }

   /**
    * Checks the fields declared on owner first, then searches its interfaces depth-first in
    * declaration order; returns null when nothing matches name and exact type.
    */
   private static Field findField(Class owner, String fieldName, Class fieldType) {
      Field direct = findDeclaredField(owner, fieldName, fieldType);
      if (direct != null) {
         return direct;
      } else {
         Class[] interfaces = owner.getInterfaces();
         int count;
         Field fromInterface;
         if (interfaces != null) {
            for(count = 0; count < interfaces.length; ++count) {
               fromInterface = findField(interfaces[count], fieldName, fieldType);
               if (fromInterface != null) {
                  return fromInterface;
               }
            }
         }

         return null;
      }
   }

   // 规格串以 '\b' 分隔：所属类键、方法名、各参数类型键，最后为返回类型键
   private static Method resolveMethod(long key) {
      // Decoding happens here so names[slot] holds the spec; cache[slot] still holds a String
      // until a method is found.
      int slot = decodeIndex(key);
      Object cachedValue = cache[slot];
      if (cachedValue instanceof String) {
         String spec = names[slot];
         int cursor = spec.indexOf('\b');
         // Class keys are written as base-36 text and parsed back into longs before resolveClass
         // sees them.
         Class owner = resolveClass(Long.parseLong(spec.substring(0, cursor), 36));
         ++cursor;
         int nameEnd = spec.indexOf('\b', cursor);
         String methodName = spec.substring(cursor, nameEnd);
         int argEnd = nameEnd;
         int argCount = -1;

         // Counts the separators after the name, so every type key, the last one included, must
         // end in '\b'; for "A\bm\bB\bC\b" the name ends at index 3, separators are found at 5 and
         // 7, and argCount becomes 2.
         do {
            ++argCount;
            ++argEnd;
         } while((argEnd = spec.indexOf('\b', argEnd)) > -1);

         // The last key is the return type, so the parameter count is one less; in the example
         // above there is one parameter, B, and C is the return type.
         Class[] paramTypes = new Class[argCount - 1];
         Class returnType = null;
         cursor = nameEnd + 1;

         Method resolved;
         int i;
         for(i = 0; i < argCount; ++i) {
            argEnd = spec.indexOf('\b', cursor);
            returnType = resolveClass(Long.parseLong(spec.substring(cursor, argEnd), 36));
            // returnType takes each parsed type in turn, so after the loop it holds the last key's
            // class, the return type.
            if (i < paramTypes.length) {
               paramTypes[i] = returnType;
            }

            cursor = argEnd + 1;
         }

         Class scan;
         // First pass climbs the superclass chain and checks only declared methods, matching name,
         // return type and parameter types by identity, so no widening or boxing is applied.
         for(scan = owner; scan != null; scan = scan.getSuperclass()) {
            resolved = findDeclaredMethod(scan, methodName, returnType, paramTypes.length, paramTypes);
            if (resolved != null) {
               cache[slot] = resolved;
               return resolved;
            }

            // Climbing stops at java.lang.Object; when the chain ends in null first, as for an
            // interface owner, the class for a fixed key is resolved and the pass ends.
            if (scan.getName().equals("java.lang.Object")) {
               break;
            }

            if (null == scan.getSuperclass()) {
               resolveClass(255118544448305L);
               break;
            }
         }

         // Second pass searches the interfaces of owner and of each superclass depth-first, which
         // finds methods declared only on interfaces.
         scan = owner;
         while (true) {
            Class[] interfaces = scan.getInterfaces();
            if (interfaces != null) {
               for(i = 0; i < interfaces.length; ++i) {
                  resolved = findMethod(interfaces[i], methodName, returnType, paramTypes.length, paramTypes);
                  if (resolved != null) {
                     cache[slot] = resolved;
                     return resolved;
                  }
               }
            }

            if (scan.getName().equals("java.lang.Object")) {
               break;
            }

            // When an owner has no superclass the walk continues from the class for the fixed key;
            // the loop ends only at a class named java.lang.Object.
            if ((scan = scan.getSuperclass()) == null) {
               scan = resolveClass(255118544448305L);
            }
         }

         StringBuffer message = new StringBuffer();
         // Reports owner, return type, name and parameter list.
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

         for(argEnd = 0; argEnd < paramTypes.length; ++argEnd) {
            message.append(paramTypes[argEnd].getName());
            if (argEnd + 1 < paramTypes.length) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         // Any non-String entry is taken to be the Method stored by an earlier call.
         return (Method)cachedValue;
      }
   }

   /**
    * Like findField: declared methods of owner first, then its interfaces depth-first, and null
    * when none match.
    */
   private static Method findMethod(Class owner, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
      Method direct = findDeclaredMethod(owner, methodName, returnType, paramCount, paramTypes);
      if (direct != null) {
         return direct;
      } else {
         Class[] interfaces = owner.getInterfaces();
         int count;
         Method fromInterface;
         if (interfaces != null) {
            for(count = 0; count < interfaces.length; ++count) {
               fromInterface = findMethod(interfaces[count], methodName, returnType, paramCount, paramTypes);
               if (fromInterface != null) {
                  return fromInterface;
               }
            }
         }

         return null;
      }
   }

   public static void setIntBuffer(int[] values) {
      intBuffer = values;
   }

   // 规格串以 '\b' 分隔：所属类键、字段名、字段类型键
   private static Field resolveField(long key) {
      // The spec has no trailing separator here: the field type key is everything after the second
      // '\b', as in "A\bname\bB".
      int slot = decodeIndex(key);
      Object cachedValue = cache[slot];
      if (cachedValue instanceof String) {
         String spec = names[slot];
         int cursor = spec.indexOf('\b');
         Class owner = resolveClass(Long.parseLong(spec.substring(0, cursor), 36));
         ++cursor;
         int nameEnd = spec.indexOf('\b', cursor);
         String fieldName = spec.substring(cursor, nameEnd);
         cursor = nameEnd + 1;
         Class fieldType = resolveClass(Long.parseLong(spec.substring(cursor), 36));

         // At each level the declared fields are checked, then the interfaces, then the walk moves
         // to the superclass, so an interface field can win over a superclass field with the same
         // name and type.
         Class scan = owner;
         while (true) {
            Field resolved = findDeclaredField(scan, fieldName, fieldType);
            if (resolved != null) {
               cache[slot] = resolved;
               return resolved;
            }

            Class[] interfaces = scan.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field fromInterface = findField(interfaces[i], fieldName, fieldType);
                  if (fromInterface != null) {
                     cache[slot] = fromInterface;
                     return fromInterface;
                  }
               }
            }

            // java.lang.Object is checked before this test, so the error is thrown only after
            // Object's own fields and interfaces have been searched.
            if (scan.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(message.toString());
            }

            scan = scan.getSuperclass();
            // A null superclass, as for an interface owner, moves the walk to the class for the
            // fixed key.
            if (scan == null) {
               scan = resolveClass(255118544448305L);
            }
         }
      } else {
         return (Field)cachedValue;
      }
   }

   /**
    * Returns the first field in getDeclaredFields order whose name matches and whose type is the
    * identical Class.
    */
   private static Field findDeclaredField(Class owner, String fieldName, Class fieldType) {
      Field[] fields = owner.getDeclaredFields();

      for(int i = 0; i < fields.length; ++i) {
         Field current = fields[i];
         if (current.getName().equals(fieldName) && current.getType() == fieldType) {
            return current;
         }
      }

      return null;
   }

   /**
    * Returns the first declared method with the same name, identical return type and identical
    * parameter types in order.
    */
   private static Method findDeclaredMethod(Class owner, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for(int i = 0; i < methods.length; ++i) {
         Method current = methods[i];
         if (current.getName().equals(methodName) && current.getReturnType() == returnType) {
            Class[] currentParams = current.getParameterTypes();
            if (currentParams.length == paramCount) {
               int j = 0;
               while (true) {
                  if (j >= paramCount) {
                     return current;
                  }

                  if (currentParams[j] != paramTypes[j]) {
                     break;
                  }

                  ++j;
               }
            }
         }
      }

      return null;
   }

   // 按键取出表中下标，并在首次使用时就地解码对应的字符串
   private static int decodeIndex(long key) {
      // The slot index is the top 18 bits of the key; a key whose bits above bit 45 equal 1 names
      // slot 1.
      int index = (int)(key >>> 46);
      // A non-null names entry means the slot was decoded before, so decoding runs at most once
      // per slot.
      if (names[index] != null) {
         return index;
      } else {
         Object cachedValue = cache[index];
         // A non-String cache entry, such as the preset Class in slot 1, needs no spec, so nothing
         // is decoded.
         if (!(cachedValue instanceof String)) {
            return index;
         } else {
            int shift;
            // Bits 42 to 47 pick one of 64 shifts; every shift from 0 to 63 appears once in the
            // table.
            switch ((int)(key >>> 42 & 63L)) {
            case 0:
               shift = 18;
               break;
            case 1:
               shift = 3;
               break;
            case 2:
               shift = 33;
               break;
            case 3:
               shift = 29;
               break;
            case 4:
               shift = 12;
               break;
            case 5:
               shift = 48;
               break;
            case 6:
               shift = 54;
               break;
            case 7:
               shift = 49;
               break;
            case 8:
               shift = 63;
               break;
            case 9:
               shift = 37;
               break;
            case 10:
               shift = 57;
               break;
            case 11:
               shift = 53;
               break;
            case 12:
               shift = 7;
               break;
            case 13:
               shift = 17;
               break;
            case 14:
               shift = 35;
               break;
            case 15:
               shift = 36;
               break;
            case 16:
               shift = 38;
               break;
            case 17:
               shift = 45;
               break;
            case 18:
               shift = 30;
               break;
            case 19:
               shift = 24;
               break;
            case 20:
               shift = 23;
               break;
            case 21:
               shift = 61;
               break;
            case 22:
               shift = 20;
               break;
            case 23:
               shift = 51;
               break;
            case 24:
               shift = 11;
               break;
            case 25:
               shift = 43;
               break;
            case 26:
               shift = 39;
               break;
            case 27:
               shift = 62;
               break;
            case 28:
               shift = 2;
               break;
            case 29:
               shift = 34;
               break;
            case 30:
               shift = 26;
               break;
            case 31:
               shift = 40;
               break;
            case 32:
               shift = 46;
               break;
            case 33:
               shift = 59;
               break;
            case 34:
               shift = 41;
               break;
            case 35:
               shift = 16;
               break;
            case 36:
               shift = 55;
               break;
            case 37:
               shift = 32;
               break;
            case 38:
               shift = 52;
               break;
            case 39:
               shift = 25;
               break;
            case 40:
               shift = 10;
               break;
            case 41:
               shift = 22;
               break;
            case 42:
               shift = 56;
               break;
            case 43:
               shift = 47;
               break;
            case 44:
               shift = 60;
               break;
            case 45:
               shift = 0;
               break;
            case 46:
               shift = 5;
               break;
            case 47:
               shift = 58;
               break;
            case 48:
               shift = 6;
               break;
            case 49:
               shift = 8;
               break;
            case 50:
               shift = 42;
               break;
            case 51:
               shift = 19;
               break;
            case 52:
               shift = 4;
               break;
            case 53:
               shift = 27;
               break;
            case 54:
               shift = 31;
               break;
            case 55:
               shift = 1;
               break;
            case 56:
               shift = 28;
               break;
            case 57:
               shift = 21;
               break;
            case 58:
               shift = 9;
               break;
            case 59:
               shift = 50;
               break;
            case 60:
               shift = 14;
               break;
            case 61:
               shift = 44;
               break;
            case 62:
               shift = 15;
               break;
            default:
               shift = 13;
               break;
            }

            int[] offsets = new int[6];

            int k;
            for(k = 0; k < 6; ++k) {
               // Six 7-bit tokens are read from bits 35 to 41 down to bits 0 to 6, and each has
               // the shift subtracted modulo 128; a token of 5 with shift 18 gives 5 - 18 + 128 =
               // 115.
               int token = (int)(key >>> 7 * (5 - k) & 127L);
               int result = token - shift;
               if (result < 0) {
                  result += 128;
               }

               offsets[k] = result;
            }

            char[] buffer = ((String)cachedValue).toCharArray();

            // Characters are XORed with the six offsets in turn; the first zero offset ends the
            // loop, so if offsets[2] is 0 only the first two characters change.
            for(k = 0; k < buffer.length; ++k) {
               int offset = offsets[k % offsets.length];
               if (offset == 0) {
                  break;
               }

               buffer[k] ^= (char)offset;
            }

            // Only names is written; cache[index] keeps its String so the resolve methods still
            // see the slot as unresolved.
            names[index] = new String(buffer);
            return index;
         }
      }
   }

   public static int getIntBuffer()[] {
      return intBuffer;
   }

   private static void initTables() {
      // Slot 1 is preset in both tables, so decodeIndex returns early for it and resolveClass
      // hands back int.class without forName.
      cache[0] = "";
      cache[1] = Integer.TYPE;
      names[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * Declares a generic throwable type so a checked Throwable can be thrown without being
    * declared; the RuntimeException return type lets callers write throw in front.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static MethodHandle invokerHandle() {
      // Cell 0 holds a handle to a static method of this class with the invokerType shape, the
      // parameter list invokeSite takes; a reflective failure is converted by failure and stored,
      // so later calls rethrow the same error.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, MethodHandles.lookup().findStatic(AccountResult.class, "", invokerType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(0, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType invokerType() {
      // The order must match bootstrap, which binds the first four parameters and collects the
      // call's arguments into the final Object[].
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static String textSite0(int p0, long p1) {
      // Cell 1 links this site once through Linkage.site, which checks that the target type is
      // (int,long)String; that check lets invokeExact below use the exact types int, long and
      // String.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         // pass throws whatever the target threw unchanged.
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 2 caches the handle to a static method with the bootstrapType shape; all five text
      // sites share it.
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findStatic(AccountResult.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      // The same parameter list as bootstrap: lookup, site name and site type, returning a
      // CallSite.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType textSiteType() {
      // Every text site has this type: an int passed on to the target and a long key that the
      // resolved handle drops.
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String textSite1(int p0, long p1) {
      // Same as textSite0 but uses cell 3.
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String textSite2(int p0, long p1) {
      // Same as textSite0 but uses cell 4.
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String textSite3(int p0, long p1) {
      // Same as textSite0 but uses cell 5; fromJson reads its data member name through here.
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String textSite4(int p0, long p1) {
      // Same as textSite0 but uses cell 6; fromJson reads its error member name through here.
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // 每个调用点只链接一次，结果或链接错误缓存在对应的格子里
   private static final class Linkage {
      /**
       * Cell 0 holds the invoker handle, cell 2 the bootstrap handle, and cells 1 and 3 to 6 the
       * five text call sites.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored result, and returning the stored cell makes every
         // racing caller use that same winner.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown again on every call, and it is the same instance each time.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Checks what the JVM checks for an invokedynamic bootstrap: the result must be a CallSite
       * whose target type equals the requested type in arguments[2]; Errors pass through and other
       * throwables become BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires at least two bootstrap parameters with a Lookup first, then passes the result
       * through identity on the class in arguments[2], which casts it to that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective exception to the matching LinkageError: a LinkageError cause is reused
       * as is; otherwise it becomes IllegalAccessError, NoSuchMethodError or NoSuchFieldError,
       * with IncompatibleClassChangeError as the default.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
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
         // The cause is the exception's own cause when it has one, otherwise the exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as rethrow, used by the text sites.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
