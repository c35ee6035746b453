package app.linkage;

/** Case numbers for switches over enum constants: a constant's ordinal gives its case. */
final class SwitchMaps {
    static final int[] anchorKind = new int[AnchorKind.values().length];

    static {
        anchorKind[AnchorKind.MINIMUM.ordinal()] = 1;
        anchorKind[AnchorKind.MAXIMUM.ordinal()] = 2;
    }

    private SwitchMaps() {
    }
}
