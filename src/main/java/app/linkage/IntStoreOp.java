/*
 * Describes an Object-array access at a fixed int index, with and without a returned Object, by
 * pushing that index as a constant.
 */
package app.linkage;

class IntStoreOp extends Descriptor {
    int index;

    IntStoreOp(int index) {
        this.index = index;
    }

    @Override
    String signature() {
        return "([Ljava/lang/Object;I)Ljava/lang/Object;";
    }

    @Override
    int indexOf(CodeBuilder builder) throws GenerationException {
        builder.pushInt(index);
        return 1;
    }

    @Override
    String voidSignature() {
        return "([Ljava/lang/Object;I)V";
    }
}
