/*
 * Describes calls taking an Object array and a long, returning Object or void; indexOf pushes the
 * stored slot as a long and returns 2.
 */
package app.linkage;

class ArrayInvokeOp extends Descriptor {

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
  int indexOf(CodeBuilder codeWriter) throws GenerationException {
    codeWriter.pushLong(slot);
    return 2;
  }
}
