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
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.UnmodifiableView;

public class QueryRegistry
{
  private static final Map<String, SortableItemSource> registry = new LinkedHashMap<>();

  private static final String[] decodedStrings = new String[5];
  private static final Object[] slots = new Object[5];
  static {initStrings();}

  public static final SortableItemSource baseQuery = SortableItemSource.builder().sorting()
      .id(decodeSite2(759, 297306134500608L)).title(decodeSite1(760, 297306134500608L))
      .description(decodeSite0(761, 297306134500608L))
  .build();

  public static @UnmodifiableView List<SortableItemSource> listAll()
  {
    return new ArrayList<>(registry.values());
  }

  /**
   * Looks up a registered query by its id.
   */
  @Nullable
  public static SortableItemSource findByName(String text){return registry.get(text);}

  public static void registerBuiltins()
  {
    register(baseQuery);

    register(((Context4)SortableItemSource.builder().sorting().
        id(decodeSite5(739, 297306134500608L)).title(decodeSite4(740, 297306134500608L)).
        description(decodeSite3(741, 297306134500608L))).
        comparator(Comparator.
        comparingDouble(ItemScorer::levelValue)).
        group(CallSiteLinker30.
        defaultTargets).
        group(CallSiteLinker30.
        primaryTargets).
        group(CallSiteLinker30.
        secondaryTargets).
        build());

    SortableItemSource query3 = register(((Context4) SortableItemSource.builder().sorting().
        id(decodeSite8(742, 297306134500608L)).
        title(decodeSite7(743, 297306134500608L)).
        description(decodeSite6(744, 297306134500608L))).
        comparator(Comparator.
        comparingDouble(ItemScorer::totalBonus)).
        group(CallSiteLinker30.
        defaultTargets).
        group(CallSiteLinker30.
        primaryTargets).
        group(CallSiteLinker30.
        secondaryTargets).
        build());

    CallSiteLinker30.defaultTargets.add(query3);
    CallSiteLinker30.primaryTargets.add(query3);
    CallSiteLinker30.secondaryTargets.add(query3);

    SortableItemSource query4 = register(((Context4) ((Context4) SortableItemSource.builder().sorting().
        id(decodeSite10(745, 297306134500608L)).
        title(decodeSite9(746, 297306134500608L))).
        comparator(Comparator.
        comparingDouble(WeightedEntry::weight)).
        group(ConstantBootstrap.
            hiddenSite).
        group(ConstantBootstrap.
            toolsSite).group(ConstantBootstrap.
            dataSite).group(ConstantBootstrap.
            bridgeSite)).group(ConstantBootstrap.
            cdSite)
        .build());

    ConstantBootstrap.hiddenSite.add(query4);
    ConstantBootstrap.toolsSite.add(query4);
    ConstantBootstrap.dataSite.add(query4);
    ConstantBootstrap.bridgeSite.add(query4);
    ConstantBootstrap.cdSite.add(query4);

    register(((Context4) SortableItemSource.builder().sorting().
    id(decodeSite12(747, 297306134500608L)).title(decodeSite11(748, 297306134500608L))).
    comparator(Comparator.comparingDouble(BlockCollisions::getHardness)).
    group(ReflectiveLinker32.
       blockRules).
       group(ReflectiveLinker32.
       ruleOrder)
    .build());

    register(((Context4)SortableItemSource.builder().sorting().
     id(decodeSite14(749, 297306134500608L)).title(decodeSite13(750, 297306134500608L))).
     comparator(Comparator.comparingDouble(BlockCollisions::getHardness).reversed())
        .group(ReflectiveLinker32.
        blockRules).
        group(ReflectiveLinker32.
        ruleOrder)
    .build());

    register(((CountStep)SortableItemSource.builder().counting().
        id(decodeSite16(751, 297306134500608L)).title(decodeSite15(752, 297306134500608L))).
    comparator(Comparator.comparingInt(ValueHandle::getHash))
        .count(2)
        .comparison(Comparison.GREATHER_THAN_OR_EQUAL).build());

    register(((Context4) SortableItemSource.builder().sorting().
        id(decodeSite19(753, 297306134500608L)).title(decodeSite18(754, 297306134500608L)).
      description(decodeSite17(755, 297306134500608L))).
        comparator(Comparator.
        comparingDouble(ItemScorer::startingScore)).
        group(CallSiteLinker5.
        doubleKeyOrder)
    .build());

    SortableItemSource query9 = register(((Context4)SortableItemSource.builder().sorting().
        id(decodeSite22(756, 297306134500608L)).
        title(decodeSite21(757, 297306134500608L)).
      description(decodeSite20(758, 297306134500608L))).
        comparator(Comparator.
        comparingDouble(ItemScorer::totalScore)).
        group(CallSiteLinker5.
        doubleKeyOrder)
    .build());
    CallSiteLinker5.doubleKeyOrder.add(query9);
  }

