/*
 * Implements Effect as a no-op: it reports itself finished at once, and its target, setup, advance
 * and render methods do nothing. It also holds a static Component2 array that is read and replaced
 * through a static getter and setter.
 */
package app.linkage;

public class EmptyListener implements Effect
{
    private static Component2[] slots;
    
    static {
        if (getSlots() != null) {
            setSlots(new Component2[5]);
        }
    }
    
    /**
     * Returns true unconditionally, so anything that polls this effect for completion treats it as
     * done at once.
     */
    @Override
    public boolean isFinished() {
        return true;
    }
    
    @Override
    public void setTarget(final Event2 event2, final Event2 event3) {
    }
    
    @Override
    public void setup(final AbstractStateManager abstractStateManager, final Bounds3 bounds3, final Canvas2 canvas2) throws BaseException {
    }
    
    public static Component2[] getSlots() {
        return EmptyListener.slots;
    }
    
    @Override
    public void advance(final AbstractStateManager abstractStateManager, final Bounds3 bounds3, final int n) throws BaseException {
    }
    
    @Override
    public void render(final AbstractStateManager abstractStateManager, final Bounds3 bounds3, final Canvas2 canvas2) throws BaseException {
    }
    
    public static void setSlots(final Component2[] slots) {
        EmptyListener.slots = slots;
    }
}
