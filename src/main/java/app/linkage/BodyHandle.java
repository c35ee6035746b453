/*
 * Wraps an opaque world handle and passes most reads, writes and queries to the shared teamData
 * accessor from AppContext2, either directly or through ReflectiveBinder2 helpers. Returned
 * objects are wrapped in the matching handle class. Several methods branch on
 * Config3.getCachedValue(), and each uses its own test: exactly 13, above 13, 35 or more, or above
 * 35. Each range gets a different call shape or post-processing step. Apart from the inherited
 * handle, the only state is a static Component2 array, shared by all instances through getPool and
 * setPool.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class BodyHandle extends LinkFlags {
    public float getScale() {
        return AppContext2.getInstance().teamData.readFloatA(handle);
    }

    public void setScale(float value) {
        AppContext2.getInstance().teamData.setFloatC(handle, value);
    }

    public int getIndexAt(int x, int y, int z) {
        return ReflectiveBinder2.forwardInt3(AppContext2.getInstance().teamData, handle, x, y, z);
    }

    public boolean containsAt(int x, int y, int z) {
        return ReflectiveBinder2.forwardCheckFour(AppContext2.getInstance().teamData, handle, x, y, z);
    }

    /**
     * The returned LabelHandle branches on the same cached value when its label is read.
     */
    public LabelHandle getEntry(BlockPos entity) {

        return new LabelHandle(AppContext2.getInstance().teamData.invokeFlagObject(handle, entity.getHandle()));
    }

    public boolean isEmpty() {
        return ReflectiveBinder2.forwardFlagged(AppContext2.getInstance().teamData, handle);
    }

    public void setTime(long value) {
        AppContext2.getInstance().teamData.setLong(handle, value);
    }

    public TileLoader lookup(BlockPos entity) {
        return new TileLoader(AppContext2.getInstance().teamData.invokeObjectPair(handle, entity.getHandle()));
    }

    /**
     * At 35 and above, the call yields a Stream. Each element is wrapped in a Renderer, and its
     * delegate's handle is rewrapped as a BoundingBox. Below 35, the raw List from teamData is
     * returned with its elements unwrapped, so the element type differs between the two ranges.
     */
    public List getItems(Entity2 filter, BoundingBox consumer) {
        if(Config3.getCachedValue() >= 35){
            List list = new ArrayList();

            Object handleStream = AppContext2.getInstance().teamData.invokeObject3(handle, filter.getHandle(), consumer.getHandle());
            // The cast throws ClassCastException if the call yields anything other than a Stream,
            // and toArray consumes the stream, so it can be read only once.
            Stream stream = (Stream) handleStream;
            for(Object o : stream.toArray()){
                Renderer ofInstance = new Renderer(o);
                list.add(new BoundingBox(ofInstance.getDelegate().getHandle()));
            }

            return list;
        }else {
            Object handle2 = AppContext2.getInstance().teamData.invokeObject3(handle, filter.getHandle(), consumer.getHandle());

            return (List) handle2;
        }
    }

    public Entity2 getAt(int slot) {
        return new Entity2(ReflectiveBinder2.forwardObjectInt(AppContext2.getInstance().teamData, handle, slot));
    }

    public float getRatio() {
        return AppContext2.getInstance().teamData.readFloatF(handle);
    }

    /**
     * Static, so one array is shared by every BodyHandle; it stays null until setPool assigns one.
     */
    private static Component2[] slots;

    /**
     * At 35 and above, this returns null without calling teamData, so callers must check for null
     * before using the wrapper.
     */
    public NativeWrapper getBuffer() {
        if (Config3.getCachedValue() >= 35) {
            return null;
        }

        return new NativeWrapper(AppContext2.getInstance().teamData.getObject(handle));
    }

    public MapLookup getRegion(BlockPos pos) {
        return new MapLookup(AppContext2.getInstance().teamData.invokeObject2c(handle, pos.getHandle()));
    }

    public void setDelay(long value) {
        AppContext2.getInstance().teamData.setLongB(handle, value);
    }

    static {
        if(BodyHandle.getPool() != null){
            BodyHandle.setPool(new Component2[1]);
        }

    }
    public BodyHandle(Object handle) {
        super(handle);
    }

    /** The game's own world object. */
    public Object unwrap() {
        return handle;
    }

    /** The block's data value at the position. */
    public int getData(int x, int y, int z) {
        // Throws IllegalStateException unconditionally, so no value is ever returned.
        throw new IllegalStateException("no game is running");
    }

    /**
     * With a cached value of exactly 13, the three ints go straight to teamData and the result is
     * wrapped as a RemoteHandle. Otherwise, for example createSample(1, 2, 3) at 20, they are
     * packed into BlockPos.of(1, 2, 3), looked up as in getRegion, and the RemoteHandle comes from
     * MapLookup.getMap.
     */
    public RemoteHandle createSample(int x, int y, int z) {
        if (Config3.getCachedValue() == 13){
            Object handleRemote = AppContext2.getInstance().teamData.invokeObject4(handle, x, y, z);
            return new RemoteHandle(handleRemote);

        }else {
            BlockPos blockPos = BlockPos.of(x, y, z);

            Object mapingHandle = AppContext2.getInstance().teamData.invokeObject2c(handle, blockPos.getHandle());
            return new MapLookup(mapingHandle).getMap();
        }
    }

    /**
     * At 35 and above, this returns a fresh ArrayList copied from teamData's iterable. Below 35,
     * it returns teamData's list object directly.
     */
    public List getChildren() {
        if (Config3.getCachedValue() >= 35) {

            return collectItems();
        }

        return AppContext2.getInstance().teamData.listGetterOf(handle);
    }

    public void setOffset(float v) {
        AppContext2.getInstance().teamData.setFloatD(handle, v);
    }

    /**
     * Copies every element in iteration order with no filtering, unlike filterInstances.
     */
    private List collectItems() {
        Iterable things = AppContext2.getInstance().teamData.iterableOf(handle);

        List list = new ArrayList();
        for (Object o : things){
            list.add(o);
        }
        return list;
    }

    public TileLoader getSlotAt(int a, int b) {
        return new TileLoader(ReflectiveBinder2.forwardObjectInt2(AppContext2.getInstance().teamData, handle, a, b));
    }

    public List getNodes() {
        return AppContext2.getInstance().teamData.listGetterB(handle);
    }

    /**
     * At 35 and above, the flags are folded into a RecordFactory. growTop picks variantA,
     * otherwise marginRight picks variantB, otherwise variantC, so growTop wins when both are
     * true. growRight picks Ray.ofLeft over ofCenter. For example, (false, false, true) gives
     * variantB and ofCenter. The render argument is used only in this branch. Below 35, the three
     * booleans are passed raw and render is ignored.
     */
    public Node2 createBinding(Vec32 min, Vec32 max, boolean growRight, boolean growTop, boolean marginRight, Entity2 render) {
        if(Config3.getCachedValue() >= 35) {
            SizeRef newValue;
            if (growTop){
                newValue = SizeRef.variantA();
            }else if (marginRight){
                newValue = SizeRef.variantB();
            }else {
                newValue = SizeRef.variantC();
            }
            Ray value;
            if (growRight){
                value = Ray.ofLeft();
            }else {
                value = Ray.ofCenter();
            }
            RecordFactory record = RecordFactory.create(min, max, newValue, value, render);

            Object wrapper = AppContext2.getInstance().teamData.invokeObject2(handle, record.getHandle());

            return new Node2(wrapper);
        }else {
            Object node = AppContext2.getInstance().teamData.invokeWithFlags(handle, min.getHandle(), max.getHandle(), growRight, growTop, marginRight);

            return new Node2(node);
        }
    }

    /**
     * At 35 and above, resetBounds runs on the entity before its handle is stored, so the stored
     * entity has already been reset.
     */
    public void store(Entity2 entity2) {
        if (Config3.getCachedValue() >= 35){
            entity2.resetBounds();
        }
        ReflectiveBinder2.forwardSetObjectD(AppContext2.getInstance().teamData, handle, entity2.getHandle());

    }

    public void setWeight(float value) {
        AppContext2.getInstance().teamData.setFloatA(handle, value);
    }

    /**
     * Returns the shared array, which is null until setPool is called.
     */
    public static Component2[] getPool() {
        return slots;
    }

    /**
     * At exactly 13, the int casts truncate toward zero, so -1.7 becomes -1. Other values keep the
     * doubles and build the position with BlockPos.packOf.
     */
    public RemoteHandle createSampleAt(double v, double y, double z) {
        if (Config3.getCachedValue() == 13) {
            Object sample = AppContext2.getInstance().teamData.invokeObject4(handle, (int) v, (int) y, (int) z);
            return new RemoteHandle(sample);
        } else {
            BlockPos entity = BlockPos.packOf(v, y, z);

            Object mapping = AppContext2.getInstance().teamData.invokeObject2c(handle, entity.getHandle());

            return new MapLookup(mapping).getMap();
        }
    }

    public float getAmount() {
        return AppContext2.getInstance().teamData.readFloatG(handle);
    }

    public boolean isInside(BlockPos pos) {
        return AppContext2.getInstance().teamData.checkPair(handle, pos.getHandle());
    }

    /**
     * Above 13, (a, b) is taken as x and z with y fixed at 0, and lookup is reused. At 13 and
     * below, including values under 13, the two ints go directly to teamData.
     */
    public TileLoader getSlotOf(int a, int b) {
        if (Config3.getCachedValue() > 13){
            BlockPos sourcePos = BlockPos.of(a, 0, b);

            return lookup(sourcePos);
        }else {
            Object slot = AppContext2.getInstance().teamData.objectInvoke2(handle, a, b);

            return new TileLoader(slot);
        }

    }

    /**
     * At exactly 13, the six ints are passed separately. Any other value packs them into start and
     * end BlockPos objects and passes those wrappers as given to forwardCheckThree.
     */
    public boolean checkBounds(int xStart, int yStart, int zStart, int xEnd, int yEnd, int zEnd) {
        if (Config3.getCachedValue() == 13){
            return ReflectiveBinder2.forwardCheckSix(AppContext2.getInstance().teamData, handle, xStart, yStart, zStart, xEnd, yEnd, zEnd);
        }

        BlockPos start = BlockPos.of(xStart, yStart, zStart);
        BlockPos end = BlockPos.of(xEnd, yEnd, zEnd);
        return ReflectiveBinder2.forwardCheckThree(AppContext2.getInstance().teamData, handle, start, end);
    }

    /**
     * At 35 and above, only the elements that are instances of Constants.expectedClass are kept,
     * in iteration order. Below 35, teamData's own list is returned.
     */
    public List getEntries() {
        if(Config3.getCachedValue() >= 35){
            return filterInstances();
        }

        return AppContext2.getInstance().teamData.listGetterE(handle);
    }

    public void apply(int x1, int y1, int z1, int x2, int y2, int z2) {

        ReflectiveBinder2.forwardVoid6(AppContext2.getInstance().teamData, handle, x1, y1, z1, x2, y2, z2);
    }

    public MappingHandle getMapping() {
        return new MappingHandle(AppContext2.getInstance().teamData.getObjectJ(handle));
    }

    /**
     * Returns null only when the cached value is above 35, so at exactly 35 a ValueSetter2 is
     * still built.
     */
    public ValueSetter2 getSource() {
        if(Config3.getCachedValue() > 35){
            return null;
        }
        return new ValueSetter2(ReflectiveBinder2.forwardObjectD(AppContext2.getInstance().teamData, handle));
    }

    /**
     * The list comes back empty if the iterable has no elements that are instances of
     * Constants.expectedClass.
     */
    private List filterInstances() {
        Iterable iterable = AppContext2.getInstance().teamData.iterableOf(handle);

        List list = new ArrayList();
        for (Object item : iterable) {
            if(Constants.expectedClass.isInstance(item)){
                list.add(item);
            }
        }
        return list;
    }

    /**
     * At 35 and above, the four-argument call is used with null as its last argument. Below 35,
     * the three-argument call is used.
     */
    public List queryItems(Entity2 entity2, BoundingBox box) {

        if(Config3.getCachedValue() >= 35){
            return AppContext2.getInstance().teamData.listInvoke4(handle, entity2.getHandle(), box.getHandle(), null);
        }else {
            return AppContext2.getInstance().teamData.listInvoke3(handle, entity2.getHandle(), box.getHandle());
        }

    }

    /**
     * Replaces the array shared by all instances, and a null argument is stored as is.
     */
    public static void setPool(Component2[] pool) {
        BodyHandle.slots = pool;
    }

    public float getAlpha() {
        return AppContext2.getInstance().teamData.readFloatH(handle);
    }

    public void setAlpha(float value) {
        AppContext2.getInstance().teamData.setFloatB(handle, value);
    }
}
