package app.linkage;

/**
 * Finds where a label's title is cut so that the kept part and the suffix fit the label's width.
 * The label holds the suffix as its name, the width as its size and the font scale as its position.
 */
public interface CaretLocator {
    /**
     * title.length() - 1 when the whole title fits; otherwise how many leading characters fit
     * before the suffix, or -1 when not even the suffix fits.
     */
    CaretLocator DEFAULT = state -> {
        TextRenderer renderer = AppController.current.getMonitor().getFont(state.getPosition(), state.isBold());
        String title = state.getTitle();
        if (renderer.getCachedStringWidth(title) <= state.getSize()) {
            return title.length() - 1;
        }
        for (int kept = title.length() - 1; kept >= 0; kept--) {
            if (renderer.getCachedStringWidth(title.substring(0, kept) + state.getName()) <= state.getSize()) {
                return kept;
            }
        }
        return -1;
    };

    int locate(DynamicAccessor11 state);
}
