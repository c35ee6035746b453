/*
 * Raw ArrayList-backed list of Entry items, plus a static mode shared by every instance. The
 * static initializer turns a mode of 0 into 26. Because of that, getSpecialFlag returns 0x46 only
 * after a later setMode(0), and otherwise returns 0.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.Collection;

public class EntryList {
	private ArrayList items = new ArrayList();

	private static int mode;

	public void add(Entry content) {
		items.add(content);
	}

	public boolean contains(Entry object) {
		return items.contains(object);
	}

	public int size() {
		return items.size();
	}

	public Entry get(int index) {
		return ((Entry) items.get(index));
	}

	public void copyInto(Collection c) {
		c.addAll(items);
	}

	public static int getSpecialFlag() {
		final int value = getMode();
		try {
			if (value == 0) {
				return 0x46;
			}
		} catch (RenderException m) {
			throw rethrow(m);
		}
		return 0;
	}

	private static RenderException rethrow(RenderException m) {return m;}

	public static void setMode(int newMode) {
		mode = newMode;
	}

	public static int getMode() {
		return mode;
	}

	static {
		// Runs once when the class loads; mode starts as the default 0, so it becomes 26 here.
		if (getMode() == 0) {
			setMode(26);
		}
	}
}
