/*
 * A Component2 handler that matches every component except a CaptionWidget.
 */
package app.linkage;

class TypeExcludeFilter extends HandlerBase<Component2>
{
	final ToolStep context;

	@Override
	public boolean matches(Component2 component)
	{
		return !(component instanceof CaptionWidget);
	}
	TypeExcludeFilter(ToolStep context, Class cls)
	{
		super(cls);
		this.context = context;
    }
}
