/*
 * Renders one settings row: a header with the tracked setting's name and a right-aligned body with
 * a short summary of the tracker's current snapshot, whose form depends on the model's type. paint
 * rebuilds both labels' text first, then positions them, then draws a colour swatch or an outline.
 * Every displayed string comes from a decodeText method. Each one lazily builds a call site,
 * caches it in a shared atomic cell, and calls it with an id and a key. On its first call the site
 * resolves a class member from an encoded key through the resolve helpers, which cache their
 * results in two static five-entry tables, and then swaps in a direct handle.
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
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A row component whose paint method rebuilds its two child labels on every call. It reports a
 * fixed preferred size, and its lifecycle and event hooks do nothing.
 */
public class ValueNodeView extends Component2 {
   /**
    * Left-hand label holding the setting name. paint overwrites it on each call, and the
    * BooleanArraySetting branch replaces it with fixed text.
    */
   private final TextLabel6 header;
   /**
    * Right-hand label holding the value summary. Its measured width drives both its own x position
    * and the width left over for the header.
    */
   private final TextLabel5 body;
   private final JsonFieldReport context;
   private final JsonOverrideSet owner;
   /**
    * Source of both the model (type, name, parent) and the current snapshot. Each branch of paint
    * casts the snapshot to the shape expected for that model type.
    */
   private final ValueTracker<?, ?> tracker;
   /**
    * Per-index resolution cache shared by resolveClass, resolveField and resolveMethod. An entry
    * that is still a String has not been resolved yet. Once resolved it holds the Class, Field or
    * Method itself, so later lookups return that entry directly.
    */
   private static final Object[] resolved = new Object[5];
   /**
    * Decoded text for each index, filled by decodeName the first time an index whose resolved
    * entry is still a String is looked up. A non-null entry makes decodeName return at once.
    */
   private static final String[] names = new String[5];

   static {
      // Runs at class initialisation, so both tables are filled before any decode or resolve call
      // reads them.
      initStrings();
   }

   /**
    * Creates the two labels and registers them as children. Only the header gets initial text
    * here; the body starts empty until the first paint.
    */
   public ValueNodeView(JsonFieldReport report, JsonOverrideSet overrides, ValueTracker<?, ?> valueTracker) {
      this.context = report;
      this.owner = overrides;
      this.tracker = valueTracker;
      // The header starts with the model's name and a text produced by decodeText30. The remaining
      // numeric and boolean arguments are passed straight through to the label.
      this.header = new TextLabel6(
         valueTracker.getModel().getName(), decodeText30(291556107951790L, 4038), 50.0, 0.75, Palette.HEADER, false, false
      );
      this.body = new TextLabel5("", 0.7);
      // Both labels must be added as children here, because paint only repositions and retexts
      // them and never adds them again.
      this.addChildren(this.header, this.body);
   }

