/*
 * Builds a toolbar row from a ping target and a settings panel: a header accumulator holding the
 * settings panel, plus a footer holding a spacer and a HUD indicator. When the model is a
 * CompactModel the header goes first; otherwise the footer goes first. Preferred size combines the
 * two parts, and layout shrinks the footer to 6 while the indicator is hidden. Header titles and
 * the side label text come from per-site lookups cached in CallLinkage cells. The static helpers
 * below resolve classes, fields and methods from keyed slots in the entries table, replace each
 * slot's string with the resolved object, and turn them into method handles.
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

public class ToolbarPanel extends ShadowPainter {
	
	private final PingTarget model;
	/**
	 * Shared by every instance and touched only through the static setTag and getTag.
	 */
	private static String tag;
	private final AbstractPanel settings;
	private TextLabel6 sideBar;
	private HudIndicator content;
	
	
	/**
	 * True exactly when the model is a CompactModel; it picks the child order, background colour,
	 * header title, footer spacer width and side item.
	 */
	private boolean wideMode;
	private ShadowPainter footer;
	
	/**
	 * Holds the settings panel and, when messages are enabled, a side item; its preferred size
	 * drives both preferred-size overrides.
	 */
	private Accumulator header = new Accumulator(100.0D);
	
	public ToolbarPanel( PingTarget model, AbstractPanel pSettings ) {
		this( model, pSettings, true );
	}
	
	public static void setTag(String tag) {
		ToolbarPanel.tag = tag;
	}
	
	public ToolbarPanel( PingTarget model, AbstractPanel pSettings, boolean messagesEnabled ) {
		super(0.0D, 0.0D);
		footer = new ShadowPainter(18.0D, 16.0D);
		setOpaque( false );
		
		this.settings = pSettings;
		// Computed from the constructor argument before any child is built, because every branch
		// below reads it.
		this.wideMode = model instanceof CompactModel;
		this.model = model;
		
		// Built on every construction, but attached only when messages are enabled and the row is
		// not in wide mode; the final argument is the constant false.
		sideBar = new ColorTextItem( this, model.getNickname(), linkString( 3239, 294030752765714L ), 74.0D, 0.75D, Palette.i, 0 != 0 );
		
		
			// Default header title; wide mode replaces it a few lines below.
			header.getChildManager().setTitle( linkHeaderString( 3240, 294030752765714L ) );
			header.setOpaque(false);
			// Width and opacity are read from the settings panel once, here.
			setWidth( pSettings.getPreferredWidth() );
			setOpaque(pSettings.isOpaque());
			content = new HudIndicator(model, 8.0D, 8.0D );
			footer.setOpaque( false );
		
		if ( wideMode ) {
			pSettings.setBackgroundColor( Palette.x ); 
			pSettings.setFlag( true );
			
			header.getChildManager().setTitle(linkWideHeaderString( 3241, 294030752765714L ));
			
			// Wide mode uses a 3-wide spacer before the indicator; the other branch uses 6.
			footer.addChildren( new Component2[] { new ResizablePanel( 3.0D, 1.0D ), content } );
			addChildren( new Component2[] { header, footer } );
		} else {
			
			pSettings.setBackgroundColor( Palette.a_3 );
			
			footer.addChildren( new Component2[] { new ResizablePanel( 6.0D, 1.0D ), content } );
			// Reversed order compared with wide mode: the footer comes first, then the header.
			addChildren( new Component2[] { footer, header } );
		}
		
		if ( messagesEnabled ) {
			// In wide mode a 1x8 spacer takes sideBar's place, so sideBar is never attached there;
			// isWideMode already returns the value set above.
			header.addChildren( new Component2[] { isWideMode() ? new ResizablePanel( 1.0D, 8.0D ):sideBar});
		}
		
		// The settings panel is added after any side item attached above.
		header.add( pSettings, new Object[0]);
		
		// Turns the footer off when the settings panel's flag is false; wide mode called
		// setFlag(true) on that panel earlier.
		if ( !pSettings.getFlag() ) {
			footer.setActive( 0 != 0 );
		}
	}
	
	
	@Override
	public double getPreferredHeight() {
		// Header plus 3 competes with the footer; for example a header of 20 and a footer of 16
		// gives max(23, 16) = 23.
		return Math.max( header.getPreferredHeight() + 3.0D, footer.getPreferredHeight() );
	}
	
	
	@Override
	public double getPreferredWidth() {
		// Plain sum, so a header of 100 and a footer of 18 reports 118.
		return header.getPreferredWidth()+footer.getPreferredWidth();
	}
	
	
	public ShadowPainter getFooter() {
		return footer;
	}
	
	
	public HudIndicator getContent() {
		return content;
	}
	
	
	public boolean isWideMode() {
		return wideMode;
	}
	
	public static String getTag() {
		return tag;
	}
	
	
	@Override
	public void layout() {
		super.layout();
		
		// Runs after the parent layout so this width overrides it: 18 with the indicator visible,
		// 6 without, matching the 6-wide spacer of the non-wide footer.
		footer.setWidth( content.isVisible() ? 18.0D : 6.0D );
	}
	
	/**
	 * Five slots addressed by a key's top bits; a slot holds a String until resolved, then the
	 * Class, Field or Method it resolved to, while decoded keeps each slot's transformed text.
	 */
	private static final Object[] entries = new Object[5];
	private static final String[] decoded = new String[5];
	
	/**
	 * Called first from the static initializer, so the slots are filled before any resolve call
	 * reads them; slot 1 starts out already resolved to int.class.
	 */
	private static void initTables() {
		Object[] entries = ToolbarPanel.entries;
		entries[0] = "";
		entries[1] = int.class;
		decoded[1] = "java/lang/Integer";
		entries[2] = "";
		entries[3] = "";
		entries[4] = "";
	}
	
	/**
	 * Splits the slot's text at char 8 into a base-36 class key, a field name and a base-36 type
	 * key. It then searches declared fields, then superinterfaces depth-first, then the
	 * superclass, level by level, and caches the Field in the slot so later calls return it
	 * directly.
	 */
	private static Field resolveField( long key ) {
		Field res;
		int s = resolveIndex( key );
		Object o = entries[s];
		if ( o instanceof String ) {
			String s2 = decoded[s];
			int p = s2.indexOf( 8 );
			Class c = resolveClass( Long.parseLong( s2.substring( 0, p ), Character.MAX_RADIX ) );
			int p1 = p+1;
			p = s2.indexOf( 8, p1 );
			String s3 = s2.substring( p1, p );
			p1 = p+1;
			Class ftc = resolveClass( Long.parseLong( s2.substring( p1 ), Character.MAX_RADIX ) );
			
			Class klz = c;
			
			do {
				res = findDeclaredField(klz, s3, ftc);
				
				if ( res != null ) {
					break;
				}
				
				Class[] itfcs = klz.getInterfaces();
				
				if ( itfcs != null ) {
					for ( int i = 0; i < itfcs.length; ++i ) {
						res = findField(itfcs[i], s3, ftc);
						if ( res != null ) {
							break;
						}
					}
					
					if ( res != null ) {
						break;
					}
				}
				
				// The test comes after Object's own fields and interfaces have been searched, so
				// Object itself is still included before the exception is thrown.
				if ( klz.getName().equals( "java.lang.Object" ) ) {
					throw new RuntimeException( new StringBuffer().append( "NoSuchFieldException in " ).append( c.getName() ).append( ' ' ).append( ftc.getName() ).append( ' ' ).append( s3 ).toString() );
				}
				
				klz = klz.getSuperclass();
				
				// A null superclass means the chain ended without passing Object; the class
				// resolved from the fixed key is searched next.
				if ( klz == null ) {
					klz = resolveClass( 273845950079260L );
				}
			} while ( true );
			
			entries[s] = res;
		} else {
			res = (Field)o;
		}
		return res;
	}
	
	// Decodes the packed entry for this key on first use and returns its slot.
	private static int resolveIndex( long key ) {
		// Bits 46 and up give the slot number shared by entries and decoded.
		int k = (int)( key >>> 46 );
		
		// A slot whose text was already produced, or whose entry is no longer a String, returns at
		// once, so each slot is transformed at most once.
		if ( decoded[k] != null ) {
			return k;
		}
		
		Object o = entries[k];
		
		if ( !( o instanceof String ) ) {
			return k;
		}
		
		int offset;
		// Bits 42 to 47 pick one of 64 offsets from this fixed permutation; any value not listed,
		// which is only 63, gets 44.
		switch ( (int)( key >>> 42 & 0x3FL ) ) {
			case 0:
				offset = 60;
				break;
			case 1:
				offset = 31;
				break;
			case 2:
				offset = 49;
				break;
			case 3:
				offset = 32;
				break;
			case 4:
				offset = 21;
				break;
			case 5:
				offset = 2;
				break;
			case 6:
				offset = 34;
				break;
			case 7:
				offset = 27;
				break;
			case 8:
				offset = 61;
				break;
			case 9:
				offset = 6;
				break;
			case 10:
				offset = 9;
				break;
			case 11:
				offset = 17;
				break;
			case 12:
				offset = 56;
				break;
			case 13:
				offset = 12;
				break;
			case 14:
				offset = 63;
				break;
			case 15:
				offset = 47;
				break;
			case 16:
				offset = 3;
				break;
			case 17:
				offset = 48;
				break;
			case 18:
				offset = 14;
				break;
			case 19:
				offset = 8;
				break;
			case 20:
				offset = 42;
				break;
			case 21:
				offset = 30;
				break;
			case 22:
				offset = 57;
				break;
			case 23:
				offset = 15;
				break;
			case 24:
				offset = 50;
				break;
			case 25:
				offset = 20;
				break;
			case 26:
				offset = 28;
				break;
			case 27:
				offset = 0;
				break;
			case 28:
				offset = 62;
				break;
			case 29:
				offset = 39;
				break;
			case 30:
				offset = 51;
				break;
			case 31:
				offset = 18;
				break;
			case 32:
				offset = 53;
				break;
			case 33:
				offset = 52;
				break;
			case 34:
				offset = 45;
				break;
			case 35:
				offset = 54;
				break;
			case 36:
				offset = 40;
				break;
			case 37:
				offset = 4;
				break;
			case 38:
				offset = 1;
				break;
			case 39:
				offset = 13;
				break;
			case 40:
				offset = 46;
				break;
			case 41:
				offset = 33;
				break;
			case 42:
				offset = 29;
				break;
			case 43:
				offset = 16;
				break;
			case 44:
				offset = 5;
				break;
			case 45:
				offset = 22;
				break;
			case 46:
				offset = 59;
				break;
			case 47:
				offset = 43;
				break;
			case 48:
				offset = 37;
				break;
			case 49:
				offset = 11;
				break;
			case 50:
				offset = 55;
				break;
			case 51:
				offset = 26;
				break;
			case 52:
				offset = 24;
				break;
			case 53:
				offset = 41;
				break;
			case 54:
				offset = 19;
				break;
			case 55:
				offset = 36;
				break;
			case 56:
				offset = 23;
				break;
			case 57:
				offset = 25;
				break;
			case 58:
				offset = 38;
				break;
			case 59:
				offset = 35;
				break;
			case 60:
				offset = 58;
				break;
			case 61:
				offset = 7;
				break;
			case 62:
				offset = 10;
				break;
			default:
				offset = 44;
				break;
		}
		// The low 42 bits give six 7-bit groups, most significant first, each reduced by the
		// offset modulo 128; for example, a group of 5 with offset 9 gives -4, then 124.
		final int[] keyBytes = new int[6];
		for ( int i = 0; i < 6; ++i ) {
			int keyByte = (int)( key >>> 7*( 6 - 1 -i ) & 0x7FL ) - offset;
			
			if ( keyByte < 0 ) {
				keyByte += 128;
			}
			
			keyBytes[i] = keyByte;
		}
		
		
		char[] c = ((String)o).toCharArray();
		
		// Each char is XORed with key bytes in turn, cycling by i % 6, so char 7 uses keyBytes[1];
		// a zero key byte stops the loop and leaves the remaining chars as they are.
		for ( int i = 0; i < c.length; ++i ) {
			int xor = keyBytes[i%keyBytes.length];
			if ( xor == 0 ) {
				break;
			}
			c[i] = (char)( c[i] ^ xor );
		}
		
		
		// entries keeps the String untouched, which is how the resolve methods still recognise an
		// unresolved slot.
		decoded[k] = new String( c );
		
		return k;
	}
	
	// The first character of the name selects the kind of member handle to build.
	private static MethodHandle linkHandle( final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final long options ) {
		char c = name.charAt( 0 );
		Field f = null;
		Method im = null;
		
		try {
			MethodHandle mh;
			
			// Chars 'A', 'G', 252 and 231 select a getter, setter, static getter or static setter
			// on a resolved field; any other char resolves a method: 79 gives a virtual handle,
			// 232 a static one, and anything else a special handle with the declaring class as
			// caller.
			if ( c != 'A' && c != 'G' && c != 252 && c != 231 ) {
				im = resolveMethod( options );
				Class cls = im.getDeclaringClass();
				String methodName = im.getName();
				MethodType mt = MethodType.methodType( im.getReturnType(), im.getParameterTypes() );
				
				if ( c == 79 ) {
					mh = lookup.findVirtual( cls, methodName, mt );
				}
				else if ( c == 232 ) {
					mh = lookup.findStatic( cls, methodName, mt );
				}
				else {
					mh = lookup.findSpecial( cls, methodName, mt, cls );
				}
			} else {
				f = resolveField( options );
				Class cls = f.getDeclaringClass();
				String fieldName = f.getName();
				Class fc = f.getType();
				
				if ( c == 'A' ) {
					mh = lookup.findGetter( cls, fieldName, fc );
				} else if ( c == 'G' ) {
					mh = lookup.findSetter( cls, fieldName, fc );
				} else if ( c == 252 ) {
					mh = lookup.findStaticGetter( cls, fieldName, fc );
				} else {
					mh = lookup.findStaticSetter( cls, fieldName, fc );
				}
			}
			// Inserts an ignored long parameter at the last position, so the handle accepts the
			// trailing key argument that the call site type carries.
			mh = MethodHandles.dropArguments( mh, type.parameterCount() - 1, long.class );
			
			return mh;
		} catch ( Exception e ) {
			final StringBuilder sb = new StringBuilder();
			sb.append( e.getClass().getName() );
			sb.append( " : " );
			if ( f != null ) {
				sb.append( f.toString() );
			} else {
				if ( im != null ) {
					sb.append( im.toString() );
				} else {
					sb.append(" null ");
				}
			}
			sb.append( " : " ).append( e.toString() );
			throw new RuntimeException( sb.toString() );
		}
	}
	
	/**
	 * Looks at the class's own fields, then its superinterfaces depth-first, never at
	 * superclasses; returns the first match or null.
	 */
	private static Field findField( Class c, String name, Class type ) {
		Field f = findDeclaredField( c, name, type);
		
		if ( f != null ) {
			return f;
		}
		
		Class[] itfcs = c.getInterfaces();
		
		if ( itfcs != null ) {
			for ( int i = 0; i < itfcs.length; ++i ) {
				f = findField(itfcs[i], name, type);
				if ( f != null ) {
					return f;
				}
			}
		}
		
		return null;
	}
	
	static {
		// Must run before any resolve call, since every slot lookup reads these tables.
		initTables();
		if ( getTag() != null ) {
			setTag( "" );
		}
	}
	
	/**
	 * The site's first target is the handle from invokeBootstrap, adapted to collect all call
	 * arguments into one Object[] and prefixed with lookup, site, name and type. That matches
	 * invokeBootstrapType's parameter list; the result is cast to the site type so the call can be
	 * made through it.
	 */
	private static CallSite createCallSite( MethodHandles.Lookup lookup, String name, MethodType type ) {
		MutableCallSite site = new MutableCallSite( type );
		
		try {
			MethodHandle mh = invokeBootstrap();
			
			mh = mh.asCollector( Object[].class, type.parameterCount() );
			
			mh = MethodHandles.insertArguments( mh, 0, lookup, site, name, type);
			
			mh = MethodHandles.explicitCastArguments( mh, type );
			
			site.setTarget(mh);
			
			return site;
		} catch ( Exception e ) {
			throw new RuntimeException( "" + " : " + name + " : " + type.toString() , e );
		}
	}
	
	/**
	 * The text holds a class key, a method name, then one or more type keys, each ending in char
	 * 8; the last key is the return type. With three type keys after the name the counting loop
	 * ends with i = 3, giving two parameters and one return type.
	 */
	private static Method resolveMethod( long key ) {
		Method res;
		int s = resolveIndex( key );
		Object o = entries[s];
		
		if ( o instanceof String ) {
			String s2 = decoded[s];
			int p = s2.indexOf( 8 );
			Class c = resolveClass( Long.parseLong( s2.substring( 0, p ), Character.MAX_RADIX ) );
			int p1 = p+1;
			p = s2.indexOf( 8, p1 );
			String s3 = s2.substring(p1,p);
			int i = -1;
			int p2 = p;
			
			do {
				++i;
				++p2;
			} while ( ( p2 = s2.indexOf( 8, p2 ) ) > -1 );
			
			int paramCount = i-1;
			Class[] ptcs = new Class[paramCount];
			Class rtc = null;
			p1 = p+1;
			
			// The last encoded type is the return type, the ones before it are the parameters.
			for ( int j = 0; j < i; ++j ) {
				p2 = s2.indexOf( 8, p1);
				rtc = resolveClass(Long.parseLong( s2.substring( p1, p2 ), Character.MAX_RADIX ) );
				
				if ( j < paramCount ) {
					ptcs[j] = rtc;
				}
				
				p1 = p2 + 1;
			}
			
			// First pass: methods declared directly on the class and each superclass, up to
			// Object.
			Class klz = c;
			
			do {
				res = findDeclaredMethod(klz, s3, rtc, paramCount, ptcs);
				
				if ( res != null ) {
					break;
				}
				
				if ( klz.getName().equals( "java.lang.Object" ) ) {
					break;
				}
				
				klz = klz.getSuperclass();
				
				// A null superclass ends the first pass; the class from the fixed key is resolved
				// but not searched.
				if ( klz == null ) {
					resolveClass( 273845950079260L );
					break;
				}
			} while ( true );
			
			if ( res != null ) {
				entries[s] = res;
			} else {
				// Second pass, used only when the first found nothing: superinterfaces of each
				// class in the chain, depth-first.
				klz = c;
				do {
					Class[] itfcs = klz.getInterfaces();
					
					if ( itfcs != null ) {
						for ( int j = 0; j < itfcs.length; ++j ) {
							res = findMethod(itfcs[j], s3, rtc, paramCount, ptcs);
							if ( res != null ) {
								break;
							}
						}
						
						if ( res != null ) {
							entries[s] = res;
							break;
						}
					}
					
					if ( klz.getName().equals( "java.lang.Object" ) ) {
						break;
					}
					
					klz = klz.getSuperclass();
					
					if ( klz == null ) {
						klz = resolveClass( 273845950079260L );
					}
				} while ( true );
				
				// The message lists declaring class, return type, name and parameter types, for
				// example "(int, long)".
				if ( res == null ) {
					StringBuffer sb = new StringBuffer();
					
					sb.append( "NoSuchMethodException in " ).append( c.getName() ).append( ' ' ).append( rtc.getName() ).append( ' ' ).append( s3 ).append( '(' );
					
					int j = 0;
					while ( j < paramCount ) {
						sb.append( ptcs[j].getName() );
						
						if ( ++j < paramCount ) {
							sb.append( ", " );
						}
					}
					
					sb.append( ')' );
					
					throw new RuntimeException( sb.toString() );
				}
			}
		} else {
			res = (Method)o;
		}
		return res;
	}
	
	/**
	 * Caches one linking result per cell, either a value or a LinkageError. Cell 0 belongs to
	 * invokeBootstrap, 1 to linkString, 2 to callSiteBootstrap, 3 to linkHeaderString and 4 to
	 * linkWideHeaderString.
	 */
	private static final class CallLinkage {
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);
		final Object value;
		final LinkageError error;
		
		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		
		static CallLinkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet lets the first stored result win when threads race, and the re-read
			// returns that winner; a stored failure stays, so every later call rethrows the same
			// error.
			cells.compareAndSet(cell, null, new CallLinkage(value, error));
			return cells.get(cell);
		}
		
		Object get() {
			if (error != null) throw error;
			return value;
		}
		
		/**
		 * Runs the bootstrap handle and accepts its result only if it is a CallSite whose target
		 * type equals arguments[2]. Errors pass through unchanged, and any other Throwable is
		 * wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		
		/**
		 * Requires at least two bootstrap parameters with a Lookup first, runs the bootstrap, and
		 * passes its result through an identity handle of class arguments[2], which casts it to
		 * that type.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2])
						.invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		
		/**
		 * Returns a LinkageError cause as it is. Otherwise it maps IllegalAccessException,
		 * NoSuchMethodException and NoSuchFieldException to the matching Error, and anything else
		 * to IncompatibleClassChangeError, keeping the original cause when there is one.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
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
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}
		
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
	
	/**
	 * Same search order as findField: own declared methods, then superinterfaces depth-first,
	 * never superclasses.
	 */
	private static Method findMethod( Class c, String name, Class returnType, int paramCount, Class[] paramTypes ) {
		Method meth = findDeclaredMethod(c, name, returnType, paramCount, paramTypes);
		
		if ( meth != null ) {
			return meth;
		}
		
		Class[] itfcs = c.getInterfaces();
		
		if ( itfcs != null ) {
			for ( int i = 0; i < itfcs.length; ++i ) {
				meth = findMethod(itfcs[i], name, returnType, paramCount, paramTypes);
				if ( meth != null ) {
					return meth;
				}
			}
		}
		
		return null;
	}
	/**
	 * The type must be identical (==), so a field of a subtype or boxed type does not match.
	 */
	private static Field findDeclaredField( Class c, String name, Class type ) {
		Field[] fs = c.getDeclaredFields();
		
		for ( Field f : fs ) {
			if ( f.getName().equals( name ) && f.getType() == type ) {
				return f;
			}
		}
		
		return null;
	}
	
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	/**
	 * An unresolved slot is loaded with Class.forName and replaced by the Class. Load failures
	 * become a RuntimeException carrying only the message text, and a slot that already holds a
	 * Class is returned directly.
	 */
	private static Class resolveClass( long key ) {
		
		Class out;
		int s = resolveIndex( key );
		Object o = entries[s];
		try {
			if ( o instanceof String ) {
				out = Class.forName( decoded[s] );
				entries[s] = out;
				return out;
			}
		} catch ( Exception e ) {
			throw new RuntimeException( e.toString() );
		}
		out = (Class)o;
		
		return out;
	}
	
	/**
	 * Reads the key from the last argument, builds the member handle, and installs it as the
	 * site's target so later calls skip this path. It then invokes the handle once for the current
	 * call with the collected arguments spread back out.
	 */
	private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
		try {
			MethodHandle target = linkHandle( lookup, site, name, type, ((Long) args[args
                    .length - 1]).longValue());
			site.setTarget(MethodHandles.explicitCastArguments(target, type));
			return target.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
		
	}

	/**
	 * Matches by name, identical return type and identical parameter types in order; the first
	 * match in getDeclaredMethods order is returned.
	 */
	private static Method findDeclaredMethod( Class c, String name, Class returnType, int paramCount, Class[] paramTypes ) {
		Method[] decl = c.getDeclaredMethods();
		for ( Method meth : decl ) {
			
			if ( meth.getName().equals( name ) && meth.getReturnType() == returnType ) {
				Class[] mpt = meth.getParameterTypes();
				
				if ( mpt.length == paramCount ) {
					boolean same = true;
					for ( int i = 0; i < paramCount; ++i ) {
						if ( mpt[i] != paramTypes[i] ) {
							same = false;
							break;
						}
					}
					
					if ( same ) {
						return meth;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * The static handle found in this class with invokeBootstrapType is looked up once and kept in
	 * cell 0; a lookup failure is stored as a LinkageError and rethrown on every call.
	 */
	private static MethodHandle invokeBootstrap() {
		CallLinkage l = CallLinkage.cells.get(0);
		if (l == null) {
			try {
				l = CallLinkage.keep(0,
						MethodHandles.lookup().findStatic(ToolbarPanel.class, "", invokeBootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				l = CallLinkage.keep(0, null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				l = CallLinkage.keep(0, null, error);
			}
		}
		return (MethodHandle) l.get();
	}
	
	/**
	 * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, the same parameter
	 * list as invokeLinked.
	 */
	private static MethodType invokeBootstrapType() {
		Class<?>[] signatureTypes = {MethodHandles.Lookup.class, MutableCallSite.class, 
				String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, signatureTypes);
	}
	
	/**
	 * The first call builds a call site of type (int, long)String through callSiteBootstrap and
	 * stores it in cell 1. Each call then runs the site's target with index and key, and
	 * invokeExact needs exactly these argument and result types.
	 */
	private static String linkString(int index, long key) {
		CallLinkage l = CallLinkage.cells.get(1);
		if (l == null) {
			try {
				l = CallLinkage.keep(1,
						CallLinkage.site(callSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				l = CallLinkage.keep(1, null, error);
			}
		}
		try {
			return (String) ((CallSite) l.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}
	
	/**
	 * Kept in cell 2; its type, (Lookup, String, MethodType) returning CallSite, is the parameter
	 * list of createCallSite.
	 */
	private static MethodHandle callSiteBootstrap() {
		CallLinkage l = CallLinkage.cells.get(2);
		if (l == null) {
			try {
				l = CallLinkage.keep(2,
						MethodHandles.lookup().findStatic(ToolbarPanel.class, "", callSiteBootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				l = CallLinkage.keep(2, null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				l = CallLinkage.keep(2, null, error);
			}
		}
		return (MethodHandle) l.get();
	}
	
	private static MethodType callSiteBootstrapType() {
		Class<?>[] signatureTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, signatureTypes);
	}
	
	/**
	 * Must match the exact (int, long) to String shape used by each invokeExact call below.
	 */
	private static MethodType stringSiteType() {
		Class<?>[] signatureTypes = {int.class, long.class};
		return MethodType.methodType(String.class, signatureTypes);
	}
	
	/**
	 * Same scheme as linkString but with its own cell 3, so this site links and caches
	 * independently.
	 */
	private static String linkHeaderString(int index, long key) {
		CallLinkage l = CallLinkage.cells.get(3);
		if (l == null) {
			try {
				l = CallLinkage.keep(3,
						CallLinkage.site(callSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				l = CallLinkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) l.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}
	
	/**
	 * Same scheme again with cell 4, used only for the wide-mode header title.
	 */
	private static String linkWideHeaderString(int index, long key) {
		CallLinkage l = CallLinkage.cells.get(4);
		if (l == null) {
			try {
				l = CallLinkage.keep(4,
						CallLinkage.site(callSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				l = CallLinkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) l.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}
	

}
