/*
 * Link bound to Constants.DEFAULT_HOST, adding nothing beyond BaseLink's constructor.
 */
package app.linkage;

public class DefaultHost extends BaseLink {

	public DefaultHost() {
		super(Constants.DEFAULT_HOST);

	}
}
