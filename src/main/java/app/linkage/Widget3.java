/*
 * Shows a queue of title and text pairs through getType(), one per canToggle call. On each tick it
 * frames the Bounds from createPainter with a dotted border and places the Backdrop module beside
 * that frame, with a dark triangle pointing at it. enqueue and canToggle share queue and
 * pendingCount, which together produce the status line's position and total. put and onEnable
 * share listeners and items: components get listeners attached, then detached and forgotten. The
 * static half decodes keyed entries in cache and names into classes, fields and methods, turns
 * them into method handles for mutable call sites, and lazily links string-producing call sites
 * whose outcome is stored once per slot.
 */
package app.linkage;

import app.Bounds;
import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Subclasses supply createPainter. Every setter returns this so calls can be chained. The per-tick
 * drawing runs only when isEnabled() reports true.
 */
public abstract class Widget3
   extends Feature {
   /**
    * Total count for the current run, including the entry already showing. enqueue pre-increments
    * it, so two enqueues lift it to 3 while the queue holds 2. canToggle then shows 3 - 2 + 1...
    * more exactly, after each poll it shows pendingCount minus the remaining size: 2 of 3, then 3
    * of 3.
    */
   private int pendingCount = 1;
   /**
    * Chooses the side of the frame where drawArrow puts the node and triangle. It starts at TOP.
    */
   private Edge mode = Edge.TOP;
   /**
    * Set only by the constructor and read only through isFlipped.
    */
   private boolean flipped;
   /**
    * Backs isEnabled9 and setEnabled. It is separate from the isEnabled() override below, which
    * onTick consults and which does not read this field.
    */
   private boolean isEnabled;
   /**
    * Records the listener that put attached to each component, so onEnable can hand the same
    * object back to removeListener. One entry per component: a second put for the same component
    * replaces the recorded listener, although both stay added to the component.
    */
   private HashMap<Component2, PointListener> listeners = new HashMap();
   /**
    * The list onEnable walks when detaching listeners. put only writes to the map, never to this
    * list, so only components placed here through getItems() are detached.
    */
   private final List<Component2> items = new ArrayList();
   /**
    * FIFO of pending title/text pairs, filled by enqueue and drained one entry per canToggle call.
    */
   private Queue<KeyValue> queue = new ArrayDeque();

   public Widget3(Owner owner, boolean flipped) {
      super(owner);
      this.flipped = flipped;
   }

   public abstract Bounds createPainter();

   public boolean isFlipped() {
      return this.flipped;
   }

   public Edge getMode() {
      return this.mode;
   }

   public boolean isEnabled9() {
      return this.isEnabled;
   }

   /**
    * Returns the live list rather than a copy, so additions by the caller are what onEnable later
    * iterates.
    */
   public List<Component2> getItems() {
      return this.items;
   }

   /**
    * Returns true only when nothing is queued. Otherwise it moves the oldest entry into
    * getType()'s title and text, refreshes the status, and returns false. After two enqueues, the
    * first two calls return false and the third returns true.
    */
   @Override
   public boolean canToggle() {
      if(this.queue.isEmpty()) {
         return true;
      } else {
         KeyValue entry = (KeyValue)this.queue.poll();
         this.getType().setTitle(entry.key);
         this.getType().setText(entry.value);
         // Position is pendingCount minus what is still queued, computed after the poll. With
         // pendingCount 3 and one entry left, this reads 2 of 3.
         this.getType().getStatus().setText(stringSite0(9545, 324474515586132L) + (this.pendingCount - this.queue.size()) + stringSite1(9546, 324474515586132L) + this.pendingCount + stringSite2(9547, 324474515586132L));
         return false;
      }
   }

   /**
    * Adds to the tail, so entries appear in the order they were enqueued.
    */
   public Widget3 enqueue(String title, String text) {
      this.queue.add(new KeyValue(title, text));
      // The increment happens inside the expression before the text is built, so the status
      // already shows the new total.
      this.getType().getStatus().setText(stringSite3(9543, 324474515586132L) + ++this.pendingCount + stringSite4(9544, 324474515586132L));
      return this;
   }

   /**
    * Detaches every listened component and resets both collections. Calling it again with nothing
    * added in between does nothing beyond the first log line.
    */
   @Override
   public void onEnable() {
      AppController.log(stringSite5(9550, 324474515586132L));

      for(Component2 item : this.items) {
         AppController.log(stringSite6(9551, 324474515586132L) + item + stringSite7(9552, 324474515586132L) + this.listeners.get(item));
         // Looks the listener up by component. A component added to items without a matching put
         // passes whatever the map holds for it, which is null.
         item.removeListener((PointListener)this.listeners.get(item));
      }

      // Clearing happens after the loop because clearing items inside the for-each would make the
      // iterator throw ConcurrentModificationException on its next step.
      this.items.clear();
      this.listeners.clear();
   }

   public Widget3 setEnabled(boolean value) {
      this.isEnabled = value;
      return this;
   }

   public Widget3 setMode(Edge mode) {
      this.mode = mode;
      return this;
   }

   /**
    * Attaches module to the component first and then records it. Without the record, onEnable
    * would have no reference to pass to removeListener.
    */
   public void put(Component2 item, PointListener module) {
      AppController.log((((new StringBuilder((String)stringSite8(9548, 324474515586132L))).append(item)).append(stringSite9(9549, 324474515586132L))).append(module).toString());
      item.addListener(module);
      this.listeners.put(item, module);
   }

   /**
    * This override is what onTick checks, so drawing depends on a subclass returning true here.
    */
   @Override
   public boolean isEnabled() {
      return false;
   }

   /**
    * When nonzero, it replaces the painter's height each tick. Zero means leave the height as
    * createPainter gave it, so an explicit height of 0 cannot be forced.
    */
   private double offset = 0.0D;
   public Widget3 setOffset(double value) {
      this.offset = value;
      return this;
   }

   /**
    * When nonzero, it replaces the painter's width each tick, with the same zero-means-unset rule.
    */
   private double margin = 0.0D;
   public Widget3 setMargin(double value) {
      this.margin = value;
      return this;
   }

   @Override
   public void onTick() {
      // The module is fetched before the enabled check. It becomes the node that drawArrow moves.
      Backdrop instance = (Backdrop)ModuleManager2.getModule(Backdrop.class);
      if(!this.isEnabled()) {
         return;
      }

      // A fresh Bounds is requested every tick, and the width and height overrides apply only to
      // that instance.
      Bounds painter = this.createPainter();
      if(this.margin != 0) {
         painter.setWidth(this.margin);
      }

      if(this.offset != 0) {
         painter.setHeight(this.offset);
      }

      // The border reaches 2 px above and to the left of the box. For a box at (100, 50) sized 80
      // by 20, the rectangle is (98, 48) sized 83 by 24. Its colour is the background brightened
      // twice.
      RenderUtils.drawDottedBorder(painter.getX() - 2, painter.getY() - 2, painter.getWidth() + 3, painter.getHeight() + 4, ModuleManager2.instance.getBackgroundColor().brighter().brighter());
      this.drawArrow(instance, painter.getX(), painter.getY(), painter.getWidth(), painter.getHeight(), this.getMode());
   }

   /**
    * Moves node next to the box on the given edge and draws an 18-by-8 (vertical edges) or 8-by-10
    * (side edges) triangle between them. The two if blocks are independent, and each handles a
    * pair of edges.
    */
   public void drawArrow(DragNode node, double x, double y, double width, double height, Edge edge) {
      if(edge == Edge.TOP || edge == Edge.BOTTOM) {
         double size = 8.0D;
         double arrowWidth = 18.0D;
         double centerX = x + width / 2.0D;
         double baseY;
         double arrowDirection;
         double borderSize;
         if(edge == Edge.TOP) {
            // TOP trace with x 100, width 80, y 50 and node height 30: centerX 140 and baseY 18.
            // The node top goes to 10, so its bottom sits at 40. tipY is 48, so the triangle has
            // its base at 40 from 131 to 149 and its tip at 48, 2 px above the box.
            baseY = y - node.getHeight() - 2.0D;
            arrowDirection = -size;
            borderSize = node.getHeight();
         } else {
            // BOTTOM with y 50 and height 20: baseY is 72, the node top is 80 and the tip is 72.
            // The triangle's base at 80 meets the node's top edge.
            baseY = y + height + 2.0D;
            arrowDirection = size;
            borderSize = 0.0D;
         }

         node.setX(centerX - node.getWidth() / 2.0D);
         node.setY(baseY + arrowDirection);
         double tipY = baseY + borderSize;
         RenderUtils.drawTriangle(centerX - arrowWidth / 2.0D, tipY + arrowDirection, centerX, tipY, centerX + arrowWidth / 2.0D, tipY + arrowDirection, new Color(26, 25, 26));
      }

      if(edge == Edge.LEFT || edge == Edge.RIGHT) {
         double arrowHeight = 10.0D;
         double borderSize = 8.0D;
         // Vertical centre of the box. Both the triangle and the node are centred on it.
         double halfHeight = y + height / 2.0D;
         double nodeOffset;
         double tipX;
         if(edge == Edge.LEFT) {
            // LEFT with x 100 and node width 60: nodeOffset is -71, so the node spans 29 to 89.
            // tipX is 88, giving a triangle with its base at 88 and its point at 96, 4 px short of
            // the box.
            nodeOffset = -node.getWidth() - borderSize - 3.0D;
            tipX = x - borderSize - 4.0D;
            RenderUtils.drawTriangle(tipX + borderSize, halfHeight, tipX, halfHeight - arrowHeight / 2.0D, tipX, halfHeight + arrowHeight / 2.0D, new Color(26, 25, 26));
         } else {
            // RIGHT with x 100 and width 80: nodeOffset is 91, so the node's left edge and the
            // triangle's base are both at 191. The point lands at 183, 3 px right of the box edge
            // at 180.
            nodeOffset = width + borderSize + 3.0D;
            tipX = x + nodeOffset;
            RenderUtils.drawTriangle(tipX - borderSize, halfHeight, tipX, halfHeight - arrowHeight / 2.0D, tipX, halfHeight + arrowHeight / 2.0D, new Color(26, 25, 26));
         }

         node.setX(x + nodeOffset);
         node.setY(halfHeight - node.getHeight() / 2.0D);
      }

   }

   // Holds a lazily linked value, or the error raised while linking it.
   private static final class CallSiteCell {
      /**
       * Set when linking succeeded. It then holds either a CallSite or a MethodHandle, depending
       * on the slot.
       */
      final Object value;
      /**
       * Set instead of value when linking failed. get rethrows it.
       */
      final LinkageError error;
      /**
       * Twelve slots, each used by exactly one accessor: slot 1 holds stringBootstrap's handle and
       * slot 9 holds mutableBootstrap's handle. Slots 0, 2 to 8, 10 and 11 hold stringSite0
       * through stringSite9 in that order.
       */
      static final AtomicReferenceArray<Widget3.CallSiteCell> cells = new AtomicReferenceArray<>(12);

      CallSiteCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet from null lets only the first writer store its cell. Threads racing to link
       * the same slot therefore all get back that one stored cell, and a later failure cannot
       * replace an earlier success.
       */
      static Widget3.CallSiteCell keep(int cell, Object value, LinkageError error) {
         Widget3.CallSiteCell created = new Widget3.CallSiteCell(value, error);
         cells.compareAndSet(cell, null, created);
         return cells.get(cell);
      }

      /**
       * A stored failure is rethrown on every call, so a slot that failed to link is never
       * retried.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls bootstrap with lookup, name and expected type in that order. The result must be a
       * CallSite whose target type equals arguments[2]. The ClassCastException and
       * WrongMethodTypeException thrown for a mismatch are not Errors, so the second catch wraps
       * them in BootstrapMethodError.
       */
      static Object makeSite(MethodHandle bootstrap, Object ... arguments) {
         Object made;
         try {
            made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return made;
      }

      static Object constantOf(MethodHandle bootstrap, Object ... arguments) {
         try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Converts a reflective failure into the matching LinkageError. An existing LinkageError
       * cause is returned as is. Otherwise the error class follows the exception type, with
       * IncompatibleClassChangeError as the fallback. The three type tests are disjoint, so at
       * most one replaces the default. A NoSuchMethodException without a cause becomes a
       * NoSuchMethodError caused by that exception.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         }

         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if(thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
         }

         if(thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
         }

         if(thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
         }

         // The new error was built with only a message, so its cause is still unset and initCause
         // can be called once here.
         error.initCause(thrown.getCause() != null?thrown.getCause():thrown);
         return error;
      }

      /**
       * The cast to a type parameter is erased, so any Throwable, checked or not, leaves unchanged
       * without a throws clause at the call site. The return type lets callers write throw
       * passThrough(...) so the compiler treats the branch as ending.
       */
      static <T extends Throwable> RuntimeException passThrough(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }

   /**
    * Each of the five slots holds either an entry string still to be resolved or the Class, Field
    * or Method it resolved to. The resolvers replace the string after the first lookup.
    */
   private static final Object[] cache = new Object[5];
   /**
    * Decoded text per slot. A non-null value tells decodeIndex the slot was already decoded.
    */
   private static final String[] names = new String[5];

   // Decodes the cached entry for the given key on first use and returns its slot.
   private static int decodeIndex(long key) {
      // Bits 46 and up pick the slot, so any key used must keep that value below 5.
      int index = (int)(key >>> 46);
      if(names[index] != null) {
         return index;
      } else {
         Object cached = cache[index];
         // A slot that already holds a resolved object has nothing to decode.
         if(!(cached instanceof String)) {
            return index;
         } else {
            // The six bits starting at bit 42 pick a seed from the table below. Selector 63 has no
            // case and keeps 21.
            short seed = 21;
            switch((int)(key >>> 42 & 63L)) {
               case 0:
                  seed = 22;
                  break;
               case 1:
                  seed = 63;
                  break;
               case 2:
                  seed = 49;
                  break;
               case 3:
                  seed = 52;
                  break;
               case 4:
                  seed = 6;
                  break;
               case 5:
                  seed = 24;
                  break;
               case 6:
                  seed = 58;
                  break;
               case 7:
                  seed = 19;
                  break;
               case 8:
                  seed = 34;
                  break;
               case 9:
                  seed = 45;
                  break;
               case 10:
                  seed = 9;
                  break;
               case 11:
                  seed = 18;
                  break;
               case 12:
                  seed = 55;
                  break;
               case 13:
                  seed = 35;
                  break;
               case 14:
                  seed = 14;
                  break;
               case 15:
                  seed = 5;
                  break;
               case 16:
                  seed = 8;
                  break;
               case 17:
                  seed = 10;
                  break;
               case 18:
                  seed = 11;
                  break;
               case 19:
                  seed = 54;
                  break;
               case 20:
                  seed = 31;
                  break;
               case 21:
                  seed = 51;
                  break;
               case 22:
                  seed = 15;
                  break;
               case 23:
                  seed = 41;
                  break;
               case 24:
                  seed = 7;
                  break;
               case 25:
                  seed = 17;
                  break;
               case 26:
                  seed = 42;
                  break;
               case 27:
                  seed = 39;
                  break;
               case 28:
                  seed = 46;
                  break;
               case 29:
                  seed = 30;
                  break;
               case 30:
                  seed = 43;
                  break;
               case 31:
                  seed = 56;
                  break;
               case 32:
                  seed = 60;
                  break;
               case 33:
                  seed = 57;
                  break;
               case 34:
                  seed = 1;
                  break;
               case 35:
                  seed = 4;
                  break;
               case 36:
                  seed = 33;
                  break;
               case 37:
                  seed = 48;
                  break;
               case 38:
                  seed = 27;
                  break;
               case 39:
                  seed = 61;
                  break;
               case 40:
                  seed = 53;
                  break;
               case 41:
                  seed = 3;
                  break;
               case 42:
                  seed = 25;
                  break;
               case 43:
                  seed = 26;
                  break;
               case 44:
                  seed = 13;
                  break;
               case 45:
                  seed = 29;
                  break;
               case 46:
                  seed = 44;
                  break;
               case 47:
                  seed = 47;
                  break;
               case 48:
                  seed = 0;
                  break;
               case 49:
                  seed = 38;
                  break;
               case 50:
                  seed = 20;
                  break;
               case 51:
                  seed = 36;
                  break;
               case 52:
                  seed = 59;
                  break;
               case 53:
                  seed = 50;
                  break;
               case 54:
                  seed = 28;
                  break;
               case 55:
                  seed = 16;
                  break;
               case 56:
                  seed = 2;
                  break;
               case 57:
                  seed = 62;
                  break;
               case 58:
                  seed = 23;
                  break;
               case 59:
                  seed = 12;
                  break;
               case 60:
                  seed = 37;
                  break;
               case 61:
                  seed = 40;
                  break;
               case 62:
                  seed = 32;
            }

            int[] mask = new int[6];

            for(int i = 0; i < 6; ++i) {
               // Takes the six 7-bit groups from bit 35 down to bit 0 and subtracts the seed,
               // wrapping into 0 to 127. A group of 10 with seed 21 gives -11, which becomes 117.
               mask[i] = (int)(key >>> 7 * (5 - i) & 127L) - seed;
               if(mask[i] < 0) {
                  mask[i] += 128;
               }
            }

            char[] chars = ((String)cached).toCharArray();

            for(int i = 0; i < chars.length; ++i) {
               // The six masks repeat cyclically over the characters.
               int bits = mask[i % mask.length];
               // A zero mask stops decoding, leaving that character and all after it unchanged.
               if(bits == 0) {
                  break;
               }

               chars[i] ^= bits;
            }

            // Decoding happens once per slot. Later calls return early through the names check.
            names[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * Searches the class's declared fields, then each interface depth-first, returning the first
    * match or null. Superclasses are not searched here; resolveField walks them.
    */
   private static Field findField(Class owner, String name, Class type) {
      Field found = findDeclaredField(owner, name, type);
      if(found != null) {
         return found;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               found = findField(interfaces[i], name, type);
               if(found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * The first call loads the class by its decoded name and stores the Class in the slot, so later
    * calls return it directly. A loading failure surfaces as a RuntimeException carrying only the
    * exception's text.
    */
   private static Class resolveClass(long key) {
      int index = decodeIndex(key);
      Object cached = cache[index];

      try {
         if(cached instanceof String) {
            Class resolved = Class.forName(names[index]);
            cache[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   /**
    * Matches name, return type and every parameter type by identity. The labelled continue moves
    * to the next candidate at the first differing parameter. The first match in getDeclaredMethods
    * order is returned, or null.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = owner.getDeclaredMethods();
      int methodCount = methods.length;

      label50:
      for(int i = 0; i < methodCount; ++i) {
         Method method = methods[i];
         if(method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameterTypes = method.getParameterTypes();
            if(parameterTypes.length == paramCount) {
               for(int j = 0; j < paramCount; ++j) {
                  if(parameterTypes[j] != paramTypes[j]) {
                     continue label50;
                  }
               }

               return method;
            }
         }
      }

      return null;
   }

   /**
    * Same search as findField but for methods: own declarations first, then each interface
    * recursively.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method found = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
      if(found != null) {
         return found;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               found = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
               if(found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   // The entry holds the owner class key, the field name and the type key, separated by '\b'.
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object cached = cache[index];
      if(cached instanceof String) {
         String entry = names[index];
         int nameStart = entry.indexOf('\b');
         // Keys are written in base 36. An owner part of "1z" parses to 1 × 36 + 35 = 71.
         long ownerKey = Long.parseLong(entry.substring(0, nameStart), 36);
         Class owner = resolveClass(ownerKey);
         nameStart = nameStart + 1;
         int nameEnd = entry.indexOf('\b', nameStart);
         String name = entry.substring(nameStart, nameEnd);
         nameEnd = nameEnd + 1;
         long typeKey = Long.parseLong(entry.substring(nameEnd), 36);
         Class type = resolveClass(typeKey);
         Class current = owner;

         // Walks from the owner up its superclass chain. At each class it checks declared fields
         // first, then that class's interfaces. The resolved Field replaces the slot's entry.
         while(true) {
            Field found = findDeclaredField(current, name, type);
            if(found != null) {
               cache[index] = found;
               return found;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  found = findField(interfaces[i], name, type);
                  if(found != null) {
                     cache[index] = found;
                     return found;
                  }
               }
            }

            // This check comes after Object itself has been searched, so Object's fields are still
            // considered before failing.
            if(current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // When a class has no superclass, the walk continues from the class resolved for the
            // fixed key.
            if(current == null) {
               current = resolveClass(281318517978890L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   // The entry holds the owner class key, the method name, then the parameter type keys and
   // finally the return type key, each followed by '\b'.
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object cached = cache[index];
      if(cached instanceof String) {
         String entry = names[index];
         int nameStart = entry.indexOf('\b');
         long ownerKey = Long.parseLong(entry.substring(0, nameStart), 36);
         Class owner = resolveClass(ownerKey);
         nameStart = nameStart + 1;
         int nameEnd = entry.indexOf('\b', nameStart);
         String name = entry.substring(nameStart, nameEnd);
         int typeCount = -1;
         int cursor = nameEnd;

         // Counts the separators after the name. An entry ending "name\bA\bB\bR\b" gives typeCount
         // 3, so two parameter types plus a return type. The trailing separator is required for
         // the last key to be counted.
         do {
            ++typeCount;
            ++cursor;
         } while((cursor = entry.indexOf('\b', cursor)) > -1);

         // All keys but the last are parameters. The loop below leaves the last resolved class in
         // returnType.
         int paramCount = typeCount - 1;
         Class[] paramTypes = new Class[paramCount];
         Class returnType = null;
         int typeStart = nameEnd + 1;

         for(int i = 0; i < typeCount; ++i) {
            int typeEnd = entry.indexOf('\b', typeStart);
            long typeKey = Long.parseLong(entry.substring(typeStart, typeEnd), 36);
            returnType = resolveClass(typeKey);
            if(i < paramCount) {
               paramTypes[i] = returnType;
            }

            typeStart = typeEnd + 1;
         }

         Class current = owner;

         // First pass: declared methods along the superclass chain only. A class's own method is
         // therefore found before any interface method with the same signature.
         while(true) {
            Method found = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
            if(found != null) {
               cache[index] = found;
               return found;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            if((current = current.getSuperclass()) == null) {
               resolveClass(281318517978890L);
               break;
            }
         }

         Class searched = owner;

         // Second pass: the interfaces of each class in the chain, searched recursively through
         // findMethod.
         while(true) {
            Class[] interfaces;
            if((interfaces = searched.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method found = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                  if(found != null) {
                     cache[index] = found;
                     return found;
                  }
               }
            }

            if(searched.getName().equals("java.lang.Object")) {
               break;
            }

            if((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(281318517978890L);
            }
         }

         // Reached only when both passes found nothing. The message lists owner, return type, name
         // and parameter types.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         for(int i = 0; i < paramCount; ++i) {
            message.append(paramTypes[i].getName());
            if(i + 1 < paramCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   /**
    * The field's type must be the identical Class, so a field declared with a subtype or supertype
    * is not matched.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();
      int fieldCount = fields.length;

      for(int i = 0; i < fieldCount; ++i) {
         Field field = fields[i];
         if(field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   // The first character of the site name selects the kind of handle to look up.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
      // The numeric codes 246, 65, 117 and 122 select a field getter, setter, static getter and
      // static setter. Any other code resolves a method: 244 gives a virtual handle, 229 a static
      // one, and anything else a special handle with the declaring class as caller.
      char op = kind.charAt(0);
      Field field = null;
      Method method = null;

      MethodHandle handle;
      try {
         Class declaringClass;
         String name;
         if(op != 246 && op != 65 && op != 117 && op != 122) {
            method = resolveMethod(key);
            declaringClass = method.getDeclaringClass();
            name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if(op == 244) {
               handle = lookup.findVirtual(declaringClass, name, methodType);
            } else if(op == 229) {
               handle = lookup.findStatic(declaringClass, name, methodType);
            } else {
               handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
            }
         } else {
            field = resolveField(key);
            declaringClass = field.getDeclaringClass();
            name = field.getName();
            Class fieldType = field.getType();
            if(op == 246) {
               handle = lookup.findGetter(declaringClass, name, fieldType);
            } else if(op == 65) {
               handle = lookup.findSetter(declaringClass, name, fieldType);
            } else if(op == 117) {
               handle = lookup.findStaticGetter(declaringClass, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, name, fieldType);
            }
         }

         // Call sites pass the long key as their last argument. Dropping a long at that position
         // lets the resolved handle take the site's full argument list while ignoring the key.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         // The message names the field or method that was resolved when the failure happened, or "
         // null " if resolution itself failed.
         message.append(e.getClass().getName()).append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Matches bootstrapType's shape. The first target collects every argument into an Object[] and
    * calls the handle from mutableBootstrap with lookup, site, name and type bound in front. That
    * linking step runs on the site's first call.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(mutableBootstrap().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type}), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
      }
   }

   /**
    * Takes the key from the last collected argument, boxed as a Long by the collector. It installs
    * the resolved handle as the site's target so later calls go straight to it, then runs this
    * first call by spreading all arguments, key included, which the dropped long parameter
    * absorbs.
    */
   private static Object linkCallSite(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Same erased-cast rethrow as passThrough, so any Throwable from linking or the first call
    * reaches the original caller unchanged.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Links slot 0 on first use and then calls the site's target with the id and key. invokeExact
    * needs the static types (int, long) to String exactly, so the cast and argument types must
    * match stringSiteType.
    */
   private static String stringSite0(int id, long key) {
      CallSiteCell cell = CallSiteCell.cells.get(0);
      if(cell == null) {
         try {
            cell = CallSiteCell.keep(0, CallSiteCell.makeSite(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSiteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            // makeSite only throws Errors or BootstrapMethodError, and stringBootstrap rethrows
            // its stored LinkageError. Any link failure is therefore caught here and kept, so
            // every later call rethrows it.
            cell = CallSiteCell.keep(0, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.passThrough(thrown);
      }
   }

   /**
    * Same as stringSite0, using slot 2.
    */
   private static String stringSite1(int id, long key) {
      CallSiteCell cell = CallSiteCell.cells.get(2);
      if(cell == null) {
         try {
            cell = CallSiteCell.keep(2, CallSiteCell.makeSite(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSiteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.passThrough(thrown);
      }
   }

   /**
    * Same as stringSite0, using slot 3.
    */
   private static String stringSite2(int id, long key) {
      CallSiteCell cell = CallSiteCell.cells.get(3);
      if(cell == null) {
         try {
            cell = CallSiteCell.keep(3, CallSiteCell.makeSite(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSiteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.passThrough(thrown);
      }
   }

   /**
    * Same as stringSite0, using slot 4.
    */
   private static String stringSite3(int id, long key) {
      CallSiteCell cell = CallSiteCell.cells.get(4);
      if(cell == null) {
         try {
            cell = CallSiteCell.keep(4, CallSiteCell.makeSite(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSiteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.passThrough(thrown);
      }
   }

   /**
    * Same as stringSite0, using slot 5.
    */
   private static String stringSite4(int id, long key) {
      CallSiteCell cell = CallSiteCell.cells.get(5);
      if(cell == null) {
         try {
            cell = CallSiteCell.keep(5, CallSiteCell.makeSite(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSiteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(5, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.passThrough(thrown);
      }
   }

   /**
    * Same as stringSite0, using slot 6.
    */
   private static String stringSite5(int id, long key) {
      CallSiteCell cell = CallSiteCell.cells.get(6);
      if(cell == null) {
         try {
            cell = CallSiteCell.keep(6, CallSiteCell.makeSite(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSiteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(6, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.passThrough(thrown);
      }
   }

   /**
    * Same as stringSite0, using slot 7.
    */
   private static String stringSite6(int id, long key) {
      CallSiteCell cell = CallSiteCell.cells.get(7);
      if(cell == null) {
         try {
            cell = CallSiteCell.keep(7, CallSiteCell.makeSite(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSiteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(7, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.passThrough(thrown);
      }
   }

   /**
    * Same as stringSite0, using slot 8.
    */
   private static String stringSite7(int id, long key) {
      CallSiteCell cell = CallSiteCell.cells.get(8);
      if(cell == null) {
         try {
            cell = CallSiteCell.keep(8, CallSiteCell.makeSite(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSiteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(8, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.passThrough(thrown);
      }
   }

   /**
    * Same as stringSite0, using slot 10.
    */
   private static String stringSite8(int id, long key) {
      CallSiteCell cell = CallSiteCell.cells.get(10);
      if(cell == null) {
         try {
            cell = CallSiteCell.keep(10, CallSiteCell.makeSite(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSiteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(10, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.passThrough(thrown);
      }
   }

   /**
    * Same as stringSite0, using slot 11.
    */
   private static String stringSite9(int id, long key) {
      CallSiteCell cell = CallSiteCell.cells.get(11);
      if(cell == null) {
         try {
            cell = CallSiteCell.keep(11, CallSiteCell.makeSite(stringBootstrap(), new Object[]{MethodHandles.lookup(), "", stringSiteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(11, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.passThrough(thrown);
      }
   }

   static {
      // Runs at class load, so every slot is filled before any resolver reads it.
      initNames();
   }

   /**
    * Slots 0, 2, 3 and 4 get String entries, which the resolvers treat as not yet resolved. Slot 1
    * already holds a Class with its name set, so decodeIndex and resolveClass return it without
    * decoding or loading.
    */
   private static void initNames() {
      cache[0] = "";
      cache[1] = Integer.TYPE;
      names[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * Finds the string bootstrap handle once and keeps it in slot 1. A reflective failure is
    * converted by failure into a LinkageError and stored, so each later call rethrows the same
    * error.
    */
   private static MethodHandle stringBootstrap() {
      CallSiteCell cell = CallSiteCell.cells.get(1);
      if(cell == null) {
         try {
            cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(Widget3.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            cell = CallSiteCell.keep(1, (Object)null, CallSiteCell.failure(e));
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   /**
    * The (Lookup, String, MethodType) to CallSite shape of an invokedynamic bootstrap, the same
    * parameters bootstrap takes.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * (int, long) to String. makeSite compares each linked target's type against it, and the string
    * sites call through invokeExact with exactly these types.
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = {Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same lazy lookup and error caching as stringBootstrap, but in slot 9 and with
    * mutableSiteType.
    */
   private static MethodHandle mutableBootstrap() {
      CallSiteCell cell = CallSiteCell.cells.get(9);
      if(cell == null) {
         try {
            cell = CallSiteCell.keep(9, MethodHandles.lookup().findStatic(Widget3.class, "", mutableSiteType()), (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            cell = CallSiteCell.keep(9, (Object)null, CallSiteCell.failure(e));
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(9, (Object)null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   /**
    * Lookup, MutableCallSite, String, MethodType and Object[] returning Object. This is the same
    * parameter list linkCallSite declares, and what bootstrap binds and collects into.
    */
   private static MethodType mutableSiteType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }
}
