/*
 * Represents a float constant as a tag with type character 'F'. The value field holds a
 * constant-pool index rather than the float. setValue adds a float entry and stores its index, and
 * getValue reads the float back by that index. resolve, toString and write all go through
 * getValue.
 */
package app.linkage;

import java.io.IOException;
import java.lang.reflect.Method;

import javassist.ClassPool;

public class FloatTag extends Tag {
	int value;

	public FloatTag(ConstantPool2 constantPool) {
		super('F', constantPool);
		setValue(0F);
	}

	public void setValue(float value) {
		this.value = constPool.addFloat(value);
	}

	public FloatTag(float value, ConstantPool2 constantPool) {
		super('F', constantPool);
		setValue(value);
	}

	/**
	 * The int here is an existing pool index, so new FloatTag(3, pool) refers to entry 3, not to
	 * 3.0f.
	 */
	public FloatTag(int value, ConstantPool2 constantPool) {
		super('F', constantPool);
		this.value = value;
	}

	@Override
	Object resolve(ClassLoader cl, ClassPool pool, Method method){
		return getValue();
	}

	public float getValue() {
		return constPool.getFloat(value);
	}

	@Override
	public String toString() {
		return Float.toString(getValue());
	}

	@Override
	public void write(TaggedDataWriter writer) throws IOException {
		writer.writeFloat(getValue());
	}

	@Override
	Class<?> getJavaType(ClassLoader cl){
		return float.class;
	}

	@Override
	public void accept(PacketVisitor af){
		af.visit(this);
	}
}
