/*
 * Base type for descriptor objects: the static factories pick a package subclass for each kind of
 * value, and the two signature methods return JVM descriptors for a method that takes Object[] and
 * returns either Object or void.
 */
package app.linkage;

public class Descriptor {

    public static Descriptor ofInt(int value) {
        return new IntStoreOp(value);
    }

    static String objectDescriptor() {
        return "([Ljava/lang/Object;)Ljava/lang/Object;";
    }

    public static Descriptor ofLong(long value) {
        return new ArrayInvokeOp(value);
    }

    String signature() {
        return objectDescriptor();
    }

    static String voidDescriptor() {
        return "([Ljava/lang/Object;)V";
    }

    int indexOf(CodeBuilder builder) throws GenerationException {
        return 0;
    }

    Descriptor() {
    }

    public static Descriptor ofString(String value) {
        return new StringDescriptor(value);
    }

    String voidSignature() {
        return voidDescriptor();
    }
}
