/*
 * Wraps a target component in a translucent shadow painter sized from getTarget7's bounds, and on
 * reset moves to the target's position and gives the target a placement string built from count
 * and index. The two text pieces of that string come from siteText and siteLabel. Each of them
 * lazily builds a mutable call site. The site's first call turns a keyed table entry into a
 * String, resolves it to a Field or Method by reflection, rebinds the site to a direct handle and
 * runs it. Decoded strings and resolved classes and members are cached in resolvedCache7 and
 * stringTable, and call-site handles in CallLinkage.cells.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ShadowBox extends ProxyWidget {
  private boolean active=false;
  /**
   * count and index are only read in reset, where they become part of the target's placement
   * string.
   */
  private int count=0;
  private final ShadowPainter content;
  private final Component2 target2;
  private int index = 0;

  public ShadowBox(Component2 parent, Component2 target) {
    super(parent, new ShadowPainter(0.0,0.0));
    // The cast depends on getContent returning the ShadowPainter passed to super on the line
    // above.
    this.content = (ShadowPainter)getContent();
    
    this.target2 = target;
    content.add(target, new Object[0]);
    content.setColor(new Color(0,0,0,130));
    content.setEnabled2(true);
    content.pack();
    content.setBoundsWidth(getTarget7().getBoundsWidth());
    // The painter takes getTarget7's width and is 2.0 taller than its height; pack runs first, so
    // these explicit sizes replace whatever pack chose.
    content.setBoundsHeight(getTarget7().getBoundsHeight()+2.0);
    
    // The listener and the selection handler both receive this box, so they can reach its state
    // such as isActive.
    content.setListener(new ClickListener3(this));
    setSelectionHandler(new SelectionHandler(this));
  }

  public void setIndex(int index){
    this.index = index;
  }

  public void setCount(int count){
    this.count = count;
  }

  public void setActive(boolean active){
    this.active = active;
  }

  public boolean isActive(){
    return active;
  }

  /**
   * Package-level static accessor that reads the field directly rather than through isActive.
   */
  static boolean isActiveOf(ShadowBox box){
    return box.active;
  }

  @Override
  public void reset(){
    setX(getTarget7().getX());
    setY(getTarget7().getY());
    final int currentIndex = index;
    final int currentCount = count;
    // Count and index are copied first, then concatenated between the two fetched pieces; with
    // count 3 and index 1 the result is the first piece, "3", the second piece, "1".
    content.getChildManager().setPlacement(target2, siteText(654, 328918763155582L) + currentCount + siteLabel(655, 328918763155582L) + currentIndex);
    // relayout runs after the placement changes and before the superclass reset, so the new
    // placement is laid out first.
    relayout();
    super.reset();
  }

/**
 * Parallel arrays indexed by the entry number in a key's top bits: resolvedCache7 holds either an
 * undecoded String or the resolved Class, Method or Field, and stringTable holds the decoded
 * String once it exists.
 */
private static final Object[] resolvedCache7 = new Object[5];
private static final String[] stringTable = new String[5];

static {
initStrings();
}

private static void initStrings() {
Object[] cache = resolvedCache7;
cache[0] = "";
cache[1] = int.class;
// Entry 1 already has a stringTable value, so decodeEntry returns early for it and its cached
// int.class is used as is.
stringTable[1]="java/lang/Integer";
cache[2] = "";
cache[3] = "";
cache[4] = "";
}
/**
 * The site's first target collects every call argument into an Object[] and passes it to the
 * handle from handleBootstrap, with lookup, the site itself, the name and the type bound in front.
 */
private static java.lang.invoke.CallSite createCallSite(MethodHandles.Lookup lookup, String methodName, MethodType methodType){
java.lang.invoke.MutableCallSite callSite = new java.lang.invoke.MutableCallSite(methodType);
try{
   java.lang.invoke.MethodHandle mh=
     handleBootstrap().asCollector(Object[].class,methodType.parameterCount());
   mh=MethodHandles.insertArguments(mh,0,lookup,callSite,methodName,methodType);
  // explicitCastArguments adapts the collected Object-typed handle back to the exact call-site
  // type, so invokeExact callers match.
  mh=MethodHandles.explicitCastArguments(mh,methodType);
  callSite.setTarget(mh);
  return callSite;
}catch(Exception e){
  throw new RuntimeException(""+" : "+methodName+" : "+methodType.toString(),e);
}
}
/**
 * Runs on the first call through a site: it resolves the real member, installs it as the site's
 * target so later calls skip this method, and then performs the current call itself.
 */
