/*
 * Bundles a value handle with the SymbolRef that the current AppController launcher's lookup
 * returns for it, and with a ClassFilter2 that defaults to the handle's type.
 */
package app.linkage;

import org.jetbrains.annotations.Nullable;

public class ResourceBinding {
   private final ValueHandle source;
   private final SymbolRef handler;
   private final ClassFilter2 properties;

   @Nullable
   public static ResourceBinding create(ValueHandle source) {
      // Returns null instead of a binding when the handle is null or reports an empty value.
      return source != null && !source.isEmptyValue()?new ResourceBinding(AppController.current.getLauncher().lookup(source), source):null;
   }

   public ResourceBinding(SymbolRef handler, ValueHandle source) {
      this(handler, source, source.getType());
   }

   public ResourceBinding(SymbolRef handler, ValueHandle source, ClassFilter2 properties) {
      this.handler = handler;
      this.source = source;
      this.properties = properties;
   }

   public ValueHandle getSource() {
      return this.source;
   }

   public SymbolRef getHandler() {
      return this.handler;
   }

   public ClassFilter2 getProperties() {
      return this.properties;
   }
}
