/*
 * Represents a string as a tag with type character 's'. The value field holds the index of a Utf8
 * pool entry. setString adds the text and stores its index, and getString reads it back. resolve
 * and write both use getString.
 */
package app.linkage;

import java.io.IOException;
import java.lang.reflect.Method;

import javassist.ClassPool;

public class StringTag extends Tag{

	int value;

	@Override
	Class<?> getJavaType(ClassLoader cl){
		return String.class;
	}
	
	public String getString(){
		return constPool.getUtf8(value);
	}

	public StringTag(ConstantPool2 constantPool) {
		super('s', constantPool);
		// Even the default constructor adds an empty Utf8 entry, so the index is always valid.
		setString("");
	}

	@Override
	public String toString() {
		// Wraps the text in double quotes without escaping any quotes it contains.
		return "\"" + getString() + "\"";
	}

	@Override
	Object resolve(ClassLoader cl, ClassPool pool, Method method){
		return getString();
	}

	@Override
	public void write(TaggedDataWriter writer) throws IOException {
		writer.writeTaggedString(getString());
	}

	/**
	 * Takes an existing Utf8 index as it is, without adding a new entry.
	 */
	public StringTag(int stringIndex, ConstantPool2 constantPool) {
		super('s', constantPool);
		this.value = stringIndex;
	}
	
	public void setString(String value){
		this.value = constPool.addUtf8(value);
	}

	@Override
	public void accept(PacketVisitor af){
		af.visit(this);
	}

	public StringTag(String value, ConstantPool2 constantPool) {
		super('s', constantPool);
		setString(value);
	}
}
