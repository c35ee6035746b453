/*
 * Walks a byte array taken from a Context5 and calls hook methods that subclasses override.
 * walkAttributes reads a 2-byte entry count. Each entry holds a 2-byte value and two runs of
 * instructions, and each run is preceded by its own 2-byte count. Instructions are one byte long,
 * except opcodes 7 and 8, which carry a 2-byte operand.
 */
package app.linkage;

public class BytecodeWalker {
	byte[] code;

	public BytecodeWalker(final Context5 context) {
		this.code = context.getBytes();
	}

	public int walkCode(final int b, final int n, final int b2) {
		return this.walkRange(b, n, b2, true);
	}

	/**
	 * Returns the offset of the next instruction. For example, opcode 7 at offset 10 calls
	 * visitTypeRef(10, short at 11) and returns 13.
	 */
	int visitInstruction(final int n, int index) {
		byte op = this.code[index];
		if (op == 7) {
			this.visitTypeRef(index, ByteReader.readShort(this.code, index + 1));
			index += 3;
		} else if (op == 8) {
			this.visitStringRef(index, ByteReader.readShort(this.code, index + 1));
			index += 3;
		} else {
			this.visitOpcode(index, op);
			++index;
		}
		return index;
	}

	public int walkCodeAlt(final int n, final int n2, final int b) {
		return this.walkRange(n, n2, b, false);
	}

	public void visitTypeRef(final int n, final int n2) {
	}

	/**
	 * Visits exactly n3 instructions starting at offset n and returns the offset just past the
	 * last one.
	 */
	public int walkRange(final int n, final int n2, final int n3, final boolean b) {
		int n4 = n;
		for (int i = 0; i < n3; ++i) {
			n4 = this.visitInstruction(i, n4);
		}
		return n4;
	}

	public void visitStringRef(final int n, final int n2) {
	}

	public void visitOpcode(final int n, final byte b) {
	}

	public void walkAttributes() {
		final int count = ByteReader.readShort(this.code, 0);
		int b = 2;
		for (int i = 0; i < count; ++i) {
			final int b2 = ByteReader.readShort(this.code, b);
			int b3 = b + 2;
			final int b4 = ByteReader.readShort(this.code, b3);
			b3 = this.walkCode(b3 + 2, b2, b4);
			final int b5 = ByteReader.readShort(this.code, b3);
			b = this.walkCodeAlt(b3 + 2, b2, b5);
		}
	}
}
