/*
 * Builds a 108 by 215 picker panel with three views. The main view holds a search field, up to
 * twelve recent items and a category list; the results view lists items whose text matches the
 * query; the category view lists one category's providers. The constructor builds all three views
 * and activates one, and showMainPanel, showResults and showCategory switch between them. The last
 * two rebuild their view on every call. Result rows, provider entries and the default entry end in
 * dispatchSelection, which calls onToggle for ids already in selectedIds and onPick for the rest.
 * Text comes from the decodeText helpers, each of which links one call site and caches it in
 * CallSiteCache; resolveHandle turns masked specs in linkCache into reflective members and method
 * handles.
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The panel itself is the container for the three view panels, which all take its width and height
 * at construction.
 */
public class SearchPanel extends ShadowPainter {
   /**
    * Read only by buildRow, where a host that is an IndexedRef gets a numbered badge in the
    * header.
    */
   private final EntityNode host;
   /**
    * When true the panel opens on the results view, headers built by showResults have no back
    * button, and clearing the search field keeps the results view instead of returning to the main
    * view.
    */
   private final boolean readOnly;
   @Nullable
   private final Account2 filter;
   /**
    * Ids are compared with selection keys and SymbolRef labels. Membership decides between
    * onToggle and onPick and hides an item from the result list. As an ArrayList it can hold the
    * same id twice, and removeSelectedId drops only the first copy.
    */
   private final List<String> selectedIds = new ArrayList<>();
   /**
    * One field instance serves two views: the constructor adds it to the main view and showResults
    * adds it to the results view each time that view is rebuilt.
    */
   private final ScalePanel searchField = new ScalePanel(decodeText0(9373, 305221564223171L), false, true);
   /**
    * Holds the header, search field, recent tiles and category list; built once in the constructor
    * and never cleared.
    */
   private final ShadowPainter mainPanel;
   /**
    * Cleared and refilled by every showResults call.
    */
   private final ShadowPainter resultsPanel;
   /**
    * Cleared and refilled by every showCategory call for the chosen category.
    */
   private final ShadowPainter categoryPanel;
   @NotNull
   private Consumer<Attributes<String, SymbolRef>> onPick;
   @Nullable
   private Consumer<Attributes<String, SymbolRef>> onToggle;
   /**
    * When true, a clicked result row appends the item's label to selectedIds, so the rebuilt
    * results view shows it in the selected row.
    */
   private boolean addToRecent = true;
   /**
    * Each of the five slots holds either a masked String still to be decoded or the Class, Method
    * or Field later resolved from it. Keys must therefore give a slot (key >>> 46) below 5.
    */
   private static final Object[] linkCache = new Object[5];
   /**
    * Decoded text per slot, null until decodeSlot fills it; resolveClass, resolveMethod and
    * resolveField read their specs from here.
    */
   private static final String[] decodedStrings = new String[5];
   private static String[] bootstrapStrings;

   static {
      // Fills linkCache before any resolve call, because decodeSlot and the resolvers read their
      // slots from it.
      initStringTable();
      if (getBootstrapStrings() != null) {
         setBootstrapStrings(new String[5]);
      }
   }

