package app.linkage;

/** A String argument passed on to the called method after the Object array. */
class StringDescriptor extends Descriptor {
    String value;

    StringDescriptor(String value) {
        this.value = value;
    }

    @Override
    String signature() {
        return "([Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;";
    }

    @Override
    String voidSignature() {
        return "([Ljava/lang/Object;Ljava/lang/String;)V";
    }

    @Override
    int indexOf(CodeBuilder builder) throws GenerationException {
        builder.pushString(value);
        return 1;
    }
}
