package app.linkage;

import java.util.Deque;

/**
 * Stack operations forwarded through floatSetterLinker. reset and push both call attach: reset
 * passes only the handle, push also passes a matrix handle.
 */
public class StackHandle extends LinkFlags {
    public void clear() {
        DynamicBridge11.clearTarget(AppContext2.getInstance().floatSetterLinker, handle);
    }

    /**
     * Wraps whatever read returns as a new StackHandle.
     */
    public static StackHandle create() {
        Object read = DynamicBridge11.read(AppContext2.getInstance().floatSetterLinker);
        return new StackHandle(read);
    }

    public void setColor(float value, float delay, float interval) {
        DynamicBridge11.scale(AppContext2.getInstance().floatSetterLinker, handle, value, delay, interval);
    }

    /**
     * The result is cast to Deque. Any other type throws ClassCastException here.
     */
    public Deque<?> getStack() {
        return (Deque<?>) DynamicBridge11.detach(AppContext2.getInstance().floatSetterLinker, handle);
    }

    public void setVec3d(double x, double y, double z) {
        DynamicBridge11.move(AppContext2.getInstance().floatSetterLinker, handle, x, y, z);
    }

    public void reset() {
        DynamicBridge11.attach(AppContext2.getInstance().floatSetterLinker, handle);
    }

    public StackHandle(Object handle) {
        super(handle);
    }

    public void push(ItemMatrix graphicsMatrix) {
        DynamicBridge11.attach(AppContext2.getInstance().floatSetterLinker, handle, graphicsMatrix.getHandle());
    }

    public StackTop getTop() {
        return new StackTop(DynamicBridge11.enqueue(AppContext2.getInstance().floatSetterLinker, handle));
    }
}
