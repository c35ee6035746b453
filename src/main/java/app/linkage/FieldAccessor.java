/*
 * Gives typed read and write access to one named field of an owner class, known to Game by a
 * per-instance id. The constructor maps the name through SymbolResolver, takes the next id from a
 * static counter and calls initialize, which passes the id, owner, name, label and read-only flag
 * to Game and then tries to obtain a reflective Field. Reads of int, float, double, boolean,
 * Object, Object[] and char[], and writes of int, float, boolean and Object, use that Field when
 * present; if it throws, they report the exception and fall back to the Game call. Every other
 * accessor always goes through Game.
 */
package app.linkage;

import java.lang.reflect.Field;

public class FieldAccessor {

    /**
     * Static, shared by all instances, and changed only through setDefaultName.
     */
    private static String defaultName = null;
    /**
     * Shared by all instances; ++counter gives the first accessor id 1, the next 2, and so on.
     */
    private static int counter = 0;
    private final boolean unsafe;
    private final boolean readOnly;
    private final Class owner;
    private final String name;
    /**
     * The name after SymbolResolver translation, or the given name when translation returns null;
     * handed to Game in initialize.
     */
    private final String fieldName;
    private final String label;
    private final int id;
    private boolean checked;
    private boolean failed;
    private Wrapper instance;
    /**
     * Null unless resolveField found the field; while null, every accessor uses Game.
     */
    private Field reflectField;

    public FieldAccessor(
            Class owner,
            String name,
            boolean unsafe,
            boolean readOnly,
            boolean checked,
            String label) {
        String translated;

        this.name = name;

        translated = SymbolResolver.translateFieldName(owner, name);
        if (translated != null)
            fieldName = translated;
        else
            fieldName = name;

        this.owner = owner;
        this.readOnly = readOnly;
        // The id must be fixed before initialize runs, because initialize passes it to Game.
        this.id = ++counter;
        this.label = label;
        this.unsafe = unsafe;
        this.checked = checked;

        initialize();
    }

    public void setInt(Object obj, int val) {
        // A successful reflective write returns at once, so Game is not also called; an exception
        // is reported and the write then falls through to Game.
        if (reflectField != null) {
            try {
                reflectField.setInt(obj, val);
                return;
            }
            catch (Exception ex) {
                AppController.reportError(ex);
            }
        }
        Game.oo(id, obj, val);
    }

    public char getChar(Object obj) {
        return Game.w(id, obj);
    }

    public float[] getFloatArray(Object obj) {
        return Game.ii(id, obj);
    }

    public void setFloatArray(Object obj, float[] val) {
        Game.yy(id, obj, val);
    }

    public void setDouble(Object obj, double val) {
        Game.rr(id, obj, val);
    }

    public void setDoubleArray(Object obj, double[] val) {
        Game.zz(id, obj, val);
    }

    public static void setDefaultName(String name) {
        defaultName = name;
    }

    public boolean[] getBooleanArray(Object obj) {
        return Game.dd(id, obj);
    }

    public void setChar(Object obj, char val) {
        Game.mm(id, obj, val);
    }

    public float getFloat(Object obj) {
        if (reflectField != null) {
            try {
                return reflectField.getFloat(obj);
            }
            catch (Exception ex) {
                AppController.reportError(ex);
            }
        }
        return Game.aa(id, obj);
    }

    public short[] getShortArray(Object obj) {
        return Game.ff(id, obj);
    }

    public byte[] getByteArray(Object obj) {
        return Game.hhh(id, obj);
    }

    public long getLong(Object obj) {
        return Game.z(id, obj);
    }

    /**
     * getDeclaredField finds only fields declared on owner itself, not inherited ones. The name
     * comes from getFieldName, that is from Game for this id, not from fieldName. Any exception is
     * reported and null is returned.
     */
    public Field lookupField() {
        Field field;

        try {
            field = owner.getDeclaredField(getFieldName());
            field.setAccessible(true);
        }
        catch (Exception ex) {
            AppController.reportError(ex);
            field = null;
        }

        return field;
    }

    /**
     * Sets instance only if ClassLinker yields a class and its no-argument constructor succeeds;
     * any Throwable, errors included, is swallowed and instance keeps its previous value.
     */
    public void initInstance(BaseLink link) {
        Class wrapperClass;

        try {
            wrapperClass = ClassLinker.resolveWrapperClass(link, this);
            if (wrapperClass == null)
                return;
            instance = (Wrapper)wrapperClass.newInstance();
        }
        catch (Throwable ex) {
            // the instance stays unset when the wrapper cannot be created
        }
    }

    public int[] getIntArray(Object obj) {
        return Game.gg(id, obj);
    }

    public void setBooleanArray(Object obj, boolean[] val) {
        Game.tt(id, obj, val);
    }

    public void setLongArray(Object obj, long[] val) {
        Game.xx(id, obj, val);
    }

    public void setCharArray(Object obj, char[] val) {
        Game.uu(id, obj, val);
    }

