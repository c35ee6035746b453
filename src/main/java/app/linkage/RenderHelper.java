/*
 * Draws a blurred rounded box and renders a view into a small offscreen framebuffer through LWJGL,
 * and links member access at runtime through reflection and method handles. renderWith calls
 * renderFrame, which saves GL state, renders into a new 32 by 32 RenderTarget stored in the
 * framebuffer field, then restores that state; drawBox reads that field, so it must run after a
 * frame has been rendered. For linking, decodeSlot maps a long key to a table slot and decodes
 * that slot's descriptor into names. resolveClass, resolveMethod and resolveField parse the
 * descriptor and cache the reflective result in resolved, and resolveHandle turns it into a
 * MethodHandle that invokeLinked installs on a MutableCallSite built by createCallSite.
 * CallSiteLinkage keeps the lazily built bootstrap handles and call site in three atomic cells.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Mixes instance rendering state (the framebuffer field) with static lookup tables shared by every
 * instance and every thread that links through them.
 */
class RenderHelper {
   /**
    * Per-slot state: a String while the slot is still encoded, replaced by the resolved Class,
    * Method or Field once a resolve call succeeds, after which later calls return the cached
    * object directly.
    */
   private static final Object[] resolved = new Object[5];
   /**
    * Reassigned to a fresh RenderTarget on every renderFrame call; drawBox dereferences it without
    * a null check, so calling drawBox before any frame has been rendered throws
    * NullPointerException.
    */
   RenderTarget framebuffer;
   /**
    * Decoded descriptor text per slot, parallel to resolved; an entry stays null until decodeSlot
    * fills it, and that null is how decodeSlot knows a slot still needs decoding.
    */
   private static final String[] names = new String[5];

   static {
      // The tables must be filled before any decodeSlot or resolve call, and the static
      // initializer guarantees that before any other code of this class runs.
      initTables();
   }

   /**
    * Looks only at fields declared directly on owner, not inherited ones, and needs both an equal
    * name and an identical type; the callers walk superclasses and interfaces themselves.
    */
   private static Field findField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();
      int count = fields.length;

