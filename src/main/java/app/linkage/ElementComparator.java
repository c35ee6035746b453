/*
 * Orders score accessors by the depths of their values' child wrappers. For every child of the
 * first value and every child of the second with the same format, it adds the sign of their
 * minimum-depth comparison, so the sum decides the order.
 */
package app.linkage;

import java.util.Comparator;
import java.util.List;

class ElementComparator implements Comparator<ScoreAccessor>
{
    final Board board;
    
    ElementComparator(final Board board) {
        this.board = board;
    }
    
    @Override
    public int compare(final ScoreAccessor scoreAccessor, final ScoreAccessor scoreAccessor2) {
        final ValueHandle valueHandle = scoreAccessor.getValue();
        final ValueHandle valueHandle2 = scoreAccessor2.getValue();
        // Each value's children come from a NodeList built for that value's type. The raw lists
        // are cast to GlDepthHolder only inside the loops.
        final List loadChildWrappers = new NodeList(valueHandle.getType()).loadChildWrappers(valueHandle);
        final List loadChildWrappers2 = new NodeList(valueHandle2.getType()).loadChildWrappers(valueHandle2);
        int result = 0;
        for (final GlDepthHolder glDepthHolder : (List<GlDepthHolder>) loadChildWrappers) {
            final int format = glDepthHolder.getFormat();
            for (final GlDepthHolder glDepthHolder2 : (List<GlDepthHolder>) loadChildWrappers2) {
                if (format == glDepthHolder2.getFormat()) {
                    // Each matching pair adds -1, 0 or 1. Example: the first value's children have
                    // formats 1 and 2 with depths 3 and 9, and the second's one child has format 1
                    // with depth 5. compare(3,5) gives -1, so the result is -1. When no formats
                    // are shared the result is 0, and repeated formats count once per matching
                    // pair.
                    result += Integer.compare(glDepthHolder.getMinDepth(), glDepthHolder2.getMinDepth());
                }
            }
        }
        return result;
    }
}
