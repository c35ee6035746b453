/*
 * Computes a weight from the summary section's visible child heights, returning zero while the
 * section is disabled.
 */
package app.linkage;

class WeightedNode extends Accumulator {
    final AccountPanel graph;

    /**
     * Adds the heights of enabled children that are not ResizablePanel, plus 2. For example,
     * children of height 10 and 20 give 32.
     */
    @Override
    public double sum() {
        if (AccountPanel.summarySectionOf(graph).isEnabled()) {
            double localResult = 0.0;

            for (var element : AccountPanel.summarySectionOf(graph).getChildren()) {
                if (!(element instanceof ResizablePanel) && element.isEnabled()) {
                    localResult +=  element.getHeight();
                }
            }

            localResult += 2.0;
            return localResult;
        } else {
            return 0.0;
        }
    }

    WeightedNode(AccountPanel graph, double weight) {
        super(weight);
        this.graph = graph;
    }

    private static RenderException unwrapLayout(RenderException exception) {
        return exception;
    }
}