   @Override
   public void paint() {
      // Starts from the plain model name. Only a DataSource that has a parent gets the parent's
      // name wrapped between the texts from decodeText0 and decodeText1.
      String title = this.tracker.getModel().getName();
      if (this.tracker.getModel() instanceof DataSource && this.tracker.getModel().getParent() != null) {
         title = title + decodeText0(291556107951790L, 4039) + this.tracker.getModel().getParent().getName() + decodeText1(291556107951790L, 4040);
      }

      this.header.setName(title);
      // The branches are tested in order and the first matching model type wins. DataSource is
      // tested before SettingsGroup and JsonSettings, so a model matching several of these types
      // gets the DataSource summary.
      if (this.tracker.getModel() instanceof BooleanSetting) {
         // The snapshot is unboxed directly, so it must be a non-null Boolean. True shows the
         // decodeText2 text and false shows the decodeText3 text.
         if ((Boolean)this.tracker.getSnapshot()) {
            this.body.setText(decodeText2(291556107951790L, 4041));
         } else {
            this.body.setText(decodeText3(291556107951790L, 4042));
         }
      } else if (this.tracker.getModel() instanceof RangeValue) {
         RangeValue range = (RangeValue)this.tracker.getModel();
         // The snapshot must be a double array with at least two entries. Index 0 and index 1 are
         // both formatted with the range's own format and joined by the decodeText4 text.
         double[] bounds = (double[])((double[])this.tracker.getSnapshot());
         this.body
            .setText(
               range.getFormat().format(bounds[0]) + decodeText4(291556107951790L, 4043) + range.getFormat().format(bounds[1])
            );
      } else if (this.tracker.getModel() instanceof DecimalValue) {
         DecimalValue decimal = (DecimalValue)this.tracker.getModel();
         Double number = (Double)this.tracker.getSnapshot();
         // The unit string is appended right after the formatted number, with no separator added
         // here.
         this.body.setText(decimal.getDecimalFormat().format(number) + decimal.getUnit());
      } else if (this.tracker.getModel() instanceof DataSource) {
         List entries = (List)this.tracker.getSnapshot();
         // The count is followed by the decodeText5 text, plus the decodeText6 text whenever the
         // count is not 1. For example, 1 entry shows only the base suffix, while 0 or 3 entries
         // also get the extra suffix.
         int entryCount = entries.size();
         this.body.setText(entryCount + decodeText5(291556107951790L, 4044) + (entryCount == 1 ? "" : decodeText6(291556107951790L, 4045)));
         // The tooltip uses the list's own toString, so it shows every entry, not just the count.
         this.body.setTooltip(entries.toString());
      } else if (this.tracker.getModel() instanceof ChoiceGroup) {
         // The snapshot must be a non-null OptionItem, because its display name becomes the body
         // text.
         OptionItem option = (OptionItem)this.tracker.getSnapshot();
         this.body.setText(option.getDisplayName());
      } else if (this.tracker.getModel() instanceof SettingsGroup) {
         // Same counting rule as the DataSource branch: the decodeText8 suffix is added for every
         // count other than 1.
         int groupCount = ((List)this.tracker.getSnapshot()).size();
         this.body.setText(groupCount + decodeText7(291556107951790L, 4046) + (groupCount == 1 ? "" : decodeText8(291556107951790L, 4047)));
      } else if (this.tracker.getModel() instanceof JsonSettings) {
         // Counts map entries, not nested values. The decodeText10 suffix is added when the size
         // is not 1.
         int mapCount = ((Map)this.tracker.getSnapshot()).size();
         this.body.setText(mapCount + decodeText9(291556107951790L, 4048) + (mapCount == 1 ? "" : decodeText10(291556107951790L, 4049)));
      } else if (this.tracker.getModel() instanceof BooleanArraySetting) {
         // This branch replaces the name set just above with fixed text, so this model type never
         // shows its own name in the header.
         this.header.setName(decodeText11(291556107951790L, 4050));
         Boolean[] flags = (Boolean[])(Boolean[])this.tracker.getSnapshot();
         BooleanArraySetting setting = (BooleanArraySetting)this.tracker.getModel();
         // Each flag is read at the position its child holds in getChildren(). Every one of the
         // seven children must be in that list, because indexOf returns -1 for a missing child and
         // indexing the array with -1 throws. The snapshot array must also be at least as long as
         // the children list.
         boolean active = flags[setting.getChildren().indexOf(setting.getActiveChild())];
         boolean mode = flags[setting.getChildren().indexOf(setting.getModeChild())];
         boolean hidden = flags[setting.getChildren().indexOf(setting.getHiddenChild())];
         boolean side = flags[setting.getChildren().indexOf(setting.getSideChild())];
         boolean extra = flags[setting.getChildren().indexOf(setting.getExtraChild())];
         boolean partner = flags[setting.getChildren().indexOf(setting.getPartnerChild())];
         boolean last = flags[setting.getChildren().indexOf(setting.getLastChild())];
         // The count covers every element of the snapshot array, including positions that are not
         // among the seven named children. An element that is null would throw when unboxed.
         int enabledCount = 0;

         for (Boolean flag : flags) {
            if (flag) {
               enabledCount++;
            }
         }

         // Uses the same singular/plural rule as the other counters, with the decodeText12 and
         // decodeText13 texts.
         this.body.setText(enabledCount + decodeText12(291556107951790L, 4051) + (enabledCount == 1 ? "" : decodeText13(291556107951790L, 4052)));
         // The first group collects up to four enabled flags, joined by the decodeText14 text.
         // When none of them is set, the joiner prints the decodeText15 text instead of an empty
         // string.
         StringJoiner firstGroup = new StringJoiner(decodeText14(291556107951790L, 4053));
         firstGroup.setEmptyValue(decodeText15(291556107951790L, 4054));
         if (active) {
            firstGroup.add(decodeText16(291556107951790L, 4055));
         }

         if (mode) {
            firstGroup.add(decodeText17(291556107951790L, 4056));
         }

         if (hidden) {
            firstGroup.add(decodeText18(291556107951790L, 4057));
         }

         if (side) {
            firstGroup.add(decodeText19(291556107951790L, 4058));
         }

         // The second group covers the remaining three flags. Its delimiter is the decodeText20
         // text and its empty value is the decodeText21 text.
         StringJoiner secondGroup = new StringJoiner(decodeText20(291556107951790L, 4059));
         secondGroup.setEmptyValue(decodeText21(291556107951790L, 4060));
         if (extra) {
            secondGroup.add(decodeText22(291556107951790L, 4061));
         }

         if (partner) {
            secondGroup.add(decodeText23(291556107951790L, 4062));
         }

         if (last) {
            secondGroup.add(decodeText24(291556107951790L, 4063));
         }

         // The tooltip is the decodeText25 text, then the first group, then the decodeText26 text,
         // then the second group. Each group contributes either its joined items or its
         // empty-value text.
         this.body.setTooltip(decodeText25(291556107951790L, 4064) + firstGroup + decodeText26(291556107951790L, 4065) + secondGroup);
      } else if (this.tracker.getModel() instanceof HsbColorSetting) {
         // The colour branch only sets text and spacing here. The swatch itself is drawn after
         // layout, further down in paint.
         this.body.setText(decodeText27(291556107951790L, 4066));
         this.body.setSpacing(10.0);
         this.body.setOffsetY(10.0);
      } else {
         // This fallback also handles a null model, by showing the decodeText28 text instead of
         // calling toString.
         this.body.setText(this.tracker.getModel() != null ? this.tracker.getModel().toString() : decodeText28(291556107951790L, 4067));
      }

      // Layout runs after every text update, because the body's measured width depends on the text
      // just set.
      this.header.setX(this.getX() + 5.0);
      this.header.setY(this.getY() + 2.0);
      this.header.setVertical(this.isVertical());
      // The header gets the row width minus 10 units of padding on both sides, 4 units of gap, and
      // the body width. With a width of 80 and a body width of 20 that leaves 46. The body width
      // read here is the value stored by setWidth further down, so it comes from the previous
      // paint call.
      this.header.setSize(this.getWidth() - (double)(5.0F * 2.0F) - 4.0 - this.body.getWidth());
      this.header.setPosition(0.75);
      // Right-aligns the body 10 units in from the row's right edge. For example, x 0, width 80
      // and a measured width of 20 put the body at x 50.
      this.body.setX(this.getX() + this.getWidth() - this.body.measureWidth() - (double)(5.0F * 2.0F));
      this.body.setY(this.getY());
      this.body.setWidth(this.body.measureWidth());
      this.body.setAltLayout(true);
      if (this.tracker.getModel() instanceof HsbColorSetting) {
         // The snapshot must be an Object array of at least three Doubles. Each value is divided
         // by 255 to bring it into the 0 to 1 range that Color.HSBtoRGB expects, so 127.5 becomes
         // 0.5. Element 0 is passed as hue, element 2 as saturation and element 1 as brightness.
         Object[] components = (Object[])((Object[])this.tracker.getSnapshot());
         int rgb = Color.HSBtoRGB(
            ((Double)components[0]).floatValue() / 255.0F, ((Double)components[2]).floatValue() / 255.0F, ((Double)components[1]).floatValue() / 255.0F
         );
         // The packed RGB value from HSBtoRGB is wrapped together with an alpha of 255 to make the
         // swatch colour.
         MutableColor baseColor = new MutableColor(rgb, 255);
         // The body text colour is derived from the swatch colour and then given an alpha of 150
         // out of 255, so it stays partly transparent.
         MutableColor textColor = new MutableColor(ColorUtil.adjust(baseColor, 0, 240, true));
         textColor.setAlpha(150);
         this.body.setColor(textColor);
         // Draws the decodeText29 text in the swatch colour near the right edge, 11 units in from
         // it and 1 unit below the row's top.
         TextureDraw.drawTextCentered(
            baseColor,
            (float)(this.getX() + this.getWidth() - 5.0 - 6.0),
            (float)this.getY() + 1.0F,
            decodeText29(291556107951790L, 4068),
            7.0F,
            7.0F,
            false
         );
      } else {
         // For non-colour models, draws an outline around the body label in white at alpha 10 out
         // of 255. It starts 3 units right of the body's x and is 4.5 units wider than the body.
         RenderUtils.drawRectOutline(
            this.body.getX() + 3.0,
            this.getY(),
            this.body.getWidth() + 5.0 - 0.5,
            this.body.getHeight() - 1.0,
            new Color(255, 255, 255, 10),
            1.0F
         );
      }
   }