   // The spec string holds owner, name, parameter types and return type separated by '\b'.
   private static Method resolveMethod(long key) {
      // Decodes the slot's spec on first use; after that the slot may already hold the resolved
      // Method.
      int slot = decodeSlot(key);
      Object cached = linkCache[slot];
      // A String in the slot means the member is not resolved yet; any other value is the cached
      // Method returned at the end.
      if (cached instanceof String) {
         String spec = decodedStrings[slot];
         int separator = spec.indexOf(8);
         // Class specs are stored as base-36 numbers that resolveClass treats as keys into
         // linkCache.
         Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
         separator++;
         int nameEnd = spec.indexOf(8, separator);
         String name = spec.substring(separator, nameEnd);
         // Counts the separators after the name, which equals the number of type entries, since
         // each entry ends with one. For a spec o\bn\bp\br\b the name ends at index 3, separators
         // follow at 5 and 7, and the loop stops with count 2.
         int count = -1;
         int position = nameEnd;
         do {
            count++;
            position++;
         } while ((position = spec.indexOf(8, position)) > -1);
         int paramCount;
         // The last type entry is the return type, so a count of 2 gives one parameter; a count of
         // 1 gives a method with no parameters.
         Class[] paramTypes = new Class[paramCount = count - 1];
         Class returnType = null;
         int start = nameEnd + 1;
         // Every entry goes through returnType, so after the loop it holds the last one; earlier
         // entries are also copied into paramTypes in order.
         for (int index = 0; index < count; index++) {
            int end = spec.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
            if (index < paramCount) {
               paramTypes[index] = returnType;
            }
            start = end + 1;
         }
         // First pass: methods declared on the owner and each superclass, stopping after
         // java.lang.Object.
         Class current = owner;
         while (true) {
            // Matching uses the exact return type and the exact parameter classes, so a covariant
            // return or a boxed parameter does not match.
            Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
            if (method != null) {
               linkCache[slot] = method;
               return method;
            }
            if (current.getName().equals("java.lang.Object")) {
               break;
            }
            // A null superclass happens for interfaces and primitives; the class resolved from the
            // fixed key is loaded and the first pass ends.
            if ((current = current.getSuperclass()) == null) {
               resolveClass(244119203735362L);
               break;
            }
         }
         // Second pass: for the owner and each superclass, searches their interfaces and the
         // interfaces those extend, depth first.
         Class searched = owner;
         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int index = 0; index < interfaces.length; index++) {
                  Method method = findInheritedMethod(interfaces[index], name, returnType, paramCount, paramTypes);
                  if (method != null) {
                     linkCache[slot] = method;
                     return method;
                  }
               }
            }
            if (searched.getName().equals("java.lang.Object")) {
               break;
            }
            if ((searched = searched.getSuperclass()) == null) {
               // Instead of ending here, the walk moves on to the class resolved from the fixed
               // key, and the loop ends only when it reaches java.lang.Object.
               searched = resolveClass(244119203735362L);
            }
         }
         // Reaching this point means neither pass matched; the message gives the owner, return
         // type, name and parameter list.
         StringBuffer buffer = new StringBuffer();
         buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int index = 0;
         while (index < paramCount) {
            buffer.append(paramTypes[index].getName());
            if (++index < paramCount) {
               buffer.append(", ");
            }
         }
         buffer.append(')');
         throw new RuntimeException(buffer.toString());
      }
      // A slot that did not hold a String already held the Method stored by an earlier call.
      return (Method) cached;
   }

   /**
    * Only fields declared directly on the given class are checked, and the field type must be
    * identical, not just assignable.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      for (Field field : owner.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }
      return null;
   }

   private static Field resolveField(long key) {
      // Same slot scheme as resolveMethod, but the spec has three parts: owner, name and field
      // type, with the type running to the end of the string rather than ending in a separator.
      int slot = decodeSlot(key);
      Object cached = linkCache[slot];
      if (cached instanceof String) {
         String spec = decodedStrings[slot];
         int separator = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
         separator++;
         int nameEnd = spec.indexOf(8, separator);
         String name = spec.substring(separator, nameEnd);
         nameEnd++;
         Class fieldType = resolveClass(Long.parseLong(spec.substring(nameEnd), 36));
         Class current = owner;
         // At each level the class's own fields are checked first, then its interfaces
         // recursively, and only then its superclass.
         while (true) {
            Field field = findDeclaredField(current, name, fieldType);
            if (field != null) {
               linkCache[slot] = field;
               return field;
            }
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int index = 0; index < interfaces.length; index++) {
                  Field inherited = findInheritedField(interfaces[index], name, fieldType);
                  if (inherited != null) {
                     linkCache[slot] = inherited;
                     return inherited;
                  }
               }
            }
            // Reaching java.lang.Object without a match ends the search with a RuntimeException
            // naming the owner, type and name.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(buffer.toString());
            }
            current = current.getSuperclass();
            // A null superclass continues the walk with the class resolved from the fixed key, so
            // the loop only stops at a match or at java.lang.Object.
            if (current == null) {
               current = resolveClass(244119203735362L);
            }
         }
      }
      // The slot already held the Field cached by an earlier lookup.
      return (Field) cached;
   }

   /**
    * Returns the panel's live list itself, so callers that change it change what the panel treats
    * as selected.
    */
   static List selectedIdsOf(SearchPanel panel) {
      return panel.selectedIds;
   }

   /**
    * Scans only the given class's declared methods; a method must match name, return type,
    * parameter count and every parameter class by identity.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      for (Method method : owner.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == paramCount) {
               int index = 0;
               while (true) {
                  // All parameters matched, including the zero-parameter case, where the loop
                  // returns at once.
                  if (index >= paramCount) {
                     return method;
                  }
                  if (parameterTypes[index] != paramTypes[index]) {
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
    * Checks the type's own fields, then recurses depth first through the interfaces it extends,
    * returning the first match.
    */
   private static Field findInheritedField(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int index = 0; index < interfaces.length; index++) {
            Field inherited = findInheritedField(interfaces[index], name, type);
            if (inherited != null) {
               return inherited;
            }
         }
      }
      return null;
   }

   /**
    * Same depth-first order as findInheritedField: own declared methods first, then each extended
    * interface in declaration order.
    */
   private static Method findInheritedMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int index = 0; index < interfaces.length; index++) {
            Method inherited = findInheritedMethod(interfaces[index], name, returnType, paramCount, paramTypes);
            if (inherited != null) {
               return inherited;
            }
         }
      }
      return null;
   }

   /**
    * Bootstrap for linked call sites. The site starts with a target that gathers all call
    * arguments into an Object[] and passes them, after lookup, site, kind and type, to the handle
    * from linkHandle. The first call therefore links the site, and explicitCastArguments fits the
    * collector to the site's exact type.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String kind, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
         return site;
      } catch (Exception e) {
         // Wraps failures with the call-site kind and type so the failing site can be told apart.
         throw new RuntimeException("" + " : " + kind + " : " + type.toString(), e);
      }
   }

   public static String[] getBootstrapStrings() {
      return bootstrapStrings;
   }

   /**
    * Applies to result rows clicked after the change; rows build their callbacks but read the flag
    * at click time.
    */
   public void setAddToRecent(boolean addToRecent) {
      this.addToRecent = addToRecent;
   }

   public boolean isAddToRecent() {
      return this.addToRecent;
   }

   /**
    * Copies initialIds into selectedIds, so later changes to the caller's list do not affect the
    * panel. onPick must not be null, because dispatchSelection calls it without a check.
    */
   public SearchPanel(EntityNode host, boolean readOnly, @Nullable Account2 filter, List<String> initialIds, Consumer<Attributes<String, SymbolRef>> onPick) {
      super(108.0, 215.0);
      this.host = host;
      this.readOnly = readOnly;
      this.filter = filter;
      this.selectedIds.addAll(initialIds);
      this.onPick = onPick;
      this.getCaption().setText(decodeText1(9374, 305221564223171L));
      // Scaling is set before the child panels are built, since they take their size from this
      // panel's width and height.
      this.setScale(Palette.SCALE);
      double height = this.getHeight();
      this.mainPanel = new ShadowPainter(this.getWidth(), height);
      this.resultsPanel = new ShadowPainter(this.getWidth(), height);
      this.categoryPanel = new ShadowPainter(this.getWidth(), height);
      this.mainPanel.getCaption().setText(decodeText2(9375, 305221564223171L));
      this.resultsPanel.getCaption().setText(decodeText3(9376, 305221564223171L));
      this.categoryPanel.getCaption().setText(decodeText4(9377, 305221564223171L));
      // The three views start hidden; the show methods below decide which one is active.
      this.mainPanel.setVisible(false);
      this.resultsPanel.setVisible(false);
      this.categoryPanel.setVisible(false);
      // Header with the host's number badge when the host is an IndexedRef, and no back button
      // because this is the main view.
      this.mainPanel.addChild(this.buildRow(this.getWidth(), decodeText5(9378, 305221564223171L), true, false));
      this.mainPanel.addChild(new ResizablePanel(this.getWidth(), 0.0));
      this.mainPanel.addChild(new ResizablePanel(9.0, 0.0), new Object[]{decodeText6(9379, 305221564223171L)});
      this.searchField.setBackgroundVisible(false);
      this.searchField.setShadowVisible(false);
      this.searchField.setMargin(0.0);
      this.searchField.setCornerRadius(0.0F);
      this.searchField.setBorderWidth(0.0F);
      this.searchField.getBorder().setVisible(false);
      this.searchField.setTextColor(Palette.ACCENT);
      this.searchField.setHeight(14.0);
      // Leaves 16 units of the main view's width for padding around the field.
      this.searchField.setWidth(this.mainPanel.getWidth() - 16.0);
      // Every key press hands the view switch to the task executor rather than running it in the
      // key handler. An empty or blank query returns to the main view only when the panel is not
      // read-only; any other text rebuilds the results view.
      this.searchField.setKeyHandler((typed, keyCode) -> ModuleManager2.taskExecutor.execute(() -> {
         if (this.searchField.getText().trim().isEmpty() && !this.readOnly) {
            this.showMainPanel();
         } else {
            this.showResults();
         }
      }));
      this.mainPanel.addChild(this.searchField);
      this.mainPanel.addChild(new ResizablePanel(0.0, 5.0));
      TextLabel5 recentLabel = new TextLabel5(decodeText7(9380, 305221564223171L), 0.7, Palette.ACCENT, true);
      recentLabel.setPadding(0);
      recentLabel.setWidth(this.mainPanel.getWidth() - 10.0);
      this.mainPanel.addChild(new ResizablePanel(5.0, 0.0), new Object[]{decodeText8(9381, 305221564223171L)});
      this.mainPanel.addChild(recentLabel);
      // Recent tiles go into a fixed 30-unit-high row, wrapped with a 5-unit inset.
      ShadowPainter recentRow = new ShadowPainter(this.mainPanel.getWidth() - 10.0, 30.0);
      recentRow.setVisible(false);
      ShapeBody recentWrapper = new ShapeBody(5.0, recentRow);
      recentWrapper.setVisible(false);
      this.mainPanel.addChild(recentWrapper);

      // Up to twelve recent entries; slots beyond the list are skipped.
      for (int index = 0; index < 12; ++index) {
         // Indexes past the end of SearchPage.results give null and are skipped, so fewer than
         // twelve recent items leave the row short.
         ValueHandle handle = index < SearchPage.results.size() ? SearchPage.results.get(index) : null;
         if (handle != null) {
            // Handles the item lookup cannot resolve get no tile.
            SymbolRef item = AppController.current.getItemLookup().lookup(handle);
            if (item != null) {
               // Each tile's click goes to a ClickHandler3 built with this panel and the item.
               ShadowPanel tile = new ShadowPanel(handle, false);
               tile.addListener(new ClickHandler3(this, item));
               ShapeBody cell = new ShapeBody(0.0, 2.0, 2.0, 0.0, tile);
               Object[] layout = new Object[1];
               // The tile at list index 5 gets a different layout constraint from the others. The
               // index counts list positions, not tiles added, so a skipped handle before it
               // changes which tile gets that constraint.
               layout[0] = index == 5 ? decodeText9(9382, 305221564223171L) : decodeText10(9383, 305221564223171L);
               recentRow.addChild(cell, layout);
            }
         }
      }

      TextLabel5 categoriesLabel = new TextLabel5(decodeText11(9384, 305221564223171L), 0.7, Palette.ACCENT, true);
      categoriesLabel.setPadding(4);
      // The label width comes from its own line height times 1.2 rather than from the panel width.
      categoriesLabel.setWidth(categoriesLabel.measureLineHeight() * 1.2);
      this.mainPanel.addChild(new ResizablePanel(5.0, 0.0), new Object[]{decodeText12(9385, 305221564223171L)});
      this.mainPanel.addChild(categoriesLabel, new Object[]{decodeText13(9386, 305221564223171L)});
      Label swatch = new Label(decodeText14(9387, 305221564223171L), 5.0F, 5.0F);
      swatch.setVisible(true);
      swatch.setDescription(decodeText15(9388, 305221564223171L));
      this.mainPanel.addChild(new ShapeBody(1.5, swatch));
      // Category entries go into a 115-unit-high list inside the main view.
      ShadowPainter categoryList = new ShadowPainter(this.mainPanel.getWidth(), 115.0);
      categoryList.getCaption().setText(decodeText16(9389, 305221564223171L));
      categoryList.setVisible(false);
      categoryList.setHeight(categoryList.getHeight());
      this.mainPanel.addChild(categoryList);

      // Only categories with an icon get an entry. Clicking one opens the category view directly
      // on the calling thread, without the task executor.
      for (BuildFlag category : BuildFlag.VALUES) {
         if (category.getIcon() != null) {
            LabelWidget entry = new LabelWidget(category.getTitle(), category.getIcon(), () -> {
               this.showCategory(category);
            });
            entry.setColor(category.getColor());
            entry.setWidth(this.mainPanel.getWidth());
            entry.setHeight(18.0);
            categoryList.addChild(new ShapeBody(1.0, 0.0, 0.0, 0.0, entry));
         }
      }

      // After the categories comes one extra entry for the default provider, which selects that
      // provider by name at once instead of opening a category.
      Account2 defaultProvider = CallSiteLinker5.defaultOrder;
      LabelWidget defaultEntry = new LabelWidget(defaultProvider.getTitle(), defaultProvider.getIcon(), () -> {
         ModuleManager2.taskExecutor.execute(() -> {
            // A key-only selection: dispatchSelection uses the provider name as the id, with no
            // SymbolRef attached.
            this.dispatchSelection(Attributes.ofKey(defaultProvider.getName()));
         });
      });
      defaultEntry.setWidth(this.mainPanel.getWidth());
      defaultEntry.setHeight(18.0);
      defaultEntry.setColor(defaultProvider.getColor());
      categoryList.addChild(new ShapeBody(1.0, 0.0, 0.0, 0.0, defaultEntry));
      // Resets the main view to the panel's construction width of 108 after its children are laid
      // out.
      this.mainPanel.setWidth(108.0);
      this.addChild(this.mainPanel);
      this.addChild(this.resultsPanel);
      this.addChild(this.categoryPanel);
      // A read-only panel starts on the results view, which for an empty query lists the recent
      // and matching items straight away.
      if (this.readOnly) {
         this.showResults();
      } else {
         this.showMainPanel();
      }

   }

   /**
    * Runs the first time a linked site is called. The key travels as the last argument, so the
    * resolved handle is installed as the site's new target and later calls go straight to the
    * member. This first call is then completed by spreading the gathered arguments into that
    * handle, which ignores the key.
    */
   private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) {
      try {
         long key = ((Long) arguments[arguments.length - 1]).longValue();
         MethodHandle handle = resolveHandle(lookup, site, kind, type, key);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // Spreads the original arguments, including the trailing key, because resolveHandle's
         // handle accepts and ignores a final long.
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // rethrow passes any Throwable on unchanged, checked ones included, instead of wrapping
         // it.
         throw rethrow(thrown);
      }
   }

   @Nullable
   public Consumer<Attributes<String, SymbolRef>> getOnPick() {
      return this.onPick;
   }

   /**
    * Returns the handles and items to list as results, exact name matches first and prefix matches
    * next. A LinkedHashMap keyed by SymbolRef removes duplicate items while keeping first-seen
    * order.
    */
   private List<KeyValuePair<ValueHandle, SymbolRef>> buildResults() {
      Map<SymbolRef, ValueHandle> found = new LinkedHashMap<>();
      String query = this.searchField.getText().toLowerCase();
      // For a blank query the recent items go in first, so they lead the list unless sorting moves
      // them.
      if (query.trim().isEmpty()) {
         for (ValueHandle handle : SearchPage.results) {
            SymbolRef item = AppController.current.getItemLookup().lookup(handle);
            // Items already selected are left out; they appear in the selected row of the results
            // view instead.
            if (item != null && !this.selectedIds.contains(item.getLabel())) {
               found.put(item, handle);
            }
         }
      }

      // Scans every scored item. contains with an empty query is always true, so a blank query
      // lists all items the filter accepts.
      for (ValueHandle handle : ItemScorer.getItems()) {
         if (this.filter != null && !this.filter.accepts(handle)) {
            continue;
         }

         SymbolRef item = AppController.current.getItemLookup().lookup(handle);
         if (item == null) {
            continue;
         }

         // An item matches if the query appears in its target text, in that text after the
         // replacement below, or in the handle's lowercased name.
         if (!item.getTarget3().contains(query)
               && !item.getTarget3().replace(decodeText17(9401, 305221564223171L), decodeText18(9402, 305221564223171L)).contains(query)
               && !handle.getName().toLowerCase().contains(query)) {
            continue;
         }

         // Putting an item already added from the recent list only replaces its handle; the entry
         // keeps its earlier position.
         if (!this.selectedIds.contains(item.getLabel())) {
            found.put(item, handle);
         }
      }

      List<KeyValuePair<ValueHandle, SymbolRef>> results = new ArrayList<>();
      for (Map.Entry<SymbolRef, ValueHandle> entry : found.entrySet()) {
         results.add(KeyValuePair.of(entry.getValue(), entry.getKey()));
      }

      // Exact matches first, then prefix matches.
      results.sort((first, second) -> {
         // Compares the lowercased handle names against the lowercased query; the query is not
         // trimmed here, so leading spaces count.
         String firstName = first.getKey().getName().toLowerCase();
         String secondName = second.getKey().getName().toLowerCase();
         if (firstName.equals(query) && !secondName.equals(query)) {
            return -1;
         } else if (!firstName.equals(query) && secondName.equals(query)) {
            return 1;
         } else if (firstName.startsWith(query) && !secondName.startsWith(query)) {
            return -1;
         } else {
            return !firstName.startsWith(query) && secondName.startsWith(query) ? 1 : 0;
         }
      });
      return results;
   }

   public void setOnToggle(@Nullable Consumer<Attributes<String, SymbolRef>> onToggle) {
      this.onToggle = onToggle;
   }

   private static RenderException passThrough(RenderException exception) {
      return exception;
   }

   /**
    * Loads the class named by the slot's decoded text on first use and caches the Class in the
    * slot for later calls.
    */
   private static Class resolveClass(long key) {
      int slot = decodeSlot(key);
      Object cached = linkCache[slot];

      try {
         if (cached instanceof String) {
            Class loaded = Class.forName(decodedStrings[slot]);
            linkCache[slot] = loaded;
            return loaded;
         }
      } catch (Exception e) {
         // The new RuntimeException keeps only the failure's text as its message, not the
         // exception itself as the cause.
         throw new RuntimeException(e.toString());
      }

      // A non-String slot already holds a Class, such as slot 1, which initStringTable fills with
      // int.class directly.
      return (Class) cached;
   }

   private static void initStringTable() {
      // Slots are filled before any decode or resolve; slot 1 gets both a Class and a decoded
      // name, so decodeSlot leaves it as it is.
      Object[] cache = linkCache;
      cache[0] = "";
      cache[1] = int.class;
      decodedStrings[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * Appends without a duplicate check; the id is then treated as selected by dispatchSelection
    * and buildResults.
    */
   public void addSelectedId(String id) {
      this.selectedIds.add(id);
   }

   /**
    * Removes only the first matching id, so an id added twice stays selected after one removal.
    */
   public void removeSelectedId(String id) {
      this.selectedIds.remove(id);
   }

   // Bits 46+ give the slot, bits 42-47 pick a shift, the low 42 bits give a six-part XOR key.
   private static int decodeSlot(long key) {
      // The top bits give the slot, so any key must carry a slot below the five array entries.
      int slot = (int) (key >>> 46);
      // Each slot is decoded at most once; later calls return at once from either check.
      if (decodedStrings[slot] != null) {
         return slot;
      }
      Object raw = linkCache[slot];
      if (!(raw instanceof String)) {
         return slot;
      }
      int shift;
      // Six bits give 64 cases; every case maps to a shift between 0 and 63, and 63 uses the
      // default branch.
      switch ((int) (key >>> 42 & 63L)) {
         case 0:
            shift = 4;
            break;
         case 1:
            shift = 2;
            break;
         case 2:
            shift = 42;
            break;
         case 3:
            shift = 27;
            break;
         case 4:
            shift = 39;
            break;
         case 5:
            shift = 15;
            break;
         case 6:
            shift = 23;
            break;
         case 7:
            shift = 50;
            break;
         case 8:
            shift = 61;
            break;
         case 9:
            shift = 63;
            break;
         case 10:
            shift = 44;
            break;
         case 11:
            shift = 12;
            break;
         case 12:
            shift = 13;
            break;
         case 13:
            shift = 8;
            break;
         case 14:
            shift = 25;
            break;
         case 15:
            shift = 22;
            break;
         case 16:
            shift = 41;
            break;
         case 17:
            shift = 1;
            break;
         case 18:
            shift = 11;
            break;
         case 19:
            shift = 55;
            break;
         case 20:
            shift = 14;
            break;
         case 21:
            shift = 49;
            break;
         case 22:
            shift = 17;
            break;
         case 23:
            shift = 57;
            break;
         case 24:
            shift = 16;
            break;
         case 25:
            shift = 62;
            break;
         case 26:
            shift = 43;
            break;
         case 27:
            shift = 37;
            break;
         case 28:
            shift = 58;
            break;
         case 29:
            shift = 6;
            break;
         case 30:
            shift = 34;
            break;
         case 31:
            shift = 19;
            break;
         case 32:
            shift = 45;
            break;
         case 33:
            shift = 26;
            break;
         case 34:
            shift = 51;
            break;
         case 35:
            shift = 53;
            break;
         case 36:
            shift = 10;
            break;
         case 37:
            shift = 52;
            break;
         case 38:
            shift = 60;
            break;
         case 39:
            shift = 46;
            break;
         case 40:
            shift = 29;
            break;
         case 41:
            shift = 0;
            break;
         case 42:
            shift = 7;
            break;
         case 43:
            shift = 9;
            break;
         case 44:
            shift = 35;
            break;
         case 45:
            shift = 33;
            break;
         case 46:
            shift = 38;
            break;
         case 47:
            shift = 5;
            break;
         case 48:
            shift = 3;
            break;
         case 49:
            shift = 40;
            break;
         case 50:
            shift = 47;
            break;
         case 51:
            shift = 28;
            break;
         case 52:
            shift = 56;
            break;
         case 53:
            shift = 54;
            break;
         case 54:
            shift = 36;
            break;
         case 55:
            shift = 24;
            break;
         case 56:
            shift = 18;
            break;
         case 57:
            shift = 30;
            break;
         case 58:
            shift = 32;
            break;
         case 59:
            shift = 48;
            break;
         case 60:
            shift = 31;
            break;
         case 61:
            shift = 21;
            break;
         case 62:
            shift = 59;
            break;
         default:
            shift = 20;
            break;
      }

      int[] mask = new int[6];
      for (int index = 0; index < 6; index++) {
         // Each mask value is one 7-bit group of the low 42 bits, most significant group first,
         // minus the shift and wrapped into 0 to 127. A group of 10 with shift 4 gives 6, and a
         // group of 2 with shift 4 gives -2 + 128 = 126.
         int value = (int) (key >>> 7 * (5 - index) & 127L) - shift;
         if (value < 0) {
            value += 128;
         }
         mask[index] = value;
      }

      char[] chars = ((String) raw).toCharArray();
      for (int index = 0; index < chars.length; index++) {
         // Characters use the mask values in turn, repeating every six: characters 0 and 6 take
         // the first value.
         int value = mask[index % mask.length];
         // A zero mask value stops decoding; that character and all later ones keep their stored
         // values.
         if (value == 0) {
            break;
         }
         chars[index] ^= value;
      }

      // Storing the result marks the slot as decoded for every later call.
      decodedStrings[slot] = new String(chars);
      return slot;
   }

   /**
    * Activates the results view and rebuilds it from scratch: header, search field, the selected
    * items, then the result list from buildResults.
    */
   public void showResults() {
      this.mainPanel.setActive(false);
      this.resultsPanel.setActive(true);
      this.categoryPanel.setActive(false);
      this.resultsPanel.clearChildren();
      // Read-only panels get no back button, since their results view has no main view to return
      // to.
      this.resultsPanel.addChild(this.buildRow(this.getWidth(), decodeText19(9394, 305221564223171L), false, !this.readOnly));
      this.resultsPanel.addChild(new ResizablePanel(9.0, 0.0), new Object[]{decodeText20(9395, 305221564223171L)});
      this.resultsPanel.addChild(this.searchField);
      this.resultsPanel.addChild(new ResizablePanel(0.0, 5.0));
      BoundedValue selectedRow = new BoundedValue(this.resultsPanel.getWidth() - 5.0, 0.0);
      selectedRow.setHeight(36.0);
      selectedRow.setVisible(false);
      // Iterates over a snapshot of selectedIds, so the loop sees the list as it was when the view
      // was built.
      List<String> ids = new ArrayList<>(this.selectedIds);
      TextLabel5 selectedLabel = null;
      if (!ids.isEmpty()) {
         // The label and its 2-unit gap exist only when something is selected; the result list
         // height below subtracts them only then.
         selectedLabel = new TextLabel5(decodeText21(9396, 305221564223171L), 0.8, Palette.ACCENT, true);
         selectedLabel.setWidth(this.mainPanel.getWidth() - 10.0);
         selectedLabel.setOffsetX(8.0);
         selectedLabel.setPadding(0);
         this.resultsPanel.addChild(new ShapeBody(0.0, 2.0, 5.0, 0.0, selectedLabel));
      }

      // Builds one clickable tile per selected item; each click goes to a ClickHandler3 for that
      // item.
      BiFunction<ValueHandle, SymbolRef, Component2> entryFactory = (handle, item) -> {
         ShadowPanel tile = new ShadowPanel(handle, true);
         ShapeBody cell = new ShapeBody(1.0, 1.0, 2.0, 0.0, tile);
         tile.addListener(new ClickHandler3(this, item));
         return cell;
      };

      for (String id : ids) {
         // Ids that do not resolve to an item, or whose item builds no value, are left out of the
         // row.
         SymbolRef item = AppController.current.getItemLookup().findByName(id);
         if (item != null) {
            ValueHandle handle = item.buildValue();
            if (handle != null) {
               Component2 entry = entryFactory.apply(handle, item);
               // Every sixth tile (child counts 5, 11, 17 and so on) gets a different layout
               // constraint from the rest.
               Object layout = selectedRow.getChildren().size() % 6 == 5 ? decodeText22(9397, 305221564223171L) : decodeText23(9398, 305221564223171L);
               selectedRow.addChild(entry, new Object[]{layout});
            }
         }
      }

      this.resultsPanel.addChild(new ShapeBody(5.0, 0.0, selectedRow));
      // The row is locked only after all tiles are added.
      selectedRow.setLocked(true);
      TextLabel5 resultsLabel = new TextLabel5(decodeText24(9399, 305221564223171L), 0.8, Palette.ACCENT, true);
      resultsLabel.setWidth(this.mainPanel.getWidth() - 10.0);
      resultsLabel.setOffsetX(8.0);
      this.resultsPanel.addChild(new ShapeBody(5.0, 0.0, 5.0, 0.0, resultsLabel));
      // The list fills what is left of 135 units. If computeValue returns 36 and the label
      // measures 10, the list gets 135 - 36 - 12 = 87.
      ShadowPainter resultList = new ShadowPainter(this.resultsPanel.getWidth(), 135.0 - selectedRow.computeValue() - (selectedLabel != null ? selectedLabel.measureHeight() + 2.0 : 0.0));
      resultList.setHeight(resultList.getHeight());
      resultList.getCaption().setText(decodeText25(9400, 305221564223171L));
      resultList.setVisible(false);
      this.resultsPanel.addChild(resultList);

      // buildResults runs again on every rebuild, so the list always reflects the current query
      // and selection.
      for (KeyValuePair<ValueHandle, SymbolRef> result : this.buildResults()) {
         ValueHandle handle = result.getKey();
         SymbolRef item = result.getValue();
         LabelledPanel row = new LabelledPanel(handle);
         row.setWidth(resultList.getWidth());
         row.setHeight(16.0);
         resultList.addChild(new ShapeBody(1.0, 0.0, 0.0, 0.0, row));
         // The click runs on the task executor. The selection is dispatched before the label is
         // added, so dispatchSelection still sees the list as it was before the click. The rebuild
         // then moves the item from the results into the selected row.
         row.setCallback(() -> {
            ModuleManager2.taskExecutor.execute(() -> {
               this.dispatchSelection(Attributes.ofItem(item));
               if (this.addToRecent) {
                  this.selectedIds.add(item.getLabel());
               }

               this.showResults();
            });
         });
      }

   }

   /**
    * Lets code in the same package route a selection through the panel's pick or toggle logic.
    */
   static void dispatchFor(SearchPanel panel, Attributes selection) {
      panel.dispatchSelection(selection);
   }

   /**
    * Activates the category view and rebuilds it: a header titled with the category and a back
    * button, then one entry per provider that ProviderRegistry lists for the category.
    */
   public void showCategory(BuildFlag category) {
      this.mainPanel.setActive(false);
      this.resultsPanel.setActive(false);
      this.categoryPanel.setActive(true);
      this.categoryPanel.clearChildren();
      ShadowPainter header = this.buildRow(this.getWidth(), category.getTitle(), false, true);
      this.categoryPanel.addChild(header);
      // The provider list takes the results view's height minus the header height.
      ShadowPainter providerList = new ShadowPainter(this.resultsPanel.getWidth(), this.resultsPanel.getHeight() - header.getHeight());
      providerList.setHeight(providerList.getHeight());
      providerList.getCaption().setText(decodeText26(9403, 305221564223171L));
      providerList.setVisible(false);
      this.categoryPanel.addChild(providerList);

      for (Account2 provider : ProviderRegistry.getByType(category)) {
         // Each entry selects its provider by name on the task executor, like the default entry in
         // the main view.
         CategoryEntry entry = new CategoryEntry(provider, () -> {
            ModuleManager2.taskExecutor.execute(() -> {
               this.dispatchSelection(Attributes.ofKey(provider.getName()));
            });
         });
         entry.setWidth(providerList.getWidth());
         entry.setHeight(18.0);
         entry.setColor(provider.getColor());
         providerList.addChild(new ShapeBody(1.0, 0.0, 0.0, 0.0, entry));
      }
   }

   /**
    * The id is the selection's key if it has one, otherwise its item's label. An id already in
    * selectedIds goes to onToggle, which is skipped when null; any other id goes to onPick. The
    * method does not change selectedIds itself.
    */
   private void dispatchSelection(Attributes<String, SymbolRef> selection) {
      List<String> ids = this.selectedIds;
      String id;
      if (selection.getKey() != null) {
         id = selection.getKey();
      } else {
         id = selection.getValue().getLabel();
      }

      if (ids.contains(id)) {
         Consumer<Attributes<String, SymbolRef>> toggle = this.onToggle;
         if (toggle != null) {
            toggle.accept(selection);
         }
      } else {
         this.onPick.accept(selection);
      }

   }

   @Nullable
   public Consumer<Attributes<String, SymbolRef>> getOnToggle() {
      return this.onToggle;
   }

   public static void setBootstrapStrings(String[] strings) {
      bootstrapStrings = strings;
   }

   /**
    * Replaces the pick callback; dispatchSelection calls whatever is stored here without a null
    * check.
    */
   public void setOnPick(@Nullable Consumer<Attributes<String, SymbolRef>> onPick) {
      this.onPick = onPick;
   }

   /**
    * Switches to the main view without rebuilding it, because its content is fixed at
    * construction.
    */
   public void showMainPanel() {
      this.mainPanel.setActive(true);
      this.resultsPanel.setActive(false);
      this.categoryPanel.setActive(false);
   }

   /**
    * Builds a 28-unit header row. It shows the host's 1-based number when asked and the host is an
    * IndexedRef, or a 10-unit spacer otherwise; withBack adds a button that returns to the main
    * view.
    */
   private ShadowPainter buildRow(double width, String title, boolean withIndex, boolean withBack) {
      ShadowPainter row = new ShadowPainter(width, 28.0);
      row.getCaption().setText(decodeText27(9390, 305221564223171L));
      row.setVisible(false);
      if (withIndex && this.host instanceof IndexedRef) {
         IndexedRef indexed = (IndexedRef) this.host;
         ShadowPainter badge = new ShadowPainter(10.0, 10.0);
         badge.setVisible(true);
         badge.setScale(Palette.ICON_SCALE);
         badge.setScale(5);
         row.addChild(badge);
         // Converts the 0-based index to the shown number: index 0 gives "1".
         TextLabel5 number = new TextLabel5(String.valueOf(indexed.getIndex() + 1), 0.8, Palette.LABEL_COLOR, true);
         number.setOffsetX(3.0F);
         badge.addChild(number);
         row.addChild(badge);
      } else {
         row.addChild(new ResizablePanel(0.0, 10.0));
      }

      if (withBack) {
         BoxShape back = new BoxShape(decodeText28(9391, 305221564223171L), 6.0, 6.0, 10.0, 10.0, Palette.GRADIENT_START, Palette.GRADIENT_END, null);
         back.setCenteredVertically(true);
         back.setCenteredHorizontally(true);
         // The back button goes only to the main view, including from the category view.
         back.setOnClick(this::showMainPanel);
         row.addChild(new ResizablePanel(8.0, 0.0), new Object[]{decodeText29(9392, 305221564223171L)});
         row.addChild(back, new Object[]{decodeText30(9393, 305221564223171L)});
      }

      WrappedLabel label = new WrappedLabel(title, 1.0, Palette.LABEL_COLOR);
      // The title is narrowed by 36 units when the back button and its spacer share the row.
      label.setWidth(row.getWidth() - (double) (withBack ? 36 : 0));
      label.setWrap(true);
      label.setShadowed(false);
      row.addChild(label);
      return row;
   }

   /**
    * The type parameter is erased, so the cast does nothing and the original Throwable is thrown
    * unchanged. Declaring a RuntimeException return lets callers write throw rethrow(...), and the
    * compiler then accepts checked exceptions without a throws clause.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Each decodeText helper owns one CallSiteCache cell. On its first call it links a call site of
    * type (int, long) String through the bootstrap handle and stores it; later calls reuse the
    * stored site. A linking failure is stored too and thrown again on every later call.
    */
   private static String decodeText0(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, (Object) null, error);
         }
      }

      try {
         // invokeExact needs the exact type (int, long) String, which the cast to String and the
         // int and long arguments give.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Looks up the bootstrap method once and caches the handle in cell 1. A reflective failure is
    * turned into a matching LinkageError and stored, so every later call throws it again.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(SearchPanel.class, "", bootstrapType()), (LinkageError) null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(1, (Object) null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, (Object) null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   /**
    * Standard call-site bootstrap shape: Lookup, name and type in, CallSite out.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Type of every decodeText call site: an int and a long in, a String out.
    */
   private static MethodType decodeType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Caches in cell 2 the handle to the link method that bootstrapCallSite installs as each new
    * site's first target, with the same failure handling as bootstrapHandle.
    */
   private static MethodHandle linkHandle() {
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, MethodHandles.lookup().findStatic(SearchPanel.class, "", linkType()), (LinkageError) null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(2, (Object) null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, (Object) null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   /**
    * Matches linkAndInvoke: lookup, site, kind and type come first, and the call's own arguments
    * arrive gathered into the final Object[].
    */
   private static MethodType linkType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Same scheme as decodeText0, using cell 3; decodeText1 to decodeText30 use cells 3 to 32 in
    * order.
    */
   private static String decodeText1(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText2(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(4, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText3(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(5, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText4(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(6, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText5(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(7, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText6(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(8, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText7(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(9, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText8(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(10, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText9(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(11, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText10(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(12, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText11(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(13, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText12(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(14, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText13(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(15, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(15, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText14(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(16);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(16, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(16, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText15(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(17);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(17, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(17, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText16(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(18);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(18, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(18, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText17(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(19);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(19, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(19, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText18(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(20);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(20, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(20, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText19(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(21);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(21, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(21, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText20(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(22);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(22, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(22, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText21(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(23);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(23, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(23, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText22(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(24);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(24, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(24, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText23(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(25);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(25, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(25, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText24(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(26);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(26, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(26, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText25(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(27);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(27, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(27, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText26(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(28);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(28, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(28, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText27(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(29);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(29, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(29, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText28(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(30);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(30, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(30, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText29(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(31);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(31, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(31, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText30(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(32);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(32, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(32, (Object) null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   // The first character of the call-site name selects the kind of lookup.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
      char tag = kind.charAt(0);
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle;
         if (tag != '\u00e9' && tag != '\u00f3' && tag != 'e' && tag != '\u00c0') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (tag == 'Z') {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (tag == '\u00c1') {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               // findSpecial with the owner as caller class calls that class's implementation
               // directly, without virtual dispatch.
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (tag == '\u00e9') {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (tag == '\u00f3') {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (tag == 'e') {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }
         // Adds an ignored long parameter at the end, where the call site passes its key, so the
         // handle fits the site's type for explicitCastArguments.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // The message names the exception class, the resolved field or method if resolution got
         // that far, and the exception text.
         StringBuilder builder = new StringBuilder();
         builder.append(e.getClass().getName()).append(" : ")
               .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
               .append(" : ").append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   /**
    * One immutable result per link step: either the linked value or the LinkageError that linking
    * produced.
    */
   private static final class CallSiteCache {
      /**
       * 33 cells: 0 for decodeText0, 1 for the bootstrap handle, 2 for the link handle, and 3 to
       * 32 for decodeText1 to decodeText30.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(33);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first result stored; a thread that loses the race gets the
         // winner's result from the cell instead of its own.
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A stored failure is thrown again on every get, so one failed link fails every later
            // use of that cell.
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with lookup, name and type, then checks that the result is a CallSite
       * whose target type equals the requested type, which is the third argument. Errors pass
       * through unchanged; any other throwable is wrapped in a BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
               Class<?> constantType = (Class<?>) arguments[2];
               Object made = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity(constantType).invoke(made);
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
       * Turns a reflective failure into the matching LinkageError. A LinkageError cause is
       * returned as it is; otherwise illegal access, missing method and missing field map to their
       * Error forms, and anything else becomes IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         } else {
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

            // The new error keeps the original cause when there is one, or else the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same pass-through as rethrow: the original throwable leaves unchanged, and callers can
       * write throw pass(...).
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
