/*
 * During a block visit, picks the entry at a fixed position, records it in the inherited TypeRef
 * state, and adds scaled load and store nodes built from its code to the primary and secondary
 * lists.
 */
package app.linkage;

public class LayerSelector extends TypeRef
{
    int index;
    
    public LayerSelector(final int n) {
        super("");
        this.index = n;
    }
    
    @Override
    public void visitBlock(final ClassModel classModel, final Block2 block2) {
        int n = 0;
        for (final LayerEntry selected : block2.entries) {
            try {
                // Only the entry whose zero-based position equals index is used; with an
                // out-of-range index nothing is recorded and the loop just walks every entry.
                if (this.index == n) {
                    this.selected = selected;
                    this.primaryList.add(this.outline = new ScaledNode(MethodEmitter.loadOpcode(selected.code), selected.scale));
                    this.secondaryList.add(this.fill = new ScaledNode(MethodEmitter.storeOpcode(selected.code), selected.scale));
                    this.spacing = this.selected.code;
                }
            }
            catch (RenderException m) {
                throw passThrough(m);
            }
            ++n;
        }
    }
    
    private static RenderException passThrough(final RenderException m) {
        return m;
    }
}
