package app.linkage;

/** A kind of annotation member value that {@link PacketVisitor} names; the add-on makes none. */
public abstract class ListTag extends Tag {
    ListTag(char tag, ConstantPool2 constPool) {
        super(tag, constPool);
    }
}
