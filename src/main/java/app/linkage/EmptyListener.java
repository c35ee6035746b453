package app.linkage;

public class EmptyListener implements Effect
{
    private static Component2[] slots;
    
    static {
        if (getSlots() != null) {
            setSlots(new Component2[5]);
        }
    }
    
    @Override
    public boolean isEnabled() {
        return true;
    }
    
    @Override
    public void onPair(final Event2 event2, final Event2 event3) {
    }
    
    @Override
    public void onLoad(final AbstractStateManager abstractStateManager, final Bounds3 bounds3, final Canvas2 canvas2) throws BaseException {
    }
    
    public static Component2[] getSlots() {
        return EmptyListener.slots;
    }
    
    @Override
    public void onIndex(final AbstractStateManager abstractStateManager, final Bounds3 bounds3, final int n) throws BaseException {
    }
    
    @Override
    public void onEvent(final AbstractStateManager abstractStateManager, final Bounds3 bounds3, final Canvas2 canvas2) throws BaseException {
    }
    
    public static void setSlots(final Component2[] slots) {
        EmptyListener.slots = slots;
    }
}