      for(int i = 0; i < count; ++i) {
         Field field = fields[i];
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Resolves the method named by the slot's descriptor, caching the Method in resolved so that
    * parsing and searching happen once per slot.
    */
   private static Method resolveMethod(long descriptorKey) {
      int slot = decodeSlot(descriptorKey);
      Object result = resolved[slot];
      if (result instanceof String) {
         // descriptor layout: owner, name, parameter types..., return type; separated by '\b'
         String descriptor = names[slot];
         // Each type entry, including the last one, the return type, ends with a '\b', and each
         // entry is a base-36 long that resolveClass takes as a key.
         int sep = descriptor.indexOf(8);
         long owner = Long.parseLong(descriptor.substring(0, sep), 36);
         Class ownerClass = resolveClass(owner);
         int nameEnd = descriptor.indexOf(8, ++sep);
         String name = descriptor.substring(sep, nameEnd);
         int typeCount = -1;
         sep = nameEnd;

         // Counts the separators after the name. Tracing two parameters and a return type, the
         // loop runs four times and ends with typeCount 3, which makes paramCount 2.
         do {
            ++typeCount;
            sep++;
         } while((sep = descriptor.indexOf(8, sep)) > -1);

         int paramCount = typeCount - 1;
         Class[] params = new Class[paramCount];
         Class returnType = null;
         sep = nameEnd + 1;

         // Every parsed type passes through returnType, so after the loop it holds the last entry,
         // while only the first paramCount entries are copied into params.
         for(int i = 0; i < typeCount; ++i) {
            int end = descriptor.indexOf(8, sep);
            returnType = resolveClass(Long.parseLong(descriptor.substring(sep, end), 36));
            if (i < paramCount) {
               params[i] = returnType;
            }

            sep = end + 1;
         }

         Class cls = ownerClass;

         // The first pass searches the declared methods of the owner and each superclass up to
         // java.lang.Object, requiring an exact return and parameter type match.
         while(true) {
            Method m = findMethod(cls, name, returnType, paramCount, params);
            if (m != null) {
               resolved[slot] = m;
               return m;
            }

            if (cls.getName().equals("java.lang.Object")) {
               break;
            }

            if ((cls = cls.getSuperclass()) == null) {
               resolveClass(221588353118103L);
               break;
            }
         }

         // The second pass runs only when the class chain had no match, and it searches each
         // interface, including interfaces those interfaces extend, for every class in the chain.
         cls = ownerClass;

         while(true) {
            Class[] ifaces;
            if ((ifaces = cls.getInterfaces()) != null) {
               for(int i = 0; i < ifaces.length; ++i) {
                  Method m = findMethodInInterfaces(ifaces[i], name, returnType, paramCount, params);
                  if (m != null) {
                     resolved[slot] = m;
                     return m;
                  }
               }
            }

            if (cls.getName().equals("java.lang.Object")) {
               break;
            }

            if ((cls = cls.getSuperclass()) == null) {
               cls = resolveClass(221588353118103L);
            }
         }

         // When neither pass finds a method, the failure becomes an unchecked RuntimeException
         // whose message lists the owner, return type, name and parameter types; nothing is
         // cached, so a later call searches again.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         int i = 0;
         while(i < paramCount) {
            message.append(params[i].getName());
            if (++i < paramCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)result;
      }
   }

   /**
    * Returns its argument unchanged, so every catch block that calls it rethrows the very
    * exception it caught.
    */
   private static RenderException wrap(RenderException e) {
      return e;
   }

   /**
    * Draws a colored rounded blur rectangle through the stored framebuffer. It records four GL
    * enable flags first, changes only the ones the drawing needs, and puts back only those it
    * changed, so state the caller already had is left as it was.
    */
   void drawBox(float x, float y, int width, int height, Color color, float radius) {
      GL11.glEnable(2903);
      boolean tex = GL11.glIsEnabled(3553);
      boolean light = GL11.glIsEnabled(2896);
      boolean alpha = GL11.glIsEnabled(3008);
      boolean blend = GL11.glIsEnabled(3042);

      try {
         if (!tex) {
            GlState.enableTexture2D();
         }
      } catch (RenderException e) {
         throw wrap(e);
      }

      try {
         if (light) {
            GlState.disableLighting();
         }
      } catch (RenderException e) {
         throw wrap(e);
      }

      try {
         if (light) {
            GlState.disableLighting();
         }
      } catch (RenderException e) {
         throw wrap(e);
      }

      try {
         if (!alpha) {
            GlState.enableAlphaTest();
         }
      } catch (RenderException e) {
         throw wrap(e);
      }

      try {
         if (!blend) {
            GlState.enableBlend();
         }
      } catch (RenderException e) {
         throw wrap(e);
      }

      // The currently bound texture is saved before the framebuffer switches bindings, so the
      // caller's texture can be rebound afterwards.
      int texture = GL11.glGetInteger(32873);

      // The order matters: the framebuffer texture is synced before drawing and restored after it,
      // and only then is the saved texture bound again and texturing turned off if it was off on
      // entry.
      try {
         this.framebuffer.syncTextureBinding();
         GLColor.setColorIfChanged(color);
         RenderUtils.drawRoundedRectBlur(x, y, width, height, radius, 1.0F);
         this.framebuffer.restoreTexture();
         GlState.bindTexture(texture);
         if (!tex) {
            GlState.disableTexture2D();
         }
      } catch (RenderException e) {
         throw wrap(e);
      }

      // The restoring steps mirror the enabling steps above, each guarded by the flag recorded on
      // entry.
      try {
         if (light) {
            GlState.enableLighting();
         }
      } catch (RenderException e) {
         throw wrap(e);
      }

      try {
         if (!alpha) {
            GlState.disableAlphaTest();
         }
      } catch (RenderException e) {
         throw wrap(e);
      }

      try {
         if (!blend) {
            GlState.disableBlend();
         }
      } catch (RenderException e) {
         throw wrap(e);
      }
   }

   /**
    * Seeds the slot tables. A slot holding a String counts as unresolved, so slots 0, 2, 3 and 4
    * get resolved on first use.
    */
   private static void initTables() {
      Object[] table = resolved;
      String empty = "";
      table[0] = empty;
      table[1] = Integer.TYPE;
      names[1] = "java/lang/Integer";
      table[2] = empty;
      table[3] = empty;
      table[4] = empty;
   }

   /**
    * Linear search over owner's declared methods. The return type and each parameter type are
    * compared by identity, so a subtype or boxed type does not match. Returns null when nothing
    * matches.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = owner.getDeclaredMethods();
      int count = methods.length;

      for(int index = 0; index < count; ++index) {
         Method method = methods[index];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes = method.getParameterTypes();
            if (actualTypes.length == paramCount) {
               boolean match = true;

               for(int i = 0; i < paramCount; ++i) {
                  if (actualTypes[i] != paramTypes[i]) {
                     match = false;
                     break;
                  }
               }

               if (match) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * Loads the class named by the slot's decoded descriptor on first use and caches the Class in
    * resolved; on later calls the cached object is cast and returned.
    */
   private static Class resolveClass(long descriptorKey) {
      Class cls = null;
      int slot = decodeSlot(descriptorKey);
      Object result = resolved[slot];

      try {
         if (result instanceof String) {
            // Class.forName takes the decoded text as the class name, so the text must be in the
            // form Class.forName accepts.
            cls = Class.forName(names[slot]);
            resolved[slot] = cls;
            return cls;
         }
      } catch (Exception e) {
         // Any loading failure becomes a RuntimeException carrying only the original exception's
         // toString text.
         throw new RuntimeException(e.toString());
      }

      return (Class)result;
   }

   /**
    * Runs on the first call through a call site built by createCallSite. The last element of args
    * is the long descriptor key. It resolves the handle, retargets the site so later calls go
    * straight to the member, and completes this first call by spreading args into the handle.
    */
   private static Object invokeLinked(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         long descriptor = (Long)args[args.length + -1];
         MethodHandle handle = resolveHandle(lookup, site, name, type, descriptor);
         // explicitCastArguments adapts the resolved handle to the site's exact MethodType,
         // because setTarget rejects a target of any other type.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The spreader takes every element of args, including the trailing long, which the handle
         // accepts and drops.
         return (Object)handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable t) {
         // rethrow passes the Throwable on unwrapped, checked exceptions included, while the
         // method still compiles without a throws clause.
         throw rethrow(t);
      }
   }

   // Decrypts the descriptor of the slot encoded in the key once and caches it in names.
   private static int decodeSlot(long descriptorKey) {
      // The top 18 bits choose the slot, so the key must be built with a slot index that fits in
      // resolved and names.
      int slot = (int)(descriptorKey >>> 46);
      if (names[slot] != null) {
         return slot;
      } else {
         Object encoded = resolved[slot];
         if (encoded instanceof String) {
            int key;
            // Bits 42 to 47 pick a base offset from a fixed 64-entry table; the value 63 and
            // anything the mask cannot produce fall through to the default entry.
            switch ((int)(descriptorKey >>> 42 & 63L)) {
               case 0:
                  key = 2;
                  break;
               case 1:
                  key = 35;
                  break;
               case 2:
                  key = 41;
                  break;
               case 3:
                  key = 32;
                  break;
               case 4:
                  key = 11;
                  break;
               case 5:
                  key = 54;
                  break;
               case 6:
                  key = 49;
                  break;
               case 7:
                  key = 7;
                  break;
               case 8:
                  key = 27;
                  break;
               case 9:
                  key = 24;
                  break;
               case 10:
                  key = 51;
                  break;
               case 11:
                  key = 6;
                  break;
               case 12:
                  key = 50;
                  break;
               case 13:
                  key = 56;
                  break;
               case 14:
                  key = 42;
                  break;
               case 15:
                  key = 58;
                  break;
               case 16:
                  key = 0;
                  break;
               case 17:
                  key = 33;
                  break;
               case 18:
                  key = 20;
                  break;
               case 19:
                  key = 34;
                  break;
               case 20:
                  key = 43;
                  break;
               case 21:
                  key = 9;
                  break;
               case 22:
                  key = 28;
                  break;
               case 23:
                  key = 13;
                  break;
               case 24:
                  key = 19;
                  break;
               case 25:
                  key = 4;
                  break;
               case 26:
                  key = 55;
                  break;
               case 27:
                  key = 36;
                  break;
               case 28:
                  key = 39;
                  break;
               case 29:
                  key = 29;
                  break;
               case 30:
                  key = 10;
                  break;
               case 31:
                  key = 14;
                  break;
               case 32:
                  key = 25;
                  break;
               case 33:
                  key = 52;
                  break;
               case 34:
                  key = 63;
                  break;
               case 35:
                  key = 8;
                  break;
               case 36:
                  key = 60;
                  break;
               case 37:
                  key = 44;
                  break;
               case 38:
                  key = 40;
                  break;
               case 39:
                  key = 21;
                  break;
               case 40:
                  key = 17;
                  break;
               case 41:
                  key = 37;
                  break;
               case 42:
                  key = 5;
                  break;
               case 43:
                  key = 45;
                  break;
               case 44:
                  key = 57;
                  break;
               case 45:
                  key = 23;
                  break;
               case 46:
                  key = 16;
                  break;
               case 47:
                  key = 59;
                  break;
               case 48:
                  key = 62;
                  break;
               case 49:
                  key = 18;
                  break;
               case 50:
                  key = 30;
                  break;
               case 51:
                  key = 53;
                  break;
               case 52:
                  key = 31;
                  break;
               case 53:
                  key = 15;
                  break;
               case 54:
                  key = 22;
                  break;
               case 55:
                  key = 1;
                  break;
               case 56:
                  key = 12;
                  break;
               case 57:
                  key = 26;
                  break;
               case 58:
                  key = 38;
                  break;
               case 59:
                  key = 3;
                  break;
               case 60:
                  key = 61;
                  break;
               case 61:
                  key = 46;
                  break;
               case 62:
                  key = 47;
                  break;
               default:
                  key = 48;
            }

            int[] keys = new int[6];

            // Splits the low 42 bits into six 7-bit groups, from high to low, and subtracts the
            // offset modulo 128. For instance, a group of 5 with an offset of 9 gives 5 - 9 + 128
            // = 124.
            for(int i = 0; i < 6; ++i) {
               int term = (int)(descriptorKey >>> 7 * (5 - i) & 127L) - key;
               if (term < 0) {
                  term += 128;
               }

               keys[i] = term;
            }

            char[] chars = ((String)encoded).toCharArray();

            // XORs the characters with the six masks in turn. A mask of 0 stops decoding, leaving
            // the remaining characters unchanged.
            for(int i = 0; i < chars.length; ++i) {
               int mask = keys[i % keys.length];
               if (mask == 0) {
                  break;
               }

               chars[i] ^= mask;
            }

            // Storing the decoded text also marks the slot as decoded, so later calls for this
            // slot return at the first check.
            names[slot] = new String(chars);
         }

         return slot;
      }
   }

   /**
    * Builds a MutableCallSite whose first target collects all call arguments into an Object[] and
    * prepends lookup, site, name and type. This matches the five-parameter shape of
    * bootstrapType0, the same shape invokeLinked has, so the first call does the linking.
    */
   private static CallSite createCallSite(Lookup lookup, String invokedName, MethodType invokedType) {
      MutableCallSite callSite = new MutableCallSite(invokedType);

      try {
         MethodHandle handle = MethodHandles.insertArguments(bootstrapHandle0().asCollector(Object[].class, invokedType.parameterCount()), 0, lookup, callSite, invokedName, invokedType);
         callSite.setTarget(MethodHandles.explicitCastArguments(handle, invokedType));
         return callSite;
      } catch (Exception e) {
         // A failure while building the handle is wrapped with the invoked name and type added to
         // the message, keeping the original exception as its cause.
         throw new RuntimeException("" + " : " + invokedName + " : " + invokedType.toString(), e);
      }
   }

   /**
    * Renders a view into a fresh 32 by 32 offscreen target with an orthographic projection whose
    * height is 32, or 64 when the cached config value is 13. It saves the framebuffer binding,
    * texture, scissor flag and viewport first and restores them all at the end.
    */
   private void renderFrame(ViewFloats viewData) {
      int width = 32;
      int baseHeight = 32;

      int extraHeight;
      try {
         // With a cached value of 13, heightOffset becomes 32, so the projection bottom and
         // drawHeight are both 64; any other value keeps them at 32.
         extraHeight = Config3.getCachedValue() == 13 ? 32 : 0;
      } catch (RenderException e) {
         throw wrap(e);
      }

      int heightOffset = extraHeight;
      int prevFb = GL11.glGetInteger(36006);
      int prevTex = GL11.glGetInteger(32873);
      boolean scissor = GL11.glIsEnabled(3089);
      boolean tex = GL11.glIsEnabled(3553);

      try {
         if (scissor) {
            GL11.glDisable(3089);
         }
      } catch (RenderException e) {
         throw wrap(e);
      }

      try {
         if (!tex) {
            GlState.enableTexture2D();
         }
      } catch (RenderException e) {
         throw wrap(e);
      }

      // 64 bytes hold 16 ints, room for the four viewport values the query writes. The buffer must
      // be direct and in native order for LWJGL to accept it.
      ByteBuffer viewportBuf = ByteBuffer.allocateDirect(64);
      viewportBuf.order(ByteOrder.nativeOrder());
      IntBuffer viewport = viewportBuf.asIntBuffer();
      GlStack.getInteger(2978, viewport);
      GL11.glPushMatrix();
      // A new RenderTarget replaces the field on every call, so drawBox afterwards uses the target
      // from the latest frame.
      this.framebuffer = new RenderTarget(width, baseHeight, true);
      this.framebuffer.allocate(width, baseHeight);
      this.framebuffer.bindFramebuffer(true);
      GlState.resetState();
      GlState.enableBlend();
      GL11.glEnable(2929);
      GlState.enableBlend();
      GL11.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
      GL11.glClear(16384);
      GL11.glClear(256);
      GL11.glMatrixMode(5889);
      GL11.glPushMatrix();
      GL11.glLoadIdentity();
      // The projection maps x from 0 to 32 and y from 32 + heightOffset at the bottom to 0 at the
      // top, with a deep z range. The modelview translate of -2000 below keeps geometry inside
      // that z range.
      GL11.glOrtho(0.0, 32.0, (double)(32 + heightOffset), 0.0, -1000.0, 3000.0);
      GL11.glMatrixMode(5888);
      GL11.glPushMatrix();
      GL11.glLoadIdentity();
      GL11.glTranslatef(0.0F, 0.0F, -2000.0F);
      MatrixStack.begin();
      GlState.disableLighting();
      GL11.glEnable(32826);
      GL11.glPushMatrix();
      GlState.applyRenderState();
      // A default value from linkedString is used when viewData is null; otherwise the special
      // view gets an OptionHolder and every other view goes through the resolver.
      TextValue2 bind = TextValue2.of(linkedString(215, 291006507040127L));
      int drawWidth = 32;
      int drawHeight = 32 + heightOffset;

      try {
         if (viewData != null) {
            if (viewData.matches(Constants.SPECIAL_VIEW)) {
               bind = new OptionHolder(viewData).toTextValue();
            } else {
               bind = Settings.getResolver().forView(viewData).resolve(viewData);
            }
         }

         // prepare must run before render for the same value, and drawRect then covers the full
         // drawWidth by drawHeight area.
         Settings.getRenderer().prepare(bind);
         Settings.getRenderer().render(bind);
         GLColor.drawRect(0, 0, drawWidth, drawHeight, 32, 32 + heightOffset);
         // The pops below undo the four pushes above, each after selecting the matrix mode that
         // was current when it was pushed, so the caller's matrices come back before the viewport
         // and framebuffer are restored.
         GL11.glPopMatrix();
         GL11.glMatrixMode(5888);
         GL11.glPopMatrix();
         this.framebuffer.syncTextureBinding();
         GL11.glMatrixMode(5889);
         GL11.glPopMatrix();
         GL11.glMatrixMode(5888);
         MatrixStack.end();
         GL11.glDisable(32826);
         this.framebuffer.syncTextureBinding();
         this.framebuffer.bind();
         GL11.glPopMatrix();
         // The viewport, framebuffer binding, texture and scissor are put back in that order from
         // the values saved on entry.
         GL11.glViewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
         GL30.glBindFramebuffer(36160, prevFb);
         GlState.bindTexture(prevTex);
         if (scissor) {
            GL11.glEnable(3089);
         }
      } catch (RenderException e) {
         throw wrap(e);
      }

      try {
         if (!tex) {
            GlState.disableTexture2D();
         }

      } catch (RenderException e) {
         throw wrap(e);
      }
   }

   /**
    * Chooses the lookup by the first character of the call name. The chars 222, 198, 78 and 217
    * select an instance getter, instance setter, static getter and static setter. For methods, 251
    * selects findVirtual, 89 selects findStatic, and any other char selects findSpecial.
    */
   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long descriptor) {
      char kind = name.charAt(0);
      Field fieldHolder = null;
      Method methodHolder = null;

      try {
         Class cls;
         MethodHandle result;
         if (kind != 222 && kind != 198 && kind != 78 && kind != 217) {
            methodHolder = resolveMethod(descriptor);
            cls = methodHolder.getDeclaringClass();
            String methodName = methodHolder.getName();
            MethodType methodType = MethodType.methodType(methodHolder.getReturnType(), methodHolder.getParameterTypes());
            if (kind == 251) {
               result = lookup.findVirtual(cls, methodName, methodType);
            } else if (kind == 89) {
               result = lookup.findStatic(cls, methodName, methodType);
            } else {
               // findSpecial uses the declaring class itself as the special caller, so the lookup
               // must have private access to that class.
               result = lookup.findSpecial(cls, methodName, methodType, cls);
            }
         } else {
            fieldHolder = resolveField(descriptor);
            cls = fieldHolder.getDeclaringClass();
            String fieldName = fieldHolder.getName();
            Class fieldType = fieldHolder.getType();
            if (kind == 222) {
               result = lookup.findGetter(cls, fieldName, fieldType);
            } else if (kind == 198) {
               result = lookup.findSetter(cls, fieldName, fieldType);
            } else if (kind == 78) {
               result = lookup.findStaticGetter(cls, fieldName, fieldType);
            } else {
               result = lookup.findStaticSetter(cls, fieldName, fieldType);
            }
         }

         // A long parameter is appended at the end so the handle accepts the descriptor key that
         // every linked call site passes as its last argument.
         return MethodHandles.dropArguments(result, type.parameterCount() + -1, Long.TYPE);
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         // The message names whichever member had been resolved when the failure happened, or "
         // null " if it failed before either was found.
         sb.append(e.getClass().getName()).append(" : ").append(fieldHolder != null ? fieldHolder.toString() : (methodHolder != null ? methodHolder.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   /**
    * Resolves and caches the field named by the slot's descriptor. Unlike the method form, the
    * type entry runs to the end of the descriptor with no trailing '\b', because
    * substring(nameEnd) is parsed directly.
    */
   private static Field resolveField(long descriptorKey) {
      int slot = decodeSlot(descriptorKey);
      Object result = resolved[slot];
      if (result instanceof String) {
         // descriptor layout: owner, name, type; separated by '\b'
         String descriptor = names[slot];
         int sep = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, sep), 36));
         int nameEnd = descriptor.indexOf(8, ++sep);
         String name = descriptor.substring(sep, nameEnd);
         nameEnd++;
         Class type = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));

         Class cls = owner;

         // At each level it checks the class's own fields, then its interfaces recursively, then
         // moves to the superclass. java.lang.Object itself is checked before the not-found error
         // is thrown.
         while(true) {
            Field field = findField(cls, name, type);
            if (field != null) {
               resolved[slot] = field;
               return field;
            }

            Class[] ifaces = cls.getInterfaces();
            if (ifaces != null) {
               for(int i = 0; i < ifaces.length; ++i) {
                  Field f = findFieldInInterfaces(ifaces[i], name, type);
                  if (f != null) {
                     resolved[slot] = f;
                     return f;
                  }
               }
            }

            if (cls.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            cls = cls.getSuperclass();
            // A null superclass, as for an interface, makes the walk continue from the class
            // resolved from a fixed key.
            if (cls == null) {
               cls = resolveClass(221588353118103L);
            }
         }
      } else {
         return (Field)result;
      }
   }

