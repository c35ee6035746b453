/*
 * Array block that writes width and height as two 32-bit words, followed by one 32-bit word per
 * value.
 */
package app.linkage;

class IntArrayBlock extends ArrayBlock {
	int width;
	int height;

	IntArrayBlock(int offset, int stringsOffset, int width, int height,
			int[] data, StubHandling stubHandling) {
		super(offset, stringsOffset, data, stubHandling);
		this.width = width;
		this.height = height;
	}

	@Override
	int getByteLength() {
		// For 3 values this is 8 + 4 * 3 = 20 bytes, matching what writeTo returns.
		return 8 + 4 * values.length;
	}

	@Override
	int writeTo(final int offset, byte[] buf) {
		ByteReader.write32bit(width, buf, offset);
		ByteReader.write32bit(height, buf, offset + 4);
		int i = 0;
		final int end = values.length;
		// Values start after the 8-byte width and height header.
		int off = offset + 8;
		try {
			for (; i < end; ++i) {
				ByteReader.write32bit(values[i], buf, off);
				off += 4;
			}
		} catch (RenderException m) {
			throw rethrow(m);
		}
		return 8 + 4 * end;
	}

	private static RenderException rethrow(RenderException m) {return m;}
}