  public static List<SortableItemSource> filter(TextValue value)
  {
    List<SortableItemSource> queries = new ArrayList<>();
    for(SortableItemSource query: registry.values())
    {
      try{
        if(!query.matches(value)) continue;
      }
      catch(HookException e){throw passException(e);}
      queries.add(query);
    }
    return queries;
  }

  private static SortableItemSource register(SortableItemSource query)
  {
    registry.put(query.getId(), query);
    return query;
  }

  private static HookException passException(HookException e)
  {
    return e;
  }

  /**
   * Linkage
   */

  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String type, MethodType methodType, long offset)
  {
    char c = type.charAt(0);
    Method method = null;
    Field field = null;
    MethodHandle slot = null;
    try
    {
      Class<?> declClass;
      String declName;
      Class<?> retType;
      if(c != (char)207 && c != (char)88 && c != (char)113 && c != (char)226)
      {
        method = resolveMethod(offset);
        declClass = method.getDeclaringClass();
        declName = method.getName();
        MethodType mt = MethodType.methodType(method.getReturnType(),
            method.getParameterTypes());
        if(c == (char)119)
        {
          slot =   lookup.findVirtual(
              declClass,
              declName, mt);
        }
        else if(c == (char)192)
        {
          slot =   lookup.findStatic(
              declClass,
              declName, mt);
        }
        else slot =   lookup.findSpecial(
            declClass,
            declName,
            mt,
            declClass);
      }
      else
      {
        field = resolveField(offset);
        declClass = field.getDeclaringClass();
        declName = field.getName();
        retType = field.getType();

        if(c == (char)207)
        {
          slot =   lookup.findGetter(
              declClass,
              declName,
              retType);
        }
        else if(c == (char)88)
        {
          slot =   lookup.findSetter(
              declClass,
              declName,
              retType);
        }
        else if(c == (char)113)
        {
          slot =   lookup.findStaticGetter(
              declClass,
              declName,
              retType);
        }
        else slot =   lookup.findStaticSetter(
            declClass,
            declName,
            retType);

      }
      // Ignore the trailing long key argument of the call site
      return MethodHandles.dropArguments(slot, methodType.parameterCount() - 1, long.class);
    }
    catch(Exception e)
    {
      StringBuilder builder = new StringBuilder();
      builder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() :
          (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
      throw new RuntimeException(builder.toString());
    }
  }


  private static void initStrings()
  {
    Object[] table = slots;
    table[0] = "";
    table[1] = int.class;
    decodedStrings[1] = "java/lang/Integer";
    table[2] = "";
    table[3] = "";
    table[4] = "";
  }

  private static Field resolveField(long offset)
  {
    // entries are separated by char 8: owner class key, field name, field type key
    int i = decodeSlot(offset);
    Object slot = slots[i];
    if(slot instanceof String)
    {
      String entry = decodedStrings[i];
      int sep0 = entry.indexOf((char) 8);
      String t0 = entry.substring(0, sep0);
      Class type0 = resolveClass(Long.parseLong(t0, 36));
      sep0 += 1;
      int sep1 = entry.indexOf((char) 8, sep0);
      String fieldName = entry.substring(sep0, sep1);
      sep1 += 1;
      String t1 = entry.substring(sep1);
      Class type1 = resolveClass(Long.parseLong(t1, 36));
      Class<?> curClass = type0;
      while (true)
      {
        Field rField = findDeclaredField(curClass, fieldName, type1);
        if(rField != null)
        {
          slots[i] = rField;
          return rField;
        }

        Class<?>[] interfaces = curClass.getInterfaces();
        if(interfaces != null)
        {
          for(int j = 0; j < interfaces.length; j++)
          {
            Field rField2 = findFieldInSupertypes(interfaces[j], fieldName, type1);
            if(rField2 != null)
            {
              slots[i] = rField2;
              return rField2;
            }
          }
        }
        if(curClass.getName().equals("java.lang.Object")) break;

        curClass = curClass.getSuperclass();
        if(curClass == null) curClass = resolveClass(262900901120747L);
      }
      StringBuffer buffer = new StringBuffer();
      buffer.append("NoSuchFieldException in ").append(type0.getName()).append(' ').append(type1.getName()).
          append(' ')
          .append(fieldName);
      throw new RuntimeException(buffer.toString());
    }
    return (Field)slot;
  }

  private static Field findFieldInSupertypes(Class<?> owner, String name, Class<?> type)
  {
    Field field = findDeclaredField(owner, name, type);
    if(field != null)
    {
      return field;
    }
    Class<?>[] interfaces = owner.getInterfaces();
    if(interfaces != null)
    {
      for(int j = 0; j < interfaces.length; j++)
      {
        Field found = findFieldInSupertypes(interfaces[j], name, type);
        if(found != null)
        {
          return found;
        }
      }
    }
    return null;
  }

  private static Field findDeclaredField(Class<?> owner, String name, Class<?> type)
  {
    for(Field field : owner.getDeclaredFields())
    {
      if(field.getName().equals(name) && field.getType() == type)
      {
        return field;
      }
    }
    return null;
  }

  private static Method resolveMethod(long offset)
  {
    // entries are separated by char 8: owner class key, method name, parameter type keys, return type key
    int i = decodeSlot(offset);
    Object slot = slots[i];
    if(slot instanceof String)
    {
      String entry = decodedStrings[i];
      int sep0 = entry.indexOf((char) 8);

      // declaring type
      String ownerKey = entry.substring(0, sep0);
      Class<?> type0 = resolveClass(Long.parseLong(ownerKey, 36));

      // method name
      sep0 += 1;
      int sep1 = entry.indexOf((char) 8, sep0);
      String methodName = entry.substring(sep0, sep1);

      // parameter types
      sep1 += 1;
      int offs = sep1 - 1;
      int j = -1;
      do
      {
        j++;
        offs += 1;
      }
      while((offs = entry.indexOf((char) 8, offs)) > -1);

      final int pSize = j - 1;
      Class[] paramTypes = new Class[pSize];
      Class<?> returnValue = null;

      for(int k = 0; k < j; k++)
      {
        int sep2 = entry.indexOf((char) 8, sep1);
        String str = entry.substring(sep1, sep2);

        Class<?> type = returnValue = resolveClass(Long.parseLong(str, 36));
        if(k < pSize)
        {
          paramTypes[k] = type;
        }
        sep1 = sep2 + 1;
      }

      Class<?> curClass = type0;
      while (true)
      {
        Method method = findDeclaredMethod(curClass, methodName, returnValue, pSize, paramTypes);
        if(method != null)
        {
          slots[i] = method;
          return method;
        }

        if(curClass.getName().equals("java.lang.Object"))
        {
          break;
        }
        curClass = curClass.getSuperclass();
        if(curClass == null)
        {
          curClass = resolveClass(262900901120747L);
          break;
        }
      }

      curClass = type0;
      while (true)
      {
        Class<?>[] interfaces = curClass.getInterfaces();
        if(interfaces != null)
        {
          for(int k = 0; k < interfaces.length; k++)
          {
            Method method2 = findMethodInSupertypes(interfaces[k], methodName, returnValue, pSize, paramTypes);
            if(method2 != null)
            {
              slots[i] = method2;
              return method2;
            }
          }
        }
        if(curClass.getName().equals("java.lang.Object")) break;

        curClass = curClass.getSuperclass();
        if(curClass == null) curClass = resolveClass(262900901120747L);
      }

      StringBuffer buffer = new StringBuffer();
      buffer.append("NoSuchMethodException in ").append(type0.getName()).append(' ').append(returnValue.getName()).
          append(' ').
          append(methodName).append('(');
      for(int k = 0; k < pSize; k++)
      {
        buffer.append(paramTypes[k].getName());
        if(k + 1 < pSize) buffer.append(", ");
      }
      buffer.append(')');
      throw new RuntimeException(buffer.toString());
    }
    else return (Method)slot;
  }

  private static Method findMethodInSupertypes(Class<?> owner, String name, Class<?> returnType, int paramCount,
                                               Class<?>[] paramTypes)
  {
    Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
    if(method != null)
    {
      return method;
    }
    Class<?>[] interfaces = owner.getInterfaces();
    if(interfaces != null)
    {
      for(int k = 0; k < interfaces.length; k++)
      {
        Method found = findMethodInSupertypes(interfaces[k], name, returnType, paramCount, paramTypes);
        if(found != null)
        {
          return found;
        }
      }
    }
    return null;
  }

  private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int paramCount,
                                           Class<?>[] paramTypes)
  {
    for(Method method : owner.getDeclaredMethods())
    {
      if(method.getName().equals(name) && method.getReturnType() == returnType)
      {
        Class<?>[] actual = method.getParameterTypes();
        if(actual.length == paramCount)
        {
          int k = 0;
          while (true)
          {
            if(k >= paramCount)
            {
              return method;
            }
            if(actual[k] != paramTypes[k])
            {
              break;
            }
            k++;
          }
        }
      }
    }
    return null;
  }

  private static Class resolveClass(long offset)
  {
    int i = decodeSlot(offset);
    Object slot = slots[i];
    try
    {
      if(slot instanceof String)
      {
        String str = (String) (decodedStrings[i]);
        Class value = Class.forName(str);
        slots[i] = value;
        return value;
      }
    }
    catch(Exception e)
    {
      throw new RuntimeException(e.toString());
    }
    return (Class)slot;
  }

  private static int decodeSlot(long key)
  {
    int i = (int) (key >>> 46);
    if(decodedStrings[i] != null) return i;
    Object s = slots[i];
    if(!(s instanceof String)) return i;

    // select the key offset
    int sc = (int) (key >>> 42 & 0b111111);
    int base;
    switch(sc) {
      case 0: base = 46; break;
      case 1: base = 34; break;
      case 2: base = 62; break;
      case 3: base = 5; break;
      case 4: base = 32; break;
      case 5: base = 6; break;
      case 6: base = 49; break;
      case 7: base = 15; break;
      case 8: base = 29; break;
      case 9: base = 8; break;
      case 10: base = 45; break;
      case 11: base = 63; break;
      case 12: base = 1; break;
      case 13: base = 38; break;
      case 14: base = 51; break;
      case 15: base = 59; break;
      case 16: base = 60; break;
      case 17: base = 27; break;
      case 18: base = 55; break;
      case 19: base = 13; break;
      case 20: base = 57; break;
      case 21: base = 23; break;
      case 22: base = 36; break;
      case 23: base = 3; break;
      case 24: base = 58; break;
      case 25: base = 35; break;
      case 26: base = 26; break;
      case 27: base = 7; break;
      case 28: base = 0; break;
      case 29: base = 37; break;
      case 30: base = 47; break;
      case 31: base = 9; break;
      case 32: base = 39; break;
      case 33: base = 11; break;
      case 34: base = 10; break;
      case 35: base = 31; break;
      case 36: base = 25; break;
      case 37: base = 12; break;
      case 38: base = 43; break;
      case 39: base = 50; break;
      case 40: base = 54; break;
      case 41: base = 52; break;
      case 42: base = 61; break;
      case 43: base = 22; break;
      case 44: base = 28; break;
      case 45: base = 30; break;
      case 46: base = 18; break;
      case 47: base = 14; break;
      case 48: base = 41; break;
      case 49: base = 48; break;
      case 50: base = 20; break;
      case 51: base = 53; break;
      case 52: base = 17; break;
      case 53: base = 4; break;
      case 54: base = 42; break;
      case 55: base = 44; break;
      case 56: base = 56; break;
      case 57: base = 16; break;
      case 58: base = 2; break;
      case 59: base = 40; break;
      case 60: base = 21; break;
      case 61: base = 24; break;
      case 62: base = 19; break;
      default: base = 33; break;
    }

    // read key
    int[] chars = new int[6];
    for ( int j = 0; j < 6; j++ ) {
      int c = (int) (key >>> (7 * (5 - j)) & 0b1111111) - base;
      if ( c < 0 ) c += 128;
      chars[j] = c;
    }

    // decrypt string
    char[] cs = ((String) s).toCharArray();
    for ( int j = 0; j < cs.length; j++ ) {
      int k = chars[j % chars.length];
      if ( k == 0 ) {
        break;
      }
      cs[j] ^= (char) k;
    }
    decodedStrings[i] = new String(cs);
    return i;
  }

  private static String decodeSite0(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(0);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(0, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(0, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }
  private static String decodeSite1(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(2);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(2, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(2, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }
  private static String decodeSite2(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(3);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(3, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(3, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }
  private static String decodeSite3(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(5);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(5, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(5, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }
  private static String decodeSite4(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(6);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(6, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(6, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }
  private static String decodeSite5(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(7);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(7, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(7, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }
  private static String decodeSite6(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(8);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(8, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(8, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }
  private static String decodeSite7(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(9);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(9, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(9, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }
  private static String decodeSite8(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(10);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(10, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(10, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }
  private static String decodeSite9(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(11);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(11, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(11, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }
  private static String decodeSite10(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(12);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(12, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(12, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }
  private static String decodeSite11(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(13);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(13, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(13, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }
  private static String decodeSite12(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(14);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(14, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(14, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }
  private static String decodeSite13(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(15);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(15, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(15, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }
  private static String decodeSite14(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(16);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(16, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(16, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }
  private static String decodeSite15(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(17);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(17, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(17, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }
  private static String decodeSite16(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(18);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(18, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(18, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }
  private static String decodeSite17(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(19);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(19, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(19, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }
  private static String decodeSite18(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(20);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(20, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(20, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }
  private static String decodeSite19(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(21);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(21, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(21, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }
  private static String decodeSite20(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(22);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(22, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(22, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }
  private static String decodeSite21(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(23);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(23, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(23, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }
  private static String decodeSite22(int index, long key)
  {
    LinkageCell linked = LinkageCell.cells.get(24);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(24, LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(24, null, error);
      }
    }
    try
    {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch(Throwable thrown)
    {
      throw LinkageCell.propagate(thrown);
    }
  }

  // Bootstrap for the dynamic call sites: binds invokeBootstrap as the collecting target
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
  {
    MutableCallSite site = new MutableCallSite(type);
    try
    {
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
          .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
      return site;
    }
    catch(Exception e)
    {
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
          .append(type.toString()).toString(), e);
    }
  }

  private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type,
                                        Object[] args)
  {
    try
    {
      MethodHandle handle = resolveHandle(lookup, site, name, type, (long) (args[args.length - 1]));
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      return handle.asSpreader(Object[].class, args.length).invoke(args);
    }
    catch(Throwable e)
    {
      throw rethrowUnchecked(e);
    }
  }
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T { throw (T) e; }
  private static MethodHandle bootstrapHandle()
  {
    LinkageCell linked = LinkageCell.cells.get(1);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(QueryRegistry.class, "", bootstrapType()), null);
      }
      catch(ReflectiveOperationException error)
      {
        linked = LinkageCell.keep(1, null, LinkageCell.toLinkageError(error));
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  private static MethodType bootstrapType()
  {
    return MethodType.methodType(CallSite.class,
          new Class<?>[]{MethodHandles.Lookup.class,
           String.class,
           MethodType.class});
  }

  private static MethodHandle invokeHandle()
  {
    LinkageCell linked = LinkageCell.cells.get(4);
    if(linked == null)
    {
      try
      {
        linked = LinkageCell.keep(4, MethodHandles.lookup().findStatic(QueryRegistry.class, "", invokeType()), null);
      }
      catch(ReflectiveOperationException error)
      {
        linked = LinkageCell.keep(4, null, LinkageCell.toLinkageError(error));
      }
      catch(LinkageError error)
      {
        linked = LinkageCell.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  private static MethodType invokeType()
  {
    return MethodType.methodType(Object.class,
          new Class<?>[]{MethodHandles.Lookup.class,
           MutableCallSite.class,
           String.class,
           MethodType.class,
           Object[].class});
  }

  private static MethodType stringSiteType() {
    return MethodType.methodType(String.class, new Class<?>[] {
        int.class, long.class });
  }

  private static final class LinkageCell {
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(25);
    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static LinkageCell keep(int n, Object value, LinkageError error) {
      cells.compareAndSet(n, null, new LinkageCell(value, error));
      return cells.get(n);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object makeCallSite(MethodHandle bsm, Object... info) {
      try {
        Object cs = bsm.invokeWithArguments(info);
        if (!(cs instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite) cs).getTarget().type().equals(info[2]))
          throw new WrongMethodTypeException();
        return cs;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object makeConstant(MethodHandle bsm, Object... info) {
      try {
        if (bsm.type().parameterCount() < 2
            || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        // This assumes that info[2] is a Class.
        return MethodHandles.identity((Class<?>) info[2]).invoke(bsm.invokeWithArguments(info));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError toLinkageError(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError o = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        o = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        o = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        o = new NoSuchFieldError(e.getMessage());
      }
      o.initCause(e.getCause() == null ? e : e.getCause());
      return o;
    }

    static <T extends Throwable> RuntimeException propagate(Throwable t) throws T {
      throw (T) t;
    }
  }
}