private static Object invokeLinked (java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite callSite,
                  String methodName,java.lang.invoke.MethodType methodType,Object[] args){
try{
  java.lang.invoke.MethodHandle mh=
    createHandle(lookup,callSite,methodName,methodType,((Long)args[args.length-1]).longValue());
  mh=MethodHandles.explicitCastArguments(mh,methodType);
  callSite.setTarget(mh);
  // Spreading the Object[] back into separate arguments lets the freshly linked handle serve this
  // first call.
  mh=mh.asSpreader(Object[].class,args.length);
  return(Object)mh.invoke(args);
}catch(Throwable e){throw rethrowUnchecked(e);}
}
// The first character of the name selects field access or the kind of method call.
private static java.lang.invoke.MethodHandle createHandle(
               java.lang.invoke.MethodHandles.Lookup lookup,java.lang.invoke.MutableCallSite callSite,
               String methodName,java.lang.invoke.MethodType methodType,long key){
java.lang.invoke.MethodHandle mh=null;
Field field=null;
Method method=null;
Class targetClass=null;
// The name's first character is read, so an empty name throws here.
char op=methodName.charAt(0);
try{
if(op=='\u00d8' || op=='\u00a4' || op=='\u00b5' || op=='\u00d6'){
  field=resolveField77(key);
  targetClass=field.getDeclaringClass();
  String name=field.getName();
  Class type=field.getType();
  if(op=='\u00d8') mh=lookup.findGetter(targetClass,name,type);
  else if(op=='\u00a4') mh=lookup.findSetter(targetClass,name,type);
  else if(op=='\u00b5') mh=lookup.findStaticGetter(targetClass,name,type);
  else mh=lookup.findStaticSetter(targetClass,name,type);
}else{
  method=resolveMethod77(key);
  targetClass=method.getDeclaringClass();
  String name=method.getName();
  java.lang.invoke.MethodType type=java.lang.invoke.MethodType.methodType(method.getReturnType(), method.getParameterTypes());
  if(op=='G') mh=lookup.findVirtual(targetClass,name,type);
  else if(op=='\u00ec') mh=lookup.findStatic(targetClass,name,type);
  else mh=lookup.findSpecial(targetClass,name,type,targetClass);
}
// The call-site type ends with the long key, so a trailing long parameter is added and ignored,
// letting the resolved member's handle take the site's arguments.
mh=MethodHandles.dropArguments(mh,methodType.parameterCount()-1,long.class);
}catch(Exception e){
  // Reflective failures become one RuntimeException whose message names the exception class, the
  // member if found, and the original error.
  StringBuilder sb = new StringBuilder();
  sb.append(e.getClass().getName()).append(" : ");
  sb.append(field!=null?field.toString():(method!=null?method.toString():" null "));
  sb.append(" : ").append(e.toString());
  throw new RuntimeException(sb.toString());
}
return mh;
}
// Decodes the table entry selected by the key in place and returns its index.
private static int decodeEntry(long key){
// The top bits of the key pick the table slot; a slot already decoded, or one whose cache value is
// no longer a String, is returned untouched.
int index=(int)(key >>>46); if(stringTable[index]!=null) return index;
  Object value=resolvedCache7[index];
  if(!(value instanceof String)) return index;
  int c;
  // Six bits of the key select a base value through a fixed 64-way table; the key's low 42 bits
  // supply the masks.
  switch((int)((key>>>42)&0x3f)){
    case 0:c=21;break;
    case 1:c=1;break;
    case 2:c=0;break;
    case 3:c=20;break;
    case 4:c=33;break;
    case 5:c=54;break;
    case 6:c=9;break;
    case 7:c=28;break;
    case 8:c=43;break;
    case 9:c=37;break;
    case 10:c=10;break;
    case 11:c=23;break;
    case 12:c=18;break;
    case 13:c=63;break;
    case 14:c=61;break;
    case 15:c=44;break;
    case 16:c=30;break;
    case 17:c=35;break;
    case 18:c=48;break;
    case 19:c=32;break;
    case 20:c=4;break;
    case 21:c=34;break;
    case 22:c=59;break;
    case 23:c=40;break;
    case 24:c=57;break;
    case 25:c=52;break;
    case 26:c=6;break;
    case 27:c=26;break;
    case 28:c=12;break;
    case 29:c=49;break;
    case 30:c=56;break;
    case 31:c=25;break;
    case 32:c=29;break;
    case 33:c=27;break;
    case 34:c=19;break;
    case 35:c=53;break;
    case 36:c=24;break;
    case 37:c=13;break;
    case 38:c=3;break;
    case 39:c=15;break;
    case 40:c=42;break;
    case 41:c=51;break;
    case 42:c=45;break;
    case 43:c=7;break;
    case 44:c=50;break;
    case 45:c=22;break;
    case 46:c=62;break;
    case 47:c=36;break;
    case 48:c=58;break;
    case 49:c=60;break;
    case 50:c=8;break;
    case 51:c=31;break;
    case 52:c=16;break;
    case 53:c=47;break;
    case 54:c=17;break;
    case 55:c=5;break;
    case 56:c=14;break;
    case 57:c=46;break;
    case 58:c=39;break;
    case 59:c=2;break;
    case 60:c=55;break;
    case 61:c=11;break;
    case 62:c=41;break;
    default:c=38;break;
  }
  int base = c;
    char[] chars = ((String)value).toCharArray();
  int[] masks = new int[6];
  for(int i = 0; i<masks.length;i++){
  
    int shift = (5 - i) * 7;
    // Each mask is one 7-bit group of the key (highest group first) minus the base, wrapped into
    // 0..127; a group of 5 with base 21 gives 5 - 21 + 128 = 112.
    int val = (int)((key>>>shift) & 0x7f) - base;
    if (val<0) val += 128; masks[i] = val;
  }
  for(int i = 0; i <chars.length;i++){
   int idx = i % masks.length;
   // Characters are XORed with the six masks in turn; the first zero mask stops the loop and
   // leaves the remaining characters unchanged.
   int m = masks[idx];if(m == 0) break;chars[i]^=m;}
  // Only stringTable is written here; resolvedCache7 keeps its String until a resolver replaces it
  // with the resolved object.
  stringTable[index] = new String(chars);
  return index;
}
private static Method resolveMethod77(long key){
  int index = decodeEntry(key); Object value = resolvedCache7[index];
  if(value instanceof String){
  String sig = stringTable[index];
  // Parts of the decoded signature are separated by char 8: the owner's key in base 36, the name,
  // then type keys that each end with a separator.
  int pos = sig.indexOf(8);
  Class owner = resolveClass69(Long.parseLong(sig.substring(0,pos), 36));
  int start = pos + 1;
  pos = sig.indexOf(8, start);
  String methodName = sig.substring(start, pos);
  start=pos+1;
  int count = -1;
   // Counts the separators after the name's one, which equals the number of type fields; for
   // owner, name, A, B, R each terminated, count is 3.
   do{count++; pos++;} while((pos=sig.indexOf(8,pos))>-1);
  Class[] params = new Class[count - 1];
  Class returnType = null;
  pos = start; 
   // Each type key is resolved in order; the last one stays in returnType and the earlier ones
   // fill params, so with A, B, R the params are A, B and the return type is R.
   for(int i=0; i<count; i++) { int next = sig.indexOf(8, pos); returnType = resolveClass69(Long.parseLong(sig.substring(pos, next), 36)); if(i < params.length) params[i] = returnType; pos = next + 1; }
  Class cls1=owner;
  // Declared methods of the owner and each superclass up to java.lang.Object are searched first,
  // with exact name, return and parameter types.
  while(true){
    Method m=null;
    m= findDeclaredMethod67(cls1,methodName,returnType,params.length,params);
    if(m!=null){
      resolvedCache7[index]=m;
      return m;
    }
    if(cls1.getName().equals("java.lang.Object")){break;}
    cls1=cls1.getSuperclass();
    // A null superclass, as for an interface, ends this walk after resolving a fixed fallback
    // class key.
    if(cls1==null){resolveClass69(243299843319944L);break;}
  }
  Class cls2=owner;
  Method m2=null;
  // Then the interfaces of the owner and of each superclass are searched depth-first; the first
  // match is cached in place of the signature.
  while(true){
    Class[] superInterfaces=cls2.getInterfaces();
    if(superInterfaces!=null){
      for(int i=0;i<superInterfaces.length;i++){
        m2=findMethodInHierarchy7(superInterfaces[i],methodName,returnType,params.length,params);
        if(m2!=null){
          resolvedCache7[index]=m2;
          return m2;
        }
      }
    }
    if(cls2.getName().equals("java.lang.Object")){break;}
    cls2=cls2.getSuperclass();
    if(cls2==null){cls2=resolveClass69(243299843319944L);}
  }
  // When nothing matches, the message lists owner, return type, name and parameter types.
  StringBuffer sb=new StringBuffer();
  sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
  sb.append(returnType.getName()).append(' ');
  sb.append(methodName).append('(');
  int i=0;
  while(i<params.length){
    sb.append(params[i].getName());
    if(++i<params.length){
    sb.append(", ");
  }
  }
  sb.append(')');
  throw new RuntimeException(sb.toString());
  } else {
    return(Method) value;
  }
}
private static Field resolveField77(long key){
  int index =decodeEntry(key);
  Object value=resolvedCache7[index];
  if(value instanceof String){
  String sig=stringTable[index];
  int pos=sig.indexOf(8);
  // A field signature has three parts: owner key, field name and a type key that runs to the end
  // of the string without a trailing separator.
  Class owner=resolveClass69(Long.parseLong(sig.substring(0,pos),36));
  int start=pos+1;
  pos=sig.indexOf(8,start);
  String fieldName=sig.substring(start,pos);
  start=pos+1;
  Class type=resolveClass69(Long.parseLong(sig.substring(start),36));
Class cls1=owner;
  // For each class from the owner upward, its own declared fields are checked before its
  // interfaces, unlike the method search, which finishes the superclass chain first.
  while(true){
    Field f=null;
    f=findDeclaredField70(cls1,fieldName,type);
    if(f!=null){
      resolvedCache7[index]=f;
      return f;
    }
    Class[] superInterfaces=cls1.getInterfaces();
    if(superInterfaces!=null){
      for(int i=0;i<superInterfaces.length;i++){
        f=findFieldInHierarchy(superInterfaces[i],fieldName,type);
        if(f!=null){
          resolvedCache7[index]=f;
          return f;
        }
      }
    }
    if(cls1.getName().equals("java.lang.Object")){break;}
    cls1=cls1.getSuperclass();
    if(cls1==null){cls1=resolveClass69(243299843319944L);}
  }
  StringBuffer sb=new StringBuffer();
  sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ');
  sb.append(type.getName()).append(' ');
  sb.append(fieldName);
  throw new RuntimeException(sb.toString());
  } else {
    return(Field) value;
  }
}
/**
 * Only members declared by owner itself are checked, at any access level; types match by identity,
 * so a subclass or boxed type does not count.
 */
