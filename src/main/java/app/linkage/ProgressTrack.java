/*
 * Draws a thin progress bar and a done/total label for a JsonFieldReport. getTotal counts the
 * report's sorted entries, filtered by the changedOnly flag fixed at construction; getDone counts
 * those entries whose every tracker is synced; paint draws both bars and the text. The report can
 * be swapped or set to null, and a null report gives zero counts and paints only the base
 * component.
 */
package app.linkage;

import java.util.List;

/** A bar under a profile's rows: how many of the listed modules are set as the profile holds them. */
public class ProgressTrack extends Component2 {
    private final boolean changedOnly;
    private JsonFieldReport report;

    public ProgressTrack(JsonFieldReport report, double width, boolean changedOnly) {
        this.report = report;
        this.changedOnly = changedOnly;
        setWidth(width);
        setHeight(12.0);
    }

    public void setReport(JsonFieldReport report) {
        this.report = report;
    }

    public void setSource(JsonFieldReport report) {
        setReport(report);
    }

    public int getTotal() {
        return report == null ? 0 : report.getSortedEntries(changedOnly).size();
    }

    /** The listed modules whose settings all still hold the profile's values. */
    public int getDone() {
        if (report == null) {
            return 0;
        }
        int done = 0;
        for (JsonOverrideSet set : report.getSortedEntries(changedOnly)) {
            List<ValueTracker<?, ?>> items = set.getItems();
            if (items.stream().allMatch(ValueTracker::isSynced)) {
                done++;
            }
        }
        return done;
    }

    public double getProgress() {
        int total = getTotal();
        // With no entries the progress is 0 rather than a division by zero; with 3 of 4 modules
        // synced it is 0.75.
        return total == 0 ? 0.0 : (double) getDone() / total;
    }

    @Override
    public void paint() {
        super.paint();
        if (report == null) {
            return;
        }
        // The bar sits 3 units above the bottom edge and is 2 high; the accent bar's width scales
        // with the progress.
        double barY = getY() + getHeight() - 3.0;
        RenderUtils.drawFilledRectFloat(getX(), barY, getWidth(), 2.0, Palette.SURFACE_ALT);
        RenderUtils.drawFilledRectFloat(getX(), barY, getWidth() * getProgress(), 2.0, Palette.ACCENT);
        getRenderer(0.7).drawString(getDone() + "/" + getTotal(), getX(), getY(), Palette.MUTED_TEXT);
    }
}
