/*
 * Draws a fixed 50 by 20 widget over an ImpactTracker entity. It shows the tracker's peak as
 * formatted decimal text, or a fallback text when the peak is zero, followed by a suffix. Fixed
 * texts come from decode helpers: each links a call site once in its own CallSiteLinkage cell,
 * then invokes it with an int and a long. createCallSite3 builds call sites whose first target
 * leads to invokeLinked, which resolves the member named by an encoded key through decodeName,
 * resolveMethod64 or resolveField64 and resolveHandle42, relinks the call site and runs it. All of
 * these lookups share resolvedCache4 and stringTable, five slots each.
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

public class LabelRenderer extends  SnapWidget{

	/**
	 * textSource is built from a decoded string for each new instance, so the first construction
	 * links the call site in cell 0; model is assigned only in the constructor.
	 */
	private ImpactTracker model;private ReflectiveLinker41 textSource = new ReflectiveLinker41(decodeString(2458,289841391230643L));

	@Override
	public double getHeight() {
		
		return 20;
	}



	public LabelRenderer() {
		super(ImpactTracker.class);
		// The entity set up by the superclass is cast to ImpactTracker; any other type fails here
		// with ClassCastException.
		this.model = (ImpactTracker) getEntity();
		
	}

	/**
	 * Each resolvedCache4 slot holds either a still-encoded String or the resolved Class, Method
	 * or Field, and the matching stringTable slot holds the decoded text after decodeName has run.
	 * loadClass decodes the slot, resolves a still-String slot with Class.forName on the decoded
	 * name and caches the Class, wrapping any failure in a RuntimeException. The static block
	 * fills the slots before any lookup can run.
	 */
	private static final Object[] resolvedCache4 = new Object[5];private static final String[] stringTable = new String[5];static { resolveBootstrap(); }private static Class  loadClass(long encodedId){  int index = decodeName(encodedId);      Object original_resolvedCache4 = resolvedCache4[index];      if(original_resolvedCache4 instanceof String){         try{ String className = stringTable[index];  resolvedCache4[index] = Class.forName(className);}         catch(Exception cnfe){               throw new RuntimeException(cnfe.toString());      }      }      return (Class) resolvedCache4[index];   }private static void resolveBootstrap(){resolvedCache4[0] = (String) "";
// Slot 1 starts as the primitive int class with its stringTable entry already set, so loadClass
// returns it at once, with no decoding and no Class.forName.
resolvedCache4[1] = (Class) Integer.TYPE; stringTable[1] = "java/lang/Integer";
resolvedCache4[2] = (String) "";
resolvedCache4[3] = (String) "";
resolvedCache4[4] = (String) "";
}private static Method  findDeclaredMethod55(Class clazz, String methodName, Class resultType, int paramCount, Class[] paramTypes){         Method[] m  = clazz.getDeclaredMethods();         for(int i=0;i<m.length;i++){            if(m[i].getName().equals(methodName) && m[i].getReturnType() == resultType){               Class[] p = m[i].getParameterTypes();            if(p.length == paramCount){               boolean check = true;               for(int j=0;j<paramCount;j++)                  check &= (p[j] == paramTypes[j] );               if(check)                  return m[i];            }            }         }         return null;   }

	/**
	 * The size is fixed: 50 wide here and 20 high in getHeight, whatever text is drawn.
	 */
	@Override
	public double getWidth() {
		return 50;
	}




	@Override
	public String getTitle() {
		// The title is decoded on every call through the call site in cell 4; the two arguments
		// select the entry.
		return decodeTitle(2461,289841391230643L);
	}




	@Override
	public void onActivate() {

		// AppController.current must be set before activation, because the font is fetched from
		// its monitor on each call.
		TextRenderer tr = AppController.current.getMonitor().getFont(1.0, true);

		// The peak is formatted first, and the zero check then overwrites that text with a decoded
		// fallback, so a zero peak never shows the formatted value.
		String priceTag = textSource.formatDecimal(model.getPeak());
		if(model.getPeak() == 0) {
			priceTag = decodeText(2459,289841391230643L);;
		}

		// The text and its decoded suffix are drawn inset 5 across and 5.5 down from the widget
		// position, in the highlight color.
		tr.drawString(priceTag + decodeSuffix(2460,289841391230643L), getX() + 5, getY() + 5.5, getHighlightColor());	
		
	}

	// Entry layout: owner id, name, then the parameter type ids and finally the return type id, each ended by '\b'.
	private static Method  resolveMethod64(long encodedId){
		// decodeName takes the slot index from the key's bits above 46. The first time only, it
		// XORs the slot's String with six shifts cut from the low 42 bits: each 7-bit group minus
		// a table offset chosen by bits 42 to 47, wrapped into 0 to 127. For example, group 3 with
		// offset 10 gives 121. A zero shift stops decoding. A slot already holding a Method skips
		// parsing.
		int index = decodeName(encodedId);
		Object resolved = resolvedCache4[index];
		if(resolved instanceof String){
			String methodString = stringTable[index];
			int s = methodString.indexOf('\b');
			// The owner and type ids are base-36 numbers that name further slots, each resolved
			// through loadClass.
			Class owner = loadClass(Long.parseLong(methodString.substring(0,s), 36));
			int e = methodString.indexOf('\b',++s);
			String name = methodString.substring(s,e);
			int typeCount = -1;
			int next = e;
			// Counts the '\b' terminators after the name. For "owner\bname\bT1\bT2\bR\b" the loop
			// ends with typeCount 3, so paramCount is 2 and the last id is the return type.
			do{typeCount++; next++;}while((next = methodString.indexOf('\b',next)) > -1);
			int paramCount = typeCount - 1;
			Class[] paramTypes = new Class[paramCount];
			Class parameterType = null;
			int s1 = e + 1;
			// The loop leaves parameterType set to the last id parsed, the return type, which the
			// matching and the error message both use.
			for(int i=0;i<typeCount;i++){
				int end = methodString.indexOf('\b',s1);
				parameterType = loadClass(Long.parseLong(methodString.substring(s1,end), 36));
				if(i < paramCount){
					paramTypes[i] = parameterType;
				}
				s1 = end + 1;
			}
			Class callClass = owner;
			while(true){
				// findDeclaredMethod55 matches only methods declared directly on callClass with
				// equal name, identical return class and identical parameter classes; it returns
				// the first hit in getDeclaredMethods order.
				Method candidate = findDeclaredMethod55(callClass,name,parameterType,paramCount,paramTypes);
				if(candidate != null){
					resolvedCache4[index] = candidate;
					return candidate;
				}
				if(callClass.getName().equals("java.lang.Object")) break;
				if((callClass = callClass.getSuperclass()) == null){
					// A class with no superclass before Object, such as an interface owner, ends
					// the first pass after this fixed slot is loaded and its result discarded.
					loadClass(259419072957044L);
					break;
				}
			}
			// The second pass checks the interfaces of each class in the superclass chain, and
			// findMethod recurses into their superinterfaces.
			callClass = owner;
			while(true){
				Class[] m = callClass.getInterfaces();
				if(m!=null)
					for(int j=0;j<m.length;j++){
						Method candidate = findMethod(m[j],name,parameterType,paramCount,paramTypes);
						if(candidate != null){
							resolvedCache4[index] = candidate;
							return candidate;
						}
					}//for j
				if(callClass.getName().equals("java.lang.Object")) break;
				if((callClass = callClass.getSuperclass()) == null)
					callClass = loadClass(259419072957044L);
			}
			// With no match in either pass, the slot still holds its String, so a later call
			// repeats the whole search before failing again.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(parameterType.getName()).append(' ').append(name).append('(');
			for(int i=0;i<paramCount;i++){
				sb.append(paramTypes[i].getName());  if( i +1 < paramCount) sb.append(", ");}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		else{
			return (java.lang.reflect.Method)resolved;
		}
	}

	// Entry layout: owner id, name and field type id, separated by '\b'.
	private static Field  resolveField64(long encodedId){
		int index = decodeName(encodedId);
		Object resolved = resolvedCache4[index];
		if(resolved instanceof String){
			String fieldString = stringTable[index];
			int s = fieldString.indexOf('\b');
			Class owner = loadClass(Long.parseLong(fieldString.substring(0,s), 36));
			int e = fieldString.indexOf('\b',++s);
			String name = fieldString.substring(s,e);
			// The field type id is the rest of the entry after the second separator, so the entry
			// must not end with '\b' or parseLong fails.
			Class type = loadClass(Long.parseLong(fieldString.substring(++e), 36));
			Class callClass = owner;
			// Each step tries fields declared on the class, then fields on its interfaces and
			// their superinterfaces via findField16, and then moves to the superclass; when
			// getSuperclass is null, the fixed slot's class comes next, and the loop ends only at
			// java.lang.Object.
			do {
				Field candidate = findDeclaredField58(callClass,name,type);
				if(candidate != null)
					return (Field) (resolvedCache4[index] = candidate);
				Class[] m = callClass.getInterfaces();
				if(m!=null)
					for(int j=0;j<m.length;j++){
						Field candidate0 = findField16(m[j],name,type);
						if ( candidate0 != null ){
							resolvedCache4[index] = candidate0;
							return candidate0;
						}
					}//for j
				if(callClass.getName().equals("java.lang.Object")) break;
				if(null == (callClass = callClass.getSuperclass()) )
					callClass = loadClass(259419072957044L);
			}while(true);
			StringBuffer sb = new StringBuffer();
			// The message names the owner, the field type and the field name, and no result is
			// cached.
			sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
			throw new RuntimeException(sb.toString());
		}
		else{
			return (Field) resolved;
		}
	}private static CallSite  createCallSite3(MethodHandles.Lookup caller, String invokedName, MethodType invokedType){         MutableCallSite callSite = new MutableCallSite(invokedType);         try{            MethodHandle handle = (           MethodHandle) resolveInvoker(   );        MethodHandle fallback = MethodHandles.insertArguments(handle.asCollector(Object[].class, invokedType.parameterCount()), 0, caller,callSite,invokedName,invokedType);            callSite.setTarget(MethodHandles.explicitCastArguments(fallback,invokedType));}            catch (Exception e) {               throw new RuntimeException("" + " : " + invokedName + " : " + invokedType.toString(),e);         }         return callSite;      }private static Field  findField16(Class clazz, String fieldName, Class fieldType){         Field retval = findDeclaredField58(clazz,fieldName,fieldType);         if(retval != null) return retval;         Class[] interfaces = clazz.getInterfaces();         if(interfaces != null)         for( int i=0;i<interfaces.length;i++ ) {            retval = findField16(interfaces[i],fieldName,fieldType);            if(retval != null) return retval;         }         return null;   }

	/**
	 * findDeclaredField58 matches name and identical type among fields declared on that class
	 * only; findMethod tries the class's own declared methods first, then searches its interfaces
	 * depth-first.
	 */
	private static Field  findDeclaredField58(Class clazz, String fieldName, Class fieldType){         Field[] f  = clazz.getDeclaredFields();         for(int i=0;i<f.length;i++){            if(f[i].getName().equals(fieldName) && f[i].getType() == fieldType)               return f[i];   }return (Field)null;       }private static Method  findMethod(Class clazz,         String methodName,         Class resultType,         int paramCount,         Class[] paramTypes){         Method retval = findDeclaredMethod55(clazz,methodName,resultType,paramCount,paramTypes);         if(retval != null) return retval;         Class[] interfaces = clazz.getInterfaces();         if(interfaces != null)         for( int i=0;i<interfaces.length;i++ ) {            retval = findMethod(interfaces[i],methodName,resultType,paramCount,paramTypes);            if(retval != null) return retval;         }         return null;   }
	
	/**
	 * Builds a handle for the member chosen by the encoded key through the caller's lookup, so
	 * that lookup's access rules apply.
	 */
	@SuppressWarnings("unused")
	private static MethodHandle  resolveHandle42(MethodHandles.Lookup caller, MutableCallSite callSite, String invokedName, MethodType invokedType, long encodedId) {

	      // The first character of the name selects the kind of member handle.
	      char kind = invokedName.charAt(0);
	      Method method = null;
	      Field field = null;

	      try{

	         MethodHandle handle;
	         if(kind == 'w' || kind == 'H' || kind == '\u00da' || kind == '\u00cc') {
	            field = resolveField64(encodedId);
	            Class owner = field.getDeclaringClass();
	            String name = field.getName();
	            Class type = field.getType();
	            if(kind == 'w'){ handle = caller.findGetter(owner, name, type); }else
	            if(kind == 'H'){ handle = caller.findSetter(owner, name, type);} else
	            if(kind == '\u00da'){ handle = caller.findStaticGetter(owner, name, type);} else{
	            handle = caller.findStaticSetter(owner, name, type);

	         }//cascade
	         } else {
	             method = resolveMethod64(encodedId);
	            Class owner       = method.getDeclaringClass();
	            String name             = method.getName();
	            MethodType type   = MethodType.methodType(method.getReturnType(),method.getParameterTypes());

	         if(kind == 'A')
	            handle = caller.findVirtual( owner, name,type);
	         else
	         if (kind == '\u00f8')
	            handle = caller.findStatic(owner,name,type);
	         else
	            handle = caller.findSpecial(owner,name,type,owner);
	      }//cascade
	         // The encoded key travels as the last argument, so a long parameter is added there
	         // and ignored. For example, a getter handle (Object)T becomes (Object, long)T for an
	         // invoked type with two parameters.
	         return MethodHandles.dropArguments(handle, invokedType.parameterCount()-1, long.class);
	      }catch(Exception e){

	         // The message joins the exception class, the resolved field or method, or " null " if
	         // neither, and the exception text.
	         StringBuilder sb = new StringBuilder( );
	         sb.append(e.getClass().getName()).append(" : ").append(field!=null?field.toString():method!=null?method.toString():" null ").append(" : ").append(e.toString());
	         throw new RuntimeException(sb.toString( ));

	      }
	   }private static Object  invokeLinked(MethodHandles.Lookup caller, MutableCallSite callSite,         String invokedName,         MethodType invokedType,         Object[] args) {         try{         MethodHandle handle = resolveHandle42(caller,callSite,invokedName,invokedType,(Long)args[args.length-1]);         callSite.setTarget(MethodHandles.explicitCastArguments(handle,invokedType));         return (Object) handle.asSpreader(Object[].class,args.length).invoke(args);}         catch(Throwable undeclared){            throw rethrow(undeclared);         }}
	// Decodes the table entry selected by the key in place and returns its index.
	private static int  decodeName(long key){ int deriveArrayOffset = (int)( key >>> 46);         if( stringTable[deriveArrayOffset] != null)            return deriveArrayOffset;         Object res = resolvedCache4[deriveArrayOffset];         if(!(res  instanceof String))            return deriveArrayOffset;         int deriveStringOffset = 0;         switch((int)((key >>> 42) & 0x03fL)){                                               case 0: deriveStringOffset = 0x2f;break;   case 1: deriveStringOffset = 0x2e;break;   case 2: deriveStringOffset = 0x39;break;   case 3: deriveStringOffset = 0x1e;break;   case 4: deriveStringOffset = 0x0b;break;   case 5: deriveStringOffset = 0x3c;break;   case 6: deriveStringOffset = 0x18;break;   case 7: deriveStringOffset = 0x3b;break;   case 8: deriveStringOffset = 0x2a;break;   case 9: deriveStringOffset = 0x02;break;   case 10: deriveStringOffset = 0x1b;break;   case 11: deriveStringOffset = 0x20;break;   case 12: deriveStringOffset = 0x05;break;   case 13: deriveStringOffset = 0x25;break;   case 14: deriveStringOffset = 0x10;break;   case 15: deriveStringOffset = 0x0f;break;   case 16: deriveStringOffset = 0x16;break;   case 17: deriveStringOffset = 0x2d;break;   case 18: deriveStringOffset = 0x04;break;   case 19: deriveStringOffset = 0x35;break;   case 20: deriveStringOffset = 0x15;break;   case 21: deriveStringOffset = 0x21;break;   case 22: deriveStringOffset = 0x32;break;   case 23: deriveStringOffset = 0x24;break;   case 24: deriveStringOffset = 0x0a;break;   case 25: deriveStringOffset = 0x00;break;   case 26: deriveStringOffset = 0x3f;break;   case 27: deriveStringOffset = 0x12;break;   case 28: deriveStringOffset = 0x38;break;   case 29: deriveStringOffset = 0x26;break;   case 30: deriveStringOffset = 0x31;break;   case 31: deriveStringOffset = 0x29;break;   case 32: deriveStringOffset = 0x2c;break;   case 33: deriveStringOffset = 0x3e;break;   case 34: deriveStringOffset = 0x34;break;   case 35: deriveStringOffset = 0x01;break;   case 36: deriveStringOffset = 0x1d;break;   case 37: deriveStringOffset = 0x07;break;   case 38: deriveStringOffset = 0x0d;break;   case 39: deriveStringOffset = 0x1a;break;   case 40: deriveStringOffset = 0x2b;break;   case 41: deriveStringOffset = 0x27;break;   case 42: deriveStringOffset = 0x19;break;   case 43: deriveStringOffset = 0x37;break;   case 44: deriveStringOffset = 0x0e;break;   case 45: deriveStringOffset = 0x1c;break;   case 46: deriveStringOffset = 0x3d;break;   case 47: deriveStringOffset = 0x06;break;   case 48: deriveStringOffset = 0x14;break;   case 49: deriveStringOffset = 0x1f;break;   case 50: deriveStringOffset = 0x22;break;   case 51: deriveStringOffset = 0x3a;break;   case 52: deriveStringOffset = 0x11;break;   case 53: deriveStringOffset = 0x0c;break;   case 54: deriveStringOffset = 0x33;break;   case 55: deriveStringOffset = 0x03;break;   case 56: deriveStringOffset = 0x30;break;   case 57: deriveStringOffset = 0x28;break;   case 58: deriveStringOffset = 0x09;break;   case 59: deriveStringOffset = 0x36;break;   case 60: deriveStringOffset = 0x08;break;   case 61: deriveStringOffset = 0x23;break;   case 62: deriveStringOffset = 0x13;break;          default:deriveStringOffset = 0x17;break;   }       int[] shift = new int[6];         for(int i=0;i<6;i++){            int shiftedKey = (int)( (key >>> (7*(5-i))) & 0x7fL);            int localShift = shiftedKey - deriveStringOffset;            if(localShift < 0) localShift += 128;            shift[i] = localShift;         }         char[] nameArray = ((String)res).toCharArray();         for(int arrayIndex = 0; arrayIndex < nameArray.length; arrayIndex++){            int s = shift[arrayIndex % shift.length];            if(s == 0) break;            nameArray[arrayIndex] ^= s;         }         String decoded = new String(nameArray);         stringTable[deriveArrayOffset] = decoded;         return deriveArrayOffset;   }
	
	    /**
	     * Casting to a type variable lets an undeclared checked Throwable pass unchanged.
	     * invokeLinked uses this after it relinks the call site to the resolved handle, so later
	     * calls skip resolution and the first call runs with its spread arguments.
	     */
	    private static  <T extends Throwable>
	    RuntimeException rethrow(Throwable x) throws T {
	        throw (T) x;
	    }



	


	private static final class CallSiteLinkage {
		/**
		 * Cell use: 0, 2, 3 and 4 hold the four decode call sites, 1 the bootstrap handle and 5
		 * the invoker handle.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(
				new CallSiteLinkage[6]);
		final Object value;
		/**
		 * Exactly one of value or error is meaningful: get rethrows a stored error on every use,
		 * so a failed link is never retried.
		 */
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int site, Object value, LinkageError error) {
			CallSiteLinkage linkage = new CallSiteLinkage(value, error);
			// compareAndSet keeps only the first stored result, and a thread that loses a race
			// gets the winner's entry back, so all callers of a cell share one linkage.
			cells.compareAndSet(site, null, linkage);
			return cells.get(site);
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object site = bootstrap.invokeWithArguments(arguments);
				if (!(site instanceof CallSite))
					throw new ClassCastException();
				// The bootstrap result must be a CallSite whose target type equals the MethodType
				// in arguments[2]. Errors pass through as they are, and any other Throwable
				// becomes a BootstrapMethodError.
				if (!((CallSite) site).getTarget().type()
						.equals((MethodType) arguments[2]))
					throw new WrongMethodTypeException();
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// The bootstrap must take at least two parameters, the first a Lookup; its result
				// passes through an identity handle for the class in arguments[2], which converts
				// it to that type.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2])
						.invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		static LinkageError failure(ReflectiveOperationException t) {
			// A cause that already is a LinkageError is returned as is. Otherwise the exception
			// maps to IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
			// IncompatibleClassChangeError as the default.
			if (t.getCause() instanceof LinkageError)
				return (LinkageError) t.getCause();
			LinkageError error = new IncompatibleClassChangeError(t
					.getMessage());
			if (t instanceof IllegalAccessException)
				error = new IllegalAccessError(t.getMessage());
			if (t instanceof NoSuchMethodException)
				error = new NoSuchMethodError(t.getMessage());
			if (t instanceof NoSuchFieldException)
				error = new NoSuchFieldError(t.getMessage());
			// The new error's cause is the exception's own cause when there is one, otherwise the
			// exception itself.
			error.initCause(t.getCause() == null ? t : t.getCause());
			return error;
		}

		/**
		 * Rethrows any Throwable unchecked through the same type-variable cast as rethrow.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}

	}


	private static  String decodeString(int p0, long p1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
		if (linkage == null) {
			try {
				// Cell 0 is linked once by running the bootstrap handle with this class's lookup
				// and the (int, long)String type; a LinkageError from linking is stored, so later
				// calls rethrow it.
				linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(
						resolveBootstrap0(), MethodHandles.lookup(), "",
						decodeType()), null);
			} catch (LinkageError le) {
				linkage = CallSiteLinkage.keep(0, null, le);
			}
		}
		try {
			// invokeExact needs the call's static type, (int, long)String, to match the target
			// exactly; site has already checked the target against that type.
			return (String) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}


	private static  MethodHandle resolveBootstrap0() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
		if (linkage == null) {
			try {
				// The bootstrap handle is looked up once against bootstrapType; reflective
				// failures are stored as LinkageErrors through failure and thrown again on each
				// later call.
				linkage = CallSiteLinkage.keep(1, MethodHandles.lookup()
						.findStatic(LabelRenderer.class, "",
								bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage
						.failure(e));
			} catch (LinkageError le) {
				linkage = CallSiteLinkage.keep(1, null, le);
			}
		}
		return (MethodHandle) linkage.get();
	}


	private static  MethodType bootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class,
				MethodType.class };
		// The standard bootstrap shape: a Lookup, a name and a MethodType in, a CallSite out.
		return MethodType.methodType(CallSite.class, parameters);
	}


	private static  MethodType decodeType() {
		Class<?>[] parameters = { int.class, long.class };
		// Every decode helper is invoked with this (int, long)String shape, and site checks the
		// target's type against it.
		return MethodType.methodType(String.class, parameters);
	}


	private static  String decodeText(int p0, long p1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
		if (linkage == null) {
			try {
				// Same linking as decodeString, but in cell 2.
				linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(
						resolveBootstrap0(), MethodHandles.lookup(), "",
						decodeType()), null);
			} catch (LinkageError le) {
				linkage = CallSiteLinkage.keep(2, null, le);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}


	private static  String decodeSuffix(int p0, long p1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
		if (linkage == null) {
			try {
				// Same linking as decodeString, but in cell 3.
				linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(
						resolveBootstrap0(), MethodHandles.lookup(), "",
						decodeType()), null);
			} catch (LinkageError le) {
				linkage = CallSiteLinkage.keep(3, null, le);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}


	private static  String decodeTitle(int p0, long p1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
		if (linkage == null) {
			try {
				// Same linking as decodeString, but in cell 4.
				linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(
						resolveBootstrap0(), MethodHandles.lookup(), "",
						decodeType()), null);
			} catch (LinkageError le) {
				linkage = CallSiteLinkage.keep(4, null, le);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}


	/**
	 * The handle cached in cell 5 is what createCallSite3 binds as a new MutableCallSite's first
	 * target: the call's arguments are gathered into an Object[], and the lookup, call site, name
	 * and type are placed in front.
	 */
	private static  MethodHandle resolveInvoker() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(5, MethodHandles.lookup()
						.findStatic(LabelRenderer.class, "",
								invokerType()), null);
			} catch (ReflectiveOperationException e) {
				linkage = CallSiteLinkage.keep(5, null, CallSiteLinkage
						.failure(e));
			} catch (LinkageError le) {
				linkage = CallSiteLinkage.keep(5, null, le);
			}
		}
		return (MethodHandle) linkage.get();
	}


	private static  MethodType invokerType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class,
				MutableCallSite.class, String.class, MethodType.class,
				Object[].class };
		// The parameters match invokeLinked's own list, which is what lets the invoker handle take
		// the gathered argument array.
		return MethodType.methodType(Object.class, parameters);
	}


}
