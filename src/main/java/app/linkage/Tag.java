package app.linkage;

import java.io.IOException;
import java.lang.reflect.Method;

import javassist.ClassPool;

/** A value of an annotation member; {@code tag} is its element_value tag ('I', 's', ...). */
public abstract class Tag {
    final char tag;
    final ConstantPool2 constPool;

    Tag(char tag, ConstantPool2 constPool) {
        this.tag = tag;
        this.constPool = constPool;
    }

    abstract Object resolve(ClassLoader cl, ClassPool pool, Method method);

    abstract Class<?> getJavaType(ClassLoader cl);

    public abstract void write(TaggedDataWriter writer) throws IOException;

    public abstract void accept(PacketVisitor visitor);
}
