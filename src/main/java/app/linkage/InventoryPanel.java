/*
 * Shows a model's rules as a list panel: a live rule count, a second label, a bar with a clear
 * button behind a confirmation popup, and a list that starts with a round add button followed by
 * one node per rule. Click handlers, addFilter and removeFilters change the model and the list
 * nodes together, then call refreshEmptyState. Label texts and addChild layout arguments come from
 * static helpers that link a MutableCallSite once, cache it in Linkage.cells and call it with an
 * int id and a long key. A site's first call resolves a member from pool through dispatch and
 * resolveHandle, then retargets the site to that member.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Widget fields are final and wired in the constructor; later changes go through addFilter,
 * removeFilters, the click handlers and refreshEmptyState.
 */
public class InventoryPanel extends BoundedValue {
   private final InventoryEditor controller;
   /**
    * Holds the add button node first, then one node per rule in the order the rules were added.
    */
   private final BoundedValue itemList;
   private final BoxShape addButton;

   private final TextLabel5 countLabel = new TextLabel5("", 0.7);
   private final TextLabel5 emptyLabel = new TextLabel5("", 0.7);
   private final TextLabel3 toggleButton;
   /**
    * Bar holding a divider and the clear button; refreshEmptyState shows it only while the model
    * has at least one rule.
    */
   private final ShadowPainter placeholder;
   /**
    * addFilter and removeFilters only touch list nodes, so the model must be updated by their
    * callers, as the add and remove handlers do.
    */
   private final Project model;

   // Encoded entries, replaced by the resolved class, method or field on first use
   private static final Object[] pool = new Object[5];
   // Decoded descriptors of the pool entries
   private static final String[] decoded = new String[5];

   /**
    * Shows the clear bar when the model has rules and hides it when the rule list is empty; each
    * path in this class that adds, removes or clears rules calls this afterwards.
    */
   private void refreshEmptyState() {
      placeholder.setVisible(!model.getRules().isEmpty());
   }