private static Method findDeclaredMethod67(Class owner,String methodName,Class returnType,int paramCount,Class[] paramTypes){
  Method[] methods=owner.getDeclaredMethods();
  for(int i=0; i<methods.length; i++){
  Method m=methods[i];
  if(m.getName().equals(methodName) && m.getReturnType()==returnType){
  Class[] parameters=m.getParameterTypes();
  boolean match=true;
  if(parameters.length!=paramCount){match=false;}
  else {
    for(int j=0;j<paramCount;j++){
    if(parameters[j]!=paramTypes[j]){match=false;break;}
    }
  }
  if(match){
    return m;
  }
  }
}
return null;
}
/**
 * Turns a key into a Class: a still-encoded entry is decoded, loaded with Class.forName and
 * cached, while an entry already holding a Class is returned as is.
 */
private static Class resolveClass69(long key){
  Object value=null;int index=decodeEntry(key);
  value=resolvedCache7[index];
  try{
  if(value instanceof String){
    value=Class.forName(stringTable[index]);
      resolvedCache7[index]=value;}
  }catch(Exception e){
    // The load failure is rethrown as a RuntimeException carrying only its message text.
    throw new RuntimeException(e.toString());
  }
  return(Class) value;
}
/**
 * Checks owner's own methods, then recurses into each superinterface depth-first; the first match
 * wins.
 */
