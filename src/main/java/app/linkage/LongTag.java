/*
 * Represents a long constant as a tag with type character 'J'. The value field holds a
 * constant-pool index. setValue adds a long entry and stores its index, and getValue reads the
 * long back by that index.
 */
package app.linkage;

import java.io.IOException;
import java.lang.reflect.Method;

import javassist.ClassPool;

public class LongTag extends Tag {
	int value;

	public LongTag(ConstantPool2 constantPool) {
		super('J', constantPool);
		setValue(0);
	}

	public void setValue(long value) {
		this.value = constPool.addLong(value);
	}

	/**
	 * The int here is an existing pool index; the long constructor below adds a new entry instead.
	 */
	public LongTag(int value, ConstantPool2 constantPool) {
		super('J', constantPool);
		this.value = value;
	}

	@Override
	Object resolve(ClassLoader cl, ClassPool pool, Method method){
		return getValue();
	}

	@Override
	Class<?> getJavaType(ClassLoader cl){
		return long.class;
	}

	public long getValue() {
		return constPool.getLong(value);
	}

	@Override
	public String toString() {
		return Long.toString(getValue());
	}

	public LongTag(long value, ConstantPool2 constantPool) {
		super('J', constantPool);
		setValue(value);
	}

	@Override
	public void write(TaggedDataWriter writer) throws IOException {
		writer.writeLong(getValue());
	}

	@Override
	public void accept(PacketVisitor af){
		af.visit(this);
	}

}
