package app.linkage;

class ArrayInvokeOp extends ProxyTarget {

  long slot;

  ArrayInvokeOp(long slot) {
    super();
    this.slot = slot;
  }

  @Override
  String signature() {
    return "([Ljava/lang/Object;J)Ljava/lang/Object;";
  }

  @Override
  String voidSignature() {
    return "([Ljava/lang/Object;J)V";
  }

  @Override
  int indexOf(CodeWriter codeWriter) throws GenerationException {
    codeWriter.writeLong(slot);
    return 2;
  }
}
