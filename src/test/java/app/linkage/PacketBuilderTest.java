/*
 * Builds a class file in memory with PacketBuilder, ConstantPool and MethodWriter, loads it
 * through a custom class loader and calls the generated method by reflection.
 */
package app.linkage;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PacketBuilderTest {
    /**
     * ClassLoader.defineClass is protected, so this subclass exposes it for the test.
     */
    private static final class Loader extends ClassLoader {
        Class<?> define(String name, byte[] bytes) {
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    @Test
    void writtenClassLoadsAndRuns() throws Exception {
        PacketBuilder builder = new PacketBuilder(49, 0);
        ConstantPool pool = builder.getTable();
        int thisClass = pool.addClassRef("Generated");
        int superClass = pool.addClassRef("java/lang/Object");
        MethodWriter method = builder.getIndex();
        // 0x0009 is the JVM access flags public and static; the method takes no arguments, returns
        // int and declares java/lang/Exception as thrown.
        method.startMethodByName(0x0009, "answer", "()I", new String[] {"java/lang/Exception"}, null);
        // The body is the JVM instructions bipush 42 and ireturn, so it needs a stack depth of 1
        // and no local variables.
        method.writeByte(0x10);
        method.writeByte(42);
        method.writeByte(0xAC);
        method.visitMaxs(1, 0);
        method.endMethod(null, null);

        // 0x0021 sets the class access flags public and super.
        byte[] bytes = builder.toBytes(0x0021, thisClass, superClass, null, null);

        Method answer = new Loader().define("Generated", bytes).getMethod("answer");
        assertEquals(42, answer.invoke(null));
        assertEquals(1, answer.getExceptionTypes().length);
    }
}
