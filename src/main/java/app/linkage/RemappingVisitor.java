package app.linkage;

/**
 * A {@link DelegatingVisitor} that remaps names, types and values with a {@link NameMapper}.
 * 使用{@code NameMapper}对名称重新映射。
 *
 */
public class RemappingVisitor extends DelegatingVisitor {
    /**
     * The map used to rename types.
     * 用于名称重新映射的映射表。
     */
    protected final NameMapper mapper;
    /**
     * Owner context passed to the mapper when remapping names. When {@code null},
     * names are passed on unchanged.
     * <p>所有者名称。为 {@code null} 时名称不做重新映射。</p>
     */
    protected final String owner;
    
    /**
     * Creates a new RemappingVisitor without an owner context.
     *
     * @param delegate the visitor to delegate to.
     * @param nameMapper A NameMapper to use to map names from one to another.
     */
    @Deprecated
    public RemappingVisitor(DelegatingVisitor delegate, NameMapper nameMapper) {
        // A null owner makes remapName pass names through unchanged, but types and values are
        // still mapped.
        this(null, delegate, nameMapper);
    }
    
    /**
     * Creates a new RemappingVisitor without an owner context.
     *
     * @param api the API version implemented by this visitor.
     * @param delegate the visitor to delegate to.
     * @param nameMapper A NameMapper to use to map names from one to another.
     * @deprecated Use the constructor that accepts an owner instead.
     */
    @Deprecated
    protected RemappingVisitor(int api, DelegatingVisitor delegate, NameMapper nameMapper) {
        this(api, null, delegate, nameMapper); // No owner context.
    }

    /**
     * Creates a new RemappingVisitor with an explicit owner context.
     *
     * @param owner the owner context, or {@code null}.
     * @param delegate the nested visitor to delegate to.
     * @param nameMapper A NameMapper to use to map names from one to another.
     */
    public RemappingVisitor(String owner, DelegatingVisitor delegate, NameMapper nameMapper) {
        // Every public constructor ends up here with this fixed api value.
        this(589824, owner, delegate, nameMapper);
    }

    /**
     * Creates a new RemappingVisitor with an explicit owner context.
     *
     * @param api the API version implemented by this visitor.
     * @param owner the owner context, or {@code null}.
     * @param delegate the nested visitor to delegate to.
     * @param nameMapper A NameMapper to use to map names from one to another.
     */
    protected RemappingVisitor(int api, String owner, DelegatingVisitor delegate, NameMapper nameMapper) {
        super(api, delegate);
        this.owner = owner;
        this.mapper = nameMapper;
    }

    /**
     * 对 {@link #value(String, Object)} 使用方法重定向
     * @param name the name of the element.
     * @param value the value of the element.
     */
    @Override
    public void value(String name, Object value) {
        // The name depends on the owner context, but the value is mapped even when owner is null.
        super.value(remapName(name), mapper.mapValue(value));
    }

    /**
     * 对 {@link #attribute(String, String, String)} 使用方法重定向
     * @param refName the attribute name.
     * @param refType the attribute type descriptor.
     * @param value  the attribute value.
     */
    @Override
    public void attribute(String refName, String refType, String value) {
        // The type is always mapped, and the attribute value is passed on as is.
        super.attribute(remapName(refName), mapper.mapType(refType), value);
    }


    @Override
    public DelegatingVisitor visitInner(String name, String desc) {
        // A null delegate stays null, and the same delegate keeps this visitor. Any other visitor
        // gets a nested remapper whose owner is desc.
        DelegatingVisitor delegate = super.visitInner(remapName(name), mapper.mapType(desc));
        return delegate == null ? null : (delegate == this.delegate ? this : visitNested(desc, delegate));
    }

    /**
     * Utility method for invoking constructor of nested remapper.
     * Override this method to change the creation of the nested remapper.
     *
     * @param desc The type descriptor of the nested scope.
     * @param delegate The visitor to nest.
     * @return Reconciled remapper of the nested scope.
     */
    protected DelegatingVisitor visitNested(String desc, DelegatingVisitor delegate) {
        // reconcile compares the result of wrap(delegate) with the new remapper by class, api, and
        // identity of delegate and mapper. The owner is not compared. While wrap is not
        // overridden, the new owner-aware remapper is returned; otherwise the result of wrap is
        // used.
        return new RemappingVisitor(api, desc, delegate, mapper).reconcile(wrap(delegate));
    }

    /**
     * Creates a remapper without an owner context around the given delegate.
     *
     * @param delegate The delegate to wrap
     * @return RemappingVisitor wrapping {@code delegate}.
     * @deprecated Use the
     * {@link #RemappingVisitor(int, String, DelegatingVisitor, NameMapper)} constructor or a derived type instead.
     */
    @Deprecated
    protected DelegatingVisitor wrap(DelegatingVisitor delegate) {
        // The instance is always exactly a RemappingVisitor, so reconcile in visitNested accepts
        // it and keeps the owner-aware remapper.
        return new RemappingVisitor(api, null, delegate, mapper);
    }

    /**
     * Returns this visitor if {@code mv} is of the same class and has the same api,
     * delegate and mapper; otherwise returns {@code mv}.
     *
     * @param mv the visitor to compare against the current visitor state.
     * @return This visitor or {@code mv}.
     */
    final DelegatingVisitor reconcile(DelegatingVisitor mv) {
        // Same class, so mv can be cast to RemappingVisitor.
        return mv.getClass() == this.getClass() ?
                this.api == ((RemappingVisitor) mv).api &&
                this.delegate == ((RemappingVisitor) mv).delegate &&
                this.mapper == ((RemappingVisitor) mv).mapper ? this : mv :
                mv;
    }

    /**
     * Handle renaming of owner.
     *
     * @return The mapped name, or {@code name} when there is no owner context.
     */
    private String remapName(String name) {
        // The mapper is asked for names only when an owner is set.
        return owner == null ? name : mapper.mapName(owner, name);
    }

    /**
     * 对{@link #visitSubtree(String)}进行方法重定向。
     * @param name the name of the attribute whose value should be visited.
     * @return {@code null} if the delegate returned {@code null}, {@code this} if it returned
     * its own delegate, otherwise a nested remapper.
     */
    @Override
    public DelegatingVisitor visitSubtree(String name) {
        // This works like visitInner, but the nested remapper gets a null owner, so names inside
        // the subtree are not remapped.
        DelegatingVisitor mv = super.visitSubtree(remapName(name));
        if (mv == null) return null;
        return mv == this.delegate ? this : visitNested(null, mv);
    }
}