   @Override
   public double getPreferredHeight() {
      return 15.0;
   }

   @Override
   public double getPreferredWidth() {
      return 80.0;
   }

   @Override
   public void onStart() {
   }

   @Override
   public void onStop() {
   }

   @Override
   public void onReset() {
   }

   @Override
   public void onEvent(CallSiteLinker linker) {
   }

   private static RenderException wrapError(RenderException error) {
      return error;
   }

   /**
    * Rethrows any Throwable without declaring it. The unchecked cast to T is erased at runtime, so
    * checked exceptions pass through unchanged. The RuntimeException return type lets callers
    * write throw rethrow(x) so the compiler sees the path end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Looks up cell 0. The first caller builds a call site of type (int, long) returning String by
    * running the handle from linkerHandle through BootstrapLinker.site. A LinkageError raised
    * while linking is stored in the cell instead, so every later call rethrows that same error.
    * The site is then invoked with the id first and the key second. invokeExact needs exactly
    * those argument types and the String cast, or it throws WrongMethodTypeException.
    */
   private static String decodeText0(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               0, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            // Storing the failure instead of leaving the cell empty means the link is attempted at
            // most once per cell, even across threads.
            linked = BootstrapLinker.keep(0, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         // pass rethrows whatever the site threw, checked or not, without wrapping it.
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the bootstrap handle that every decodeText method shares. A
    * ReflectiveOperationException from the lookup is converted by failure into a LinkageError, so
    * every caller sees an Error rather than a checked exception.
    */
   private static MethodHandle linkerHandle() {
      BootstrapLinker linked = BootstrapLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               1, MethodHandles.lookup().findStatic(ValueNodeView.class, "", linkerType()), null
            );
         } catch (ReflectiveOperationException error) {
            linked = BootstrapLinker.keep(1, null, BootstrapLinker.failure(error));
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(1, null, error);
         }
      }

