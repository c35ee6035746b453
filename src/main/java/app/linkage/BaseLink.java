/*
 * Base for classes bound to one target class. Its helpers build FieldAccessor and
 * ReflectiveInvoker3 objects for named members. Most helpers are aliases that forward to
 * fieldLinkIn or methodLinkFrom; fieldLinkFrom, fieldLinkWithOwner and methodLinkFrom take an
 * explicit owner, and the others use target.
 */
package app.linkage;

/**
 * A link to one class of the game: binds that class's fields and methods by name into accessors
 * and invokers.
 */
public class BaseLink {
    protected final Class<?> target;

    public BaseLink(Class<?> target) {
        this.target = target;
    }

    public Class<?> getOwner() {
        return target;
    }

    protected FieldAccessor fieldLinkIn(Class<?> owner, String name, boolean checked, Class<?> type) {
        // Every field helper except fieldLinkByName ends here, with the second and third
        // constructor flags false and checked passed on as given.
        return new FieldAccessor(owner, name, false, false, checked, type);
    }

    protected FieldAccessor fieldLinkFrom(Class<?> owner, String name, boolean checked, Class<?> type) {
        return fieldLinkIn(owner, name, checked, type);
    }

    protected FieldAccessor fieldLinkWithOwner(Class<?> owner, String name, boolean checked, Class<?> type) {
        return fieldLinkIn(owner, name, checked, type);
    }

    protected FieldAccessor fieldLinkTyped(String name, boolean checked, Class<?> type) {
        return fieldLinkIn(target, name, checked, type);
    }

    protected FieldAccessor bindField(String name, boolean checked, Class<?> type) {
        return fieldLinkIn(target, name, checked, type);
    }

    protected FieldAccessor staticFieldLink(String name, boolean checked, Class<?> type) {
        return fieldLinkIn(target, name, checked, type);
    }

    protected FieldAccessor fieldAccessor(String name, boolean checked, Class<?> type) {
        return fieldLinkIn(target, name, checked, type);
    }

    protected ReflectiveInvoker3 methodLinkFrom(Class<?> owner, String name, boolean checked, Class<?> result, Class<?>... params) {
        // checked is passed inverted to ReflectiveInvoker3, unlike the field helpers, which pass
        // it unchanged.
        return new ReflectiveInvoker3(owner, name, false, false, !checked, result, params);
    }

    protected ReflectiveInvoker3 methodLink(String name, boolean checked, Class<?> result, Class<?>... params) {
        return methodLinkFrom(target, name, checked, result, params);
    }

    protected ReflectiveInvoker3 methodLinkDirect(String name, boolean checked, Class<?> result, Class<?>... params) {
        return methodLinkFrom(target, name, checked, result, params);
    }

    protected ReflectiveInvoker3 staticMethodLink(String name, boolean checked, Class<?> result, Class<?>... params) {
        // Unlike methodLink, this passes true as the third constructor argument.
        return new ReflectiveInvoker3(target, name, true, false, !checked, result, params);
    }

    protected FieldAccessor fieldLinkByName(String name, boolean checked, String descriptor) {
        // Resolves the member from a descriptor string rather than Class objects.
        return new FieldAccessor(target, name, false, false, checked, descriptor);
    }

    protected ReflectiveInvoker3 methodLinkByName(String name, boolean checked, String descriptor) {
        // The same flags as methodLink, with the type given as a descriptor string.
        return new ReflectiveInvoker3(target, name, false, false, !checked, descriptor);
    }
}