private static Method findMethodInHierarchy7(Class owner,String methodName,Class returnType,int paramCount,Class[] paramTypes){
  Method m=null;
  m=findDeclaredMethod67(owner,methodName,returnType,paramCount,paramTypes);
  if(m!=null){return m;}
    Class[] superInterfaces=owner.getInterfaces();
  if(superInterfaces!=null){
    for(int i=0;i<superInterfaces.length;i++){
    m=findMethodInHierarchy7(superInterfaces[i],methodName,returnType,paramCount,paramTypes);
    if(m!=null){return m;}
  }
    }
  return null;
}
private static Field findFieldInHierarchy(Class owner,String fieldName,Class type){
  Field f=null;
  f=findDeclaredField70(owner,fieldName,type);
  if(f!=null){return f;}
    Class[] superInterfaces=owner.getInterfaces();
  if(superInterfaces!=null){
    for(int i=0;i<superInterfaces.length;i++){
    f=findFieldInHierarchy(superInterfaces[i],fieldName,type);
    if(f!=null){return f;}
  }
    }
  return null;
}
private static Field findDeclaredField70(Class owner,String fieldName,Class type){
  Field[] fields=owner.getDeclaredFields();
  for(int i=0;i<fields.length;i++){
    Field f=fields[i];
    if(
f.getName().equals(fieldName) &&
f.getType()==type){return f;}
  }
  return null;
}
/**
 * The unchecked cast to T lets any Throwable, checked ones included, be thrown without being
 * declared; the method never returns normally.
 */
