package app.linkage;

import java.util.ArrayList;

/**
 * Forwards each generic signature visit to a delegate visitor and rewrites class names through the
 * mapper on the way. Every open method returns this, so nested types pass through the same
 * remapping. classNames is a stack of the unmapped names of open class types: entering pushes a
 * name, an inner class replaces the top with Outer$Inner, and leaving pops it. Base types, type
 * variables, wildcards and class bounds are forwarded unchanged.
 */
public class NameRemapper extends TypeSignatureVisitor {
    private final TypeSignatureVisitor delegate;
    private ArrayList<String> classNames = new ArrayList<>();
    private final NameMapper2 mapper;

    @Override
    public TypeSignatureVisitor openTypeArgument() {
        this.delegate.openTypeArgument();
        return this;
    }

    protected NameRemapper(int api, TypeSignatureVisitor typeSignatureVisitor, NameMapper2 mapper) {
        super(api);
        this.delegate = typeSignatureVisitor;
        this.mapper = mapper;
    }

    @Override
    public TypeSignatureVisitor addBaseType(char c) {
        this.delegate.addBaseType(c);
        return this;
    }

    @Override
    public void addTypeVariable(String name) {
        this.delegate.addTypeVariable(name);
    }

    @Override
    public TypeSignatureVisitor openArrayType() {
        this.delegate.openArrayType();
        return this;
    }

    @Override
    public TypeSignatureVisitor openSuperclass() {
        this.delegate.openSuperclass();
        return this;
    }

    @Override
    public void leaveClassType() {
        this.delegate.leaveClassType();
        // Pops after forwarding; leaving without a matching enter throws, because the index is -1.
        this.classNames.remove(this.classNames.size() - 1);
    }

    @Override
    public void enterInnerClassType(String name) {
        // Replaces the top entry so a nested inner class builds on the full unmapped Outer$Inner
        // name.
        String outerName = this.classNames.remove(this.classNames.size() - 1);
        String className = outerName + '$' + name;
        this.classNames.add(className);
        // Example: outer a and inner b, with a mapped to Foo and a$b to Foo$Bar, give prefix Foo$
        // and pass Bar. If the mapped name lacks that prefix, the text after its last '$' (char
        // 36) is used.
        String mappedOuterPrefix = this.mapper.mapName(outerName) + '$';
        String mappedName = this.mapper.mapName(className);
        // keep only the inner part of the mapped name
        int index = mappedName.startsWith(mappedOuterPrefix) ? mappedOuterPrefix.length() : mappedName.lastIndexOf(36) + 1;
        this.delegate.enterInnerClassType(mappedName.substring(index));
    }

    @Override
    public void endTypeArguments() {
        this.delegate.endTypeArguments();
    }

    @Override
    public void addClassBound(String name) {
        this.delegate.addClassBound(name);
    }

    @Override
    public TypeSignatureVisitor openWildcardBound() {
        this.delegate.openWildcardBound();
        return this;
    }

    @Override
    public void addWildcard(char c) {
        this.delegate.addWildcard(c);
    }

    @Override
    public TypeSignatureVisitor openInterfaceBound() {
        this.delegate.openInterfaceBound();
        return this;
    }

    @Override
    public TypeSignatureVisitor openReturnType() {
        this.delegate.openReturnType();
        return this;
    }

    public NameRemapper(TypeSignatureVisitor typeSignatureVisitor, NameMapper2 mapper) {
        this(589824, typeSignatureVisitor, mapper);
    }

    @Override
    public TypeSignatureVisitor openExceptionType() {
        this.delegate.openExceptionType();
        return this;
    }

    @Override
    public TypeSignatureVisitor openParameterType() {
        this.delegate.openParameterType();
        return this;
    }

    @Override
    public void enterClassType(String name) {
        // Pushes the unmapped name so inner class entries can be mapped with their full outer
        // name.
        this.classNames.add(name);
        this.delegate.enterClassType(this.mapper.mapName(name));
    }
}
