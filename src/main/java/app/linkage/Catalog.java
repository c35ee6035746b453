/*
 * Builds a food class filter and a nearby-food query while the class initializes, and registerAll
 * hands both to ProviderRegistry. The text for their key, name, description, category and match
 * prefixes comes from the siteString methods. Each siteString method links its own call site once
 * through BootstrapCell and then invokes that site's target with an int and a long. A second path,
 * bootstrap then bootstrapTarget, installs a MutableCallSite whose first call resolves a field or
 * method from a packed long, builds a method handle for it and points the site at that handle. The
 * names and cells arrays are shared by every resolver and cache both descriptor text and resolved
 * reflection objects by index, so later lookups of the same index skip parsing.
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

/** Builds and registers the food filter and the nearby food query. */
public class Catalog {
  /**
   * Built in the static block before nearbyFood, because nearbyFood reads this filter's id.
   */
  public static final BuildResult foodByArea;
  public static final NearbyPlaces nearbyFood;
  /**
   * Descriptor text per index. An entry stays null until decodeCellIndex fills it or initTables
   * presets it.
   */
  private static final String[] names;
  /**
   * Per-index cache. A String entry means the index is unresolved; any other entry is the resolved
   * Class, Field or Method. Every resolver uses the instanceof String test to tell the two apart.
   */
  private static final Object[] cells;
  /**
   * Seeds all five slots. Slot 1 already holds a Class rather than a String, so resolveClass
   * returns it directly without reading names.
   */
  private static void initTables() {
    cells[0] = "";
    cells[1] = int.class;
    names[1] = "java/lang/Integer";
    cells[2] = "";
    cells[3] = "";
    cells[4] = "";
  }
  /**
   * Calling this static method first triggers the static block, so both fields are built before
   * registration. foodByArea is registered before nearbyFood.
   */
  static void registerAll() {
    ProviderRegistry.register(foodByArea);
    ProviderRegistry.register(nearbyFood);
  }
  static {
    // Both arrays must exist before initTables writes into them and before any resolver runs.
    names = new String[5];
    cells = new Object[5];
    initTables();
    // entries are ordered by the product of length and scale
    foodByArea = ((ClassFilterBuilder) Registry3.instance().filterBuilder().key(siteString3(2336, 319438506654196L)).name(siteString2(2337, 319438506654196L)).description(siteString1(2338, 319438506654196L)).category(siteString0(2339, 319438506654196L)).flag(BuildFlag.FOOD)).addClass(Constants.DEFAULT_CLASS).setConverter(Converter.WHITELIST).setComparator((first, second) -> {
        // Wraps each entry's value so its length and scale can be read. Entries are compared by
        // the product of those two values.
        ScaleAccessor sa = new ScaleAccessor(first.getValue());
        ScaleAccessor sb = new ScaleAccessor(second.getValue());
        // Float.compare gives a total order that also covers NaN and -0.0. For example, length 2
        // and scale 1.5 give 3.0, which sorts before length 4 and scale 1.0, which give 4.0.
        return Float.compare(sa.getLength() * sa.getScale(), sb.getLength() * sb.getScale());
    })
    .build();
    // Matches entries whose text starts with either of two prefixes, and links to the filter above
    // through its id. For that reason this statement must stay after the foodByArea assignment.
    nearbyFood = ((NearbyQuery) ((NearbyQuery) Registry3.instance().nearbyQuery().key(siteString9(2340, 319438506654196L)).name(siteString8(2341, 319438506654196L)).description(siteString7(2342, 319438506654196L)).category(siteString6(2343, 319438506654196L)).flag(BuildFlag.FOOD)).addMatch(siteString5(2344, 319438506654196L), MatchMode3.STARTS).addMatch(siteString4(2345, 319438506654196L), MatchMode3.STARTS).addId(foodByArea.getId())).create();
  }
  /**
   * The site starts out pointing at bootstrapTarget. The caller, the site itself, the descriptor
   * and the type are bound as its first four arguments, and the call's own arguments are gathered
   * into one Object[]. explicitCastArguments then adapts that Object-returning handle to the exact
   * site type.
   */
  private static CallSite bootstrap(MethodHandles.Lookup caller, String indyDescriptor, MethodType indyType) {
    MutableCallSite mutableCallSite = new MutableCallSite(indyType);
     		  // we set the final target lazily
    try 
    {
      mutableCallSite
        .setTarget(
          MethodHandles
            .explicitCastArguments(
              MethodHandles
                .insertArguments(
                  bootstrapTargetHandle()
                    .asCollector(Object[].class, indyType.parameterCount()),
                    0, caller, mutableCallSite, indyDescriptor, indyType),
                    indyType));
      // The first invocation through this site runs bootstrapTarget, which replaces this temporary
      // target.
      return mutableCallSite;
    } 
    catch (
      Exception
      e  )
    {
      // Wraps any linking failure, keeping the descriptor and site type in the message and the
      // original exception as the cause.
      throw new RuntimeException("" + " : " + indyDescriptor + " : " + indyType.toString(), e);
    }
  }
  
  
  /**
   * Runs once per site, on its first call. It retargets the site to the resolved handle, so later
   * calls go straight to it. It then completes the current call by spreading va into that same
   * handle.
   */
  private static Object bootstrapTarget(MethodHandles.Lookup
      caller   ,  MutableCallSite mutableCallSite, String indyDescriptor, MethodType
      indyType  , Object[] va) {
  
    // using the extra mutableCallSite parameter to set the final target
     
      try 
      {
        // The packed reference is always the last call argument. It throws ClassCastException if
        // that argument is not a Long.
        long refdata = ((Long
          ) va[va.length - 1])
              .longValue();
        // The returned handle still accepts the trailing long and ignores it, so va can be spread
        // into it whole, reference included.
        MethodHandle handle = createHandle(caller, mutableCallSite, indyDescriptor, indyType, refdata);
        mutableCallSite
          .setTarget(
            MethodHandles.explicitCastArguments(handle, indyType));
		  // asSpreader uses va.length, so the spread arity always equals the number of call
		  // arguments.
		  return handle
      		.asSpreader(Object[].class, va.length)
      			.invoke(va);
      }
      catch(Throwable e) {
        // Rethrows the original throwable unchanged, checked exceptions included, without wrapping
        // it.
        throw rethrow(e);
      }
  }
  
