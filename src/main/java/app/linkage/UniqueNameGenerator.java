package app.linkage;

/** Makes names unique by appending a per-instance prefix and a counter. */
class UniqueNameGenerator implements NameMapper {
	private final String prefix;
	private int counter = 0;

	UniqueNameGenerator() {
		// Uses the low 12 bits of the hash, so the prefix holds one to three hex digits.
		this.prefix = "_$$_jvst"
				+ Integer.toHexString(this.hashCode() & 0xfff) + "_";
	}

	@Override
	public String map(String name) {
		// The counter is appended in hex, so names end in 0, 1, ... 9, a, b.
		return name + prefix + Integer.toHexString(counter++);
	}
}
