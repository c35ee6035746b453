/*
 * Collects a name, RuleSet headers and Account2 parts through chained calls and passes all three
 * to a new ListMatcher in build.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

public class RequestBuilder {
	private final List<Account2> parts;
	private String name;
	private final List<RuleSet> headers = new ArrayList<>();

	public RequestBuilder addPart(Account2 set) {
		parts.add(set);
		return this;
	}

	public RequestBuilder setName(String name) {
		this.name = name;
		return this;
	}

	public RequestBuilder addHeader(RuleSet rule) {
		headers.add(rule);
		return this;
	}

	/**
	 * The given builder is built at once, so later changes to it are not seen.
	 */
	public RequestBuilder addHeaderSource(ItemListBuilder builder) {
		headers.add(builder.build());
		return this;
	}

	public ListMatcher build() {
		return new ListMatcher(name, headers, parts);
	}

	public RequestBuilder() {
		parts = new ArrayList<>();
	}
}