   public InventoryPanel(InventoryEditor controller, ScrollPanel scrollPanel, Project model) {
      super(scrollPanel.getWidth() - 5.0, 20.0);
      this.addButton = new BoxShape(addButtonText(4423, 348473580768297L), 8.0, 8.0, 32.0, 32.0, Palette.ACCENT, Palette.ACCENT_HOVER, Palette.ACCENT_PRESSED);
      this.toggleButton = new TextLabel3(clearButtonText(4424, 348473580768297L), 0.8);
      this.controller = controller;
      this.model = model;
      // itemList's first width is read from getWidth() before setWidth(90.0) runs on the next
      // line, and is fixed at 81 further down.
      this.itemList = new BoundedValue(this.getWidth() - 8.0, 20.0);
      this.setWidth(90.0);
      this.initLayout();
      this.setBackgroundVisible(false);
      this.setColor(Color.MAGENTA);
      // The supplier reads the rule count on each call rather than once, so the label follows
      // later additions, removals and clears without being set again here.
      this.countLabel.setTextSupplier(() -> String.valueOf(model.getRules().size()));
      this.countLabel.setAltLayout(true);
      this.countLabel.setColor(Palette.TEXT_SECONDARY);
      // Height comes from the label's own measured line height, taken after its text supplier and
      // layout flag are set.
      this.countLabel.setHeight(this.countLabel.measureLineHeight());
      this.countLabel.setOffsetX(8.0);
      this.addChild(this.countLabel, new Object[]{countLabelSlot(4425, 348473580768297L)});
      // Appends the second helper text unless the model holds exactly one rule; with zero, two or
      // more rules the suffix is added.
      this.emptyLabel.setTextSupplier(() -> emptyLabelText(4433, 348473580768297L) + (model.getRules().size() == 1 ? "" : emptyLabelPluralText(4434, 348473580768297L)));
      this.emptyLabel.setAltLayout(true);
      this.emptyLabel.setHeight(58.0);
      this.emptyLabel.setOffsetX(8.0);
      this.addChild(this.emptyLabel, new Object[]{emptyLabelSlot(4426, 348473580768297L)});
      // The bar is built before toggleButton joins it; the three children below put a spacer, a 1
      // by 8 divider and another spacer ahead of the button.
      this.placeholder = new ShadowPainter(50.0, 4.0);
      this.placeholder.getCaption().setText(clearBarText(4427, 348473580768297L));
      this.placeholder.setBackgroundVisible(false);
      this.placeholder.addChild(new ResizablePanel(3.0, 0.0), new Object[0]);
      this.placeholder.addChild(new ColoredBox(1.0, 8.0, Palette.DIVIDER), new Object[0]);
      this.placeholder.addChild(new ResizablePanel(3.0, 0.0), new Object[0]);
      this.toggleButton.setShadow(false);
      this.toggleButton.setHoverEffect(true);
      // Shrinks the button to three quarters of its default height, for example 20 becomes 15.
      this.toggleButton.setHeight(this.toggleButton.getHeight() * 0.75);
      this.toggleButton.setOffsetX(8.0);
      // Each click builds a new prompt and popup anchored to the button and attached to the root,
      // so nothing is kept between clicks.
      this.toggleButton.setOnClick(() -> {
         ConfirmPrompt prompt = new ConfirmPrompt(confirmTitleText(4431, 348473580768297L), confirmMessageText(4432, 348473580768297L));
         Callout popup = ModuleManager2.addComponent(this.toggleButton, prompt, Callout.class);
         popup.setPadding(4.0);
         popup.setDraggable(false);
         popup.attach(this.getRoot(), popup);
         // The model is cleared before the list nodes, then the popup is removed, and
         // refreshEmptyState hides the bar because the rule list is now empty.
         prompt.getConfirmButton().setOnClick(() -> {
            model.clearRules();
            this.itemList.clearChildren();
            ModuleManager2.removeComponent(popup);
            this.refreshEmptyState();
         });
         // Cancel only closes the popup; model and list are untouched.
         prompt.getCancelButton().setOnClick(() -> ModuleManager2.removeComponent(popup));
      });
      this.placeholder.addChild(this.toggleButton, new Object[0]);
      // The bar and the two spacers get layout arguments from the string helpers, while itemList
      // and the bar's own children get an empty argument array.
      this.addChild(this.placeholder, new Object[]{clearBarSlot(4428, 348473580768297L)});
      this.addChild(new ResizablePanel(0.0, 0.0), new Object[]{topSpacerSlot(4429, 348473580768297L)});
      this.addChild(new ResizablePanel(0.0, 5.0), new Object[]{bottomSpacerSlot(4430, 348473580768297L)});
      this.itemList.setBackgroundVisible(false);
      this.itemList.setColor(Color.BLUE);
      this.itemList.setWidth(81.0);
      this.addChild(this.itemList, new Object[0]);
      this.addButton.setOutlineColors(Palette.ACCENT_BORDER, Palette.ACCENT_BORDER_HOVER);
      // Half the width as corner radius: the 32-wide box gets a radius of 16.
      this.addButton.setCornerRadius((float) (this.addButton.getWidth() / 2.0));
      this.addButton.setOutlineWidth(1.0F);
      this.addButton.setOutlineEnabled(true);
      this.addButton.setHandCursor(true);
      this.addButton.setClipChildren(false);
      this.addButton.refresh();
      // A new rule object is made per click but reaches the model and the list only when
      // createItemFilterPopup runs the callback.
      this.addButton.setOnClick(() -> {
         ConfigBinding rule = new ConfigBinding();
         controller.createItemFilterPopup(this.addButton, model, rule, () -> {
            model.addRule(rule);
            this.addFilter(rule);
         });
      });
      // The add button node goes into itemList before the rule loop, so it is the first child and
      // existing rules come after it.
      ShapeBody addNode = new ShapeBody(2.0, 1.0, 3.0, 2.0, this.addButton);
      addNode.setClipChildren(false);
      this.itemList.addChild(addNode, new Object[0]);
      // Builds one node per existing rule without touching the model, since those rules are
      // already in it.
      Iterator rules = model.getRules().iterator();

      while(rules.hasNext()) {
         ConfigBinding rule = (ConfigBinding)rules.next();
         this.addFilter(rule);
      }

      // Sets bar visibility for the starting count, which matters when there are no rules and
      // addFilter never ran.
      this.refreshEmptyState();
   }

