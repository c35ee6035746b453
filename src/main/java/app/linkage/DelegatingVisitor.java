/*
 * Forwards each annotation callback to an optional delegate and does nothing when there is none. A
 * subclass override that calls the super method keeps the forwarding.
 */
package app.linkage;

/** Visits the values of an annotation and passes each on to the delegate, if there is one. */
public abstract class DelegatingVisitor {
    protected final int api;
    protected final DelegatingVisitor delegate;

    protected DelegatingVisitor(int api) {
        this(api, null);
    }

    protected DelegatingVisitor(int api, DelegatingVisitor delegate) {
        this.api = api;
        this.delegate = delegate;
    }

    public void value(String name, Object value) {
        if (delegate != null) {
            delegate.value(name, value);
        }
    }

    public void attribute(String name, String desc, String value) {
        if (delegate != null) {
            delegate.attribute(name, desc, value);
        }
    }

    public DelegatingVisitor visitInner(String name, String desc) {
        // Null when there is no delegate, so callers must treat null as nothing to visit.
        return delegate == null ? null : delegate.visitInner(name, desc);
    }

    public DelegatingVisitor visitSubtree(String name) {
        return delegate == null ? null : delegate.visitSubtree(name);
    }

    public void visitEnd() {
        if (delegate != null) {
            delegate.visitEnd();
        }
    }
}
