/*
 * Represents a byte constant as a tag with type character 'B'. The value field holds an index into
 * the shared constant pool, not the byte itself. setValue stores the byte as an integer entry and
 * keeps the returned index. getValue reads that integer back and narrows it to a byte, and
 * resolve, toString and write all go through getValue.
 */
package app.linkage;

import java.io.IOException;
import java.lang.reflect.Method;

import javassist.ClassPool;

public class ByteTag extends Tag{

	int value;

	public ByteTag(ConstantPool2 constantPool) {
		super('B', constantPool);
		setValue((byte)0);
	}

	public void setValue(byte value) {
		this.value = constPool.addInteger(value);
	}

	public ByteTag(byte value, ConstantPool2 constantPool) {
		super('B', constantPool);
		setValue(value);
	}

	/**
	 * The int here is an existing pool index, so new ByteTag(5, pool) refers to entry 5, not to
	 * the byte 5.
	 */
	public ByteTag(int value, ConstantPool2 constantPool) {
		super('B', constantPool);
		this.value = value;
	}

	@Override
	Object resolve(ClassLoader cl, ClassPool pool, Method method){
		return getValue();
	}

	@Override
	Class<?> getJavaType(ClassLoader cl) {
		return byte.class;
	}

	public byte getValue() {
		return (byte)constPool.getInteger(value);
	}

	@Override
	public String toString() {
		return Byte.toString(getValue());
	}

	@Override
	public void write(TaggedDataWriter writer) throws IOException {
		writer.writeByte(getValue());
	}

	@Override
	public void accept(PacketVisitor af){
		af.visit(this);
	}
}