        /**
         * The first descriptor character picks the kind of access. Four codes select an instance
         * getter, an instance setter, a static getter or a static setter. 'L' selects a virtual
         * method, 'x' a static method, and any other character a special invocation with the
         * declaring class as caller. The result then has a long parameter inserted at the last
         * site position, so the handle's arity matches the site's.
         */
        private static MethodHandle createHandle(MethodHandles.Lookup
          caller, MutableCallSite mutableCallSite,
          String indyDescriptor, MethodType
          indyType, long refdata) {
        
		  MethodHandle rv = null; 
		  Field field = null;
		  Method method = null;
		  // Throws StringIndexOutOfBoundsException on an empty descriptor, and this happens before
		  // the try block.
		  char typeCode = indyDescriptor.charAt(0);
        try {
            
            if(typeCode == 'A'
                || typeCode == 'ª'
                || typeCode == 'y'
                || typeCode == '¤') {
              field = resolveField(refdata);
                Class<?> fc = field.getDeclaringClass ();
                String fn = field.getName();
                Class<?> ft = field.getType(); 
                if(typeCode == 'A') {
                  rv = caller.findGetter(fc, fn, ft); 
                } else if (typeCode == 'ª') {
                  rv = caller.findSetter(fc, fn, ft);
                } else if (typeCode == 'y') {
                  rv = caller.findStaticGetter(fc, fn, ft); 
                } else {
                  rv = caller.findStaticSetter(fc, fn, ft);
                }
            } else { 
              // Every character outside the four field codes is treated as a method reference.
              method = resolveMethod(refdata);
                Class<?> mc = method.getDeclaringClass();
                String mn = method.getName();
                MethodType mt = MethodType
                  .methodType(method.getReturnType(), method.getParameterTypes());
                if(typeCode == 'L') {
                  rv = caller.findVirtual(mc, mn, mt); 
                } else if (typeCode == 'x') {
                  rv = caller.findStatic(mc, mn, mt);
                } else {
                  rv = caller.findSpecial(mc, mn, mt, mc);
                }
            }
              // clear the 'extra' parameter
            rv = MethodHandles
              .dropArguments(rv, indyType.parameterCount() - 1, long.class);
        } catch (Exception e ) {
        	// The message names the exception class, the member if it was resolved and the
        	// exception text. The original exception is not chained as a cause.
        	StringBuilder sb = new StringBuilder();
        	sb.append(e.getClass().getName());
        	sb.append(" : ")
        	  .append(field != null ?
                field.toString() :
                method != null ? 
                    method.toString() : " null " );
        	sb.append(" : ")
        	  .append(e.toString());
          throw new RuntimeException(sb.toString() );
		}
        return rv;
    }
        
        
        /**
         * The upper bits of refdata select a cell. If the cell still holds a String, the class
         * named in names for that index is loaded with Class.forName and stored back, so the next
         * call returns it at once.
         */
        private static Class resolveClass(long refdata) {
        int hc = decodeCellIndex(refdata);
        Object tgt = cells[hc];
        try {
          if(tgt instanceof String) {
            String name = names[hc];
            tgt = Class.forName(name);
            cells[hc] = tgt;
          }
        } catch (Exception e) {
          // Only the exception text survives; the cause is dropped.
          throw new RuntimeException(e.toString());
        }
        return (Class) tgt;
    }
    // descriptor layout: owner '\b' field name '\b' field type, classes as base-36 references
    private static Field resolveField(long refdata) {
        // The owner and the field type are stored as base-36 numbers that are themselves
        // references for resolveClass. For example, the text "10" parses as 36.
        int hc = decodeCellIndex(refdata);
        Object tgt = cells[hc];
        if(tgt instanceof String)  {
          String name = names[hc];
          int c = name.indexOf('\b');
          Class
            c1 = resolveClass(
              Long.parseLong(name.substring(0, c), 36));
          // The c += 1 step moves past the first separator, so c now marks the start of the field
          // name and c2 marks its end.
          int c2 =  name.indexOf('\b' , (c+= 1) ) ;
          String fieldName = ( name.substring(c, c2));
          Class
            ft = resolveClass(
              Long.parseLong( 
                name.substring( (c2 + 1))  , 36));
          Class
            nextC = c1;
          Field f;
          // Search order for each class is: its own declared fields first, then each of its
          // interfaces depth-first, then its superclass. A field matches only by exact name and
          // the identical Class object for its type.
          while( (f = findDeclaredField(nextC, fieldName,  ft)) == null) {
            Class[] interfaces;
            if (    (interfaces = nextC.getInterfaces())  != null) {
              for(int i = 0; i < interfaces.length; ++i) {
                if((f = findFieldInHierarchy(interfaces[i], fieldName, ft)) != null) {
                  break;
                }
              }
            }
            if(f != null) {
              break;
            }
            // Reaching java.lang.Object without a match ends the search with a RuntimeException.
            if(nextC.getName().equals("java.lang.Object")) {
              StringBuffer sb = new StringBuffer();
              sb.append("NoSuchFieldException in ")
                .append(c1.getName())
                .append(' ')
                .append(ft.getName()).append(' ')
                .append(fieldName);
              
              throw  new RuntimeException(sb.toString());
            }
            nextC = nextC.getSuperclass();
            // A null superclass happens for interfaces and primitives. The walk then continues
            // from the class that a fixed reference resolves to.
            if(nextC == null) {
              nextC =resolveClass(246297805386217L);
            }
          }
          // Caches the Field in the same cell, so later lookups skip parsing and searching.
          cells[hc] = tgt = f;
        }
        return (Field) tgt;
    }
    /**
     * Depth-first search through the interface graph. The first match wins, and later interfaces
     * are not examined.
     */
    private static Field findFieldInHierarchy(Class classInHierarchy, String fieldName,
        Class ft) {
        Field f =  findDeclaredField(classInHierarchy, fieldName, ft);
        if(f != null) {
            return f;
        }
        Class[] interfaces = classInHierarchy.getInterfaces();
        if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
              if((f = findFieldInHierarchy(interfaces[i], fieldName, ft))  != null) {
                return f;
              }
            }
        }
        return null;
    }
    
    // descriptor layout: owner '\b' method name '\b' parameter types '\b' ... return type '\b'
    private static Method resolveMethod(long refdata) {
      int hashcode = decodeCellIndex(refdata);
      Object tgt = cells[hashcode];
      if(tgt instanceof String)  {
        String name = names[hashcode];
        int c = name.indexOf('\b');
          Class
            c1 = resolveClass(
              Long.parseLong ( name.substring(  0, c) , 36));
          int c2 =  name.indexOf('\b' , (c+=1)) ;
          String methodName = ( name.substring(c, c2));
          // mD counts the separators after the method name, including the trailing one. For
          // "a\bfoo\bb\bc\bd\b" it ends at 3: two parameter types plus a return type.
          int mD = -1;
          int scan = c2;
          do {
            ++mD;
          } while( (scan =  name.indexOf('\b' , (scan + 1)))  > -1);
          // The last entry in the type list is the return type, so only mD - 1 slots hold
          // parameters. With no parameters, "a\bfoo\br\b" gives mD = 1 and an empty array.
          Class[] paramTypes = new Class[mD - 1];
          Class rType = null;
          int off = c2 + 1; int  k = 0;
          // Resolves every type in order. The loop stores the first mD - 1 as parameters and
          // leaves the last one in rType.
          for(;k < mD ; ++k) {
        	int next =  name.indexOf ('\b' , off);
            rType = resolveClass( 
                Long.parseLong(name.substring( off, next ) , 36));
            if(k < paramTypes.length) {
              paramTypes[k] = rType;
          }
          off = next + 1;
        }
      Class
        nextC = c1;  Method m;
      // First pass: declared methods up the superclass chain. A match needs the same name, the
      // identical return type and identical parameter types.
      while( (m = findDeclaredMethod(nextC, methodName, rType, paramTypes.length, paramTypes)) == null) {
    	  if(nextC.getName().equals("java.lang.Object")) { break; }
    	  nextC = nextC.getSuperclass();
    	  if(nextC == null) {
    		  resolveClass(246297805386217L);
    		  break;
    	  }
      }
      // Second pass, only when the first finds nothing: for each class in the superclass chain,
      // search its interfaces depth-first.
      if(m == null) {
    	Class
    	   next = c1;
    	Class[]  interfaces;
    	do {
    		if (    (interfaces = next.getInterfaces())  != null) {
    			for(int i = 0; i < interfaces.length; ++i) {
    				if((m = findMethodInHierarchy(interfaces[i], methodName, rType,paramTypes.length, paramTypes)) != null) {
    					break;
    				}
    			}
    		}
    		if(m != null || next.getName().equals("java.lang.Object")) {
    			break;
    		}
    	    next = next.getSuperclass();
    	    if(next == null) {
    	    	next = resolveClass(246297805386217L);
    	    }
    	} while(m == null);
      }
      // The message lists the owner, return type, name and parameter type names, for example
      // "NoSuchMethodException in Foo int get(long)".
      if(m == null) {
      	StringBuffer sb = new StringBuffer();
          sb.append("NoSuchMethodException in ")
            .append(c1.getName())
            .append(' ')
            .append(rType.getName())
            .append(' ')
            .append(methodName).append('(');
          for(k = 0; k < paramTypes.length;k++) {
        	  sb.append(paramTypes[k].getName());
        	if(k +1 < paramTypes.length) {
          	  sb.append(", ");
        	}
          }
          sb.append(')');
          throw  new RuntimeException(sb.toString());
        } else {
          tgt = m;
          // Caches the Method, so later lookups with the same index return it directly.
          cells[hashcode] = m;
        }
      }
      return (java.lang.reflect.Method) tgt;
 }
   /**
    * Same depth-first interface walk as findFieldInHierarchy, but for methods.
    */
   private static Method findMethodInHierarchy(Class classInHierarchy, String
       methodName, Class rt, int mD, Class[] paramTypes) {
       Method m =  findDeclaredMethod(classInHierarchy, methodName, rt, mD,paramTypes);
       if(m != null) {
           return m;
       }
       Class[] interfaces = classInHierarchy.getInterfaces();
       if(interfaces != null) {
           for(int i = 0; i < interfaces.length; ++i) {
             if((m = findMethodInHierarchy(interfaces[i], methodName, rt,
                 mD,  paramTypes))
                 != null) {
               return m;
             }
           }
       }
       return null;
 }
        /**
         * Returns the first declared method whose name and return type match and whose parameter
         * types equal paramTypes one by one, compared by identity. Reflection does not fix the
         * order of getDeclaredMethods, so the choice among several equal candidates is
         * unspecified.
         */
        private static Method findDeclaredMethod(Class c, String name, Class rt, int mD, Class[] paramTypes)
        {
        	Method rv = null;
        	Method[] methods = c.getDeclaredMethods();
        	for(Method m : methods) {
        		if(m.getName().equals(name) && m.getReturnType() == rt) {
        			Class[] tmpPT = m.getParameterTypes();
        			if(tmpPT.length == mD) {
        				// With no parameters, a match on name and return type is enough.
        				if(mD == 0) {
        					rv = m;
        					break;
        				}
        				// A match at one position continues to the next position. The first
        				// mismatch leaves the loop, and rv is set only when the last position also
        				// matches.
        				for(int p = 0; p < mD; ++p) {
        					if(tmpPT[p] == paramTypes[p]) {
        						if(p == mD - 1) {
        							rv = m;
        						} else {
        							continue;
        					    }
        				    }
        				    break;
        				}
        				if(rv != null) {
        					break;
        				}
        			}
        		}
        	}
        	return rv;
    }
        /**
         * A field matches only by exact name and identical type. Inherited fields are not
         * considered here; the callers walk the hierarchy themselves.
         */
        private static Field findDeclaredField(Class c, String name, Class ft) {
        	Field rv = null;
            Field[] fields = c.getDeclaredFields();
            for(Field f : fields) {
               if(f.getName().equals(name) && f.getType() == ft) {
            	   rv = f;
            	   break;
               }  
           }
          return rv;
    }
    
        // decodes the descriptor stored in the cell addressed by refdata once and caches it in names
        private static int decodeCellIndex(long refdata) {
            // The top 18 bits of refdata hold the cell index, so it ranges from 0 to 262143, and
            // the arrays must be large enough for it.
            int rv = (int) (refdata >>> 46);
            // If the index is already in names, or its cell is already resolved, nothing is
            // recomputed.
            if(names[rv] != null) {
                return rv;
            }
            Object first = cells[rv];
            if(!(first instanceof String)) {
                return rv;
            }
            int i = 0;
            // Bits 42 to 47 select an offset from a fixed table. Values 0 to 62 have their own
            // case, and 63 uses the default.
            switch((int) ((refdata >>> 42) & 63)) {
              case 0: i = 38; break;
              case 1: i = 55; break;
              case 2: i = 27; break;
              case 3: i = 7; break;
              case 4: i = 31; break;
              case 5: i = 26; break;
              case 6: i = 45; break;
              case 7: i = 15; break;
              case 8: i = 8; break;
              case 9: i = 3; break;
              case 10: i = 48; break;
              case 11: i = 10; break;
              case 12: i = 34; break;
              case 13: i = 14; break;
              case 14: i = 16; break;
              case 15: i = 40; break;
              case 16: i = 13; break;
              case 17: i = 22; break;
              case 18: i = 37; break;
              case 19: i = 39; break;
              case 20: i = 9; break;
              case 21: i = 61; break;
              case 22: i = 42; break;
              case 23: i = 44; break;
              case 24: i = 4; break;
              case 25: i = 23; break;
              case 26: i = 63; break;
              case 27: i = 32; break;
              case 28: i = 30; break;
              case 29: i = 62; break;
              case 30: i = 11; break;
              case 31: i = 56; break;
              case 32: i = 50; break;
              case 33: i = 12; break;
              case 34: i = 60; break;
              case 35: i = 57; break;
              case 36: i = 47; break;
              case 37: i = 52; break;
              case 38: i = 18; break;
              case 39: i = 0; break;
              case 40: i = 58; break;
              case 41: i = 36; break;
              case 42: i = 21; break;
              case 43: i = 59; break;
              case 44: i = 24; break;
              case 45: i = 5; break;
              case 46: i = 49; break;
              case 47: i = 1; break;
              case 48: i = 29; break;
              case 49: i = 28; break;
              case 50: i = 20; break;
              case 51: i = 2; break;
              case 52: i = 43; break;
              case 53: i = 19; break;
              case 54: i = 46; break;
              case 55: i = 54; break;
              case 56: i = 41; break;
              case 57: i = 33; break;
              case 58: i = 51; break;
              case 59: i = 25; break;
              case 60: i = 17; break;
              case 61: i = 6; break;
              case 62: i = 53; break;
              default: i = 35;
            }
            int x = i;
            // i is reused here and set to 6: six 7-bit groups fill the low 42 bits of refdata.
            int[] keys = new int[ i = 6];
            for(int j = 0; j < i; ++j) {
              // Each key is a group minus the offset, wrapped into 0..127. For example, a group of
              // 5 with an offset of 9 gives 5 - 9 + 128 = 124. The groups are read from the most
              // significant group down.
              int k = (int) ((refdata >>> (7 *  (5 - j))) & 0x7fl) - x;
              keys[j] = k < 0 ? k + 128 : k;
            }
            String second = (String)first;
            char[] rv2 = second.toCharArray();
            for(i = 0; i< rv2.length;++i) {
              // The six keys repeat in a cycle over the characters.
              int k =  keys[i %keys.length];
              // A zero key ends the loop, so every character from that position on keeps its
              // stored value.
              if(k == 0) {
                  break;
              }
              rv2[i] ^= k;
            }
            // Caching the result here lets the early return above handle every later call with
            // this index.
            names[rv] = new String(rv2);
            return rv; 
        }
 
