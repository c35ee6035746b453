/*
 * Resolves fields and methods named by packed long keys into reflective objects and method
 * handles, then links mutable call sites to them on first use. A key's top bits pick a slot shared
 * by methodCache and encodedNames. decodeEntry turns that slot's stored string into a readable
 * entry once, and findClass, findField and findMethod parse the entry and replace the slot with
 * the resolved Class, Field or Method. bootstrap gives each call site a starting target that sends
 * the first call through invokeResolved, which builds the real handle with resolveHandle and
 * installs it. CallSiteLinkage caches the handles and sites it builds, and stores any failure so
 * later calls rethrow the same error.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class MethodHandleResolver extends BaseLink
{

  /**
   * Each slot holds a String while it is unresolved and the resolved Class, Field or Method after
   * that, so the instanceof String checks below tell the two states apart.
   */
  private final static Object[] methodCache = new Object[5];
  /**
   * Decoded entry text for each slot, filled lazily by decodeEntry; a non-null entry means the
   * slot has already been decoded.
   */
  private static final String[] encodedNames = new String[5];
  
  private FieldAccessor mapper;
  
  static {
    // Both arrays are declared above this block, so they exist before initTables writes into them.
    initTables();
  }

  /**
   * Which link helper supplies the field name depends on the cached config value: 13 uses linkSite
   * with LinkFlags.DEFAULT, and any other value uses linkName with true. Both expect an int[]
   * field.
   */
  public MethodHandleResolver() {
    super(Constants.INDEX_RESOLVER);
    
    switch(Config3.getCachedValue()){
      default:      
        mapper = fieldLinkTyped(linkName(570, 345127355819542L), true, int[].class);
        break;
      case 13: 
        mapper = fieldLinkTyped(linkSite(569, 345127355819542L), LinkFlags.DEFAULT, int[].class);
        break;
    }
  }
  
  public int[] toIndices(final Object types){
    // Delegates to the accessor chosen in the constructor, reading the int array field from the
    // given object.
    return mapper.getIntArray(types);
  }
  
  private static Class findClass(final long encodedKey){
    
    // Decodes the slot's entry if needed; for a class slot that entry is a fully qualified class
    // name.
    final int index = decodeEntry(encodedKey); 
    
    Object klass = methodCache[index];
    // Only an unresolved slot goes through Class.forName, and the result is cached so each class
    // is loaded once. Slot 1 already holds int.class, so it comes back without any lookup.
    if(klass instanceof String){
      try{
        methodCache[index] = klass = Class.forName(encodedNames[index]);
      }catch(Exception error){
        // Only the exception text is kept, so the original stack trace and cause are dropped.
        throw new RuntimeException(error.toString());
      }
    }
        
    return (Class)klass;
  }
  
  private static Field findField(final long encodedKey) {

    final int index = decodeEntry(encodedKey);
    final Object field = methodCache[index];
    
    if (field instanceof String) {
      // entry layout: owner key '\b' field name '\b' field type key
      final String tokens = encodedNames[index];
      // The owner and field-type keys are base-36 text, so Long.parseLong(..., 36) turns them back
      // into the long keys findClass expects.
      int start =  tokens.indexOf('\b');
      final Class owner = findClass(Long.parseLong(tokens.substring(0, start++), 36));
      start =  tokens.indexOf('\b', start);
      // The name runs from just after the first separator up to the second; start++ then moves
      // past that separator to the type key.
      final String name = tokens.substring(tokens.indexOf('\b') + 1, start++); 
      final Class fieldType = findClass(Long.parseLong(tokens.substring(start), 36));
      
      // find the field..
      Class climb = owner; 
      // At each level of the superclass chain, the class's own declared fields are checked first,
      // then every interface it implements (recursively). The first match is cached in the slot.
      while (true) {
        final Field f = findDeclaredField(climb, name, fieldType);
        if (f != null) {
          methodCache[index] = f;
          return f;
        }
        final Class[] interfaces = climb.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            final Field f1 = findFieldInHierarchy(interfaces[i], name, fieldType);
            if (f1 != null) {
              methodCache[index] = f1;
              return f1;
            }
          }
        }
        // The loop stops only at java.lang.Object. A class with no superclass, such as an
        // interface, continues with the class resolved from the fixed key below.
        if (climb.getName().equals("java.lang.Object"))
          break;
        climb = climb.getSuperclass();
        if (climb == null)
          climb = findClass(227806460478609L);
      }

      final StringBuffer with = new StringBuffer();
      with.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
      throw new RuntimeException(with.toString());
    }

    return (Field) field;
  }
  
  /**
   * Depth-first search over an interface and its superinterfaces, returning the first declared
   * field that matches by name and exact type.
   */
  private static Field findFieldInHierarchy(final Class owner, final String forName, final Class withType) {

    final Field field = findDeclaredField(owner, forName, withType);
    if (field != null)
      return field;

    Class[] interf = owner.getInterfaces();
    if (interf != null) {
      for (int i = 0; i < interf.length; i++) {
        Field inter = findFieldInHierarchy(interf[i], forName, withType);
        if (inter != null)
          return inter;
      }
    }

    return null;
  }
  
  private static Field findDeclaredField(final Class owner, final String withName, final Class type) {

    final Field[] fields = owner.getDeclaredFields();
    for (int i = 0; i < fields.length; i++){
      final Field f = fields[i];
      // The type must be the identical Class, so a field whose type is a subclass or boxed form of
      // the requested type is not a match.
      if (f.getName().equals(withName) && f.getType() == type)
        return f;
    }

    return null;
  }
  
  private static Method findMethod(final long encodedKey) {

    final int index = decodeEntry(encodedKey);
    final Object method = methodCache[index];
    if (method instanceof String) {
      // entry layout: owner key '\b' method name '\b' parameter type keys '\b' ... return type key '\b'
      final String tokens = encodedNames[index];
      int start =  tokens.indexOf('\b');
      final Class owner = findClass(Long.parseLong(tokens.substring(0, start++), 36));
      start =  tokens.indexOf('\b', start);
      // Here start stays on the separator after the name; the loop below counts separators from
      // there.
      final String name = tokens.substring(tokens.indexOf('\b') + 1, start);
            
      // Counts the separators after the name, which gives the number of type keys. For
      // "owner\bname\bp1\bret\b" the loop runs for the separators after p1 and after ret, so n =
      // 2: one parameter and a return type.
      int n = -1, s = start++;
      do{
        n++;
        s++;
      }while((s = tokens.indexOf('\b', s)) > -1);
            
      // The last of the n type keys is the return type, so n - 1 keys are parameters.
      final Class[] args = new Class[n - 1];
      Class result = null;
      for(int i = 0; i < n; i++){
        final int end = tokens.indexOf('\b', start);
        // After the loop, result holds the last key's class, which is the return type used for
        // matching.
        result = findClass(Long.parseLong(tokens.substring(start, end), 36));
        if(i < n - 1)
          args[i] = result;
        start = end + 1;
      }
          
      // find the method..
      Class climb = owner; 
      // First pass walks only the superclass chain's declared methods. Interfaces are searched in
      // a second pass, so a class method wins over an interface method with the same signature.
      while (true) {
        final Method m = findDeclaredMethod(climb, name, result, n - 1, args);
        if (m != null) {
          methodCache[index] = m;
          return m;
        }
        if (climb.getName().equals("java.lang.Object"))
          break;
        // When there is no superclass, the fixed-key class is resolved but the pass ends there.
        if ((climb = climb.getSuperclass()) == null) {
          findClass(227806460478609L);
          break;
        }
      }

      // then search the interfaces along the superclass chain
      climb = owner;
      Class[] interfaces;
      while (true) {
        if((interfaces = climb.getInterfaces()) != null){
          for (int i = 0; i < interfaces.length; i++) {
            Method m = findMethodInHierarchy(interfaces[i], name, result, n - 1, args);
            if(m != null){
              methodCache[index] = m;
              return m;
            }
          }
        }
        if (climb.getName().equals("java.lang.Object"))
          break;
        if ((climb = climb.getSuperclass()) == null)
          climb = findClass(227806460478609L);
      }
      
      final StringBuffer template = new StringBuffer();
      // Reports the owner, return type, name and comma-separated parameter list that were searched
      // for.
      template.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(result.getName()).append(' ').append(name).append('(');
      for(int i = 0; i < n -1; i++) {
        template.append(args[i].getName());
        if (i + 1 < n - 1)
          template.append(", ");
      }
      template.append(')');
      throw new RuntimeException(template.toString());
    }

    return (Method) method;
  }

  private static Method findMethodInHierarchy(final Class owner, final String name, final Class result, final int num, final Class[] args) {

    final Method m = findDeclaredMethod(owner, name, result, num, args);
    if (m != null)
      return m;

    Class interfaces[] = owner.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        Method inter = findMethodInHierarchy(interfaces[i], name, result, num, args);
        if (inter != null)
          return inter;
      }
    }

    return null;
  }
  
  /**
   * A match needs the same name, the identical return type, the same parameter count and the
   * identical class at each parameter position; the labeled continue moves on to the next
   * candidate at the first parameter that differs.
   */
  private static Method findDeclaredMethod(final Class owner, final String withName, final Class as, final int n, final Class[] args) {

    final Method[] methods = owner.getDeclaredMethods();
    next : for (int i = 0; i < methods.length; i++) {
      final Method m = methods[i];
      if (m.getName().equals(withName) && m.getReturnType() == as) {
        final Class[] types = m.getParameterTypes();
        if (types.length == n) {
          for (int p = 0; p < n; p++){
            if (types[p] != args[p])
              continue next;
          }
          return m;
        }
      }
    }

    return null;
  }
  
  private static void initTables() {
    final Object[] typeCache = MethodHandleResolver.methodCache;
    // A String placeholder marks each slot as unresolved.
    typeCache[0] = "";
    // Slot 1 is preloaded with the primitive int class, so findClass returns it directly instead
    // of calling Class.forName.
    typeCache[1] = Integer.TYPE;
    encodedNames[1] = "java/lang/Integer";
    typeCache[2] = "";
    typeCache[3] = "";
    typeCache[4] = "";  
  }
  
  private static int decodeEntry(final long key){
    
    // The top 18 bits of the key select the slot.
    final int index = (int) (key >>> 46);
    
    if (encodedNames[index] != null)
      return index; //  is initialised so return
    
    final Object mN = methodCache[index];
    // A slot that already holds a resolved object needs no decoding.
    if (!(mN instanceof String))
      return index;
    
    // bits 42..47 of the key pick the offset subtracted from each 7-bit xor key part
    int decode;
    switch((int)((key >>> 42) & 63)){
      case 0: decode = 25; break;
      case 1: decode = 44; break;
      case 2: decode = 13; break;
      case 3: decode = 33; break;
      case 4: decode = 62; break;
      case 5: decode = 60; break;
      case 6: decode = 34; break;
      case 7: decode = 59; break;
      case 8: decode = 47; break;
      case 9: decode = 18; break;
      case 10: decode = 51; break;
      case 11: decode = 48; break;
      case 12: decode = 1; break;
      case 13: decode = 49; break;
      case 14: decode = 3; break;
      case 15: decode = 31; break;
      case 16: decode = 23; break;
      case 17: decode = 6; break;
      case 18: decode = 5; break;
      case 19: decode = 14; break;
      case 20: decode = 7; break;
      case 21: decode = 40; break;
      case 22: decode = 11; break;
      case 23: decode = 35; break;
      case 24: decode = 8; break;
      case 25: decode = 22; break;
      case 26: decode = 57; break;
      case 27: decode = 52; break;
      case 28: decode = 26; break;
      case 29: decode = 58; break;
      case 30: decode = 61; break;
      case 31: decode = 37; break;
      case 32: decode = 63; break;
      case 33: decode = 42; break;
      case 34: decode = 19; break;
      case 35: decode = 41; break;
      case 36: decode = 53; break;
      case 37: decode = 21; break;
      case 38: decode = 2; break;
      case 39: decode = 20; break;
      case 40: decode = 24; break;
      case 41: decode = 46; break;
      case 42: decode = 9; break;
      case 43: decode = 30; break;
      case 44: decode = 55; break;
      case 45: decode = 16; break;
      case 46: decode = 29; break;
      case 47: decode = 28; break;
      case 48: decode = 15; break;
      case 49: decode = 10; break;
      case 50: decode = 56; break;
      case 51: decode = 50; break;
      case 52: decode = 54; break;
      case 53: decode = 32; break;
      case 54: decode = 45; break;
      case 55: decode = 43; break;
      case 56: decode = 0; break;
      case 57: decode = 36; break;
      case 58: decode = 17; break;
      case 59: decode = 38; break;
      case 60: decode = 12; break;
      case 61: decode = 27; break;
      case 62: decode = 4; break;
      default: decode = 39; break;
    }
    
    final int[] xor = new int[6];
    for(int i = 0; i < xor.length; i++){
      // Parts are read from the low 42 bits, highest first: xor[0] comes from bits 35..41 and
      // xor[5] from bits 0..6. The offset is subtracted modulo 128; for example, a part of 10 with
      // offset 25 gives -15, which wraps to 113.
      int r = (int)((key >>> (7 * (xor.length - (i + 1)))) & 127) - decode;
      xor[i] = r < 0 ? r + 128 : r;
    }
       
    final char[] mangled = ((String)mN).toCharArray();
    for(int i = 0; i < mangled.length; i++){
      // Characters are XORed with the six parts in turn. A zero part ends the loop and leaves the
      // remaining characters as they are.
      int x = xor[i % xor.length];
      if(x == 0)
        break;
      mangled[i] = (char)(mangled[i] ^ x);
    }
         
    encodedNames[index] = new String(mangled);
        
    return index;
  }
  
  private static MethodHandle bootstrapHandle(){
    // Cell 0 holds the resolver handle. A failed lookup is stored as a LinkageError, so every
    // later call rethrows it instead of retrying.
    CallSiteLinkage built = CallSiteLinkage.cells.get(0);
    if (built == null) {
      try {
        built = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(MethodHandleResolver.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        built = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        built = CallSiteLinkage.keep(0, null, error);
      }
    }
    return (MethodHandle)built.get();
  }
  
  private static MethodType bootstrapType(){
    // Matches invokeResolved's parameters: lookup, call site, selector string, site type and the
    // collected call arguments.
    Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(Object.class, args);
  }
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String for_, MethodType type){
    // The site starts with a target that collects all call arguments into an Object[] and prepends
    // lookup, ref, for_ and type. The first call therefore reaches the resolver, which replaces
    // this target.
    final MutableCallSite ref = new MutableCallSite(type);
    try{
      
      ref.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle()
          .asCollector(Object[].class, type.parameterCount()), 0, lookup, ref, for_, type), type));
      
    }catch(Exception error){
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(for_).append(" : ").append(type.toString()).toString(), error);
    }    
    return ref;
  }
  
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite ref, String for_, MethodType type, long encodedName){
    Class klass = null;
    MethodHandle target = null;
    Field f = null; Method m = null;
    try{
      // The first character of for_ selects the kind of handle: four values pick instance or
      // static field getters and setters; for methods, one value picks virtual, another static,
      // and anything else special.
      switch(for_.charAt(0)){
        case '\u00a2' :{ f = findField(encodedName); 
          klass = f.getDeclaringClass(); String name = f.getName(); Class fieldType = f.getType();
          target = lookup.findGetter(klass, name, fieldType);
          break;
        }
        case '\u00d5' :{ f = findField(encodedName); 
          klass = f.getDeclaringClass(); String name = f.getName(); Class fieldType = f.getType();
          target = lookup.findSetter(klass, name, fieldType);
          break;
        }
        case 'R' :{ f = findField(encodedName); 
          klass = f.getDeclaringClass(); String name = f.getName(); Class fieldType = f.getType();
          target = lookup.findStaticGetter(klass, name, fieldType);
          break;
        }
        case 'g' :{ f = findField(encodedName); 
          klass = f.getDeclaringClass(); String name = f.getName(); Class fieldType = f.getType();
          target = lookup.findStaticSetter(klass, name, fieldType);
          break;
        }
        default :{ m = findMethod(encodedName); 
          klass = m.getDeclaringClass(); String name = m.getName(); MethodType type2 = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
          if('\u00d0' == for_.charAt(0))
            target = lookup.findVirtual(klass, name, type2);
          else if('\u00ba' == for_.charAt(0))
            target = lookup.findStatic(klass, name, type2);
          else
            target = lookup.findSpecial(klass, name, type2, klass);
        }
      }
      // Call sites pass the encoded key as their last argument, a long. The resolved member does
      // not take it, so it is dropped to make the handle accept the site's full argument list.
      target = MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
      
    }catch(Exception error){
      final StringBuilder msg = new StringBuilder();
      msg.append(error.getClass().getName()).append(" : ").append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(error.toString());
      throw new RuntimeException(msg.toString());
    }
    
    return target;
  }
  
  private static Object invokeResolved(MethodHandles.Lookup lookup, MutableCallSite ref, String for_, MethodType type, Object[] arguments){
    try{
      // The trailing argument is the key that names the member to resolve.
      final MethodHandle handle = resolveHandle(lookup, ref, for_, type, (Long)arguments[arguments.length - 1]);
      // Later calls go straight to the resolved handle; this first call still has to be completed
      // below.
      ref.setTarget(MethodHandles.explicitCastArguments(handle, type));
      // Spreads the collected arguments, key included, into the handle, which discards the key.
      return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
    }catch(Throwable error){
      throw rethrow(error);
    }
  }
  
  @SuppressWarnings({"unused", "unchecked"})
  private static <T extends Throwable> RuntimeException rethrow(final Throwable error) throws T { throw (T)error; }
  
  private static MethodHandle siteBootstrap(){
    // Cell 2 caches the handle used to bootstrap the string-producing call sites; failures are
    // stored the same way as in bootstrapHandle.
    CallSiteLinkage built = CallSiteLinkage.cells.get(2);
    if (built == null) {
      try {
        built = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(MethodHandleResolver.class, "", siteBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        built = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        built = CallSiteLinkage.keep(2, null, error);
      }
    }
    return (MethodHandle)built.get();
  }
  
  private static MethodType siteBootstrapType(){
    Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, args);
  }
  
  private static MethodType siteType(){
    Class<?>[] params = new Class<?>[]{int.class, long.class};
    return MethodType.methodType(String.class, params);
  }
    
  private static final class CallSiteLinkage{
    /**
     * Cells 0 and 2 hold bootstrap handles, and cells 1 and 3 hold the call sites used by linkSite
     * and linkName.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(4);
    final Object value;
    final LinkageError error;
    CallSiteLinkage(final Object value, final LinkageError error){
      this.value = value;
      this.error = error;
    }
    
    static CallSiteLinkage keep(int quark, final Object value, final LinkageError error){
      // compareAndSet only fills an empty cell, so when threads race, the first stored value wins
      // and every caller gets that value back.
      cells.compareAndSet(quark, null, new CallSiteLinkage(value, error));
      return cells.get(quark);
    }
    
    Object get(){ 
      if(this.error != null)
        throw this.error;
      return this.value;
    }
    
    /**
     * Runs a bootstrap method and checks that it returned a CallSite whose target type equals the
     * requested type (args[2]). Errors pass through, and anything else is wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args){
      try{
        final Object res = bootstrap.invokeWithArguments(args);
        if(res instanceof CallSite == false)
          throw new ClassCastException();
        final CallSite cs = (CallSite)res;
        if(!cs.getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return res;
      }catch(Error error){
        throw error;
      }catch(final Throwable error){
        throw new BootstrapMethodError(error);
      }
    }
    
    @SuppressWarnings("unused")
    static Object constant(MethodHandle bootstrap, Object... args){
      try{
        // A bootstrap must take at least two parameters, starting with a Lookup. The identity
        // handle on args[2]'s class casts the bootstrap result to that type.
        MethodType props = bootstrap.type(); if(props.parameterCount() < 2 || props.parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
      }catch(Error error){
        throw error;
      }catch(final Throwable error){
        throw new BootstrapMethodError(error);
      }
    }
        
    /**
     * Turns a reflective exception into the matching LinkageError: a LinkageError cause is
     * returned as is; otherwise the most specific of IllegalAccessError, NoSuchMethodError or
     * NoSuchFieldError is chosen, with IncompatibleClassChangeError as the default.
     */
    static LinkageError failure(ReflectiveOperationException error){
      if(error.getCause() instanceof LinkageError)
        return (LinkageError)error.getCause();
      LinkageError err =  new IncompatibleClassChangeError(error.getMessage());
      if(error instanceof IllegalAccessException)
        err = new IllegalAccessError(error.getMessage());
      if(error instanceof NoSuchMethodException)
        err = new NoSuchMethodError(error.getMessage());
      if(error instanceof NoSuchFieldException)
        err = new NoSuchFieldError(error.getMessage());
      err.initCause(error.getCause() == null ? error : error.getCause());
      return err;  
    }
    
    @SuppressWarnings({"unused", "unchecked"})
    static <T extends Throwable> RuntimeException pass(final Throwable error) throws T { throw (T)error; }
  }
    
  private static String linkSite(int quark, long acc){
    // Cell 1 holds this helper's call site, created on first use and checked by site to have the
    // (int, long)String type.
    CallSiteLinkage built = CallSiteLinkage.cells.get(1);
    if (built == null) {
      try {
        built = CallSiteLinkage.keep(1, CallSiteLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        built = CallSiteLinkage.keep(1, null, error);
      }
    }
    try{
      // invokeExact needs the exact (int, long)String type, which siteType supplies and site has
      // verified.
      return (String)((CallSite)built.get()).getTarget().invokeExact(quark, acc);
    }catch(final Throwable error){
      throw CallSiteLinkage.pass(error);
    }            
  }
  
  private static String linkName(int quark, long acc){
    // Same steps as linkSite, except that the call site is cached in cell 3.
    CallSiteLinkage built = CallSiteLinkage.cells.get(3);
    if (built == null) {
      try {
        built = CallSiteLinkage.keep(3, CallSiteLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        built = CallSiteLinkage.keep(3, null, error);
      }
    }
    try{
      return (String)((CallSite)built.get()).getTarget().invokeExact(quark, acc);
    }catch(final Throwable error){
      throw CallSiteLinkage.pass(error);
    }            
  }
  
}
