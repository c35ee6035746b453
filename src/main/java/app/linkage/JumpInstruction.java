/*
 * Rewrites a conditional branch into the negated condition followed by a goto_w that carries a
 * 32-bit offset. getSize reports 5 extra bytes in state 2 and none otherwise.
 */
package app.linkage;

class JumpInstruction extends Jump {
	@Override
	int getSize() {
		try {
			return state == 2 ? 5 : 0;
		} catch (RenderException m) {
			throw rethrow(m);
		}
	}

	private static RenderException rethrow(RenderException m) {return m;}

	JumpInstruction(int offset, int targetOffset) {
		super(offset, targetOffset);
	}

	@Override
	void emit(int basePc, byte[] modificationsBuffer,
			int modificationOffset, byte[] code) {
		// Reads the original branch opcode at basePc so it can be negated.
		int cmp1 = negateOpcode(modificationsBuffer[basePc] & 0xFF);

		/* if_<negated cond> */
		code[modificationOffset] = (byte) cmp1;

		/* branch over the following goto_w */
		code[modificationOffset + 1] = 0;
		// Offset 8 skips the 3-byte negated branch and the 5-byte goto_w, landing just after them.
		code[modificationOffset + 2] = 8;

		/* goto_w */
		code[modificationOffset + 3] = -56;
		// goto_w sits 3 bytes after the rewritten branch, so the offset is shortened by 3. A
		// distance of 40000 becomes 39997.
		ByteReader.write32bit(distance - 3, code, modificationOffset + 4);
	}

	/**
	 * Example: ifeq 153 gives 154 (ifne); iflt 155 gives 156 (ifge); ifge 156 gives 155.
	 */
	int negateOpcode(int code) {
		try {
			// ifnull <-> ifnonnull
			if (code == 198)
				return 199;

			if (code == 199)
				return 198;

			// other conditional branches come in pairs starting at ifeq (153)
			if (((code - 153) & 1) == 0)
				return code + 1;
			else
				return code - 1;
		} catch (RenderException m) {
			throw rethrow(m);
		}
	}
}
