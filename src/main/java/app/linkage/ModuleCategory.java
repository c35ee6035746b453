/*
 * Defines a fixed set of categories, each holding a label, an optional token and an ARGB color,
 * built once in the static initializer and exposed through public static fields, aliases and an
 * ordered list. Labels and tokens are not written as literals: each comes from a per-category
 * static method that builds a call site once, keeps it in a shared atomic cell table and invokes
 * it with an int index and a long key. The remaining private machinery links members at run time:
 * a bootstrap method installs a mutable call site, and the first call resolves a Method or Field
 * from a packed long key, swaps in a direct handle and runs it. Resolution goes through two
 * parallel five-slot arrays: one holds either a pending String or the resolved Class, Method or
 * Field, and the other caches the decoded descriptor text per slot.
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/** 
 *  Enum-like set of categories, each with a label, a token and an ARGB color.
 */
public class ModuleCategory implements Labeled {

	/**
	 * Each slot starts as a String and is replaced by the Class, Method or Field it resolves to,
	 * so later lookups of that slot skip parsing and reflection.
	 */
	private static final Object[] resolvedCache = new Object[5];
	/**
	 * Decoded descriptor text per slot, filled lazily by resolveIndex; a non-null entry means that
	 * slot needs no further decoding.
	 */
	private static final String[] resolvedNames = new String[5];
    
    private final String label;
    
    /**
     * Never null for categories made here, because the two-argument constructor passes an empty
     * string.
     */
    private final String token;

    /**
     * Packed as alpha, red, green, blue from the high byte down; for example 0xffd3881f is alpha
     * 0xff, red 0xd3, green 0x88, blue 0x1f.
     */
    private final int argb;

    /**
     * Mutable public statics, so any caller can reassign them and releaseAll nulls several of
     * them.
     */
    public static ModuleCategory swatchC;
    public static ModuleCategory swatchH;
    public static ModuleCategory swatchB;
    public static ModuleCategory swatchM;
    public static ModuleCategory swatchF;
    public static ModuleCategory swatchK;
    public static ModuleCategory swatchJ;
    public static ModuleCategory swatchA;
    public static ModuleCategory swatchL;
    public static ModuleCategory swatchE;
    /**
     * Aliases that point at the same instances as swatch fields rather than separate categories.
     */
    public static ModuleCategory RENDER;
    public static ModuleCategory MAIN;
    public static ModuleCategory MOVEMENT;
    public static ModuleCategory MISC;
    public static ModuleCategory GENERAL;
		/**
		 * Display order used by getValues; built once in the static block and set to null by
		 * releaseAll.
		 */
		private static List<ModuleCategory> values;

    /**
     * Starts as a three-element array of nulls and is replaced wholesale by setSymbols.
     */
    private static String[] symbols;
		
    static {
			// Must run before any category is built, so the resolution slots hold their starting
			// entries when the label and token lookups run.
			initResolvedCache();
			// Categories built with the two-argument constructor get an empty token.
			swatchC = new ModuleCategory(swatchCLabel(8540, 282914047458649L), 0xffd3881f);
			swatchH = new ModuleCategory(swatchHLabel(8541, 282914047458649L), swatchHToken(8542, 282914047458649L), 0xffd61b06);
			swatchB = new ModuleCategory(swatchBLabel(8543, 282914047458649L), 0xff1b9144);
			swatchM = new ModuleCategory(swatchMLabel(8544, 282914047458649L), swatchMToken(8545, 282914047458649L), 0xff870ea5);
			swatchF = new ModuleCategory(swatchFLabel(8546, 282914047458649L), 0xff464910);
			swatchK = new ModuleCategory(swatchKLabel(8547, 282914047458649L), 0xff464910);
			swatchJ = new ModuleCategory(swatchJLabel(8548, 282914047458649L), 0xfff5d442);
			swatchA = new ModuleCategory(swatchALabel(8549, 282914047458649L), 0xffdb1585);
			// An alpha byte of zero makes this color fully transparent.
			swatchL = new ModuleCategory(swatchLLabel(8550, 282914047458649L), 0x00000000);
			swatchE = new ModuleCategory(swatchELabel(8551, 282914047458649L), 0xffdb1585);
			// RENDER and MAIN end up referring to the same object as swatchM, so identity
			// comparisons treat all three as equal.
			RENDER = MAIN = swatchM;
			MOVEMENT = swatchA;
			MISC = swatchF;
			GENERAL = swatchL;
			// The list order here is the order getValues reports; swatchE is never added, so it
			// appears only through its field.
			values = new ArrayList<ModuleCategory>();
			values.add(ModuleCategory.swatchL);
			values.add(ModuleCategory.swatchH);
			// The three entries stay null until some caller replaces the array.
			String[] initialSymbols = new String[3];
			values.add(ModuleCategory.swatchM);
			values.add(ModuleCategory.swatchB);
			values.add(ModuleCategory.swatchF);
			values.add(ModuleCategory.swatchK);
			setSymbols(initialSymbols);
			values.add(ModuleCategory.swatchJ);
			values.add(ModuleCategory.swatchA);
			values.add(ModuleCategory.swatchC);
    }

