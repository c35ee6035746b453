package app.linkage;

/** A kind of annotation member value that {@link PacketVisitor} names; the add-on makes none. */
public abstract class IntArrayTag extends Tag {
    IntArrayTag(char tag, ConstantPool2 constPool) {
        super(tag, constPool);
    }
}
