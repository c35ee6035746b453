/*
 * Appends class-file constant-pool entries to a byte buffer and returns their indexes. The
 * constructor records the buffer position and writes a placeholder count. Each add method writes a
 * one-byte tag and its operands, then advances count. flush writes the final count back at the
 * recorded position, so it must be called after the last add.
 */
package app.linkage;

/** Provides methods to add items to the constant pool on the fly. */
public final class ConstantPool {
	protected int start;
	protected int count;
	ByteBuffer2 writer;

	ConstantPool(ByteBuffer2 os) {
		writer = os;
		start = os.size();
		// Indexes start at 1 because the pool count in the class-file format is one more than the
		// number of slots used.
		count = 1;
		// Placeholder only; flush overwrites it with the real count.
		writer.writeShort(1);
	}

	void flush() {
		writer.writeShortAt(start, count);
	}

	public int addMethodType(int desc) {
		writer.write(0x10);
		writer.writeShort(desc);
		return count++;
	}

	public int addInt(int val) {
		writer.write(0x03);
		writer.writeInt(val);
		return count++;
	}

	public int addNameAndType(int name, int desc) {
		writer.write(0x0C);
		writer.writeShort(name);
		writer.writeShort(desc);
		return count++;
	}

	public int addLong(long val) {
		writer.write(0x05);
		writer.writeLong(val);
		// Long and double entries take two index slots. With count 4, this returns 4 and the next
		// entry gets 6.
		count += 2;
		return count - 2;
	}

	public int addMethodHandle(int refType, int target) {
		writer.write(0x0F);
		writer.write(refType);
		writer.writeShort(target);
		return count++;
	}

	public int addClass(int name) {
		writer.write(0x07);
		writer.writeShort(name);
		return count++;
	}

	public int addNameAndTypeRef(String name, String desc) {
		// The two Utf8 entries are written first. For a name at n and a descriptor at n+1, the
		// NameAndType entry lands at n+2.
		return addNameAndType(addUtf8(name), addUtf8(desc));
	}

	public int addInvokeDynamic(int bootstrap, int nat) {
		writer.write(0x12);
		writer.writeShort(bootstrap);
		writer.writeShort(nat);
		return count++;
	}

	public int addDouble(double val) {
		writer.write(6);
		writer.writeDouble(val);
		count += 2;
		return count - 2;
	}

	public int addFieldRef(int x, int y) {
		writer.write(9);
		writer.writeShort(x);
		writer.writeShort(y);
		return count++;
	}

	public int addFloat(float val) {
		writer.write(4);
		writer.writeFloat(val);
		return count++;
	}

	public int[] addClasses(String[] names) {
		try {
			int[] is = new int[names.length];
			for (int i = 0; i < is.length; i++) {
				is[i] = addClassRef(names[i]);
			}
			return is;
		} catch (RenderException m) {
			throw rethrow(m);
		}
	}

	public int addUtf8(String val) {
		writer.write(1);
		writer.writeUtf(val);
		return count++;
	}

	public int addMethodRef(int x, int y) {
		writer.write(10);
		writer.writeShort(x);
		writer.writeShort(y);
		return count++;
	}

	public int addString(String val) {
		int name = addUtf8(val);
		writer.write(8);
		writer.writeShort(name);
		// The Utf8 entry is written before the String entry, so the returned index is one past the
		// text's index.
		return count++;
	}

	public int addClassRef(String name) {
		// The class name's Utf8 entry must exist before the Class entry that points to it.
		int a = addUtf8(name);
		writer.write(7);
		writer.writeShort(a);
		return count++;
	}

	private static RenderException rethrow(RenderException m) {return m;}

	public int addInterfaceMethodRef(int x, int y) {
		writer.write(11);
		writer.writeShort(x);
		writer.writeShort(y);
		return count++;
	}

	public int addDynamic(int bootstrap, int nat) {
		writer.write(17);
		writer.writeShort(bootstrap);
		writer.writeShort(nat);
		return count++;
	}
}