    /**
     * Set list of enum names.
     */
    public static void setSymbols(String[] s) {
        // Stores the caller's array reference as is, so later changes to that array show through
        // getSymbols.
        symbols = s;
    }

    /**
     * Get list of enum names.
     */
    public static String[] getSymbols() {
        // Returns the stored array itself, so writes into it change what later callers see.
        return symbols;
    }
    
    /**
     *  Get the token given at construction, empty if none was given.
     */
    public String getToken() {
        return this.token;
    }

    @Override
    public String toString() {
        return this.label;
    }

    @Override
    public String getLabel() {
        return this.label;
    }

    /** Enum style semantics */
    private ModuleCategory(String label, int argb) {
        // Delegates with an empty token so every category has a non-null token.
        this(label, "", argb);
    }
    private ModuleCategory(String label, String token, int argb) {
        this.label = label;
        this.token = token;
        this.argb = argb;
    }

    /**
     *  Clears the category list and drops the list and several category references.
     */
    public static void releaseAll() {
			
			// Clearing before dropping the reference empties the list for any caller that still
			// holds it from getValues.
			values.clear();
			values = null;
			
			// swatchK, swatchJ, swatchE and the alias fields are left set, so RENDER, MAIN,
			// MOVEMENT, MISC and GENERAL still hold their categories after this call.
			swatchC = null;
			swatchH = null;
			swatchB = null;
			swatchM = null;
			swatchA = null;
			swatchF = null;
			swatchL = null;
    }

    /**
     *  Get the color assigned to this category.
     */
    public int getArgb() {
        return this.argb;
    }

    /**
     *  Get list of all enums in order.
     */
    public static List<ModuleCategory> getValues() {
        // Returns the live list rather than a copy, so callers can change it; after releaseAll
        // this returns null.
        return values;
    }