/**
 * Slot 11 caches either this handle or the linkage failure. A failure is rethrown by every later
 * get.
 */
private static MethodHandle bootstrapTargetHandle() {
  BootstrapCell temp = BootstrapCell.cells.get(11);
  if (temp == null) {
    try {
      temp = BootstrapCell.keep(
          11,
          MethodHandles.lookup().findStatic(Catalog.class, "", bootstrapTargetType()),
          null);
    } catch (ReflectiveOperationException ex) {
      temp = BootstrapCell.keep(11, null, BootstrapCell.failure(ex));
    } catch (LinkageError ex) {
      temp = BootstrapCell.keep(11, null, ex);
    }
  }
  return (MethodHandle) temp.get();
}
 
/**
 * Must match bootstrapTarget's signature. insertArguments binds the first four parameters, and
 * asCollector fills the trailing Object[].
 */
private static MethodType bootstrapTargetType() {
  return MethodType.methodType(
      Object.class,
      MethodHandles.Lookup.class,
      MutableCallSite.class,
      String.class,
      MethodType.class,
      Object[].class);
}
/**
 * Slot 0. The first call links a call site through bootstrapHandle with type (int, long)String and
 * keeps it, or keeps the LinkageError. invokeExact needs exactly that type, hence the String cast
 * and the int and long arguments.
 */
