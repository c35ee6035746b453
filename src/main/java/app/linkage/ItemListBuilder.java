/*
 * Collects object values in insertion order through chained add calls, then build appends all of
 * them to the rules of a new RuleSet.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

public class ItemListBuilder {
	private final List<ObjectValue<?>> items;

	public RuleSet build() {
		RuleSet bin = new RuleSet();
		RuleSet.rulesOf(bin).addAll(items);
		return bin;
	}

	public ItemListBuilder() {
		items = new ArrayList();
	}

	public ItemListBuilder add(ObjectValue<?> next) {
		items.add(next);
		return this;
	}

}
