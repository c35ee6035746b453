package app.linkage;

/** A finished StackMapTable attribute body. */
public interface Attribute3 {
    byte[] getBytes();
}