   /**
    * The only shown entry point into renderFrame from outside the instance.
    */
   static void renderWith(RenderHelper instance, ViewFloats viewData) {
      instance.renderFrame(viewData);
   }

   /**
    * Depth-first search: owner's own declared methods come first, then each extended interface in
    * declaration order, and the first match wins.
    */
   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method m = findMethod(owner, name, returnType, paramCount, paramTypes);
      if (m != null) {
         return m;
      } else {
         Class[] ifaces;
         if ((ifaces = owner.getInterfaces()) != null) {
            for(int i = 0; i < ifaces.length; ++i) {
               m = findMethodInInterfaces(ifaces[i], name, returnType, paramCount, paramTypes);
               if (m != null) {
                  return m;
               }
            }
         }

         return null;
      }
   }

   /**
    * Same depth-first order as the method search, applied to fields.
    */
   private static Field findFieldInInterfaces(Class owner, String name, Class type) {
      Field f = findField(owner, name, type);
      if (f != null) {
         return f;
      } else {
         Class[] ifaces;
         if ((ifaces = owner.getInterfaces()) != null) {
            for(int i = 0; i < ifaces.length; ++i) {
               f = findFieldInInterfaces(ifaces[i], name, type);
               if (f != null) {
                  return f;
               }
            }
         }

         return null;
      }
   }

   /**
    * The cast to T is erased, so t is thrown as it is. The RuntimeException return type only lets
    * callers write throw rethrow(t); the method never returns.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t;
   }

   /**
    * Looks up, once, a static method of this class with the type from bootstrapType0. It caches
    * the handle, or the LinkageError from the lookup, in cell 0, so a failed lookup throws the
    * same error on every later call.
    */
   private static MethodHandle bootstrapHandle0() {
      CallSiteLinkage state = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
      if (state == null) {
         try {
            Lookup lookup = MethodHandles.lookup();
            Class owner = RenderHelper.class;
            state = CallSiteLinkage.keep(0, lookup.findStatic(owner, "", bootstrapType0()), null);
         } catch (ReflectiveOperationException e) {
            LinkageError directError = CallSiteLinkage.failure(e);
            state = CallSiteLinkage.keep(0, null, directError);
         } catch (LinkageError e) {
            state = CallSiteLinkage.keep(0, null, e);
         }
      }

      return (MethodHandle)state.get();
   }

   private static MethodType bootstrapType0() {
      Class[] cls = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, cls);
   }

   /**
    * Builds, once, a call site through bootstrapHandle1, cached in cell 1, and calls its target
    * with index and key to get a String. invokeExact requires the target type to be exactly (int,
    * long)String, which createSite checks.
    */
   private static String linkedString(int index, long key) {
      int keeper = 1;
      CallSiteLinkage state = (CallSiteLinkage)CallSiteLinkage.cells.get(keeper);
      if (state == null) {
         try {
            Lookup lookup = MethodHandles.lookup();
            CallSite link = (CallSite)CallSiteLinkage.createSite(bootstrapHandle1(), lookup, "", linkedType());
            state = CallSiteLinkage.keep(keeper, link, null);
         } catch (LinkageError e) {
            state = CallSiteLinkage.keep(keeper, null, e);
         }
      }

      try {
         MethodHandle handle = ((CallSite)state.get()).getTarget();
         return (String)handle.invokeExact(index, key);
      } catch (Throwable t) {
         // Any Throwable from the target, checked ones included, passes through unwrapped.
         throw CallSiteLinkage.passThrough(t);
      }
   }

   /**
    * Same lazy pattern as bootstrapHandle0, but it finds a static method of type (Lookup, String,
    * MethodType)CallSite and caches it in cell 2.
    */
   private static MethodHandle bootstrapHandle1() {
      CallSiteLinkage state = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
      if (state == null) {
         try {
            Lookup lookup = MethodHandles.lookup();
            Class owner = RenderHelper.class;
            state = CallSiteLinkage.keep(2, lookup.findStatic(owner, "", bootstrapType1()), null);
         } catch (ReflectiveOperationException e) {
            LinkageError directError = CallSiteLinkage.failure(e);
            state = CallSiteLinkage.keep(2, null, directError);
         } catch (LinkageError e) {
            state = CallSiteLinkage.keep(2, null, e);
         }
      }

      return (MethodHandle)state.get();
   }

   private static MethodType bootstrapType1() {
      Class[] cls = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, cls);
   }

   private static MethodType linkedType() {
      Class[] cls = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, cls);
   }

   /**
    * Holds either a value or a LinkageError for one lazily linked item. Cell 0 is the call-site
    * bootstrap handle, cell 1 the string call site and cell 2 the string bootstrap handle.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets only the first writer store a cell. Racing threads discard their own
       * result and all return the stored one, which may be a failure.
       */
      static CallSiteLinkage keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
         return (CallSiteLinkage)cells.get(index);
      }

      /**
       * A stored error is rethrown on every access instead of the lookup being retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs a bootstrap handle and checks that it produced a CallSite whose target type equals
       * args[2], the requested MethodType. Errors pass through unchanged and every other Throwable
       * becomes a BootstrapMethodError.
       */
      static Object createSite(MethodHandle bootstrap, Object... args) {
         try {
            Object callSite = bootstrap.invokeWithArguments(args);
            if (!(callSite instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return callSite;
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      static Object createConstant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               Object value = bootstrap.invokeWithArguments(args);
               return MethodHandles.identity((Class)args[2]).invoke(value);
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * Converts a reflective lookup failure into the matching LinkageError. A LinkageError cause
       * is returned as it is. Otherwise access, missing-method and missing-field failures map to
       * their Error types, with IncompatibleClassChangeError for any other failure.
       */
      static LinkageError failure(ReflectiveOperationException cause) {
         if (cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         } else {
            Object result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
               result = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
               result = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
               result = new NoSuchFieldError(cause.getMessage());
            }

            ((LinkageError)result).initCause(cause.getCause() != null ? cause.getCause() : cause);
            return (LinkageError)result;
         }
      }

      /**
       * Same erased-cast rethrow as rethrow above, used by linkedString.
       */
      static <T extends Throwable> RuntimeException passThrough(Throwable throwable) throws T {
         throw (T)throwable;
      }
   }
}
