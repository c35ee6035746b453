/*
 * Filter that accepts every HudPanel and remembers the last one seen; for a model of the filter's
 * type, filter returns just that panel's bottom meter when the panel equals the model, and
 * otherwise the superclass result.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.Arrays;

class CandidateMatcher extends Filter<HudPanel>
{
  HudPanel candidate = null;
  final ToolStep owner;

  CandidateMatcher( ToolStep handle, Class query )
  {
    super( query );
    this.owner = handle;
  }

  @Override
  public boolean matches( HudPanel slot )
  {
    // Every call overwrites the candidate, so filter compares against the most recent panel
    // offered.
    candidate = slot;
    return true;
  }

  @Override
  public ArrayList<Component2> filter( Component2 model )
  {
    if( getType().isInstance( model ) )
    {
      ArrayList<Component2> results = super.filter( model );
      try
      {
        // A null result or no recorded panel passes the superclass result through unchanged.
        if( results == null || candidate == null ) return results;
        if( candidate.equals( model ) )
          return new ArrayList<Component2>( Arrays.asList(candidate.getBottomMeter()) );
        return results;
      }
      catch( RenderException e )
      {
        throw unwrap(e);
      }
    }
    return null;
  }

  private static RenderException unwrap(RenderException e) {
    return e;
  }
}
