/*
 * A CaptionWidget handler that accepts every widget and remembers the last one seen; filtering
 * that same widget returns a list built from its getPanelTop.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.Arrays;

class SingleMatchFilter extends HandlerBase<CaptionWidget>
{
	CaptionWidget target = null;
	final ToolStep context;

	SingleMatchFilter(ToolStep context, Class cls)
	{
		super(cls);
		this.context = context;
	}

	@Override
	public boolean matches(CaptionWidget t){
		// Records each widget it is asked about, so target is the most recent one.
		this.target = t;
		return true;
	}
	@Override
	public ArrayList<Component2> filter(Component2 t){
		if(getHandledClass().isInstance(t)){
			ArrayList<Component2> list= super.filter(t);
			// Applies only when the base filter gave a list and t equals the remembered widget; in
			// every other case the base result is returned unchanged.
			if(list!=null && target!=null && target.equals(t) )
				list= new ArrayList<>(Arrays.asList(target.getPanelTop()));
			return list;
		}
		return null;
	}
}
