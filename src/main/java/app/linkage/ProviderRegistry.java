/*
 * Static registry of Account2 entries, indexed by name in insertion order and grouped into lists
 * by BuildFlag type. The static block creates the type map and then runs several registration
 * routines. findBest returns a fallback for empty or untyped elements; otherwise it returns one
 * matching entry, preferring entries that have a condition.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.UnmodifiableView;

public class ProviderRegistry {
   private static final Map<BuildFlag, List<Account2>> byType;
   private static final Map<String, Account2> byName = new LinkedHashMap<>();
   
   @Nullable
   public static Account2 findBest(ValueHandle element) {
      if (element.isEmptyValue()) {
         return DefaultAccounts.FALLBACK;
      }
      
      ClassFilter2 type = element.getType();
      if (type.isNone()) {
         return DefaultAccounts.FALLBACK;
      }
      
      List<Account2> candidates = new ArrayList<>();
      Iterator<Account2> iterator = byName.values().iterator();
      
      // The outer loop runs only once, because the method returns on its first pass.
      while(true) {
         while(iterator.hasNext()) {
            Account2 account = iterator.next();
            if (account.matches(element, element.getType())) {
               candidates.add(account);
            }
         }
         
         // after reversing, entries with a condition come first
         candidates.sort((first, second) -> {
            return Boolean.compare(first.getCondition() != null, second.getCondition() != null);
         });
         // The sort is stable and puts unconditioned entries first, keeping registration order.
         // Reversing flips both orders. For example, matches A (no condition), B and C sort to A,
         // B, C, reverse to C, B, A, and C is returned.
         Collections.reverse(candidates);
         if (candidates.isEmpty()) {
            return null;
         }
         
         return candidates.get(0);
      }
   }
   
   public static @UnmodifiableView Collection<Account2> getAll() {
      return byName.values();
   }
   
   @Nullable
   public static Account2 getByName(String name) {
      return byName.get(name);
   }
   
   private static RenderException passThrough(RenderException exception) {
      return exception;
   }
   
   public static void register(Account2 account) {
      // A second entry with the same name replaces the first in byName, but it is still appended
      // to its type list, so that list holds both.
      byName.put(account.getName(), account);
      byType.computeIfAbsent(account.getType(), (key) -> {
         return new ArrayList<>();
      }).add(account);
   }
   
   public static @UnmodifiableView List<Account2> getByType(BuildFlag type) {
      // Returns null for a type that was never registered.
      return byType.get(type);
   }
   
   static {
      byType = new LinkedHashMap<>();
      CallSiteLinker5.registerAll();
      CallSiteLinker30.registerTargets();
      ConstantBootstrap.registerAll();
      Catalog.registerAll();
      ReflectiveLinker32.registerRules();
      CallSiteLinker2.register();
      QueryRegistry.registerBuiltins();
   }
}
