/*
 * Base class for type-checked component filters. filter returns a one-element list holding the
 * component when it is an instance of the filter's class and matches accepts it, and null
 * otherwise. A static flag shared by all filters is read through isEnabled and isDisabled.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class Filter<T extends Component2>
{

  private final Class<T> type;
  private static boolean enabled;

  static
  {
    if (isEnabled())
      setEnabled(true);
  }

  public Filter(Class<T> class1)
  {
    type = class1;
  }

  public static void setEnabled(boolean flag)
  {
    enabled = flag;
  }

@SuppressWarnings("unchecked")
public ArrayList<Component2> filter(Component2 component)
  {
    if(!getType().isInstance(component))
      return null;
    if(!matches((T)component))
      return null;
    else
      return new ArrayList<>(Arrays.asList(component));
  }

  public Class<T> getType()
  {
    return type;
  }

  public static boolean isEnabled() {
	return enabled;
}

  public abstract boolean matches(T component);
  
  public static boolean isDisabled() {  
	    return !isEnabled(); 
	  }

}
