package app.linkage;

class FloatValue extends AbstractEmitter {
  float value;
  
  @Override
  int emitNew(Operand operand, String type, CodeBuilder code, Context context) throws GenerationException {
    code.pushFloat(value);
    code.putStatic(CodeBuilder.FLOAT_KIND, type, TypeDescriptors.descriptorOf(operand));
    
    return 2;
  }

  @Override
  int emitNewWithArgs(Operand operand, String type, CodeBuilder code, Operand[] outputs, Context context)
      throws GenerationException {
    // Unlike emitNew, the value is written to slot 0, and the returned count is one higher.
    code.loadLocal(0);
    code.pushFloat(value);
    code.putField(CodeBuilder.FLOAT_KIND, type, TypeDescriptors.descriptorOf(operand));
    
    return 3;
  }

  @Override
  int evaluate(ConstantPool2 exportPool, Operand operand) {
    // Only the constant operand is backed by a pool entry
    if (operand == Operand.CONSTANT) {
      return exportPool.addFloat(value);
    }
    return 0;
  }
    
  @Override
  void checkType(String type) throws GenerationException {
    // Only the float descriptor "F" passes; any other type string, including "D", throws a type
    // mismatch.
    if (!type.equals("F")) {
      throw new GenerationException("type mismatch");
    }
  }

  FloatValue(float value) {
    this.value = value;
  }
}
