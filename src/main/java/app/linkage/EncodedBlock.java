/*
 * Block of length 1 whose encoding is the ldc_w opcode (19) followed by a 16-bit value.
 * takePending returns true on its first call only and false after that.
 */
package app.linkage;

// pending is true until taken once
class EncodedBlock extends Block {
	int value;
	boolean pending;

	EncodedBlock(int offset, int value) {
		super(offset);
		this.value = value;
		this.pending = true;
	}

	@Override
	boolean takePending() {
		try {
			if (pending) {
				pending = false;
				return true;
			} else {
				return false;
			}
		} catch (RenderException m) {
			throw rethrow(m);
		}
	}

	private static RenderException rethrow(RenderException m) {return m;}

	@Override
	int getLength() {
		return 1;
	}

	@Override
	int encode(int basePc, byte[] modificationsBuffer,
			int modificationOffset, byte[] code) {
		// ldc_w followed by a 16-bit index
		code[modificationOffset] = 19;
		// Writes the value big-endian-style through ByteReader into the two bytes after the
		// opcode.
		ByteReader.write16bit(value, code, modificationOffset + 1);
		return 2;
	}
}
