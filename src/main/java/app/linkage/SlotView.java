/*
 * Subclass of TypeMapping whose setup hook maps LinkedAccessor to LinkageBootstrap2; it also holds
 * a static int array that is read and replaced through a static getter and setter.
 */
package app.linkage;

public class SlotView extends TypeMapping{
    private static int[] slotIndexes;

    static{
        slotIndexes = null;
        if(getSlotIndexes() != null){setSlotIndexes(new int[1]);}
    }

    public static void setSlotIndexes(int[] indexes){
        slotIndexes = indexes;
    }

    public SlotView(int n){
        super(n);
    }

    public static int[] getSlotIndexes(){
        return slotIndexes;
    }

    @Override
    protected void setup(){
        map(LinkedAccessor.class, LinkageBootstrap2.class);
    }
}