   /**
    * Appends a node for the rule at the end of itemList and updates the bar; the rule must already
    * be in the model, as the add handler ensures by calling addRule first.
    */
   public void addFilter(ConfigBinding rule) {
      Component2 node = this.createFilterNode(rule);
      this.itemList.addChild(node, new Object[0]);
      this.refreshEmptyState();
   }

   /**
    * Removes every list node whose GaugeWidget context is this exact rule object, compared by
    * identity, so several nodes for the same object all go; the model is left to the caller.
    */
   public void removeFilters(ConfigBinding rule) {
      // Matches are collected first and removed in a second pass so the child list is not changed
      // while it is being iterated.
      ArrayList matches = new ArrayList();
      Iterator children = this.itemList.getChildren().iterator();

      while(children.hasNext()) {
         Component2 child = (Component2)children.next();
         // Children that are not ShapeBody, or ShapeBody nodes without a GaugeWidget part, are
         // skipped.
         if (child instanceof ShapeBody) {
            ShapeBody node = (ShapeBody)child;
            GaugeWidget widget = node.getPart(GaugeWidget.class);
            if (widget != null && widget.getContext() == rule) {
               matches.add(node);
            }
         }
      }

      children = matches.iterator();

      while(children.hasNext()) {
         Component2 match = (Component2)children.next();
         this.itemList.removeChild(match);
      }

      // Runs even when nothing matched, so bar visibility follows the model's current count.
      this.refreshEmptyState();
   }

   /**
    * Wraps a GaugeWidget for the rule in a ShapeBody and binds its edit and remove actions to this
    * panel and model.
    */
   private Component2 createFilterNode(ConfigBinding rule) {
      GaugeWidget widget = new GaugeWidget(this.model, rule);
      widget.setOnEdit(() -> {
         // A wildcard matcher passes null as the last argument to applySettings and any other
         // matcher passes false; nothing else differs between the branches.
         if (rule.getMatcher().isWildcard()) {
            this.controller.applySettings(widget, this.model, rule, null);
         } else {
            this.controller.applySettings(widget, this.model, rule, false);
         }

      });
      ShapeBody node = new ShapeBody(0.0, 4.0, 1.0, 0.0, widget);
      // The model is updated before the list, so refreshEmptyState inside removeFilters sees the
      // new rule count.
      widget.setOnRemove(() -> {
         this.model.removeRule(rule);
         this.removeFilters(rule);
      });
      return node;
   }

