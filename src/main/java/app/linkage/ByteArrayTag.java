package app.linkage;

/** A kind of annotation member value that {@link PacketVisitor} names; the add-on makes none. */
public abstract class ByteArrayTag extends Tag {
    ByteArrayTag(char tag, ConstantPool2 constPool) {
        super(tag, constPool);
    }
}
