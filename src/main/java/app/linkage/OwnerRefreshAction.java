package app.linkage;

/**
 * Toggles the owner's active state and refreshes its opacity slider.
 */

class OwnerRefreshAction implements Task2
{
    final ColorAdjustPanel owner;
    
    OwnerRefreshAction (final ColorAdjustPanel owner)
    {
	this.owner = owner;
    }
    
    @Override public void run()
    {
	// Each call flips the flag rather than clearing it. The slider is refreshed afterwards so it
	// shows the new state.
	ColorAdjustPanel.setActive (owner, !ColorAdjustPanel.isActive (owner));
	owner.opacitySlider().refresh();
    }
}