private static String siteString0(int c1, long d2) {
  BootstrapCell temp = BootstrapCell.cells.get(0);
  if (temp == null) {
    try {
      temp =
          BootstrapCell.keep(
              0,
              BootstrapCell.linkSite(
                  bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
              null);
    } catch (LinkageError ex) {
      temp = BootstrapCell.keep(0, null, ex);
    }
  }
  try {
    return (String) ((CallSite) temp.get()).getTarget().invokeExact(c1, d2);
  } catch (Throwable e) {
    // pass rethrows the throwable as is, so errors from the site target reach the caller
    // unwrapped.
    throw BootstrapCell.pass(e);
  }
}
/**
 * Same scheme as siteString0, using slot 2.
 */
private static String siteString1(int c1, long d2) {
  BootstrapCell temp = BootstrapCell.cells.get(2);
  if (temp == null) {
    try {
      temp =
          BootstrapCell.keep(
              2,
              BootstrapCell.linkSite(
                  bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
              null);
    } catch (LinkageError ex) {
      temp = BootstrapCell.keep(2, null, ex);
    }
  }
  try {
    return (String) ((CallSite) temp.get()).getTarget().invokeExact(c1, d2);
  } catch (Throwable e) {
    throw BootstrapCell.pass(e);
  }
}
 
/**
 * Same scheme, using slot 3.
 */
private static String siteString2(int c1, long d2) {
  BootstrapCell temp = BootstrapCell.cells.get(3);
  if (temp == null) {
    try {
      temp =
          BootstrapCell.keep(
              3,
              BootstrapCell.linkSite(
                  bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
              null);
    } catch (LinkageError ex) {
      temp = BootstrapCell.keep(3, null, ex);
    }
  }
  try {
    return (String) ((CallSite) temp.get()).getTarget().invokeExact(c1, d2);
  } catch (Throwable e) {
    throw BootstrapCell.pass(e);
  }
}
 
/**
 * Same scheme, using slot 4.
 */
private static String siteString3(int c1, long d2) {
  BootstrapCell temp = BootstrapCell.cells.get(4);
  if (temp == null) {
    try {
      temp =
          BootstrapCell.keep(
              4,
              BootstrapCell.linkSite(
                  bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
              null);
    } catch (LinkageError ex) {
      temp = BootstrapCell.keep(4, null, ex);
    }
  }
  try {
    return (String) ((CallSite) temp.get()).getTarget().invokeExact(c1, d2);
  } catch (Throwable e) {
    throw BootstrapCell.pass(e);
  }
}
 
/**
 * Same scheme, using slot 5.
 */
private static String siteString4(int c1, long d2) {
  BootstrapCell temp = BootstrapCell.cells.get(5);
  if (temp == null) {
    try {
      temp =
          BootstrapCell.keep(
              5,
              BootstrapCell.linkSite(
                  bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
              null);
    } catch (LinkageError ex) {
      temp = BootstrapCell.keep(5, null, ex);
    }
  }
  try {
    return (String) ((CallSite) temp.get()).getTarget().invokeExact(c1, d2);
  } catch (Throwable e) {
    throw BootstrapCell.pass(e);
  }
}
 
/**
 * Same scheme, using slot 6.
 */
private static String siteString5(int c1, long d2) {
  BootstrapCell temp = BootstrapCell.cells.get(6);
  if (temp == null) {
    try {
      temp =
          BootstrapCell.keep(
              6,
              BootstrapCell.linkSite(
                  bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
              null);
    } catch (LinkageError ex) {
      temp = BootstrapCell.keep(6, null, ex);
    }
  }
  try {
    return (String) ((CallSite) temp.get()).getTarget().invokeExact(c1, d2);
  } catch (Throwable e) {
    throw BootstrapCell.pass(e);
  }
}
 
/**
 * Same scheme, using slot 7.
 */
private static String siteString6(int c1, long d2) {
  BootstrapCell temp = BootstrapCell.cells.get(7);
  if (temp == null) {
    try {
      temp =
          BootstrapCell.keep(
              7,
              BootstrapCell.linkSite(
                  bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
              null);
    } catch (LinkageError ex) {
      temp = BootstrapCell.keep(7, null, ex);
    }
  }
  try {
    return (String) ((CallSite) temp.get()).getTarget().invokeExact(c1, d2);
  } catch (Throwable e) {
    throw BootstrapCell.pass(e);
  }
}
 
/**
 * Same scheme, using slot 8.
 */
private static String siteString7(int c1, long d2) {
  BootstrapCell temp = BootstrapCell.cells.get(8);
  if (temp == null) {
    try {
      temp =
          BootstrapCell.keep(
              8,
              BootstrapCell.linkSite(
                  bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
              null);
    } catch (LinkageError ex) {
      temp = BootstrapCell.keep(8, null, ex);
    }
  }
  try {
    return (String) ((CallSite) temp.get()).getTarget().invokeExact(c1, d2);
  } catch (Throwable e) {
    throw BootstrapCell.pass(e);
  }
}
 
/**
 * Same scheme, using slot 9.
 */
private static String siteString8(int c1, long d2) {
  BootstrapCell temp = BootstrapCell.cells.get(9);
  if (temp == null) {
    try {
      temp =
          BootstrapCell.keep(
              9,
              BootstrapCell.linkSite(
                  bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
              null);
    } catch (LinkageError ex) {
      temp = BootstrapCell.keep(9, null, ex);
    }
  }
  try {
    return (String) ((CallSite) temp.get()).getTarget().invokeExact(c1, d2);
  } catch (Throwable e) {
    throw BootstrapCell.pass(e);
  }
}
 
/**
 * Same scheme, using slot 10.
 */
private static String siteString9(int c1, long d2) {
  BootstrapCell temp = BootstrapCell.cells.get(10);
  if (temp == null) {
    try {
      temp =
          BootstrapCell.keep(
              10,
              BootstrapCell.linkSite(
                  bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
              null);
    } catch (LinkageError ex) {
      temp = BootstrapCell.keep(10, null, ex);
    }
  }
  try {
    return (String) ((CallSite) temp.get()).getTarget().invokeExact(c1, d2);
  } catch (Throwable e) {
    throw BootstrapCell.pass(e);
  }
}
 
/**
 * Slot 1 holds the bootstrap handle shared by every siteString method. It is looked up with
 * bootstrapType, which matches bootstrap's own signature.
 */
private static MethodHandle bootstrapHandle() {
  BootstrapCell temp = BootstrapCell.cells.get(1);
  if (temp == null) {
    try {
      temp =
          BootstrapCell.keep(
              1,
              MethodHandles.lookup().findStatic(Catalog.class, "", bootstrapType()),
              null);
    } catch (ReflectiveOperationException ex) {
      temp = BootstrapCell.keep(1, null, BootstrapCell.failure(ex));
    } catch (LinkageError ex) {
      temp = BootstrapCell.keep(1, null, ex);
    }
  }
  return (MethodHandle) temp.get();
}
 
private static MethodType bootstrapType() {
  return MethodType.methodType(
      CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
}
 
/**
 * linkSite compares the linked target's type against this one, so both must stay identical.
 */
private static MethodType stringSiteType() {
  return MethodType.methodType(String.class, int.class, long.class);
}
 
/**
 * An immutable pair of a linked value and a linkage failure; at most one of the two is non-null.
 */
private static final class BootstrapCell {
  /**
   * Twelve slots. Slot 0 and slots 2 to 10 belong to the siteString methods, slot 1 to
   * bootstrapHandle and slot 11 to bootstrapTargetHandle.
   */
  static final AtomicReferenceArray<BootstrapCell> cells = new AtomicReferenceArray<>(12);
  final Object value;
  final LinkageError error;
 
  BootstrapCell(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }
 
  static BootstrapCell keep(int slot, Object value, LinkageError error) {
    // compareAndSet keeps only the first result stored for a slot. A thread that loses a race gets
    // the winner's cell back, so every caller sees the same outcome.
    cells.compareAndSet(slot, null, new BootstrapCell(value, error));
    return cells.get(slot);
  }
 
  Object get() {
    if (error != null) {
      // A stored failure is thrown again on every access, so a slot that failed to link is never
      // retried.
      throw error;
    }
    return value;
  }
 
  /**
   * args[2] is the requested MethodType. The result must be a CallSite whose target has exactly
   * that type. Errors pass through unchanged, and any other throwable becomes a
   * BootstrapMethodError.
   */
  static Object linkSite(MethodHandle bootstrap, Object... args) {
    try {
      Object result = bootstrap.invokeWithArguments(args);
      if (!(result instanceof CallSite)) {
        throw new ClassCastException();
      }
      if (!((CallSite) result).getTarget().type().equals(args[2])) {
        throw new WrongMethodTypeException();
      }
      return result;
    } catch (Error e) {
      throw e;
    } catch (Throwable e) {
      throw new BootstrapMethodError(e);
    }
  }
 
  static Object constant(MethodHandle bootstrap, Object... args) {
    try {
      if (bootstrap.type().parameterCount() < 2
          || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
    } catch (Error e) {
      throw e;
    } catch (Throwable e) {
      throw new BootstrapMethodError(e);
    }
  }
 
  /**
   * Maps a reflective exception to the matching LinkageError subtype. It reuses the cause when
   * that is already a LinkageError, and otherwise chains the cause, or the exception itself when
   * there is no cause.
   */
  static LinkageError failure(ReflectiveOperationException ex) {
    if (ex.getCause() instanceof LinkageError) {
      return (LinkageError) ex.getCause();
    }
    LinkageError raw = new IncompatibleClassChangeError(ex.getMessage());
    if (ex instanceof IllegalAccessException) {
      raw = new IllegalAccessError(ex.getMessage());
    }
    if (ex instanceof NoSuchMethodException) {
      raw = new NoSuchMethodError(ex.getMessage());
    }
    if (ex instanceof NoSuchFieldException) {
      raw = new NoSuchFieldError(ex.getMessage());
    }
    raw.initCause(ex.getCause() == null ? ex : ex.getCause());
    return raw;
  }
 
  /**
   * The unchecked cast lets any throwable, checked or not, leave without a throws clause. The
   * declared return type only lets callers write "throw pass(e)".
   */
  static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
    throw (T) t;
  }
}
  
  /**
   * Same rethrow technique as BootstrapCell.pass, used by bootstrapTarget.
   */
  private static  <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
	  throw (T) t;
	}
}