   /**
    * Creates a MutableCallSite of the requested type whose first target is the dispatchHandle
    * method with lookup, site, name and type bound in front and the call's own arguments gathered
    * into one Object[]; explicitCastArguments adapts that handle's types to the site type. On the
    * first call the target resolves the real member and replaces itself, so later calls skip this
    * path. A failure is rethrown with the name and type in the message.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
               .append(type.toString()).toString(), e);
      }
   }

   /**
    * Returns the Method addressed by key, resolving it once and caching it in pool. The decoded
    * descriptor holds owner key, method name, one key per parameter and then the return type key,
    * each followed by char 8, with class keys in base 36.
    */
   private static Method resolveMethod(long key) {
      int slot = decodeSlot(key);
      Object entry = pool[slot];
      if (entry instanceof String) {
         String descriptor = decoded[slot];
         int ownerEnd = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
         ownerEnd++;
         int nameEnd = descriptor.indexOf(8, ownerEnd);
         String name = descriptor.substring(ownerEnd, nameEnd);
         // Counts the separators after the name: with two parameter keys and a return key there
         // are three, so typeCount is 3 and parameterCount is 2.
         int typeCount = -1;
         int position = nameEnd;
         do {
            typeCount++;
            position++;
         } while ((position = descriptor.indexOf(8, position)) > -1);
         int parameterCount;
         Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
         Class returnType = null;
         int start = nameEnd + 1;
         // Each key is resolved into returnType in turn, so after the loop it holds the last key,
         // and only the first parameterCount keys are also stored as parameter types.
         for (int index = 0; index < typeCount; index++) {
            int separator = descriptor.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, separator), 36));
            if (index < parameterCount) {
               parameterTypes[index] = returnType;
            }
            start = separator + 1;
         }
         // First searches methods declared on the owner and each superclass up to
         // java.lang.Object, matching name, return type and every parameter type exactly.
         Class current = owner;
         while (true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               pool[slot] = method;
               return method;
            }
            if (current.getName().equals("java.lang.Object")) {
               break;
            }
            // getSuperclass returns null for an interface owner; the loop then resolves the class
            // at the fixed key and stops.
            if ((current = current.getSuperclass()) == null) {
               resolveClass(267697919725741L);
               break;
            }
         }
         // Then walks the chain again, searching each class's interfaces depth first through
         // findInterfaceMethod; when a superclass is null the walk continues from the class
         // resolved from the fixed key.
         Class searched = owner;
         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int index = 0; index < interfaces.length; index++) {
                  Method method = findInterfaceMethod(interfaces[index], name, returnType, parameterCount, parameterTypes);
                  if (method != null) {
                     pool[slot] = method;
                     return method;
                  }
               }
            }
            if (searched.getName().equals("java.lang.Object")) {
               break;
            }
            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(267697919725741L);
            }
         }
         // Nothing matched: the message lists owner, return type, name and parameter type names,
         // for example "NoSuchMethodException in pkg.Owner int size(long, int)".
         StringBuffer buffer = new StringBuffer();
         buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
               .append(name).append('(');
         int index = 0;
         while (index < parameterCount) {
            buffer.append(parameterTypes[index].getName());
            if (++index < parameterCount) {
               buffer.append(", ");
            }
         }
         buffer.append(')');
         throw new RuntimeException(buffer.toString());
      }
      // Already resolved: the pool entry was replaced by the Method on an earlier call.
      return (Method) entry;
   }

   // The first character of the name selects the kind of member handle
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle;
         if (kind != 'I' && kind != '\u00dd' && kind != 'w' && kind != '\u00ca') {
            method = resolveMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'l') {
               handle = lookup.findVirtual(declaringClass, memberName, methodType);
            } else if (kind == '\u00e9') {
               handle = lookup.findStatic(declaringClass, memberName, methodType);
            } else {
               handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
            }
         } else {
            field = resolveField(key);
            Class declaringClass = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'I') {
               handle = lookup.findGetter(declaringClass, memberName, fieldType);
            } else if (kind == '\u00dd') {
               handle = lookup.findSetter(declaringClass, memberName, fieldType);
            } else if (kind == 'w') {
               handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
            }
         }
         // Drops a long parameter at the last position so the handle accepts the site's arguments
         // including the key but ignores the key; for an (int, long) String site the drop is at
         // index 1.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // The message names the exception class, the member found so far (field, else method,
         // else " null ") and the exception text.
         StringBuilder builder = new StringBuilder();
         builder.append(e.getClass().getName()).append(" : ")
               .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
               .append(" : ").append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   /**
    * Runs on a site's first call: resolves the member from the key passed as the last argument,
    * retargets the site to a direct cast handle so later calls bypass this method, then performs
    * this first call by spreading the collected arguments back out.
    */
   private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         // The last collected argument must be the boxed long key; any other type there fails the
         // cast.
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // Rethrows checked and unchecked failures unchanged through rethrow.
         throw rethrow(thrown);
      }
   }

   /**
    * Depth-first search: the type's own declared methods first, then each superinterface in
    * getInterfaces order, returning the first exact match or null.
    */
   private static Method findInterfaceMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      }
      Class[] interfaces = type.getInterfaces();
      if (interfaces != null) {
         for (int index = 0; index < interfaces.length; index++) {
            Method inherited = findInterfaceMethod(interfaces[index], name, returnType, parameterCount, parameterTypes);
            if (inherited != null) {
               return inherited;
            }
         }
      }
      return null;
   }

   /**
    * Same depth-first order as findInterfaceMethod, for a field matched by name and exact type.
    */
   private static Field findInterfaceField(Class type, String name, Class fieldType) {
      Field field = findDeclaredField(type, name, fieldType);
      if (field != null) {
         return field;
      }
      Class[] interfaces = type.getInterfaces();
      if (interfaces != null) {
         for (int index = 0; index < interfaces.length; index++) {
            Field inherited = findInterfaceField(interfaces[index], name, fieldType);
            if (inherited != null) {
               return inherited;
            }
         }
      }
      return null;
   }

   /**
    * Returns the Class for key, loading it with Class.forName on the decoded name the first time
    * and caching it in pool; an entry that is already a Class, like slot 1, is returned directly.
    */
   private static Class resolveClass(long key) {
      int slot = decodeSlot(key);
      Object entry = pool[slot];
      Class type;
      try {
         if (entry instanceof String) {
            type = Class.forName(decoded[slot]);
            pool[slot] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
      type = (Class) entry;
      return type;
   }

   /**
    * Descriptor layout: owner key, char 8, field name, char 8, then the type key running to the
    * end of the string, both keys in base 36.
    */
   private static Field resolveField(long key) {
      int slot = decodeSlot(key);
      Object entry = pool[slot];
      if (entry instanceof String) {
         String descriptor = decoded[slot];
         int ownerEnd = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
         ownerEnd++;
         int nameEnd = descriptor.indexOf(8, ownerEnd);
         String name = descriptor.substring(ownerEnd, nameEnd);
         nameEnd++;
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
         // Per class, declared fields first, then its interfaces depth first, then the superclass;
         // reaching java.lang.Object without a match throws with owner, type and name in the
         // message.
         Class current = owner;
         while (true) {
            Field field = findDeclaredField(current, name, fieldType);
            if (field != null) {
               pool[slot] = field;
               return field;
            }
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int index = 0; index < interfaces.length; index++) {
                  Field inherited = findInterfaceField(interfaces[index], name, fieldType);
                  if (inherited != null) {
                     pool[slot] = inherited;
                     return inherited;
                  }
               }
            }
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                     .append(' ').append(name);
               throw new RuntimeException(buffer.toString());
            }
            current = current.getSuperclass();
            // An interface has no superclass, so the search continues from the class resolved from
            // the fixed key.
            if (current == null) {
               current = resolveClass(267697919725741L);
            }
         }
      }
      return (Field) entry;
   }

   // Decodes the pool entry addressed by the key in place and returns its slot
   private static int decodeSlot(long key) {
      // The top 18 bits of the key give the slot, which must be below pool's length of 5; bits 42
      // to 47 pick a shift from the table below, and the low 42 bits hold six 7-bit groups.
      int slot = (int) (key >>> 46);
      // A slot is decoded once; later calls, and slots that already hold resolved objects, return
      // before the table is used.
      if (decoded[slot] != null) {
         return slot;
      }
      Object entry = pool[slot];
      if (!(entry instanceof String)) {
         return slot;
      }
      int shift;
      // Selector values 0 to 62 each have a case; only 63 reaches the default.
      switch((int)(key >>> 42 & 0x3fL)) {
         case 0:
            shift = 34;
            break;
         case 1:
            shift = 41;
            break;
         case 2:
            shift = 46;
            break;
         case 3:
            shift = 51;
            break;
         case 4:
            shift = 25;
            break;
         case 5:
            shift = 9;
            break;
         case 6:
            shift = 24;
            break;
         case 7:
            shift = 12;
            break;
         case 8:
            shift = 6;
            break;
         case 9:
            shift = 8;
            break;
         case 10:
            shift = 48;
            break;
         case 11:
            shift = 45;
            break;
         case 12:
            shift = 5;
            break;
         case 13:
            shift = 26;
            break;
         case 14:
            shift = 4;
            break;
         case 15:
            shift = 7;
            break;
         case 16:
            shift = 18;
            break;
         case 17:
            shift = 57;
            break;
         case 18:
            shift = 23;
            break;
         case 19:
            shift = 30;
            break;
         case 20:
            shift = 1;
            break;
         case 21:
            shift = 40;
            break;
         case 22:
            shift = 27;
            break;
         case 23:
            shift = 11;
            break;
         case 24:
            shift = 43;
            break;
         case 25:
            shift = 42;
            break;
         case 26:
            shift = 14;
            break;
         case 27:
            shift = 35;
            break;
         case 28:
            shift = 50;
            break;
         case 29:
            shift = 39;
            break;
         case 30:
            shift = 54;
            break;
         case 31:
            shift = 31;
            break;
         case 32:
            shift = 33;
            break;
         case 33:
            shift = 10;
            break;
         case 34:
            shift = 29;
            break;
         case 35:
            shift = 47;
            break;
         case 36:
            shift = 19;
            break;
         case 37:
            shift = 56;
            break;
         case 38:
            shift = 59;
            break;
         case 39:
            shift = 61;
            break;
         case 40:
            shift = 15;
            break;
         case 41:
            shift = 13;
            break;
         case 42:
            shift = 36;
            break;
         case 43:
            shift = 52;
            break;
         case 44:
            shift = 49;
            break;
         case 45:
            shift = 62;
            break;
         case 46:
            shift = 60;
            break;
         case 47:
            shift = 0;
            break;
         case 48:
            shift = 3;
            break;
         case 49:
            shift = 21;
            break;
         case 50:
            shift = 28;
            break;
         case 51:
            shift = 22;
            break;
         case 52:
            shift = 44;
            break;
         case 53:
            shift = 55;
            break;
         case 54:
            shift = 2;
            break;
         case 55:
            shift = 58;
            break;
         case 56:
            shift = 53;
            break;
         case 57:
            shift = 20;
            break;
         case 58:
            shift = 17;
            break;
         case 59:
            shift = 37;
            break;
         case 60:
            shift = 32;
            break;
         case 61:
            shift = 38;
            break;
         case 62:
            shift = 16;
            break;
         default:
            shift = 63;
      }

      int[] mask = new int[6];

      for (int part = 0; part < 6; ++part) {
         // Part 0 is bits 35 to 41 and part 5 bits 0 to 6; each has shift subtracted modulo 128,
         // for example a group of 10 with shift 34 gives 10 - 34 + 128 = 104.
         int value = (int)(key >>> 7 * (5 - part) & 0x7fL) - shift;
         if (value < 0) {
            value += 128;
         }

         mask[part] = value;
      }

      char[] chars = ((String) entry).toCharArray();

      // The six mask values are applied cyclically, so index 7 uses mask[1]; the first zero mask
      // value ends the loop and leaves that character and the rest unchanged.
      for (int index = 0; index < chars.length; ++index) {
         int value = mask[index % mask.length];
         if (value == 0) {
            break;
         }

         chars[index] ^= value;
      }

      // The decoded text goes to decoded; pool keeps the encoded String until a resolver replaces
      // it.
      decoded[slot] = new String(chars);
      return slot;
   }

   /**
    * Scans only the class's own fields, not inherited ones, requiring the exact name and the
    * identical type Class.
    */
   private static Field findDeclaredField(Class type, String name, Class fieldType) {
      for (Field field : type.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }
      return null;
   }

   /**
    * Matches only methods declared on the class itself, with equal name, identical return type and
    * identical parameter types in order; the first such method in getDeclaredMethods order wins.
    */
   private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      for (Method method : type.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declaredTypes = method.getParameterTypes();
            if (declaredTypes.length == parameterCount) {
               int index = 0;
               while (true) {
                  if (index >= parameterCount) {
                     return method;
                  }
                  if (declaredTypes[index] != parameterTypes[index]) {
                     break;
                  }
                  index++;
               }
            }
         }
      }
      return null;
   }

   /**
    * Must run before any resolver: entries 0, 2, 3 and 4 are Strings decoded on first use, while
    * entry 1 is already a Class with its decoded text filled, so decodeSlot and resolveClass
    * return it as is.
    */
   private static void initConstants() {
      Object[] pool = InventoryPanel.pool;
      pool[0] = "";
      pool[1] = int.class;
      decoded[1] = "java/lang/Integer";
      pool[2] = "";
      pool[3] = "";
      pool[4] = "";
   }

   /**
    * Throws the given throwable unchanged, checked or not, without declaring it; the
    * RuntimeException return type lets callers write throw rethrow(t) so the statement ends the
    * branch.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Links its call site on first use and caches the site, or the LinkageError from linking, in
    * cell 0; later calls reuse it, and a cached error is thrown again on each call. invokeExact
    * needs the exact (int, long) String type that stringSiteType supplies at linking.
    */
   private static String confirmTitleText(int id, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // This lookup belongs to this class and is what bootstrap passes on to resolveHandle
            // for finding members.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches a handle to a static method of this class with bootstrapType's signature; a
    * ReflectiveOperationException is turned into a LinkageError by failure so both kinds of
    * failure are cached and rethrown by get.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InventoryPanel.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Signature (Lookup, String, MethodType) returning CallSite, the same shape as bootstrap.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * (int, long) returning String, the type each text helper invokes exactly.
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same scheme as confirmTitleText, cached in cell 2.
    */
   private static String confirmMessageText(int id, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 3 caches the handle that bootstrap uses as a site's first target, found like
    * bootstrapHandle but with dispatchType's signature.
    */
   private static MethodHandle dispatchHandle() {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, MethodHandles.lookup().findStatic(InventoryPanel.class, "", dispatchType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(3, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Matches dispatch's parameters: lookup, site, name and type, then the call's arguments as one
    * Object[].
    */
   private static MethodType dispatchType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Same scheme as confirmTitleText, cached in cell 4.
    */
   private static String addButtonText(int id, long key) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same scheme, cached in cell 5.
    */
   private static String clearButtonText(int id, long key) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same scheme, cached in cell 6; the result is the layout argument for countLabel.
    */
   private static String countLabelSlot(int id, long key) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same scheme, cached in cell 7.
    */
   private static String emptyLabelText(int id, long key) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same scheme, cached in cell 8; called only when the rule count is not one.
    */
   private static String emptyLabelPluralText(int id, long key) {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same scheme, cached in cell 9; the result is the layout argument for emptyLabel.
    */
   private static String emptyLabelSlot(int id, long key) {
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same scheme, cached in cell 10.
    */
   private static String clearBarText(int id, long key) {
      Linkage linked = Linkage.cells.get(10);
      if (linked == null) {
         try {
            linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(10, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same scheme, cached in cell 11; the result is the layout argument for the bar.
    */
   private static String clearBarSlot(int id, long key) {
      Linkage linked = Linkage.cells.get(11);
      if (linked == null) {
         try {
            linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(11, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same scheme, cached in cell 12.
    */
   private static String topSpacerSlot(int id, long key) {
      Linkage linked = Linkage.cells.get(12);
      if (linked == null) {
         try {
            linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(12, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same scheme, cached in cell 13.
    */
   private static String bottomSpacerSlot(int id, long key) {
      Linkage linked = Linkage.cells.get(13);
      if (linked == null) {
         try {
            linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(13, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Holds one linking result per cell: either a value or the LinkageError raised while linking;
    * no code here replaces a stored result.
    */
   private static final class Linkage {
      /**
       * Fourteen cells, one per helper: 0, 2 and 4 to 13 hold text call sites, 1 and 3 hold method
       * handles.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps whichever result was stored first when threads race, and the read-back
       * makes every caller use that same stored result.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown again on every call, so a failed link is not retried.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Invokes the bootstrap with lookup, name and type, then requires a CallSite whose target
       * type equals arguments[2]; Errors pass through and other throwables are wrapped in
       * BootstrapMethodError, as in invokedynamic linking.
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
       * A LinkageError cause is returned as is; otherwise IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException map to the matching Error and anything else
       * to IncompatibleClassChangeError, with the cause set to the original cause or, if none, the
       * exception itself.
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
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as rethrow, used by the text helpers so any failure from a call
       * site reaches the caller unwrapped.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }

   static {
      // Fills pool at class initialization, before the constructor or any helper can resolve an
      // entry.
      initConstants();
   }
}