@SuppressWarnings("unchecked") private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T{
  throw(T) exception;
}
  /**
   * Four lazily filled cells: 0 holds the bootstrap handle, 1 the siteText call site, 2 the site
   * bootstrap handle, and 3 the siteLabel call site.
   */
  private static final class CallLinkage {
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells =
      new java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage>(4); final Object value; final LinkageError error;
    /**
     * compareAndSet keeps only the first value stored in a cell, so racing threads all end up with
     * one result; get throws a stored error again on every later call.
     */
    CallLinkage(Object value, LinkageError error){ this.value=value; this.error=error; } static CallLinkage keep(int cell,Object value,LinkageError error){ cells.compareAndSet(cell,null,new CallLinkage(value,error)); return cells.get(cell); } Object get(){ if(error!=null) throw error; return value; } 
    /**
     * The bootstrap's result must be a CallSite whose target type equals the requested MethodType
     * in args[2]; Errors pass through and other throwables become BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) { try { Object site = bootstrap.invokeWithArguments(args); if (!(site instanceof CallSite)) throw new ClassCastException(); if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return site; } catch (Error error) { throw error; } catch (Throwable cause) { throw new BootstrapMethodError(cause); } } 
    /**
     * The bootstrap must take a Lookup first and at least two parameters; its result is passed
     * through an identity handle of the class in args[2], which casts it.
     */
    static Object constant(MethodHandle bootstrap, Object... args) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args)); } catch (Error error) { throw error; } catch (Throwable cause) { throw new BootstrapMethodError(cause); } } 
    /**
     * Maps reflective exceptions to the matching LinkageError subclass, reusing a LinkageError
     * cause as is and otherwise keeping the original cause.
     */
    static LinkageError failure(ReflectiveOperationException x){ if(x.getCause() instanceof LinkageError) return (LinkageError)x.getCause(); LinkageError e=new IncompatibleClassChangeError(x.getMessage()); if(x instanceof IllegalAccessException) e=new IllegalAccessError(x.getMessage()); if(x instanceof NoSuchMethodException) e=new NoSuchMethodError(x.getMessage()); if(x instanceof NoSuchFieldException) e=new NoSuchFieldError(x.getMessage()); e.initCause(x.getCause()==null?x:x.getCause()); return e; }
    static <T extends Throwable> RuntimeException pass(Throwable value) throws T { throw (T) value; }
  }