      // get either returns the handle or rethrows the stored error, so a failed lookup fails the
      // same way on every call.
      return (MethodHandle)linked.get();
   }

   /**
    * Describes a bootstrap of type (Lookup, String, MethodType) returning CallSite, which is the
    * same signature as bootstrapSite.
    */
   private static MethodType linkerType() {
      Class lookupClass = MethodHandles.Lookup.class;
      Class nameClass = String.class;
      Class typeClass = MethodType.class;
      return MethodType.methodType(CallSite.class, new Class[]{lookupClass, nameClass, typeClass});
   }

   /**
    * The type of every text call site: an int id and a long key in, a String out. The argument
    * order here has to match the invokeExact calls in the decodeText methods.
    */
   private static MethodType stringSiteType() {
      Class idClass = Integer.TYPE;
      Class keyClass = Long.TYPE;
      Class resultClass = String.class;
      return MethodType.methodType(resultClass, new Class[]{idClass, keyClass});
   }

   /**
    * Same pattern as decodeText0, using cell 2, because cell 1 holds the shared bootstrap handle.
    * paint uses this text to close the parent-name suffix of the title.
    */
   private static String decodeText1(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               2, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(2, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 3. paint shows this text when a BooleanSetting snapshot is true.
    */
   private static String decodeText2(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               3, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(3, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 4. paint shows this text when a BooleanSetting snapshot is false.
    */
   private static String decodeText3(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               4, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(4, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 5. This text is the separator between the two formatted range bounds.
    */
   private static String decodeText4(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(5);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               5, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(5, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 6. This is the base suffix after the DataSource entry count.
    */
   private static String decodeText5(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(6);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               6, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(6, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 7. This extra suffix is added only when the DataSource count is not 1.
    */
   private static String decodeText6(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(7);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               7, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(7, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 8. This is the base suffix after the SettingsGroup count.
    */
   private static String decodeText7(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(8);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               8, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(8, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 9. This suffix is added when the SettingsGroup count is not 1.
    */
   private static String decodeText8(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(9);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               9, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(9, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 10. This is the base suffix after the JsonSettings map size.
    */
   private static String decodeText9(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(10);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               10, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(10, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 11. This suffix is added when the map size is not 1.
    */
   private static String decodeText10(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(11);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               11, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(11, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 12. This text replaces the header for BooleanArraySetting models.
    */
   private static String decodeText11(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(12);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               12, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(12, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 13. This is the base suffix after the enabled-flag count.
    */
   private static String decodeText12(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(13);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               13, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(13, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 14. This suffix is added when the enabled count is not 1.
    */
   private static String decodeText13(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(14);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               14, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(14, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 15. This is the delimiter between items in the first tooltip group.
    */
   private static String decodeText14(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(15);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               15, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(15, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 16. The first group shows this text when none of its four flags is set.
    */
   private static String decodeText15(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(16);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               16, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(16, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cells 17 to 20 (decodeText16 to decodeText19) hold the four item texts of the first tooltip
    * group, in the order the flags are tested in paint.
    */
   private static String decodeText16(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(17);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               17, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(17, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   private static String decodeText17(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(18);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               18, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(18, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   private static String decodeText18(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(19);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               19, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(19, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   private static String decodeText19(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(20);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               20, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(20, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 21. This is the delimiter between items in the second tooltip group.
    */
   private static String decodeText20(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(21);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               21, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(21, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 22. The second group shows this text when none of its three flags is set.
    */
   private static String decodeText21(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(22);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               22, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(22, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cells 23 to 25 (decodeText22 to decodeText24) hold the three item texts of the second tooltip
    * group.
    */
   private static String decodeText22(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(23);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               23, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(23, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   private static String decodeText23(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(24);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               24, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(24, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   private static String decodeText24(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(25);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               25, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(25, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 26. This text starts the BooleanArraySetting tooltip.
    */
   private static String decodeText25(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(26);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               26, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(26, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 27. This text sits between the two tooltip groups.
    */
   private static String decodeText26(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(27);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               27, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(27, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 28. This is the body text for HsbColorSetting models.
    */
   private static String decodeText27(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(28);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               28, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(28, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 29. This is the body text when the model is null.
    */
   private static String decodeText28(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(29);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               29, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(29, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 30. This is the text drawn in the swatch colour for HsbColorSetting models.
    */
   private static String decodeText29(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(30);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               30, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(30, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 31, the last text cell. Only the constructor uses it, for the header's initial text.
    */
   private static String decodeText30(long key, int id) {
      BootstrapLinker linked = BootstrapLinker.cells.get(31);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               31, BootstrapLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(31, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 32, the last slot in the 33-cell table, caches the handle that bootstrapSite installs as
    * each new site's first target. Lookup failures are stored the same way as in linkerHandle.
    */
   private static MethodHandle callHandle() {
      BootstrapLinker linked = BootstrapLinker.cells.get(32);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(
               32, MethodHandles.lookup().findStatic(ValueNodeView.class, "", callSiteType()), null
            );
         } catch (ReflectiveOperationException error) {
            linked = BootstrapLinker.keep(32, null, BootstrapLinker.failure(error));
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(32, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Describes a target of type (Lookup, MutableCallSite, String, MethodType, Object[]) returning
    * Object, which is the same signature as bootstrapCall.
    */
   private static MethodType callSiteType() {
      Class lookupClass = MethodHandles.Lookup.class;
      Class siteClass = MutableCallSite.class;
      Class nameClass = String.class;
      Class typeClass = MethodType.class;
      Class argumentsClass = Object[].class;
      return MethodType.methodType(Object.class, new Class[]{lookupClass, siteClass, nameClass, typeClass, argumentsClass});
   }

   /**
    * Runs on the first call through a site. The last call argument must be a Long key.
    * createHandle turns that key into a direct member handle, and the site is retargeted to it so
    * later calls skip this method. The current call is then completed by spreading the collected
    * arguments into the new handle.
    */
   private static Object bootstrapCall(
      MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments
   ) {
      try {
         MethodHandle handle = createHandle(lookup, site, kind, type, (Long)arguments[arguments.length - 1]);
         // explicitCastArguments adapts the resolved handle's types to the site's exact type.
         // setTarget requires the new target to have exactly that type.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Makes a mutable site whose first target is the callHandle bootstrap. That handle has the
    * lookup, the site itself, the name and the type bound in front, and it collects all call
    * arguments into one Object array. For a (int, long) site, a call with id and key reaches
    * bootstrapCall as an array of two elements.
    */
   private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String kind, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(
            MethodHandles.explicitCastArguments(
               MethodHandles.insertArguments(
                  callHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, kind, type}
               ),
               type
            )
         );
         return site;
      } catch (Exception error) {
         // Any failure while building the first target is wrapped with the name and type, so the
         // failing site can be identified from the message.
         throw new RuntimeException("" + " : " + kind + " : " + type.toString(), error);
      }
   }

   /**
    * Returns the Class for a key's table index. If the entry is still a String, it loads the class
    * named by the decoded text in names and caches it, so the load happens only once per index.
    */
   private static Class resolveClass(long key) {
      int index = decodeName(key);
      Object cached = resolved[index];

      try {
         if (cached instanceof String) {
            Class loaded = Class.forName(names[index]);
            resolved[index] = loaded;
            return loaded;
         }
      } catch (Exception error) {
         // Load failures are rethrown unchecked, and only the original exception's text is kept.
         throw new RuntimeException(error.toString());
      }

      return (Class)cached;
   }

   /**
    * Searches the given type's declared fields, then each of its interfaces recursively and depth
    * first. It returns the first match or null, and never looks at superclasses.
    */
   private static Field findField(Class type, String name, Class fieldType) {
      Field found = matchField(type, name, fieldType);
      if (found != null) {
         return found;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Field inherited = findField(interfaces[i], name, fieldType);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * Matches on both the name and exact type identity. Declared fields of any access level are
    * considered, while inherited ones are not.
    */
   private static Field matchField(Class type, String name, Class fieldType) {
      for (Field field : type.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   /**
    * Resolves a field from a spec of three parts separated by backspace characters: a base-36
    * class key, the field name, and a base-36 type key. For example, the key text "zz" parses to
    * 35 × 36 + 35 = 1295. The lookup walks up from the holder class. At each level it checks
    * declared fields and then interface fields, and caches the first match in resolved.
    */
   private static Field resolveField(long key) {
      int index = decodeName(key);
      Object cached = resolved[index];
      if (cached instanceof String) {
         String spec = names[index];
         int holderEnd = spec.indexOf('\b');
         Class holder = resolveClass(Long.parseLong(spec.substring(0, holderEnd), 36));
         int nameStart = holderEnd + 1;
         int nameEnd = spec.indexOf('\b', nameStart);
         String fieldName = spec.substring(nameStart, nameEnd);
         int typeStart = nameEnd + 1;
         Class fieldType = resolveClass(Long.parseLong(spec.substring(typeStart), 36));
         Class current = holder;

         while (true) {
            Field found = matchField(current, fieldName, fieldType);
            if (found != null) {
               resolved[index] = found;
               return found;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field inherited = findField(interfaces[i], fieldName, fieldType);
                  if (inherited != null) {
                     resolved[index] = inherited;
                     return inherited;
                  }
               }
            }

            // Reaching java.lang.Object with no match ends the search with an unchecked exception
            // that names the holder, the field type and the field name.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ")
                  .append(holder.getName())
                  .append(' ')
                  .append(fieldType.getName())
                  .append(' ')
                  .append(fieldName);
               throw new RuntimeException(message.toString());
            }

            // When a class has no superclass, the walk continues from a fixed class resolved from
            // a constant key, instead of stopping.
            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(257095146872269L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   /**
    * The method counterpart of findField: declared methods first, then interfaces recursively.
    * Superclasses are not searched here.
    */
   private static Method findMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method found = matchMethod(type, name, returnType, paramCount, paramTypes);
      if (found != null) {
         return found;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Method inherited = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * A method matches only if the name, the exact return type, the parameter count and every
    * parameter type are all identical.
    */
   private static Method matchMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
      for (Method method : type.getDeclaredMethods()) {
         if (method.getName().equals(name)) {
            if (method.getReturnType() != returnType) {
               continue;
            }

            Class[] declared = method.getParameterTypes();
            if (declared.length != paramCount) {
               continue;
            }

            boolean matches = true;

            for (int i = 0; i < paramCount; i++) {
               if (declared[i] != paramTypes[i]) {
                  matches = false;
                  break;
               }
            }

            if (matches) {
               return method;
            }
         }
      }

      return null;
   }

   /**
    * Resolves a method from a spec made of a base-36 holder key, the method name, and then one
    * base-36 key per parameter type followed by the return type key. Every part ends with a
    * backspace character, including the last. A result is cached in resolved, so the string is
    * parsed only once per index.
    */
   private static Method resolveMethod(long key) {
      int index = decodeName(key);
      Object cached = resolved[index];
      if (cached instanceof String) {
         String spec = names[index];
         int holderEnd = spec.indexOf('\b');
         Class holder = resolveClass(Long.parseLong(spec.substring(0, holderEnd), 36));
         int nameStart = holderEnd + 1;
         int nameEnd = spec.indexOf('\b', nameStart);
         String methodName = spec.substring(nameStart, nameEnd);
         int typeCount = -1;
         int cursor = nameEnd;

         // counts the separators after the name: the parameter types plus the return type
         do {
            typeCount++;
            cursor++;
         } while ((cursor = spec.indexOf('\b', cursor)) > -1);

         // The last parsed type is the return type. For example, three type keys give two
         // parameters and one return type.
         int paramCount = typeCount - 1;
         Class[] paramTypes = new Class[paramCount];
         Class returnType = null;
         int start = nameEnd + 1;

         // Each key is resolved in order. The loop overwrites returnType every time, so after it
         // ends the variable holds the last key's class, while the earlier keys fill paramTypes.
         for (int i = 0; i < typeCount; i++) {
            int end = spec.indexOf('\b', start);
            returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
            if (i < paramCount) {
               paramTypes[i] = returnType;
            }

            start = end + 1;
         }

         // The first pass checks declared methods on the holder and each of its superclasses, and
         // stops at java.lang.Object or at a class with no superclass.
         Class current = holder;

         while (true) {
            Method found = matchMethod(current, methodName, returnType, paramCount, paramTypes);
            if (found != null) {
               resolved[index] = found;
               return found;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(257095146872269L);
               break;
            }
         }

         // The second pass runs only when no class in the chain declared a match. It starts again
         // from the holder and searches the interfaces of each class in the chain.
         current = holder;

         while (true) {
            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method inherited = findMethod(interfaces[i], methodName, returnType, paramCount, paramTypes);
                  if (inherited != null) {
                     resolved[index] = inherited;
                     return inherited;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(257095146872269L);
            }
         }

         // No match in either pass ends with an unchecked exception that gives the full signature,
         // with the parameter type names separated by commas.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ")
            .append(holder.getName())
            .append(' ')
            .append(returnType.getName())
            .append(' ')
            .append(methodName)
            .append('(');

         int written = 0;
         while (written < paramCount) {
            message.append(paramTypes[written].getName());
            if (++written < paramCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   private static MethodHandle createHandle(
      MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key
   ) {
      char tag = kind.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (tag != 'X' && tag != 'W' && tag != '\u00fa' && tag != 'm') {
            method = resolveMethod(key);
            Class declaring = method.getDeclaringClass();
            String name = method.getName();
            Class returnType = method.getReturnType();
            Class[] paramTypes = method.getParameterTypes();
            MethodType methodType = MethodType.methodType(returnType, paramTypes);
            if (tag == '\u00ed') {
               handle = lookup.findVirtual(declaring, name, methodType);
            } else if (tag == 'w') {
               handle = lookup.findStatic(declaring, name, methodType);
            } else {
               handle = lookup.findSpecial(declaring, name, methodType, declaring);
            }
         } else {
            field = resolveField(key);
            Class declaring = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (tag == 'X') {
               handle = lookup.findGetter(declaring, name, fieldType);
            } else if (tag == 'W') {
               handle = lookup.findSetter(declaring, name, fieldType);
            } else if (tag == '\u00fa') {
               handle = lookup.findStaticGetter(declaring, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaring, name, fieldType);
            }
         }

         // Adds an ignored long parameter at the last position, so the handle also accepts the
         // trailing key that every call through the site passes. For a (int, long) site, the long
         // is dropped at index 1.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception error) {
         // The unchecked error message names the exception class and whichever member had been
         // resolved before the failure.
         StringBuilder message = new StringBuilder();
         message.append(error.getClass().getName())
            .append(" : ")
            .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
            .append(" : ")
            .append(error.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Maps a key to its table index, which is taken from the bits at position 46 and above. The
    * text for that index is decoded only while names is empty and resolved still holds a String.
    * Either condition failing returns the index unchanged.
    */
   private static int decodeName(long key) {
      int index = (int)(key >>> 46);
      if (names[index] != null) {
         return index;
      } else {
         Object cached = resolved[index];
         if (!(cached instanceof String)) {
            return index;
         } else {
            // The selector takes the 6 bits from 42 to 47, which also overlap the index bits. It
            // picks an offset through the switch. Selector 63 has no case, so the offset stays at
            // its default of 49.
            int selector = (int)(key >>> 42 & 63L);
            int offset = 49;
            switch (selector) {
               case 0:
                  offset = 34;
                  break;
               case 1:
                  offset = 8;
                  break;
               case 2:
                  offset = 52;
                  break;
               case 3:
                  offset = 37;
                  break;
               case 4:
                  offset = 56;
                  break;
               case 5:
                  offset = 23;
                  break;
               case 6:
                  offset = 6;
                  break;
               case 7:
                  offset = 57;
                  break;
               case 8:
                  offset = 51;
                  break;
               case 9:
                  offset = 12;
                  break;
               case 10:
                  offset = 48;
                  break;
               case 11:
                  offset = 17;
                  break;
               case 12:
                  offset = 38;
                  break;
               case 13:
                  offset = 54;
                  break;
               case 14:
                  offset = 7;
                  break;
               case 15:
                  offset = 11;
                  break;
               case 16:
                  offset = 20;
                  break;
               case 17:
                  offset = 43;
                  break;
               case 18:
                  offset = 24;
                  break;
               case 19:
                  offset = 4;
                  break;
               case 20:
                  offset = 42;
                  break;
               case 21:
                  offset = 63;
                  break;
               case 22:
                  offset = 10;
                  break;
               case 23:
                  offset = 40;
                  break;
               case 24:
                  offset = 16;
                  break;
               case 25:
                  offset = 28;
                  break;
               case 26:
                  offset = 45;
                  break;
               case 27:
                  offset = 53;
                  break;
               case 28:
                  offset = 25;
                  break;
               case 29:
                  offset = 9;
                  break;
               case 30:
                  offset = 46;
                  break;
               case 31:
                  offset = 30;
                  break;
               case 32:
                  offset = 0;
                  break;
               case 33:
                  offset = 3;
                  break;
               case 34:
                  offset = 18;
                  break;
               case 35:
                  offset = 31;
                  break;
               case 36:
                  offset = 15;
                  break;
               case 37:
                  offset = 29;
                  break;
               case 38:
                  offset = 26;
                  break;
               case 39:
                  offset = 61;
                  break;
               case 40:
                  offset = 32;
                  break;
               case 41:
                  offset = 39;
                  break;
               case 42:
                  offset = 22;
                  break;
               case 43:
                  offset = 36;
                  break;
               case 44:
                  offset = 27;
                  break;
               case 45:
                  offset = 14;
                  break;
               case 46:
                  offset = 58;
                  break;
               case 47:
                  offset = 50;
                  break;
               case 48:
                  offset = 2;
                  break;
               case 49:
                  offset = 19;
                  break;
               case 50:
                  offset = 1;
                  break;
               case 51:
                  offset = 35;
                  break;
               case 52:
                  offset = 5;
                  break;
               case 53:
                  offset = 13;
                  break;
               case 54:
                  offset = 21;
                  break;
               case 55:
                  offset = 33;
                  break;
               case 56:
                  offset = 55;
                  break;
               case 57:
                  offset = 59;
                  break;
               case 58:
                  offset = 62;
                  break;
               case 59:
                  offset = 44;
                  break;
               case 60:
                  offset = 60;
                  break;
               case 61:
                  offset = 41;
                  break;
               case 62:
                  offset = 47;
            }

            int[] mask = new int[6];

            // Builds six mask values from the low 42 bits, 7 bits each, with i = 0 taking bits 35
            // to 41 and i = 5 taking bits 0 to 6. The offset is subtracted and the result is
            // wrapped into the range 0 to 127. For example, a group of 5 with an offset of 8 gives
            // -3, which becomes 125.
            for (int i = 0; i < 6; i++) {
               int part = (int)(key >>> 7 * (5 - i) & 127L) - offset;
               if (part < 0) {
                  part += 128;
               }

               mask[i] = part;
            }

            String encoded = (String)cached;
            char[] chars = encoded.toCharArray();

            // Each character is XORed with the mask values in a cycle, so the seventh character
            // uses mask[0] again. For example, 65 XOR 3 is 66. A zero mask value stops the loop,
            // which leaves that character and all later ones unchanged.
            for (int i = 0; i < chars.length; i++) {
               int bits = mask[i % mask.length];
               if (bits == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ bits);
            }

            // The decoded text is stored in names but resolved still keeps the encoded String. The
            // resolve methods use that String as their "not yet resolved" marker.
            names[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * Fills the five-entry tables. Index 1 holds a resolved Class from the start, so decodeName and
    * resolveClass return it directly. Indices 0 and 2 to 4 are marked as not yet resolved.
    */
   private static void initStrings() {
      Object[] table = resolved;
      table[0] = "";
      Class intType = Integer.TYPE;
      table[1] = intType;
      names[1] = "java/lang/Integer";
      table[2] = "";
      table[3] = "";
      table[4] = "";
   }

   /**
    * A set-once cell that holds either a linked value or the LinkageError from linking. The static
    * array has one slot per decodeText method, plus one each for the two shared handles.
    */
   private static final class BootstrapLinker {
      final Object value;
      final LinkageError error;
      static final AtomicReferenceArray<BootstrapLinker> cells = new AtomicReferenceArray<>(33);

      BootstrapLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps the first result stored for a cell. If two threads link at the same
       * time, both return that same stored result, whichever thread stored it.
       */
      static BootstrapLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new BootstrapLinker(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown again on every call, so a failed link never retries.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes a bootstrap handle with the given arguments. The result must be a CallSite whose
       * target type equals the third argument, which is the requested type. Errors pass through
       * unchanged, and any other throwable is wrapped in a BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
       * Converts a reflective lookup failure into a LinkageError. A cause that already is one is
       * returned as it is. Otherwise an IncompatibleClassChangeError is made, replaced by a more
       * specific error for an access, method or field failure. The original's cause, or the
       * original itself, is attached as the cause.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         Object result;
         if (thrown.getCause() instanceof LinkageError) {
            result = (LinkageError)thrown.getCause();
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

            if (thrown.getCause() == null) {
               ((LinkageError)error).initCause(thrown);
            } else {
               ((LinkageError)error).initCause(thrown.getCause());
            }

            result = error;
         }

         return (LinkageError)result;
      }

      /**
       * Same unchecked rethrow as rethrow in the outer class. The decodeText methods use it so
       * that their throw statement compiles without declaring Throwable.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
