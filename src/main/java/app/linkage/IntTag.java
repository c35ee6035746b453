/*
 * Represents an int constant as a tag with type character 'I'. The value field holds a
 * constant-pool index. setValue adds an integer entry and keeps its index, and getValue reads the
 * integer back.
 */
package app.linkage;

import java.io.IOException;
import java.lang.reflect.Method;

import javassist.ClassPool;

public class IntTag extends Tag {
	int value;

	public IntTag(ConstantPool2 constantPool) {
		super('I', constantPool);
		setValue(0);
	}

	/**
	 * Argument order picks the meaning: (int, pool) takes an existing pool index as it is.
	 */
	public IntTag(int value, ConstantPool2 constantPool) {
		super('I', constantPool);
		this.value = value;
	}

	/**
	 * (pool, int) adds the int as a new pool entry and stores the returned index.
	 */
	public IntTag(ConstantPool2 constantPool, int value) {
		super('I', constantPool);
		setValue(value);
	}

	public void setValue(int value) {
		this.value = constPool.addInteger(value);
	}

	@Override
	Object resolve(ClassLoader cl, ClassPool pool, Method method) {
		return getValue();
	}

	@Override
	Class<?> getJavaType(ClassLoader cl) {
		return int.class;
	}

	public int getValue() {
		return constPool.getInteger(value);
	}

	@Override
	public String toString() {
		return Integer.toString(getValue());
	}

	@Override
	public void write(TaggedDataWriter writer) throws IOException {
		writer.writeTaggedInt(getValue());
	}

	@Override
	public void accept(PacketVisitor af) {
		af.visit(this);
	}
}