  private static final void initResolvedCache() {
    // Slot 1 is stored already resolved as the int class and also gets a preset name, so
    // resolveIndex returns early for it and resolveClass hands back the cached Class.
    Object[] cache=resolvedCache;
    cache[0]="";
    cache[1]=int.class;
    resolvedNames[1]="java/lang/Integer";
    cache[2]="";
    cache[3]="";
    cache[4]="";
  }
  private static final MethodHandle invokeHandle()
  {
    // Cell 13 caches this handle or the error from looking it up, so reflection runs at most until
    // one entry is stored.
    Linkage l=Linkage.cells.get(13);
    if(l==null)
    {
      try{
        // The requested type is the one built by invokeType, which matches invokeBootstrap's
        // parameter list.
        MethodHandle h=MethodHandles.lookup().findStatic(ModuleCategory.class, "", invokeType());
        l=Linkage.keep(13, h, null);
      }
      catch (ReflectiveOperationException ex)
      {
        l=Linkage.keep(13, null, Linkage.failure(ex));
      }
      catch (LinkageError err)
      {
        l=Linkage.keep(13, null, err);
      }
    }
    // Throws the cached LinkageError on every call if the lookup failed.
    return (MethodHandle)l.get();
  }
  private static final MethodType invokeType()
  {
    // Lookup, call site, name, type, then the collected call arguments as one Object array,
    // returning Object.
    Class<?>[] p={MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
    return MethodType.methodType(Object.class, p);
  }
  private static final class Linkage
  {
    /**
     * Fourteen cells: 0 and 2 to 12 hold the label and token call sites, 1 holds the bootstrap
     * handle and 13 holds the invoke handle.
     */
    static final AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray<>(14);
    private final Object target;
    private final LinkageError err;

    /**
     * Exactly one of target and err is meant to be set; get prefers err.
     */
    Linkage(Object target, LinkageError err){this.target=target;this.err=err;}

    /** Stores the entry only if the cell is still empty and returns the cell's entry. */
    static Linkage keep(int cell, Object target, LinkageError err)
    {
      // Compare-and-set keeps the first stored entry, so threads that race here all return the
      // same call site or the same error.
      cells.compareAndSet(cell, null, new Linkage(target, err));
      return cells.get(cell);
    }

    Object get()
    {
      // A failed link keeps failing with the same error instance instead of retrying.
      if(err!=null)
        throw err;
      return target;
    }

    static Object site(MethodHandle bsm, Object... init)
    {
      try{
        // init is expected to be lookup, name, type; index 2 is therefore the requested MethodType
        // checked below.
        Object callSite=bsm.invokeWithArguments(init);
        // A bootstrap result that is not a CallSite is rejected before its target is used.
        if(!(callSite instanceof CallSite))throw new ClassCastException();
        // The target must match the requested type exactly, because callers use invokeExact, which
        // fails on any mismatch.
        if(!((CallSite)callSite).getTarget().type().equals(init[2]))throw new WrongMethodTypeException();
        return callSite;
      }catch(Error rE){throw rE;}catch(Throwable anything){throw new BootstrapMethodError(anything);}
    }

    static Object constant(MethodHandle bsm, Object... init)
    {
      try{
        // Accepts only bootstrap methods whose first parameter is a Lookup and that take at least
        // two parameters.
        if(bsm.type().parameterCount()<2||bsm.type().parameterType(0)!=MethodHandles.Lookup.class)throw new BootstrapMethodError();
        // Passing the result through an identity handle for the class in init[2] casts it to that
        // type, throwing if it does not fit.
        return MethodHandles.identity((Class<?>)init[2]).invoke(bsm.invokeWithArguments(init));
      }catch (Error rE){throw rE;}catch(Throwable anything){throw new BootstrapMethodError(anything);}
    }

    static LinkageError failure(ReflectiveOperationException ex)
    {
      // A LinkageError already wrapped as the cause is returned unchanged rather than wrapped
      // again.
      if(ex.getCause() instanceof LinkageError)
        return (LinkageError)ex.getCause();
      // IncompatibleClassChangeError is the default; the checks below replace it with the matching
      // error for access, method or field failures.
      LinkageError err=new IncompatibleClassChangeError(ex.getMessage());
      if(ex instanceof IllegalAccessException)
        err=new IllegalAccessError(ex.getMessage());
      if(ex instanceof NoSuchMethodException)
        err=new NoSuchMethodError(ex.getMessage());
      if(ex instanceof NoSuchFieldException)
        err=new NoSuchFieldError(ex.getMessage());
      // For example, an IllegalAccessException with no cause becomes an IllegalAccessError whose
      // cause is that exception.
      err.initCause(ex.getCause()==null?ex:ex.getCause());
      return err;
    }

    /**
     * The unchecked cast to the type parameter lets any Throwable, checked or not, escape without
     * a throws clause; the RuntimeException return type only lets callers write throw pass(x), and
     * the method never returns normally.
     */
    @SuppressWarnings("unchecked")static <T extends Throwable>RuntimeException pass(Throwable anything)throws T{throw (T)anything;}
  }
  private static final CallSite bootstrap(MethodHandles.Lookup l, String s, MethodType mt)
  {
    // The site keeps the requested type; its target is replaced later by invokeBootstrap.
    MutableCallSite ms=new MutableCallSite(mt);
    try{
      // The collector gathers all of the site's arguments into one Object array, matching the last
      // parameter of invokeType.
      MethodHandle collector=invokeHandle().asCollector(Object[].class,mt.parameterCount());
      // Lookup, site, name and type are bound up front, so the first real call only supplies its
      // own arguments.
      MethodHandle call=MethodHandles.insertArguments(collector, 0, l, ms, s, mt);
      // explicitCastArguments adapts the Object-based handle to the site's exact type, including
      // boxing and unboxing of primitives.
      ms.setTarget(MethodHandles.explicitCastArguments(call,mt));
    }catch(Exception ex){throw new RuntimeException(""+" : "+s+" : "+mt.toString(), ex);}
    return ms;
  }
  private static final Object invokeBootstrap(MethodHandles.Lookup l, MutableCallSite ms, String s, MethodType mt, Object[]args)
  {
    try{
      // The last call argument must be a boxed Long carrying the member key; anything else throws
      // a ClassCastException here.
      long id=((Long)args[args.length-1]).longValue();
      MethodHandle readHandle=resolveHandle(l, ms, s, mt, id);
      // Replacing the target means only the first call through the site pays for resolution; later
      // calls go straight to the resolved member.
      ms.setTarget(MethodHandles.explicitCastArguments(readHandle,mt));
      // This first call still has to run the member itself, so the argument array is spread back
      // out onto the new handle.
      return (Object)readHandle.asSpreader(Object[].class,args.length).invoke(args);
    }catch (Throwable err){throw rethrow(err);}
  }
  /**
   * Same unchecked-cast rethrow as Linkage.pass, letting invokeBootstrap pass checked Throwables
   * out unchanged.
   */
  @SuppressWarnings("unchecked")private static final <T extends Throwable> RuntimeException rethrow(Throwable err)throws T {throw (T)err;}
  private static final MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite rs, String args, MethodType mt, long id)
  {
    // The first character of the call-site name picks the access kind; an empty name would throw
    // StringIndexOutOfBoundsException here.
    char access=args.charAt(0);
    Field field=null;
    Method method=null;
    try{
      MethodHandle h=null;
      // The four field kinds resolve a Field; every other character, not only the two method
      // kinds, goes to the method branch.
      if(access==element$getter||access==element$setter||access==element$STATIC_getter||access==element$STATIC_setter)
      {
          field=resolveField(id);
          Class dc=field.getDeclaringClass();
          String fn=field.getName();
          Class ft=field.getType();
          // Getter, setter and their static forms map directly to the matching Lookup finders
          // using the field's own declaring class, name and type.
          if(access==element$getter)
            h=lookup.findGetter(dc,fn,ft);
          else
          if(access==element$setter)
            h=lookup.findSetter(dc,fn,ft);
          else
          if(access==element$STATIC_getter)
            h=lookup.findStaticGetter(dc,fn,ft);
          else
            h=lookup.findStaticSetter(dc,fn,ft);
      }
      else
      {
          method=resolveMethod(id);
          Class dc=method.getDeclaringClass();
          String mn=method.getName();
          MethodType t=MethodType.methodType(method.getReturnType(), method.getParameterTypes());
          // Any access character other than the virtual or static ones ends in findSpecial with
          // the declaring class as the special caller.
          if(access==element$VIRTUAL)
            h=lookup.findVirtual(dc,mn,t);
          else
          if(access==element$STATIC)
            h=lookup.findStatic(dc,mn,t);
          else
            h=lookup.findSpecial(dc,mn,t,dc);
      }
      // The trailing long argument carries the lookup key and is not passed on
      return MethodHandles.dropArguments(h,mt.parameterCount()-1,long.class);
    }catch(Exception ex){throw new RuntimeException(ex.getClass().getName()+" : "+(field!=null?field.toString():(method!=null?method.toString():" null "))+" : "+ex.toString());}
  } 
  private static final Method resolveMethod(long key)
  {
      // The key's top bits select the slot; a slot already holding a Method skips straight to the
      // cast at the end.
      int cacheIndex=resolveIndex(key);
      Object resolved=resolvedCache[cacheIndex];
      if(resolved instanceof String)
      {
          String excType=resolvedNames[cacheIndex];
          // Descriptor entries are separated by char 8; the first entry is the owner class key,
          // written in base 36.
          int x=excType.indexOf(8);
          Class ownerClass=resolveClass(Long.parseLong(excType.substring(0, x),Character.MAX_RADIX));
          x++;
          int nameEnd=excType.indexOf(8,x);
          String methodName=excType.substring(x, nameEnd);
          // Count the type entries after the name; the last one is the return type
          int c=-1;
          // For example, with descriptor O, n, A, R each followed by char 8, nameEnd is 3, the
          // loop counts c as 2, so there is one parameter A and R is the return type.
          int t=nameEnd;
          do
          {
              c++;
              t++;
          }while((t=excType.indexOf(8,t))>-1);
          // The count relies on each type entry, including the last, ending with a separator; the
          // final entry is the return type.
          int paramCount=c-1;
          Class[]types=new Class[paramCount];
          Class rc=null;
          t=nameEnd+1;
          // After this loop rc holds the last class parsed, which is the return type.
          for(int i=0;i<c;i++)
          {
              x=excType.indexOf(8,t);
              rc=resolveClass(Long.parseLong(excType.substring(t, x),Character.MAX_RADIX));
              if(i<paramCount)
              {
                  types[i]=rc;
              }
              t=x+1;
          }
          // Search direct class
          Class cl=ownerClass;
          // First pass walks the superclass chain and matches only declared methods, so inherited
          // methods are found on the class that declares them.
          Method m=null;
          for(;;)
          {
              m=findMethod(cl,methodName,rc,types.length,types);
              if(m!=null)
              {
                  resolvedCache[cacheIndex]=m;
                  return m;
              }
              // Stops at Object so the search does not run past the root class.
              if(cl.getName().equals("java.lang.Object"))break;
              cl=cl.getSuperclass();
              // A null superclass, as for an interface, triggers a lookup of a fixed class key and
              // ends the first pass.
              if(cl==null){resolveClass(236388397178675L);break;}
          }
          // Search through interfaces
          cl=ownerClass;
          Class[]ifs=null;
          for(;;)
          {
              // Second pass checks each interface and its superinterfaces depth first at each
              // level of the class chain.
              if((ifs=cl.getInterfaces())!=null)
              {
                  for(int i=0;i<ifs.length;i++)
                  {
                      m=findMethodDeep(ifs[i],methodName,rc,types.length,types);
                      if(m!=null)
                      {
                          resolvedCache[cacheIndex]=m;
                          return m;
                      }
                  }
              }
              if(cl.getName().equals("java.lang.Object"))break;
              cl=cl.getSuperclass();
              // Instead of stopping on a null superclass, this pass continues from a class
              // obtained from a fixed key.
              if(cl==null){cl=resolveClass(236388397178675L);}
          }
          // Reached only when neither pass finds a match; the message lists owner, return type,
          // name and parameter types.
          StringBuffer msg=new StringBuffer();
          msg.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(rc.getName()).append(' ').append(methodName).append('(');
          for(int i=0;i<types.length;i++){
              msg.append(types[i].getName());
              if(i+1<types.length)msg.append(", ");
          }
          msg.append(')');
          throw new RuntimeException(msg.toString());
      }
      return (Method)resolved;
  }
  private static final Class resolveClass(long key)
  {
      // resolveIndex must run first so the slot's descriptor text is decoded before forName uses
      // it.
      int cacheIndex=resolveIndex(key);
      Object resolved=resolvedCache[cacheIndex];
      try{
          if(resolved instanceof String)
          {
              // Class.forName uses the caller's class loader and runs static initialization of the
              // loaded class.
              Class loaded=Class.forName(resolvedNames[cacheIndex]);
              resolvedCache[cacheIndex]=loaded;
              return loaded;
          }
      }catch(Exception ex){throw new RuntimeException(ex.toString());}
      // Failures lose their original stack trace because only the exception's text is kept.
      return (Class)resolved;
  }
  private static final Field resolveField(long key){
      // Same slot scheme as resolveMethod, but the descriptor holds owner, field name and field
      // type.
      int cacheIndex=resolveIndex(key);
      Object resolved=resolvedCache[cacheIndex];
      if(resolved instanceof String)
      {
          String fieldName="";
          Class fieldType=null;
          String excType=resolvedNames[cacheIndex];
          // The field type entry runs to the end of the text, so unlike method descriptors it has
          // no trailing separator.
          int x=excType.indexOf(8);int p=x+1;
          Class ownerClass=resolveClass(Long.parseLong(excType.substring(0, x),Character.MAX_RADIX));
          x=excType.indexOf(8,p);
          fieldName=excType.substring(p, x);
          p=x+1;
          fieldType=resolveClass(Long.parseLong(excType.substring(p),Character.MAX_RADIX));
          // Search direct class
          Class cl=ownerClass;
          // Unlike the method search, interfaces are checked at each level before moving to the
          // superclass.
          Field f=null;
          for(;;)
          {
              f=findField(cl,fieldName,fieldType);
              if(f!=null)
              {
                  resolvedCache[cacheIndex]=f;
                  return f;
              }
              // Search through interfaces
              Class[]ifs=cl.getInterfaces();
              if(ifs!=null)
              {
                  for(int i=0;i<ifs.length;i++)
                  {
                      f=findFieldDeep(ifs[i],fieldName,fieldType);
                      if(f!=null)
                      {
                          resolvedCache[cacheIndex]=f;
                          return f;
                      }
                  }
              }
              // Stops at Object; a null superclass continues from a class obtained from a fixed
              // key.
              if(cl.getName().equals("java.lang.Object"))break;
              cl=cl.getSuperclass();
              if(cl==null){cl=resolveClass(236388397178675L);}
          }
          // Reached only when no class or interface in the search declares a field with that exact
          // name and type.
          StringBuffer msg=new StringBuffer();
          msg.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
          throw new RuntimeException(msg.toString());
      }else return (Field)resolved;
  }
  private static final MethodHandle bootstrapHandle()
  {
    // Cell 1 caches the handle used as bootstrap for every label and token call site.
    Linkage l=Linkage.cells.get(1);
    if(l==null)
    {
      try{
        MethodHandle h=MethodHandles.lookup().findStatic(ModuleCategory.class, "", bootstrapType());
          l=Linkage.keep(1, h, null);
      }
      catch (ReflectiveOperationException ex)
      {
        l=Linkage.keep(1, null, Linkage.failure(ex));
      }
      catch (LinkageError err)
      {
        l=Linkage.keep(1, null, err);
      }
    }
    return (MethodHandle)l.get();
  }
  private static final MethodType bootstrapType()
  {
    // Matches bootstrap's parameter list and CallSite return type.
    Class<?>[] p={MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, p);
  }
  private static final MethodType stringSiteType()
  {
    // Every label and token site has this exact type, which the invokeExact calls below rely on.
    Class<?>[] p={int.class, long.class};
    return MethodType.methodType(String.class, p);
  }
  private static final String swatchCLabel(int index, long key)
  {
    // Cell 0 belongs to this method alone; the other label and token methods follow the same
    // pattern with their own cells.
    Linkage l=Linkage.cells.get(0);
    if(l==null)
    {
      try{
          // Only LinkageError is cached; site wraps other failures in BootstrapMethodError, which
          // is itself a LinkageError, so those are cached too.
          l=Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError err){ l=Linkage.keep(0, null, err); }
    }
    try{
      // The cast to String and the int and long arguments must match stringSiteType exactly or
      // invokeExact throws WrongMethodTypeException.
      return (String)((CallSite)l.get()).getTarget().invokeExact(index, key);
    }catch(Throwable thrown){throw Linkage.pass(thrown);}
  }
  private static final String swatchHLabel(int index, long key)
  {
    Linkage l=Linkage.cells.get(2);
    if(l==null)
    {
      try{
          l=Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError err){ l=Linkage.keep(2, null, err); }
    }
    try{
      return (String)((CallSite)l.get()).getTarget().invokeExact(index, key);
    }catch(Throwable thrown){throw Linkage.pass(thrown);}
  }
  private static final String swatchHToken(int index, long key)
  {
    Linkage l=Linkage.cells.get(3);
    if(l==null)
    {
      try{
          l=Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError err){ l=Linkage.keep(3, null, err); }
    }
    try{
      return (String)((CallSite)l.get()).getTarget().invokeExact(index, key);
    }catch(Throwable thrown){throw Linkage.pass(thrown);}
  }
  private static final String swatchBLabel(int index, long key)
  {
    Linkage l=Linkage.cells.get(4);
    if(l==null)
    {
      try{
          l=Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError err){ l=Linkage.keep(4, null, err); }
    }
    try{
      return (String)((CallSite)l.get()).getTarget().invokeExact(index, key);
    }catch(Throwable thrown){throw Linkage.pass(thrown);}
  }
  private static final String swatchMLabel(int index, long key)
  {
    Linkage l=Linkage.cells.get(5);
    if(l==null)
    {
      try{
          l=Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError err){ l=Linkage.keep(5, null, err); }
    }
    try{
      return (String)((CallSite)l.get()).getTarget().invokeExact(index, key);
    }catch(Throwable thrown){throw Linkage.pass(thrown);}
  }
  private static final String swatchMToken(int index, long key)
  {
    Linkage l=Linkage.cells.get(6);
    if(l==null)
    {
      try{
          l=Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError err){ l=Linkage.keep(6, null, err); }
    }
    try{
      return (String)((CallSite)l.get()).getTarget().invokeExact(index, key);
    }catch(Throwable thrown){throw Linkage.pass(thrown);}
  }
  private static final String swatchFLabel(int index, long key)
  {
    Linkage l=Linkage.cells.get(7);
    if(l==null)
    {
      try{
          l=Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError err){ l=Linkage.keep(7, null, err); }
    }
    try{
      return (String)((CallSite)l.get()).getTarget().invokeExact(index, key);
    }catch(Throwable thrown){throw Linkage.pass(thrown);}
  }
  private static final String swatchKLabel(int index, long key)
  {
    Linkage l=Linkage.cells.get(8);
    if(l==null)
    {
      try{
          l=Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError err){ l=Linkage.keep(8, null, err); }
    }
    try{
      return (String)((CallSite)l.get()).getTarget().invokeExact(index, key);
    }catch(Throwable thrown){throw Linkage.pass(thrown);}
  }
  private static final String swatchJLabel(int index, long key)
  {
    Linkage l=Linkage.cells.get(9);
    if(l==null)
    {
      try{
          l=Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError err){ l=Linkage.keep(9, null, err); }
    }
    try{
      return (String)((CallSite)l.get()).getTarget().invokeExact(index, key);
    }catch(Throwable thrown){throw Linkage.pass(thrown);}
  }
  private static final String swatchALabel(int index, long key)
  {
    Linkage l=Linkage.cells.get(10);
    if(l==null)
    {
      try{
          l=Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError err){ l=Linkage.keep(10, null, err); }
    }
    try{
      return (String)((CallSite)l.get()).getTarget().invokeExact(index, key);
    }catch(Throwable thrown){throw Linkage.pass(thrown);}
  }
  private static final String swatchLLabel(int index, long key)
  {
    Linkage l=Linkage.cells.get(11);
    if(l==null)
    {
      try{
          l=Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError err){ l=Linkage.keep(11, null, err); }
    }
    try{
      return (String)((CallSite)l.get()).getTarget().invokeExact(index, key);
    }catch(Throwable thrown){throw Linkage.pass(thrown);}
  }
  private static final String swatchELabel(int index, long key)
  {
    Linkage l=Linkage.cells.get(12);
    if(l==null)
    {
      try{
          l=Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError err){ l=Linkage.keep(12, null, err); }
    }
    try{
      return (String)((CallSite)l.get()).getTarget().invokeExact(index, key);
    }catch(Throwable thrown){throw Linkage.pass(thrown);}
  }
  private static final Method findMethod(Class cl, String methodName, Class rc, int tl, Class[] types)
  {
      // getDeclaredMethods includes private members but no inherited ones, and its order is
      // unspecified, so the first match wins among duplicates.
      Method[]ms=cl.getDeclaredMethods();
      for(Method m : ms)
      {
          if(m.getName().equals(methodName))
          {
              // Return and parameter types are compared by identity, so a subtype or boxed type
              // never matches.
              if(m.getReturnType()==rc)
              {
                  Class[]ct=m.getParameterTypes();
                  if(ct.length==tl)
                  {
                      boolean eq=true;
                      for(int i=0;i<tl;i++){if(ct[i]!=types[i]){eq=false;break;}}
                      if(eq)return m;
                  }
              }
          }
      }
      return null;
  }
  private static final Method findMethodDeep(Class cl, String methodName, Class rc, int tl, Class[] types)
  {
      // Checks the interface itself before recursing into its superinterfaces, depth first.
      Method m=findMethod(cl,methodName,rc,tl,types);
      if(m!=null)return m;
      Class[]ifs=cl.getInterfaces();
      if(ifs!=null)
      {
          for(int i=0;i<ifs.length;i++)
          {
              m=findMethodDeep(ifs[i],methodName,rc,tl,types);
              if(m!=null)return m;
          }
      }
      return null;
  }
  private static final Field findField(Class cl, String fieldName, Class fieldType)
  {
      // Matches on both name and exact type, and only among fields the class itself declares.
      Field[]fs=cl.getDeclaredFields();
      for(Field f : fs)
      {
          if(f.getName().equals(fieldName))
          {
              if(f.getType()==fieldType)
              {
                  return f;
              }
          }
      }
      return null;
  }
  private static final Field findFieldDeep(Class cl, String fieldName, Class fieldType)
  {
      // Same depth-first walk as findMethodDeep, applied to fields.
      Field f=findField(cl,fieldName,fieldType);
      if(f!=null)return f;
      Class[]ifs=cl.getInterfaces();
      if(ifs!=null)
      {
          for(int i=0;i<ifs.length;i++)
          {
              f=findFieldDeep(ifs[i],fieldName,fieldType);
              if(f!=null)return f;
          }
      }
      return null;
  }
  /**
   *  Decodes the packed entry for the key's slot once and returns the slot index.
   */
  private static final int resolveIndex(long key){
      // The bits above 46 select the slot; with five slots the key must place 0 to 4 there or the
      // array access throws.
      int cacheIndex = (int)(key>>>46);
      // A name already decoded for this slot makes every later call a cheap index lookup.
      if(resolvedNames[cacheIndex]!=null)return cacheIndex;
      Object resolved=resolvedCache[cacheIndex];
      if(resolved instanceof String)
      {
          // Bits 42 to 47 choose one of 64 seeds from the table below.
          int keyIndex=(int)((key>>>42)&63L);
          int seed=8;
          switch(keyIndex)
              {
              case 0: seed=29;break;
              case 1: seed=42;break;
              case 2: seed=44;break;
              case 3: seed=52;break;
              case 4: seed=39;break;
              case 5: seed=63;break;
              case 6: seed=43;break;
              case 7: seed=40;break;
              case 8: seed=32;break;
              case 9: seed=27;break;
              case 10: seed=13;break;
              case 11: seed=30;break;
              case 12: seed=33;break;
              case 13: seed=53;break;
              case 14: seed=56;break;
              case 15: seed=2;break;
              case 16: seed=62;break;
              case 17: seed=45;break;
              case 18: seed=0;break;
              case 19: seed=23;break;
              case 20: seed=28;break;
              case 21: seed=34;break;
              case 22: seed=25;break;
              case 23: seed=37;break;
              case 24: seed=41;break;
              case 25: seed=17;break;
              case 26: seed=10;break;
              case 27: seed=47;break;
              case 28: seed=5;break;
              case 29: seed=31;break;
              case 30: seed=1;break;
              case 31: seed=12;break;
              case 32: seed=57;break;
              case 33: seed=16;break;
              case 34: seed=38;break;
              case 35: seed=61;break;
              case 36: seed=58;break;
              case 37: seed=14;break;
              case 38: seed=36;break;
              case 39: seed=59;break;
              case 40: seed=4;break;
              case 41: seed=50;break;
              case 42: seed=35;break;
              case 43: seed=15;break;
              case 44: seed=55;break;
              case 45: seed=60;break;
              case 46: seed=46;break;
              case 47: seed=19;break;
              case 48: seed=48;break;
              case 49: seed=22;break;
              case 50: seed=9;break;
              case 51: seed=49;break;
              case 52: seed=51;break;
              case 53: seed=26;break;
              case 54: seed=3;break;
              case 55: seed=18;break;
              case 56: seed=6;break;
              case 57: seed=20;break;
              case 58: seed=11;break;
              case 59: seed=7;break;
              case 60: seed=54;break;
              case 61: seed=24;break;
              case 62: seed=21;break;
              case 63: seed=8;break;
          }
          // Six 7-bit groups from the low 42 bits form a repeating per-character key.
          int[] decr = new int[6];
          for(int i=0;i<decr.length;i++)
            {
                keyIndex = (int)((key>>>(7*(5-i)))&0x7f);
                keyIndex -= seed;
                // Subtraction is taken mod 128; for example a group of 5 with seed 29 gives 5 - 29
                // = -24, plus 128, so 104.
                if(keyIndex<0)keyIndex+=128;
                decr[i]=keyIndex;
            }
          String value = (String)resolved;
          char[] ca = value.toCharArray();
          for(int i=0;i<ca.length;i++)
            {
                int k = decr[i % decr.length];
                // A zero key entry stops the loop, leaving the rest of the characters unchanged.
                if(k==0)break;
                ca[i] ^= k;
            }
          // Storing the result makes decoding happen at most once per slot.
          resolvedNames[cacheIndex] =new String(ca);
      }
      return cacheIndex;
  }
	/**
	 * These six characters are the access kinds resolveHandle compares against the first character
	 * of the call-site name.
	 */
	private static final char element$STATIC_getter = '\u00da';
  private static final char element$STATIC_setter = '\u00a5';
  private static final char element$STATIC = '\u00cd';
  private static final char element$VIRTUAL = '\u00d2';
  private static final char element$getter = '\u00cb';
  private static final char element$setter = 'w';
	
}
