/*
 * Turns a walk over a code buffer into bytes: each callback from BytecodeWalker appends what it
 * visits to one ByteAccumulator, and toByteArray runs the walk, then returns the bytes collected.
 */
package app.linkage;

class ByteSink extends BytecodeWalker {
	ByteAccumulator buffer;

	ByteSink(Context5 context) {
		super(context);
		this.buffer = new ByteAccumulator();
	}

	byte[] toByteArray() {
		this.walkAttributes();
		return this.buffer.toBytes();
	}

	@Override
	public void walkAttributes() {
		// The value at offset 0 is written before the superclass walks the attributes, so it comes
		// first in the output.
		int i2 = ByteReader.read(this.code, 0);
		this.buffer.write(i2);
		super.walkAttributes();
	}

	@Override
	public void visitTypeRef(int n, int n2) {
		// Each type reference is written as tag 7 followed by n2; n is not written.
		this.buffer.write(7, n2);
	}

	@Override
	public void visitOpcode(int n, byte by) {
		this.buffer.write(by, 0);
	}

	@Override
	public void visitStringRef(int n, int n2) {
		// String references use tag 8 and carry n2, the same layout as type references.
		this.buffer.write(8, n2);
	}

	@Override
	public int walkCode(int n, int n2, int n3) {
		this.buffer.write(n2);
		return super.walkCode(n, n2, n3);
	}

	@Override
	public int walkRange(int off, int hint, int g, boolean b) {
		this.buffer.write(g);
		return super.walkRange(off, hint, g, b);
	}
}
