/*
 * Holds the parts of a generic method type and renders them either as readable text or in the
 * compact layout of a JVM method signature.
 */
package app.linkage;

public class MethodSignature {
  TypeParameter[] typeParameters;
  Fragment[] parameterTypes;
  Fragment returnType;
  TextNode[] exceptionTypes;

  public Fragment[] getParameterTypes() {
    return this.parameterTypes;
  }

  public Fragment getReturnType() {
    return this.returnType;
  }

  public TextNode[] getExceptionTypes() {
    return this.exceptionTypes;
  }

  public TypeParameter[] getTypeParameters() {
    return this.typeParameters;
  }

  public MethodSignature(TypeParameter[] typeParameters, Fragment[] parameterTypes, Fragment returnType, TextNode[] exceptionTypes) {
    // Null arguments become empty arrays and a void return type, so the constructor leaves no
    // field null and both render methods can iterate without checks.
    if (typeParameters == null) {
      typeParameters = new TypeParameter[0];
    }

    this.typeParameters = typeParameters;

    if (parameterTypes == null) {
      parameterTypes = new Fragment[0];
    }

    this.parameterTypes = parameterTypes;

    if (returnType == null) {
      returnType = new CharSymbol("void");
    }

    this.returnType = returnType;

    if (exceptionTypes == null) {
      exceptionTypes = new TextNode[0];
    }

    this.exceptionTypes = exceptionTypes;
  }

  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();

    TypeParameter.appendAll(buffer, this.typeParameters);

    // Readable form: type parameters, then the parameters in parentheses, the return type, and a
    // throws clause only when there are exceptions.
    buffer.append(" (");

    Fragment.appendAll(buffer, this.parameterTypes);

    buffer.append(") ");
    buffer.append(this.returnType);
    if (this.exceptionTypes.length > 0) {
      buffer.append(" throws ");
      Fragment.appendAll(buffer, this.exceptionTypes);
    }

    return buffer.toString();
  }

  public String toSignature() {
    StringBuilder buffer = new StringBuilder();

    // Compact form: type parameters in angle brackets only when present, parameters back to back
    // in parentheses, the return type, then each exception prefixed by '^'; for example,
    // parameters P and Q, return R and exceptions E and F give (PQ)R^E^F, each part as its
    // appendTo writes it.
    if (this.typeParameters.length > 0) {
      buffer.append('<');
      for (int i = 0; i < this.typeParameters.length; i++) {
        this.typeParameters[i].appendTo(buffer);
      }

      buffer.append('>');
    }

    buffer.append('(');
    for (int i = 0; i < this.parameterTypes.length; i++) {
      this.parameterTypes[i].appendTo(buffer);
    }

    buffer.append(')');

    this.returnType.appendTo(buffer);

    if (this.exceptionTypes.length > 0) {
      for (int i = 0; i < this.exceptionTypes.length; i++) {
        buffer.append('^');
        this.exceptionTypes[i].appendTo(buffer);
      }
    }

    return buffer.toString();
  }
}
