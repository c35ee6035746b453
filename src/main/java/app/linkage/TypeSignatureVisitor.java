/*
 * Base visitor for generic-signature parts. Each open or add method that returns a visitor returns
 * this same instance by default, so a subclass that ignores nesting still receives every nested
 * part. The remaining methods have empty bodies. The api value is stored for subclasses and is not
 * read here.
 */
package app.linkage;

/** Receives the parts of a generic signature one by one; every part is ignored unless overridden. */
public abstract class TypeSignatureVisitor {
    protected final int api;

    protected TypeSignatureVisitor(int api) {
        this.api = api;
    }

    public TypeSignatureVisitor openSuperclass() {
        return this;
    }

    public TypeSignatureVisitor openInterfaceBound() {
        return this;
    }

    public void addClassBound(String name) {
    }

    public TypeSignatureVisitor openParameterType() {
        return this;
    }

    public TypeSignatureVisitor openReturnType() {
        return this;
    }

    public TypeSignatureVisitor openExceptionType() {
        return this;
    }

    public TypeSignatureVisitor addBaseType(char descriptor) {
        return this;
    }

    public void addTypeVariable(String name) {
    }

    public TypeSignatureVisitor openArrayType() {
        return this;
    }

    public void enterClassType(String name) {
    }

    public void enterInnerClassType(String name) {
    }

    public TypeSignatureVisitor openTypeArgument() {
        return this;
    }

    public void addWildcard(char wildcard) {
    }

    public TypeSignatureVisitor openWildcardBound() {
        return this;
    }

    public void endTypeArguments() {
    }

    public void leaveClassType() {
    }
}
