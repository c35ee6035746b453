/*
 * Draws a fixed-size button by placing and tinting an attached label relative to the entity's
 * offset, and carries a static linking layer that the label's initial text goes through. In that
 * layer, long tokens pick a slot in two parallel five-slot arrays, and the slot's string is
 * decoded once into readable text naming a class, method or field. The named member is then found
 * by reflection and cached in the same slot in place of the string. bootstrap and invokeTarget
 * turn such a member into a method handle installed on a MutableCallSite, so only the first call
 * through a site resolves anything. The nested Linkage class keeps the three shared handles or
 * call sites, or the error that stopped them, in an atomic array so that later calls reuse them.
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

public class ButtonSkin extends MovableEntity {
	/**
	 * Static array reached only through getRegistry and setRegistry.
	 */
	static private Component2[] registry;
	
	/**
	 * The label's constructor argument is the String returned through the call site that Linkage
	 * keeps in cell 0.
	 */
	private TextLabel2 label=new IconView(bootstrapSite(9991, 345782462736312L));
	private BootstrapPanel host;
	
	/**
	 * Decoded text per slot; a slot stays null until decodeString fills it.
	 */
	static private final String[] strings=new String[5];
	/**
	 * A slot holds a String until a resolver replaces it with the resolved Class, Method or Field,
	 * which is how the resolvers tell a pending slot from a finished one.
	 */
	static private final Object[] cache=new Object[5];
	static {
		initStrings();
		if (getRegistry()!=null) setRegistry(new Component2[5]);
	}
	/**
	 * Searches the holder's declared fields first, then each superinterface depth-first, and
	 * returns the first match; superclasses are not walked here, resolveField does that.
	 */
	static private Field findField(Class holder, String name, Class type) {
		Field field=findDeclaredField(holder, name, type);
		if (field!=null) return field;
		Class[] interfaces=holder.getInterfaces();
		if (interfaces!=null)
		for(int i=0; i<interfaces.length;i++) {
			field=findField(interfaces[i], name, type);
			if (field!=null) return field;
		}
		return null;
	}
	@Override
	public void handleEvent(Event event) {
	}
	@Override
	public void refresh() {
		try {
			// Recenters the host, then puts the label one unit right and 1.5 units below the
			// entity's offset, sized to the preferred 16 by 22.
			host.centerOnScreen2();
			var painter=label;
			painter.setX(getOffsetX()+1);
			painter.setY(getOffsetY()+1.5);
			painter.setHeight(getPreferredHeight());
			painter.setWidth(getPreferredWidth());
			// An available button gets the brighter variant of the palette colour, so the two
			// states differ only in brightness.
			if (isAvailable()) painter.setFillColor(Palette.getColor().brighter());
			else painter.setFillColor(Palette.getColor());
			painter.setVisible(true);
		}catch(HookException he) {
			// asRuntimeException returns its argument unchanged, so the same HookException
			// propagates.
			throw asRuntimeException(he);
		}
	}
	@Override
	public void release() {
	}
	@Override
	public boolean isEnabled() {
		return true;
	}
	/**
	 * Slot 1 is filled already resolved: its cache entry is a Class and its text is set, so
	 * decodeString returns early for it and resolveClass returns int. The other slots hold String
	 * entries that are decoded on first use.
	 */
	static private void initStrings() {
		cache[0]="";
		cache[1]=Integer.TYPE;strings[1]="java/lang/Integer";
		cache[2]="";
		cache[3]="";
		cache[4]="";
	}
	/**
	 * A match needs the same name, the identical return class, exactly size parameters and the
	 * identical class at each position; only methods declared on holder itself are seen, so
	 * callers must walk the hierarchy.
	 */
	private static Method findDeclaredMethod(Class holder,String name,Class retType, int size,Class[] args) {
		Method[] methods=holder.getDeclaredMethods();
		for(int i=0;i<methods.length;i++)
		if(methods[i].getName().equals(name)) {
			Method method=methods[i];
			if (method.getReturnType()!=retType) continue;
			Class[] prms = methods[i].getParameterTypes();
			if (prms.length==size) {
				boolean ok = true;
				for(int k=0; k<size;k++)
				if (prms[k]!=args[k]) {
					ok=false;break;
				}
				if (!ok) continue;
				return method;
			}
		}
		return null;
	}
	/**
	 * Tries the holder's own declared methods, then recurses into each superinterface in
	 * declaration order; the first hit wins.
	 */
	private static Method findMethod(Class holder, String name, Class retType, int size, Class[] args) {
		Method method=findDeclaredMethod(holder, name, retType, size, args);
		if (method!=null) return method;
		Class[] interfaces=holder.getInterfaces();
		if (interfaces!=null)
		for(int i=0; i<interfaces.length;i++) {
			method=findMethod(interfaces[i], name, retType, size, args);
			if (method!=null) return method;
		}
		return null;
	}
	@Override
	public void onAttach() {
	}
	/**
	 * Idempotent: the slot index is the token's bits 46 and up, and the method returns at once if
	 * that slot was already decoded or no longer holds a String.
	 */
	static private int decodeString(long data){
		int idx = (int)(data>>>46);
		if (strings[idx]!=null)return idx;
		Object cached=cache[idx];
		if (!(cached instanceof String))return idx;
		String out=(String)cached;
		int start=0;
		// Bits 42 to 47 choose a start offset from this table; selector value 63 falls to the
		// default of 38.
		switch((int)(data>>>42&0x3f)) {
		case  0:start=38+20;break;
		case  1:start=38+6;break;
		case  2:start=38-35;break;
		case  3:start=38-13;break;
		case  4:start=38+2;break;
		case  5:start=38-25;break;
		case  6:start=38-1;break;
		case  7:start=38+11;break;
		case  8:start=38+25;break;
		case  9:start=38-32;break;
		case 10:start=38+15;break;
		case 11:start=38-19;break;
		case 12:start=38-27;break;
		case 13:start=38-10;break;
		case 14:start=38-6;break;
		case 15:start=38-28;break;
		case 16:start=38-14;break;
		case 17:start=38-18;break;
		case 18:start=38+3;break;
		case 19:start=38-15;break;
		case 20:start=38-24;break;
		case 21:start=38+17;break;
		case 22:start=38+14;break;
		case 23:start=38+12;break;
		case 24:start=38-4;break;
		case 25:start=38+24;break;
		case 26:start=38-3;break;
		case 27:start=38-26;break;
		case 28:start=38-31;break;
		case 29:start=38-16;break;
		case 30:start=38-2;break;
		case 31:start=38-38;break;
		case 32:start=38+19;break;
		case 33:start=38-20;break;
		case 34:start=38-29;break;
		case 35:start=38-30;break;
		case 36:start=38+9;break;
		case 37:start=38+1;break;
		case 38:start=38+5;break;
		case 39:start=38+22;break;
		case 40:start=38+18;break;
		case 41:start=38-9;break;
		case 42:start=38-11;break;
		case 43:start=38+4;break;
		case 44:start=38-36;break;
		case 45:start=38-8;break;
		case 46:start=38+8;break;
		case 47:start=38+10;break;
		case 48:start=38-5;break;
		case 49:start=38-33;break;
		case 50:start=38-34;break;
		case 51:start=38-12;break;
		case 52:start=38-7;break;
		case 53:start=38+21;break;
		case 54:start=38-21;break;
		case 55:start=38-22;break;
		case 56:start=38+7;break;
		case 57:start=38-37;break;
		case 58:start=38+16;break;
		case 59:start=38-17;break;
		case 60:start=38+13;break;
		case 61:start=38-23;break;
		case 62:start=38+23;break;
		default:start=38;break;
		}
		// Builds six key values from six 7-bit groups of the token, bits 35-41 for i=0 down to
		// bits 0-6 for i=5, each minus start and wrapped into 0..127. For example, a group of 100
		// with start 58 gives 42, and a group of 10 with start 58 gives -48+128=80.
		int[] locals=new int[6];
		for(int i=0;i<locals.length;i++){
			int keyChar=(int)(data>>>(5-i)*7&127)-start;
			if (keyChar<0)keyChar+=128;
			locals[i]=keyChar;
		}
		char[] chars = out.toCharArray();
		// Each character is XORed with the keys in turn, cycling every six characters. The first
		// zero key stops the loop and leaves the rest unchanged: if locals[2] is 0, only
		// characters 0 and 1 change.
		for(int i=0;i<chars.length;i++){
			int key=locals[i%locals.length];
			if (key==0)break;
			chars[i]^=key;
		}
		// The cache slot keeps its String so the resolvers still see the member as unresolved.
		strings[idx]=new String(chars);
		return idx;
	}
	@Override
	public void reset() {
	}
	/**
	 * Loads the class named by the decoded text with Class.forName and stores the Class in the
	 * cache slot, so later calls skip the load. A failure is rethrown carrying only the
	 * exception's text, not the exception itself.
	 */
	private static Class resolveClass(long token) {
		Class result=null;
		int idx=decodeString(token);
		Object cached=cache[idx];
		try {
			if (cached instanceof String) {
				cache[idx]=result=Class.forName(strings[idx]);
				return result;
			}
		}catch(Exception e) {
			throw new RuntimeException(e.toString());
		}
		result=(Class)cached;
		return result;
	}
	@Override
	public double getPreferredHeight() {
		return 22.0d;
	}
	/**
	 * The decoded text is a list of fields each ended by character 8: the owner class token in
	 * base 36, the method name, the parameter type tokens, then the return type token.
	 */
	private static Method resolveMethod(long token) {
		int idx=decodeString(token);
		Object vl=cache[idx];
		if (vl instanceof String){
			String repr=strings[idx];
			int p = repr.indexOf(8/*backspace character */);
			Class owner=resolveClass(Long.parseLong(repr.substring(0,p),36));
			int mark=p+1;
			p=repr.indexOf(8,mark);
			String methodName=repr.substring(mark,p);
			int count=0;
			int scan=p;
			while((scan=repr.indexOf(8,scan+1))>-1)count++;
			count--;
			Class[] prms=new Class[count];Class type=null;
			mark=p+1;
			// Runs count+1 times, so after the loop type holds the last token, the return type,
			// while prms holds only the parameters.
			for(int i=0;i<=count;i++) {
				p=repr.indexOf(8,mark);
				type=resolveClass(Long.parseLong(repr.substring(mark,p),36));
				if (i<count)prms[i]=type;
				mark=p+1;
			}
			Class holder=owner;
			/*search methods*/
			while(true) {
				Method method=findDeclaredMethod(holder,methodName,type,count,prms);
				if (method!=null) {
					cache[idx]=method;
					return method;
				}
				if (holder.getName().equals("java.lang.Object"))break;
				holder=holder.getSuperclass();
				if (holder==null) {
					resolveClass(250533158735609l);
					break;
				}
			}
			/*search interfaces*/
			holder=owner;
			// Second pass: the interfaces of each class in the same chain, searched recursively
			// through findMethod, so a method declared only on an interface is found only after
			// every class has failed.
			while(true) {
				Class[] interfaces=holder.getInterfaces();
				if (interfaces!=null)
					for(int i=0;i<interfaces.length;i++) {
						Method method=findMethod(interfaces[i],methodName,type,count,prms);
						if (method!=null) {
							cache[idx]=method;
							return method;
						}
					}
				if (holder.getName().equals("java.lang.Object"))break;
				holder=holder.getSuperclass();
				if (holder==null) holder=resolveClass(250533158735609l);
			}
			// The failure message gives the full signature that was looked for.
			var sb=new StringBuffer();
			sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(methodName).append('(');
			for(int i=0;i<count;i++) {
				sb.append(prms[i].getName());
				if (1+i<count)sb.append(", ");
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method)vl;
	}
	/**
	 * The Delegator listener is added and the label attached as this entity's only child before
	 * the button is enabled.
	 */
	public ButtonSkin(BootstrapPanel host) {
		super(host);
		this.host=host;
		label.addListener(new Delegator(this));
		attach(new Component2[]{label});
		setEnabled(true);
	}
	/**
	 * The call site's first target is invokeHandle, with caller, call site, descriptor and type
	 * bound ahead and all call arguments gathered into one Object array, then cast to the site's
	 * type. The first call through the site therefore enters invokeTarget.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup caller, String desc, MethodType type) {
		var callsite=new MutableCallSite(type);
		try {
			callsite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class,type.parameterCount()),0,caller,callsite,desc,type),type));
		}catch(Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(desc).append(" : ").append(type.toString()).toString(),e);
		}
		return callsite;
	}
	private static HookException asRuntimeException(HookException exception) {
		return exception;
	}
	/**
	 * Links on first use: builds the real handle from the trailing long token, installs it as the
	 * call site's target so later calls go straight to it, then runs it once with the same
	 * arguments.
	 */
	private static Object invokeTarget(MethodHandles.Lookup caller, MutableCallSite callsite,String desc, MethodType type, Object[] args) {
		try {
			/*the last argument is always the long token*/
			MethodHandle target=createHandle(caller, callsite, desc, type, /*the last arg*/(Long)args[args.length-1]);
			callsite.setTarget(MethodHandles.explicitCastArguments(target, type));
			/* execute the real arguments */
			Object result=target.asSpreader(Object[].class, args.length).invoke(args);
			return result;
		}catch(Throwable t) {
			// rethrowUnchecked throws the original throwable unwrapped, checked ones included.
			throw rethrowUnchecked(t);
		}
	}
	/**
	 * The decoded text holds the owner class token, the field name and the field type token; the
	 * type token runs to the end of the text with no trailing separator.
	 */
	private static Field resolveField(long token) {
		int idx=decodeString(token);
		Object vl=cache[idx];
		if (vl instanceof String){
			String repr=strings[idx];
			int p = repr.indexOf(8/*backspace*/);
			Class holder=resolveClass(Long.parseLong(repr.substring(0,p),36));
			int k=p+1;
			p=repr.indexOf(8, k);
			String fieldname=repr.substring(k,p);
			p++;
			Class type=resolveClass(Long.parseLong(repr.substring(p),36));
			Class owner=holder;
			/*search fields*/
			while(true) {
				Field field=findDeclaredField(owner,fieldname,type);
				if (field!=null) {
					cache[idx]=field;
					return field;
				}
				Class[] interfaces=owner.getInterfaces();
				if (interfaces!=null)
				for(int i=0; i<interfaces.length;i++) {
					field=findField(interfaces[i],fieldname,type);
					if (field!=null) {
						cache[idx]=field;
						return field;
					}
				}
				if (owner.getName().equals("java.lang.Object")){
					var sb=new StringBuffer();
					sb.append("NoSuchFieldException in ").append(holder.getName()).append(' ').append(type.getName()).append(' ').append(fieldname);
					throw new RuntimeException(sb.toString());
				}
				owner=owner.getSuperclass();
				if (owner==null) owner=resolveClass(250533158735609l);
			}
		}
		return (Field)vl;
	}
	/**
	 * The descriptor's first character picks the handle kind; characters other than the six tested
	 * fall through to findSpecial with the declaring class as the special caller. The handle then
	 * gets a trailing long parameter that it ignores, so its shape matches the site type, which
	 * ends with the token.
	 */
	private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite callsite, String desc, MethodType type, long token) {
		char opcode=desc.charAt(0);
		Method method=null;
		Field field=null;
		MethodHandle result=null;
		try {
				if (opcode==/*'Ï'*/207||opcode==/*'ð'*/240|| opcode==/*'b'*/98||opcode==/*'u'*/117) {
					/*resolve field*/
					field=resolveField(token);
					Class fieldHost=field.getDeclaringClass();
					String fieldName=field.getName();
					Class fieldType=field.getType();
					if (opcode==/*'Ï'*/207) {
						/*getfield*/
						result=caller.findGetter(fieldHost, fieldName, fieldType);
					}else{
						if (opcode==/*'b'*/98) {
							/*putfield*/
							result=caller.findSetter(fieldHost, fieldName, fieldType);
						}else{
							if (opcode==/*'ð'*/240) {
								/*getstatic*/
								result=caller.findStaticGetter(fieldHost, fieldName, fieldType);
							}else{
								/*putstatic*/
								result=caller.findStaticSetter(fieldHost, fieldName, fieldType);
							}
						}
					}
				}else{
						/*resolve method*/
						method=resolveMethod(token);
						Class methodHost=method.getDeclaringClass();
						String methodName=method.getName();
						MethodType methodType=MethodType.methodType(method.getReturnType(),method.getParameterTypes());
						if (opcode==204/*'Ì'*/) {
							/*invokevirtual*/
							result=caller.findVirtual(methodHost, methodName, methodType);
						}else{
							if (opcode==70/*'F'*/) {
								/*invokestatic*/
								result=caller.findStatic(methodHost, methodName, methodType);
							}else{
								/*invokespecial*/
								result=caller.findSpecial(methodHost, methodName, methodType, methodHost);
							}
						}
				}
				//append result with long param
				result=MethodHandles.dropArguments(result,type.parameterCount()-1,long.class);
		}catch(Exception e) {
			// The message names the field or method resolved before the failure, or null if none
			// was.
			var sb=new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ").append((field!=null) ? (field.toString()) : ((method!=null) ? (method.toString()) : (" null "))).append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
		return result;
	}
	/**
	 * The type must be the identical Class, so a field whose type is a subclass or superclass of
	 * type does not match.
	 */
	private static Field findDeclaredField(Class holder, String name, Class type) {
		Field[] fields=holder.getDeclaredFields();
		for(int i=0; i<fields.length;i++)
		if (fields[i].getName().equals(name)) {
			Field field=fields[i];
			if (field.getType()==type) return field;
		}
		return null;
	}
	public static void setRegistry(Component2[] value) {
		registry=value;
	}
	public static Component2[] getRegistry() {
		return registry;
	}
	public TextLabel2 getPainter() {
		return label;
	}
	@Override
	public double getPreferredWidth() {
		return 16.0d;
	}
	/**
	 * T is inferred as an unchecked type at the call site, so any throwable escapes without being
	 * declared. The method always throws; the return type only lets callers write throw.
	 */
	private static<T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T{
		throw (T)t;
	}
	
	/**
	 * Cell 0 holds the call site used by bootstrapSite, cell 1 the bootstrap handle and cell 2 the
	 * invoke handle.
	 */
	private final static class Linkage{/*caches linked call sites and handles*/
		final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells=new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error){
			this.value=value;
			this.error=error;
		}
		/**
		 * compareAndSet keeps only the first value stored in a cell; a thread that loses the race
		 * gets the winner's Linkage back, so every caller sees the same value.
		 */
		static Linkage keep(int at, Object o, LinkageError error) {
			cells.compareAndSet(at, null, new Linkage(o, error));
			return cells.get(at);
		}
		/**
		 * A stored error is thrown again on every call, so a failed link is never retried.
		 */
		Object get() {
			if (error!=null)throw error;
			return value;
		}
		/**
		 * Calls the bootstrap handle and accepts only a CallSite whose target type equals args[2].
		 * Errors pass through as they are, and any other throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle condy, Object... args) {
			try {
				Object o=condy.invokeWithArguments(args);
				if (o instanceof CallSite) {
					if (!((CallSite)o).getTarget().type().equals(args[2]))throw new WrongMethodTypeException();
				}else throw new ClassCastException();
				return o;
			}catch(Error e) {
				throw e;
			}catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		/**
		 * Requires at least two parameters with Lookup first. The result passes through an
		 * identity handle for the class in args[2], which casts it to that class; a failed cast
		 * ends up as BootstrapMethodError.
		 */
		static Object constant(MethodHandle condy, Object... args) {
			try {
				if (condy.type().parameterCount()<2||condy.type().parameterType(0)!=MethodHandles.Lookup.class)throw new BootstrapMethodError();
				/*assure castable(the returned handle, type)*/return MethodHandles.identity((Class<?>)args[2]).invoke(condy.invokeWithArguments(args));
			}catch(Error e){
				throw e;
			}catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		/**
		 * A LinkageError cause is returned as it is. Otherwise the exception is mapped to the
		 * matching error, with IncompatibleClassChangeError for any other reflective failure, and
		 * the original cause is kept as the new error's cause.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if(cause.getCause() instanceof LinkageError)return (LinkageError)cause.getCause();
			LinkageError e=new java.lang.IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException)e=new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException)e=new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException)e=new NoSuchFieldError(cause.getMessage());
			e.initCause((cause.getCause()==null) ? (cause) : (cause.getCause()));
			return e;
		}
		static<T extends Throwable> RuntimeException pass(Throwable t) throws T{
			throw (T)t;
		}
	}
	/**
	 * Links the site once and caches it, or caches the LinkageError that stopped it. invokeExact
	 * needs the exact (int, long) to String shape given by siteType.
	 */
	private static String bootstrapSite(int arg0, long arg1) {
		Linkage linked=Linkage.cells.get(0);
		if (linked==null)
			try {
				linked=Linkage.keep(0, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",siteType()),null);
			}catch(LinkageError e) {
				linked=Linkage.keep(0, null, e);
			}
		try {
			return (String) ((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
		}catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}
	/**
	 * Finds the static bootstrap method with bootstrapType's signature once; a lookup failure is
	 * stored as a LinkageError and rethrown on each call.
	 */
	private static java.lang.invoke.MethodHandle bootstrapHandle(){
		Linkage linked=Linkage.cells.get(1);
		MethodHandle handle;
		if (linked==null)
			try {
				handle=MethodHandles.lookup().findStatic(ButtonSkin.class,"",bootstrapType());
				linked=Linkage.keep(1, handle, null);
			}catch (ReflectiveOperationException e) {
				linked=Linkage.keep(1, null, Linkage.failure(e));
			}catch(LinkageError e2) {
				linked=Linkage.keep(1, null, e2);
			}
		return (MethodHandle)linked.get();
	}	private static java.lang.invoke.MethodType bootstrapType(){
	// (Lookup, String, MethodType) returning CallSite, the same shape as bootstrap.
	Class<?>[] params = {MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class};
		return MethodType.methodType(java.lang.invoke.CallSite.class, params);}
	private static java.lang.invoke.MethodType siteType() {
		// Matches the (int, long) arguments bootstrapSite passes and the String it returns.
		Class<?>[] params = {int.class,long.class};
		return MethodType.methodType(String.class, params);
	}
	/**
	 * Same caching as bootstrapHandle; invokeType has the parameter shape of invokeTarget.
	 */
	private static java.lang.invoke.MethodHandle invokeHandle(){
		Linkage linked=Linkage.cells.get(2);
		MethodHandle handle;
		if (linked==null)
			try {
				handle=MethodHandles.lookup().findStatic(ButtonSkin.class,"",invokeType());
				linked=Linkage.keep(2, handle, null);
			}catch (ReflectiveOperationException e) {
				linked=Linkage.keep(2, null, Linkage.failure(e));
			}catch(LinkageError e2) {
				linked=Linkage.keep(2, null, e2);
			}
		return (MethodHandle)linked.get();
	}	private static java.lang.invoke.MethodType invokeType(){
	// The trailing Object array receives the call arguments that asCollector gathers in bootstrap.
	Class<?>[] params = {MethodHandles.Lookup.class,java.lang.invoke.MutableCallSite.class,java.lang.String.class,java.lang.invoke.MethodType.class,Object[].class};
		return MethodType.methodType(java.lang.Object.class, params);}

}
