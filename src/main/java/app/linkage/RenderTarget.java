/*
 * Manages an OpenGL off-screen render target: a framebuffer object with a color texture and an
 * optional depth renderbuffer, with helpers that save and restore the previously bound texture and
 * framebuffer around each operation. The constructor sets a transparent white clear color and
 * calls resize, which allocates the GL objects, clears them and checks framebuffer status. A
 * static linkage layer sits alongside: bootstrap creates mutable call sites that, on their first
 * call, use a trailing long key to resolve a Method or Field through decodeIndex and a reflective
 * hierarchy search, then replace their own target with a direct handle. Resolved entries are
 * cached in the cache and names slot arrays, and LinkCell lazily holds handles, call sites or
 * lasting linkage errors.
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
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class RenderTarget {
   /**
    * Framebuffer that was bound before the last bindFramebuffer call that found a different one
    * bound; bind() rebinds it. Stays -1 until then.
    */
   int prevFramebuffer = -1;
   /**
    * Parallel to names, one entry per key slot: each entry holds either an encoded descriptor
    * String or, once resolved, the Class, Method or Field it names. The resolvers replace the
    * String in place, so later lookups return the cached object directly.
    */
   private static final Object[] cache = new Object[5];
   /**
    * Decides whether allocate creates and attaches a depth renderbuffer and whether clear also
    * clears depth.
    */
   public boolean hasDepth;
   /**
    * RGBA components that clear() uses; the constructor sets 1, 1, 1, 0.
    */
   public float[] clearColor;
   public int width;
   public int depthBuffer;
   /**
    * Last value passed to setFilter, applied to both minification and magnification.
    */
   public int filter;
   /**
    * When true, syncTextureBinding skips querying the current binding and restoreTexture does
    * nothing, so this target's texture stays bound after an operation.
    */
   public static boolean skipState;
   final boolean enabled = true;
   /**
    * Texture bound before the last syncTextureBinding call that saw a different one;
    * restoreTexture rebinds it.
    */
   int prevTexture = -1;
   /**
    * GL object names; they stay -1 until allocate generates them, and depthBuffer is generated
    * only when hasDepth is set.
    */
   public int framebuffer;
   /**
    * Decoded descriptor text for each slot, filled lazily by decodeIndex; a non-null entry means
    * the slot needs no further decoding.
    */
   private static final String[] names = new String[5];
   public int height;
   /**
    * Set equal to width and height in allocate; used as the texture and depth storage size.
    */
   public int texHeight;
   public int texture;
   public int texWidth;
   /**
    * Returns the first field declared directly on owner whose name matches and whose type is the
    * identical Class, or null. Superclasses and interfaces are searched by the callers.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for(int index = 0; index < fields.length; ++index) {
         Field field = fields[index];
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   public RenderTarget(int width, int height, boolean hasDepth) {
      this.hasDepth = hasDepth;
      this.framebuffer = -1;
      this.texture = -1;
      this.depthBuffer = -1;
      // The default clear color is white with alpha 0, so a fresh target clears to fully
      // transparent.
      this.clearColor = new float[4];
      this.clearColor[0] = 1.0f;
      this.clearColor[1] = 1.0f;
      this.clearColor[2] = 1.0f;
      this.clearColor[3] = 0.0f;
      // resize issues GL calls, so the constructor needs a current GL context.
      this.resize(width, height);
   }

   /**
    * Looks for the method among those declared on owner, then searches depth-first through its
    * interfaces and their super-interfaces, returning the first match. Superclasses are not
    * visited here.
    */
   private static Method findMethodRecursive(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               Method inherited = findMethodRecursive(interfaces[index], name, returnType, parameterCount, parameterTypes);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * Seeds the slot tables at class initialization. Slot 1 holds int's primitive class and already
    * has a name, so decodeIndex skips it; the other slots start as String entries that are decoded
    * on first use.
    */
   private static void initNames() {
      Object[] entries = cache;
      entries[0] = "";
      entries[1] = Integer.TYPE;
      names[1] = "java/lang/Integer";
      entries[2] = "";
      entries[3] = "";
      entries[4] = "";
   }

   /**
    * Binds this target's texture, but first saves any different 2D texture that is currently bound
    * (GL_TEXTURE_BINDING_2D, 32873) in prevTexture so restoreTexture can put it back. When the
    * current binding is already ours, prevTexture keeps its earlier value, so repeated calls don't
    * lose the original texture.
    */
   public void syncTextureBinding() {
      if (!skipState) {
         int boundTexture = GL11.glGetInteger(32873);

         try {
            if (boundTexture != this.texture) {
               this.prevTexture = boundTexture;
            }
         } catch (HookException exception) {
            throw unwrap(exception);
         }
      }

      // The bind happens even when skipState is set; only the save step is skipped.
      GlState.bindTexture(this.texture);
   }

   // Decodes the cache slot named by the key once and returns the slot index.
   private static int decodeIndex(long key) {
      // The top 18 bits pick the slot, and the key must give a value below 5, the length of cache
      // and names.
      int slot = (int)(key >>> 46);
      if (names[slot] != null) {
         return slot;
      } else {
         Object entry = cache[slot];
         // An entry that is no longer a String has already been resolved, so there is nothing to
         // decode.
         if (!(entry instanceof String)) {
            return slot;
         } else {
            int offset;
            // Bits 42 through 47 select an offset from this table; the default branch covers the
            // value 63.
            switch((int)(key >>> 42 & 63L)) {
            case 0:
               offset = 31;
               break;
            case 1:
               offset = 3;
               break;
            case 2:
               offset = 54;
               break;
            case 3:
               offset = 58;
               break;
            case 4:
               offset = 30;
               break;
            case 5:
               offset = 57;
               break;
            case 6:
               offset = 32;
               break;
            case 7:
               offset = 49;
               break;
            case 8:
               offset = 37;
               break;
            case 9:
               offset = 27;
               break;
            case 10:
               offset = 60;
               break;
            case 11:
               offset = 23;
               break;
            case 12:
               offset = 59;
               break;
            case 13:
               offset = 34;
               break;
            case 14:
               offset = 63;
               break;
            case 15:
               offset = 29;
               break;
            case 16:
               offset = 55;
               break;
            case 17:
               offset = 9;
               break;
            case 18:
               offset = 7;
               break;
            case 19:
               offset = 33;
               break;
            case 20:
               offset = 35;
               break;
            case 21:
               offset = 14;
               break;
            case 22:
               offset = 20;
               break;
            case 23:
               offset = 41;
               break;
            case 24:
               offset = 24;
               break;
            case 25:
               offset = 16;
               break;
            case 26:
               offset = 2;
               break;
            case 27:
               offset = 42;
               break;
            case 28:
               offset = 1;
               break;
            case 29:
               offset = 38;
               break;
            case 30:
               offset = 21;
               break;
            case 31:
               offset = 0;
               break;
            case 32:
               offset = 28;
               break;
            case 33:
               offset = 15;
               break;
            case 34:
               offset = 26;
               break;
            case 35:
               offset = 17;
               break;
            case 36:
               offset = 4;
               break;
            case 37:
               offset = 61;
               break;
            case 38:
               offset = 8;
               break;
            case 39:
               offset = 50;
               break;
            case 40:
               offset = 39;
               break;
            case 41:
               offset = 13;
               break;
            case 42:
               offset = 51;
               break;
            case 43:
               offset = 36;
               break;
            case 44:
               offset = 43;
               break;
            case 45:
               offset = 62;
               break;
            case 46:
               offset = 10;
               break;
            case 47:
               offset = 18;
               break;
            case 48:
               offset = 40;
               break;
            case 49:
               offset = 22;
               break;
            case 50:
               offset = 48;
               break;
            case 51:
               offset = 45;
               break;
            case 52:
               offset = 11;
               break;
            case 53:
               offset = 12;
               break;
            case 54:
               offset = 56;
               break;
            case 55:
               offset = 25;
               break;
            case 56:
               offset = 46;
               break;
            case 57:
               offset = 52;
               break;
            case 58:
               offset = 47;
               break;
            case 59:
               offset = 6;
               break;
            case 60:
               offset = 19;
               break;
            case 61:
               offset = 53;
               break;
            case 62:
               offset = 5;
               break;
            default:
               offset = 44;
            }

            // The low 42 bits hold six 7-bit groups, most significant first. Each group minus the
            // offset, wrapped into 0..127, becomes one key part; for example, a group of 5 with an
            // offset of 20 gives 5 - 20 + 128 = 113.
            byte keyLength = 6;
            int[] keyParts = new int[keyLength];

            for(int index = 0; index < keyLength; ++index) {
               int part = (int)(key >>> 7 * (5 - index) & 127L) - offset;
               if (part < 0) {
                  part += 128;
               }

               keyParts[index] = part;
            }

            char[] chars = ((String)entry).toCharArray();

            // Characters are XORed with the key parts in turn, cycling every six characters; a
            // zero part ends the loop and leaves the remaining characters unchanged.
            for(int index = 0; index < chars.length; ++index) {
               int part = keyParts[index % keyParts.length];
               if (part == 0) {
                  break;
               }

               chars[index] = (char)(chars[index] ^ part);
            }

            // Storing the result marks the slot as decoded for all later calls.
            names[slot] = new String(chars);
            return slot;
         }
      }
   }

   /**
    * Sets both filters on GL_TEXTURE_2D to the given value and clamps S and T wrapping to the edge
    * (33071, GL_CLAMP_TO_EDGE). The texture is bound first because glTexParameter acts on the
    * bound texture, and the previous texture is restored afterwards.
    */
   public void setFilter(int filter) {
      this.filter = filter;
      this.syncTextureBinding();
      GL11.glTexParameterf(3553, 10241, (float)filter);
      GL11.glTexParameterf(3553, 10240, (float)filter);
      GL11.glTexParameteri(3553, 10242, 33071);
      GL11.glTexParameteri(3553, 10243, 33071);
      this.restoreTexture();
   }

   /**
    * Records the size, creates the framebuffer, the texture and the optional depth renderbuffer,
    * and joins them together. The renderbuffer binding (GL_RENDERBUFFER_BINDING, 36007) is read
    * first and put back at the end because the depth setup rebinds it.
    */
   public void allocate(int width, int height) {
      this.width = width;
      this.height = height;
      this.texWidth = width;
      this.texHeight = height;
      int boundRenderbuffer = GL11.glGetInteger(36007);

      try {
         this.framebuffer = GL30.glGenFramebuffers();
         this.texture = GL11.glGenTextures();
         if (this.hasDepth) {
            this.depthBuffer = GL30.glGenRenderbuffers();
         }
      } catch (HookException exception) {
         throw unwrap(exception);
      }

      try {
         // 9728 is GL_NEAREST. setFilter ends by restoring the previous texture, so this texture
         // is bound again on the next line before its storage is allocated.
         this.setFilter(9728);
         this.syncTextureBinding();
         // Allocates RGBA8 storage of texWidth by texHeight with no initial data; the contents
         // stay undefined until clear runs below.
         GL11.glTexImage2D(3553, 0, 32856, this.texWidth, this.texHeight, 0, 6408, 5121, (ByteBuffer)null);
         // Attachment calls act on the currently bound framebuffer, so this one is bound first.
         // The viewport is left alone here because clear sets it.
         this.bindFramebuffer(false);
         GL30.glFramebufferTexture2D(36160, 36064, 3553, this.texture, 0);
         if (this.hasDepth) {
            GL30.glBindRenderbuffer(36161, this.depthBuffer);
            // Depth storage is 24-bit and matches the color texture's size; it is attached as the
            // depth attachment.
            GL30.glRenderbufferStorage(36161, 33190, this.texWidth, this.texHeight);
            GL30.glFramebufferRenderbuffer(36160, 36096, 36161, this.depthBuffer);
         }
      } catch (HookException exception) {
         throw unwrap(exception);
      }

      // clear binds with the viewport, clears, then calls bind; the bind on the next line again
      // rebinds the framebuffer saved by bindFramebuffer.
      this.clear();
      this.bind();
      this.restoreTexture();
      GL30.glBindRenderbuffer(36161, boundRenderbuffer);
   }

   /**
    * Bootstrap for a dynamic call site. The site's first target is linkCallSite with lookup, site,
    * name and type already bound, and all call arguments collected into one Object[];
    * explicitCastArguments then fits that Object-returning handle to the site's exact type. Any
    * failure is rethrown with the name and type in the message.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      MethodHandle handle;
      try {
         handle = linkCallSiteHandle();
         handle = handle.asCollector(Object[].class, type.parameterCount());
         handle = MethodHandles.insertArguments(handle, 0, lookup, site, name, type);
         handle = MethodHandles.explicitCastArguments(handle, type);
         site.setTarget(handle);
         return site;
      } catch (Exception exception) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
      }
   }

   /**
    * Resolves a key to a Method and caches it in the key's slot. The decoded descriptor consists
    * of parts separated by char code 8: the owner class key in base 36, the method name, then one
    * base-36 class key for each parameter and finally one for the return type, each followed by a
    * separator.
    */
   private static Method resolveMethod(long key) {
      int slot = decodeIndex(key);
      Object cached = cache[slot];
      if (!(cached instanceof String)) {
         return (Method)cached;
      } else {
         String descriptor = names[slot];
         int separator = descriptor.indexOf(8);
         long ownerKey = Long.parseLong(descriptor.substring(0, separator), Character.MAX_RADIX);
         Class owner = resolveClass(ownerKey);
         int start = separator + 1;
         int nameEnd = descriptor.indexOf(8, start);
         String methodName = descriptor.substring(start, nameEnd);

         // Counts the separators after the name. For owner, name, then types p and r each followed
         // by a separator, three passes give a typeCount of 2 and a parameterCount of 1. The
         // descriptor must list at least one type, or parameterCount becomes negative.
         int typeCount = -1;
         int position = nameEnd;
         do {
            ++typeCount;
            ++position;
         } while((position = descriptor.indexOf(8, position)) > -1);

         int parameterCount = typeCount - 1;
         Class[] parameterTypes = new Class[parameterCount];
         Class returnType = null;

         // The last listed type is the return type; the ones before it are the parameters.
         start = nameEnd + 1;
         for(int index = 0; index < typeCount; ++index) {
            int end = descriptor.indexOf(8, start);
            long typeKey = Long.parseLong(descriptor.substring(start, end), Character.MAX_RADIX);
            returnType = resolveClass(typeKey);
            if (index < parameterCount) {
               parameterTypes[index] = returnType;
            }

            start = end + 1;
         }

         // The first pass walks the superclass chain up to Object and checks only declared
         // methods, so a class's own declaration wins over an inherited one.
         Class current = owner;

         Method found;
         while(true) {
            found = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
            if (found != null) {
               cache[slot] = found;
               return found;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            // A null superclass (for an interface or primitive owner) ends the first pass after
            // resolving the class for a fixed key.
            if ((current = current.getSuperclass()) == null) {
               resolveClass(238139903685585L);
               break;
            }
         }

         // The second pass searches, recursively, the interfaces of each class on the chain. Where
         // the chain yields null, it continues from the class resolved for the same fixed key.
         current = owner;

         while(true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int index = 0; index < interfaces.length; ++index) {
                  found = findMethodRecursive(interfaces[index], methodName, returnType, parameterCount, parameterTypes);
                  if (found != null) {
                     cache[slot] = found;
                     return found;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(238139903685585L);
            }
         }

         // When nothing matches, the message lists owner, return type, name and parameter types,
         // for example "NoSuchMethodException in Foo int run(long, int)".
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

         for(int index = 0; index < parameterTypes.length; ++index) {
            message.append(parameterTypes[index].getName());
            if (index + 1 < parameterTypes.length) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Depth testing (2929, GL_DEPTH_TEST) is switched on while the target is allocated. It is
    * switched off afterwards only if it was off before, so the caller's depth-test state is left
    * unchanged.
    */
   public void resize(int width, int height) {
      boolean depthTestEnabled = GL11.glIsEnabled(2929);

      try {
         GlState.enableDepthTest();
         this.allocate(width, height);
         this.checkStatus();
         if (!depthTestEnabled) {
            GlState.disableDepthTest();
         }

      } catch (HookException exception) {
         throw unwrap(exception);
      }
   }

   /**
    * Runs on a site's first call. The last argument is the long key, which is resolved to a direct
    * handle that becomes the site's new target, so later calls skip this step. The current call
    * then completes by spreading the collected arguments, key included, into that handle; anything
    * thrown passes up unchanged through sneakyThrow.
    */
   private static Object linkCallSite(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, name, type, (Long)arguments[arguments.length - 1]);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         MethodHandle spreader = handle.asSpreader(Object[].class, arguments.length);
         return spreader.invoke(arguments);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Matches by name, by identical return type and by identical parameter types in order, and
    * returns the first such method in getDeclaredMethods order, or null.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for(int index = 0; index < methods.length; ++index) {
         Method method = methods[index];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declaredTypes = method.getParameterTypes();
            if (declaredTypes.length == parameterCount) {
               int matched;
               // The loop has an empty body: matched counts the leading parameter types that are
               // equal, and it reaches parameterCount only when all of them agree.
               for(matched = 0; matched < parameterCount && declaredTypes[matched] == parameterTypes[matched]; ++matched) {
               }

               if (matched == parameterCount) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * Returns its argument unchanged; callers throw the result.
    */
   private static HookException unwrap(HookException exception) {
      return exception;
   }

   /**
    * Works like resolveMethod but for a field: the descriptor holds the owner key, the field name
    * and one type key, and the type runs to the end of the string instead of ending in a
    * separator.
    */
   private static Field resolveField(long key) {
      int slot = decodeIndex(key);
      Object cached = cache[slot];
      if (!(cached instanceof String)) {
         return (Field)cached;
      } else {
         String descriptor = names[slot];
         int separator = descriptor.indexOf(8);
         long ownerKey = Long.parseLong(descriptor.substring(0, separator), Character.MAX_RADIX);
         Class owner = resolveClass(ownerKey);
         int start = separator + 1;
         int nameEnd = descriptor.indexOf(8, start);
         String fieldName = descriptor.substring(start, nameEnd);
         start = nameEnd + 1;
         long typeKey = Long.parseLong(descriptor.substring(start), Character.MAX_RADIX);
         Class fieldType = resolveClass(typeKey);
         Class current = owner;

         // Each class on the superclass chain is checked for a declared field, then for fields on
         // its interfaces, recursively. Reaching Object without a match throws with the owner,
         // type and name.
         while(true) {
            Field found;
            while((found = findDeclaredField(current, fieldName, fieldType)) == null) {
               Class[] interfaces = current.getInterfaces();
               if (interfaces != null) {
                  for(int index = 0; index < interfaces.length; ++index) {
                     found = findFieldRecursive(interfaces[index], fieldName, fieldType);
                     if (found != null) {
                        break;
                     }
                  }
               }

               if (found != null) {
                  break;
               }

               if (current.getName().equals("java.lang.Object")) {
                  StringBuffer message = new StringBuffer();
                  message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                  throw new RuntimeException(message.toString());
               }

               current = current.getSuperclass();
               if (current == null) {
                  // After a null superclass, the walk continues from the class resolved for a
                  // fixed key.
                  current = resolveClass(238139903685585L);
               }
            }

            // Caching the Field means later calls for this slot return it directly.
            cache[slot] = found;
            return found;
         }
      }
   }

   /**
    * Rebinds the framebuffer saved in prevFramebuffer, which ends a bindFramebuffer section.
    * Before bindFramebuffer has saved any framebuffer, the value is -1.
    */
   public void bind() {
      GL30.glBindFramebuffer(36160, this.prevFramebuffer);
   }

   /**
    * Queries the completeness of whatever framebuffer is currently bound to GL_FRAMEBUFFER. Any
    * result other than GL_FRAMEBUFFER_COMPLETE (36053) is logged with the status code appended;
    * nothing is thrown.
    */
   public void checkStatus() {
      int status = GL30.glCheckFramebufferStatus(36160);

      try {
         if (status != 36053) {
            StringBuffer message = new StringBuffer();
            // The message prefix comes from decodeString.
            message.append(decodeString(6021, 333304302480416L)).append(status);
            AppController.log(message.toString());
         }

      } catch (HookException exception) {
         throw unwrap(exception);
      }
   }

   /**
    * Does for fields what findMethodRecursive does for methods: checks owner first, then its
    * super-interfaces depth-first.
    */
   private static Field findFieldRecursive(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               Field inherited = findFieldRecursive(interfaces[index], name, type);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * Binds this framebuffer to GL_FRAMEBUFFER. It first saves the currently bound framebuffer
    * (GL_FRAMEBUFFER_BINDING, 36006) unless that is already this one, so a nested call doesn't
    * overwrite the restore target with this framebuffer. With setViewport, the viewport is set to
    * width by height.
    */
   public void bindFramebuffer(boolean setViewport) {
      int boundFramebuffer = GL11.glGetInteger(36006);

      try {
         if (boundFramebuffer != this.framebuffer) {
            this.prevFramebuffer = boundFramebuffer;
         }
      } catch (HookException exception) {
         throw unwrap(exception);
      }

      try {
         GL30.glBindFramebuffer(36160, this.framebuffer);
         if (setViewport) {
            GL11.glViewport(0, 0, this.width, this.height);
         }

      } catch (HookException exception) {
         throw unwrap(exception);
      }
   }

   /**
    * Pairs with syncTextureBinding. prevTexture stays -1 until a different texture has been seen
    * bound.
    */
   public void restoreTexture() {
      try {
         if (!skipState) {
            GlState.bindTexture(this.prevTexture);
         }

      } catch (HookException exception) {
         throw unwrap(exception);
      }
   }

   /**
    * Binds with the viewport, saves the current clear color (GL_COLOR_CLEAR_VALUE, 3106), clears
    * using clearColor, then puts the old clear color back and restores the previous framebuffer.
    * The buffer holds 16 floats, but only the first four are read.
    */
   public void clear() {
      this.bindFramebuffer(true);
      FloatBuffer previousColor = BufferUtils.createFloatBuffer(16);
      GlStack.getFloat(3106, previousColor);
      GL11.glClearColor(this.clearColor[0], this.clearColor[1], this.clearColor[2], this.clearColor[3]);
      // 16384 is the color buffer bit. With depth, 256 is added to give 16640, and depth is
      // cleared to 1.0, the far plane.
      int mask = 16384;
      if (this.hasDepth) {
         GL11.glClearDepth(1.0);
         mask |= 256;
      }

      GL11.glClear(mask);
      GL11.glClearColor(previousColor.get(0), previousColor.get(1), previousColor.get(2), previousColor.get(3));
      this.bind();
   }

   /**
    * Resolves a key to a Class: on first use it loads the decoded name with Class.forName and
    * caches the result. A loading failure becomes a RuntimeException that carries only the
    * original exception's text.
    */
   private static Class resolveClass(long key) {
      Object unused = null;
      int slot = decodeIndex(key);
      Object cached = cache[slot];

      try {
         if (cached instanceof String) {
            Class loaded = Class.forName(names[slot]);
            cache[slot] = loaded;
            return loaded;
         }
      } catch (Exception exception) {
         throw new RuntimeException(exception.toString());
      }

      Class resolved = (Class)cached;
      return resolved;
   }

   /**
    * The first character of the call site name picks the handle kind. For fields, 'T' gives a
    * getter, 'x' a setter, 'o' a static getter and '$' a static setter. For methods, 's' gives a
    * virtual handle, one other code a static one, and anything else a special handle with the
    * declaring class as caller. All lookups go through the caller's lookup, so its access rules
    * apply.
    */
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Object unused = null;
      Method method = null;
      Field field = null;

      MethodHandle handle;
      try {
         if (kind != 'T' && kind != 'x' && kind != 'o' && kind != '$') {
            method = resolveMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 's') {
               handle = lookup.findVirtual(declaringClass, methodName, methodType);
            } else if (kind == 227) {
               handle = lookup.findStatic(declaringClass, methodName, methodType);
            } else {
               handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
            }
         } else {
            field = resolveField(key);
            Class declaringClass = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'T') {
               handle = lookup.findGetter(declaringClass, fieldName, fieldType);
            } else if (kind == 'x') {
               handle = lookup.findSetter(declaringClass, fieldName, fieldType);
            } else if (kind == 'o') {
               handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
            }
         }

         // The site passes the key as a trailing long that the target doesn't take, so
         // dropArguments adds an ignored long at the end. For a site of type (Object, int, long),
         // a handle of (Object, int) becomes (Object, int, long).
         handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception exception) {
         StringBuilder message = new StringBuilder();
         // The message names the field if one was resolved, otherwise the method, otherwise " null
         // ".
         message.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
         throw new RuntimeException(message.toString());
      }

      return handle;
   }

   /**
    * The unchecked cast to T lets a checked Throwable escape without a throws clause. It never
    * returns, so callers write throw sneakyThrow(...).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      // Fills the slot tables before any resolver can run.
      initNames();
      skipState = false;
   }

   /**
    * Builds once, and keeps in cell 0, the handle to this class's static method that has
    * linkCallSiteType's signature. A lookup failure is stored as a LinkageError, which
    * LinkCell.get rethrows on every later call.
    */
   private static MethodHandle linkCallSiteHandle() {
      int cell = 0;
      LinkCell linked = (LinkCell)LinkCell.cells.get(cell);
      if (linked == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodHandle handle = lookup.findStatic(RenderTarget.class, "", linkCallSiteType());
            linked = LinkCell.keep(cell, handle, (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(cell, (MethodHandle)null, error);
         } catch (ReflectiveOperationException error) {
            linked = LinkCell.keep(cell, (MethodHandle)null, LinkCell.failure(error));
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches linkCallSite's parameters: lookup, site, name, type and the collected arguments, with
    * an Object result.
    */
   private static MethodType linkCallSiteType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Gets a String for an (int, long) pair through a call site that is built once and kept in cell
    * 1, using the bootstrap handle kept in cell 2. Anything the target throws passes up unchanged
    * through LinkCell.pass.
    */
   private static String decodeString(int index, long key) {
      int cell = 1;
      LinkCell linked = (LinkCell)LinkCell.cells.get(cell);
      if (linked == null) {
         try {
            MethodHandle bootstrap = decodeStringBootstrap();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            Object site = LinkCell.site(bootstrap, lookup, "", decodeStringType());
            linked = LinkCell.keep(cell, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(cell, (Object)null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   /**
    * Finds once, and keeps in cell 2, a handle to a static method of this class with the bootstrap
    * shape (Lookup, String, MethodType) returning CallSite; failures are cached the same way as in
    * cell 0.
    */
   private static MethodHandle decodeStringBootstrap() {
      int cell = 2;
      LinkCell linked = (LinkCell)LinkCell.cells.get(cell);
      if (linked == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodHandle handle = lookup.findStatic(RenderTarget.class, "", decodeStringBootstrapType());
            linked = LinkCell.keep(cell, handle, (LinkageError)null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(cell, (MethodHandle)null, error);
         } catch (ReflectiveOperationException error) {
            linked = LinkCell.keep(cell, (MethodHandle)null, LinkCell.failure(error));
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType decodeStringBootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * LinkCell.site rejects a call site whose target type differs from this one.
    */
   private static MethodType decodeStringType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Holds one lazily computed result for each cell index: either a value or the LinkageError
    * raised while computing it.
    */
   private static final class LinkCell {
      final Object value;
      final LinkageError error;
      /**
       * Three cells: 0 for the link handle, 1 for the string call site and 2 for that site's
       * bootstrap.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(3);

      LinkCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet from null means only the first stored LinkCell stays. A thread that loses
       * the race gets the winner's cell, so all callers see the same value or the same error.
       */
      static LinkCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (Object)null, new LinkCell(value, error));
         return (LinkCell)cells.get(cell);
      }

      /**
       * A stored error is rethrown every time, so a failed link fails the same way on each call
       * instead of being retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls a bootstrap with (lookup, name, type) and accepts only a CallSite whose target type
       * equals the requested type in arguments[2]. Errors pass through unchanged, and other
       * throwables are wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments((Object[])arguments);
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
       * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
       * parameters. Its result goes through an identity handle for the class in arguments[2],
       * which checks or converts it to that class. Errors pass through unchanged, and other
       * throwables become BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         Object result;
         try {
            MethodType bootstrapType = bootstrap.type();
            if (bootstrapType.parameterCount() < 2 || bootstrapType.parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
            Object made = bootstrap.invokeWithArguments((Object[])arguments);
            result = identity.invoke(made);
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return result;
      }

      /**
       * Turns a reflective failure into the matching LinkageError. A cause that is already a
       * LinkageError is returned as it is. Otherwise IllegalAccessException, NoSuchMethodException
       * and NoSuchFieldException map to their Error counterparts, and anything else maps to
       * IncompatibleClassChangeError, with the cause set to the original cause or to the exception
       * itself.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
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

            ((Throwable)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }

      /**
       * Uses the same unchecked-throw cast as sneakyThrow; callers write throw pass(...).
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
