package app.linkage;

/**
 * A reference to a field or a method.
 * 
 */
public final class Handle {

    /**
     * The kind of field or method designated by this Handle.
     * 
     */
    private final int tag;

    /**
     * The internal name of the class that owns the field or method designated
     * by this handle.
     */
    private final String owner;

    /**
     * The name of the field or method designated by this handle.
     */
    private final String name;

    /**
     * The descriptor of the field or method designated by this handle.
     */
    private final String desc;

    /**
     * <tt>true</tt> if the owner of the field or method designated by this
     * handle is an interface.
     */
    private final boolean itf;
    
    public String getName() {
      return name;
    }

    /**
     * Constructs a new field or method handle.
     *
     * @param tag the kind of field or method designated by this Handle.
     * @param owner the internal name of the field or method owner class.
     * @param name the name of the field or method designated by this handle.
     * @param desc the descriptor of the field or method designated by this
     *             handle.
     * @param itf true if the owner is an interface.
     * 
     */
    public Handle(int tag, String owner, String name, String desc, boolean itf) {
        // Fields are stored as given, with no null checks. equals, hashCode and toString
        // dereference owner, name and desc.
        this.tag = tag;
        this.owner = owner;
        this.name = name;
        this.desc = desc;
        this.itf = itf;
    }

    /**
     * Constructs a new field or method handle. The owner is taken to be an
     * interface when the tag is 9.
     *
     * @param tag the kind of field or method designated by this Handle.
     * @param owner the internal name of the field or method owner class.
     * @param name the name of the field or method designated by this handle.
     * @param desc the descriptor of the field or method designated by this
     *             handle.
     * 
     * @deprecated use {@link #Handle(int, String, String, String, boolean)}
     *             instead.
     */
    @Deprecated
    public Handle(int tag, String owner, String name, String desc) {
        // The interface flag comes only from the tag. Tag 9 gives true and every other tag gives
        // false.
        this(tag, owner, name, desc, tag == 9);
    }

    /**
     * Returns the kind of field or method designated by this handle.
     * 
     * @return the kind of field or method designated by this handle.
     */
    public int getTag() {
        return tag;
    }

    /**
     * Returns the internal name of the class that owns the field or method
     * designated by this handle.
     * 
     * @return the internal name of the class that owns the field or method
     *         designated by this handle.
     */
    public String getOwner() {
        return owner;
    }

    /**
     * Returns the descriptor of the field or method designated by this handle.
     * 
     * @return the descriptor of the field or method designated by this handle.
     */
    public String getDesc() {
        return desc;
    }

    /**
     * Returns <tt>true</tt> if the owner of the field or method designated by
     * this handle is an interface.
     * 
     * @return <tt>true</tt> if the owner of the field or method designated by
     *         this handle is an interface.
     */
    public boolean getItf() {
        return itf;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Handle)) {
            return false;
        }
        Handle h = (Handle) obj;
        return tag == h.tag && itf == h.itf && owner.equals(h.owner)
                && name.equals(h.name) && desc.equals(h.desc);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal handles hash alike. For example, tag 5
        // with itf true adds 69 to the product of the three string hashes.
        return tag + (itf ? 64 : 0) + owner.hashCode() * name.hashCode()
                * desc.hashCode();
    }

    /**
     * Returns the textual representation of this handle. The textual
     * representation is:
     * 
     * <pre>
     * owner '.' name desc ' ' '(' tag [' ' 'itf'] ')'
     * </pre>
     */
    @Override
    public String toString() {
        // For example, owner "a/B", name "m", desc "()V", tag 5 and itf true give "a/B.m()V (5
        // itf)".
        return owner + '.' + name + desc + " ("
                + tag + (itf ? " itf" : "") + ')';
    }
}