private static java.lang.invoke.MethodHandle handleBootstrap(){
  // Looks up a static method of this class whose type matches typeBootstrap, the shape of
  // invokeLinked; a lookup failure is stored and rethrown on each later call.
  CallLinkage cell=CallLinkage.cells.get(0); if(cell==null){ try{ cell=CallLinkage.keep(0,java.lang.invoke.MethodHandles.lookup().findStatic(ShadowBox.class,"",typeBootstrap()),null); }catch(java.lang.ReflectiveOperationException x){ cell=CallLinkage.keep(0,null,CallLinkage.failure(x)); }catch(LinkageError x){ cell=CallLinkage.keep(0,null,x); } } return(java.lang.invoke.MethodHandle)cell.get(); 
}
private static java.lang.invoke.MethodType typeBootstrap(){
  Class[] types={
  java.lang.invoke.MethodHandles.Lookup.class,
  java.lang.invoke.MutableCallSite.class,
  String.class,
  java.lang.invoke.MethodType.class,
  Object[].class
  };
  return java.lang.invoke.MethodType.methodType(Object.class,types);
}
private static java.lang.invoke.MethodHandle handleSite(){
  // Same lazy lookup as handleBootstrap, for a static method with the shape of createCallSite.
  CallLinkage cell=CallLinkage.cells.get(2); if(cell==null){ try{ cell=CallLinkage.keep(2,java.lang.invoke.MethodHandles.lookup().findStatic(ShadowBox.class,"",typeSiteBootstrap()),null); }catch(java.lang.ReflectiveOperationException x){ cell=CallLinkage.keep(2,null,CallLinkage.failure(x)); }catch(LinkageError x){ cell=CallLinkage.keep(2,null,x); } } return(java.lang.invoke.MethodHandle)cell.get(); 
}
private static java.lang.invoke.MethodType typeSiteBootstrap(){
  Class[] types={
  java.lang.invoke.MethodHandles.Lookup.class,
  String.class,
  java.lang.invoke.MethodType.class
  };
  return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,types);
}
/**
 * Every fetched text piece is typed as taking an int and a long key and returning String.
 */
private static java.lang.invoke.MethodType typeStringIntLong(){
  Class[] types={
  int.class,long.class
  };
  return java.lang.invoke.MethodType.methodType(java.lang.String.class,types);
}
private static String siteLabel(int idx, long key) {
  // The int and long arguments must match the site's type exactly for invokeExact; siteText uses
  // the same path with its own cell.
  CallLinkage cell = CallLinkage.cells.get(3); if(cell==null){ try{ cell = CallLinkage.keep(3,CallLinkage.site(handleSite(),java.lang.invoke.MethodHandles.lookup(),"",typeStringIntLong()),null); }catch(LinkageError x){ cell = CallLinkage.keep(3,null,x); } } try { return(String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(idx, key); } catch(Throwable t) { throw CallLinkage.pass(t); } }
private static String siteText(int idx, long key) {
  // Calls from reset pass the same key here and to siteLabel, so both resolve the same member and
  // differ only in the int argument.
  CallLinkage cell = CallLinkage.cells.get(1); if(cell==null){ try{ cell = CallLinkage.keep(1,CallLinkage.site(handleSite(),java.lang.invoke.MethodHandles.lookup(),"",typeStringIntLong()),null); }catch(LinkageError x){ cell = CallLinkage.keep(1,null,x); } } try { return(String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(idx, key); } catch(Throwable t) { throw CallLinkage.pass(t); } } }
