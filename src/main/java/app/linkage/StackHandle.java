/*
 * Wraps a stack handle whose operations go through DynamicBridge11 with the context's
 * floatSetterLinker. create builds a new underlying object and wraps it. The instance methods then
 * act on that held handle: push and reset attach and detach entries, while getStack and getTop
 * expose its contents.
 */
package app.linkage;

import java.util.Deque;

/**
 * Stack operations forwarded through floatSetterLinker.
 */
public class StackHandle extends LinkFlags {
    public void clear() {
        DynamicBridge11.callClear(AppContext2.getInstance().floatSetterLinker, handle);
    }

    /**
     * Every StackHandle built here holds whatever object callCreate returns, with no null check.
     */
    public static StackHandle create() {
        Object read = DynamicBridge11.callCreate(AppContext2.getInstance().floatSetterLinker);
        return new StackHandle(read);
    }

    public void setColor(float value, float delay, float interval) {
        DynamicBridge11.callScale(AppContext2.getInstance().floatSetterLinker, handle, value, delay, interval);
    }

    /**
     * The cast checks only that the result is a Deque, not its element type; a result that is not
     * a Deque throws ClassCastException.
     */
    public Deque<?> getStack() {
        return (Deque<?>) DynamicBridge11.callGetDeque(AppContext2.getInstance().floatSetterLinker, handle);
    }

    public void setVec3d(double x, double y, double z) {
        DynamicBridge11.callMove(AppContext2.getInstance().floatSetterLinker, handle, x, y, z);
    }

    public void reset() {
        DynamicBridge11.callDetach(AppContext2.getInstance().floatSetterLinker, handle);
    }

    public StackHandle(Object handle) {
        super(handle);
    }

    /**
     * Forwards the matrix's handle, not the ItemMatrix wrapper itself.
     */
    public void push(ItemMatrix graphicsMatrix) {
        DynamicBridge11.callAttach(AppContext2.getInstance().floatSetterLinker, handle, graphicsMatrix.getHandle());
    }

    public StackTop getTop() {
        return new StackTop(DynamicBridge11.callGet(AppContext2.getInstance().floatSetterLinker, handle));
    }
}
