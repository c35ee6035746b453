package app.linkage;

public class LabelHandle extends LinkFlags {
    /**
     * At 35 and above the name comes from a DisplayNode built from the transformed handle. Below
     * that it is read as text.
     */
    public String getLabel() {
        if(Config3.getCachedValue() >=35){
            Object method = DynamicBridge10.applyTransform(AppContext2.getInstance().callLinker, handle);
            return new DisplayNode(method).getDisplayName();
        }else {
            return AppContext2.getInstance().callLinker.toText(handle);
        }
    }

    public LabelHandle(Object handle) {
        super(handle);
    }
}