    public double getDouble(Object obj) {
        if (reflectField != null) {
            try {
                return reflectField.getDouble(obj);
            }
            catch (Exception ex) {
                AppController.reportError(ex);
            }
        }
        return Game.bb(id, obj);
    }

    public void setBoolean(Object obj, boolean val) {
        if (reflectField != null) {
            try {
                reflectField.setBoolean(obj, val);
                return;
            }
            catch (Exception ex) {
                AppController.reportError(ex);
            }
        }
        Game.ll(id, obj, val);
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns whatever Game gives for this id, and lookupField uses that result as the field name.
     */
    public String getFieldName() {
        return Game.gfn(id);
    }

    public Class getOwner() {
        return owner;
    }

    public void setShortArray(Object obj, short[] val) {
        Game.vv(id, obj, val);
    }

    /**
     * True once initialize caught a failure; nothing here clears it.
     */
    public boolean isFailed() {
        return failed;
    }

    public int getInt(Object obj) {
        if (reflectField != null) {
            try {
                return reflectField.getInt(obj);
            }
            catch (Exception ex) {
                AppController.reportError(ex);
            }
        }
        return Game.y(id, obj);
    }

    public void setShort(Object obj, short val) {
        Game.nn(id, obj, val);
    }

    public void setObjectArray(Object obj, Object[] val) {
        Game.aaa(id, obj, val);
    }

    public void setFloat(Object obj, float val) {
        if (reflectField != null) {
            try {
                reflectField.setFloat(obj, val);
                return;
            }
            catch (Exception ex) {
                AppController.reportError(ex);
            }
        }
        Game.qq(id, obj, val);
    }

    public Object getObject(Object obj) {
        if (reflectField != null) {
            try {
                return reflectField.get(obj);
            }
            catch (Exception ex) {
                AppController.reportError(ex);
            }
        }
        return Game.cc(id, obj);
    }

    /**
     * Returns this for chaining. Skips the lookup when reflection is turned off globally or the
     * accessor has failed; when called from initialize, failed is still false, so only the global
     * switch matters there.
     */
    public FieldAccessor resolveField() {

        // a reflective handle lets the accessors bypass the native bridge
        if (!AppController.current.isReflectionEnabled())
            return this;
        if (failed)
            return this;
        reflectField = lookupField();
        return this;
    }

    /**
     * The reflective value is cast to Object[]; a field of another type throws ClassCastException,
     * which is reported before falling back to Game.
     */
    public Object[] getObjectArray(Object obj) {
        if (reflectField != null) {
            try {
                return (Object[])reflectField.get(obj);
            }
            catch (Exception ex) {
                AppController.reportError(ex);
            }
        }
        return Game.kk(id, obj);
    }

    public short getShort(Object obj) {
        return Game.x(id, obj);
    }

    public FieldAccessor(
            Class owner,
            String name,
            boolean unsafe,
            boolean readOnly,
            boolean checked,
            Class clazz) {
        // Delegates with the label taken from ClassIds.descriptorOf for the given class.
        this(owner, name, unsafe, readOnly, checked, ClassIds.descriptorOf(clazz));
    }

    /**
     * Calls Game.t when unsafe and Game.u otherwise, then resolveField. Any Throwable from either
     * selects the checked or unchecked ErrorPolicy hook and sets failed, and reflectField stays
     * unset.
     */
    private void initialize() {

        try {
            if (unsafe)
                Game.t(id, owner, fieldName, label, readOnly);
            else
                Game.u(id, owner, fieldName, label, readOnly);
            resolveField();
        }
        catch (Throwable ex) {
            if (checked)
                ErrorPolicy.onCheckedFailure();
            else
                ErrorPolicy.onUncheckedFailure();
            failed = true;
        }
    }

    public void setLong(Object obj, long val) {
        Game.pp(id, obj, val);
    }

    public void setObject(Object obj, Object val) {
        if (reflectField != null) {
            try {
                reflectField.set(obj, val);
                return;
            }
            catch (Exception ex) {
                AppController.reportError(ex);
            }
        }
        Game.ss(id, obj, val);
    }

    public void setIntArray(Object obj, int[] val) {
        Game.ww(id, obj, val);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public long[] getLongArray(Object obj) {
        return Game.hh(id, obj);
    }

    public char[] getCharArray(Object obj) {
        if (reflectField != null) {
            try {
                return (char[])reflectField.get(obj);
            }
            catch (Exception ex) {
                AppController.reportError(ex);
            }
        }
        return Game.ee(id, obj);
    }

    public double[] getDoubleArray(Object obj) {

        return Game.jj(id, obj);
    }

    public static String getDefaultName() {
        return defaultName;
    }

    public boolean getBoolean(Object obj) {
        // Same pattern as the other reflective reads: an exception is reported and the value then
        // comes from Game instead.
        if (reflectField != null) {
            try {
                return reflectField.getBoolean(obj);
            }
            catch (Exception ex) {
                AppController.reportError(ex);
            }
        }
        return Game.v(id, obj);
    }
}
