/*
 * Represents a short constant as a tag with type character 'S'. The value field holds a
 * constant-pool index. setValue stores the short as an integer entry, and getValue reads it back
 * and narrows it to a short.
 */
package app.linkage;

import java.io.IOException;
import java.lang.reflect.Method;

import javassist.ClassPool;

public class ShortTag extends Tag{

	int value;

	public ShortTag(ConstantPool2 constantPool) {
		super('S', constantPool);
		setValue((short)0);
	}

	public void setValue(short value) {
		this.value = constPool.addInteger(value);
	}

	public ShortTag(short value, ConstantPool2 constantPool) {
		super('S', constantPool);
		setValue(value);
	}

	/**
	 * The int here is an existing pool index, so new ShortTag(7, pool) refers to entry 7, not to
	 * the short 7.
	 */
	public ShortTag(int value, ConstantPool2 constantPool) {
		super('S', constantPool);
		this.value = value;
	}

	@Override
	Object resolve(ClassLoader cl, ClassPool pool, Method method){
		return getValue();
	}

	@Override
	Class<?> getJavaType(ClassLoader cl){
		return short.class;
	}

	public short getValue() {
		return (short)constPool.getInteger(value);
	}

	@Override
	public String toString() {
		return Short.toString(getValue());
	}

	@Override
	public void write(TaggedDataWriter writer) throws IOException {
		writer.writeShort(getValue());
	}

	@Override
	public void accept(PacketVisitor af){
		af.visit(this);
	}

}
