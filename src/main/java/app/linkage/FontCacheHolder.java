package app.linkage;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Writes numbers with at most the given number of decimals, as the name tags show health. */
public class FontCacheHolder {
    private final DecimalFormat format;

    public FontCacheHolder(int decimals) {
        this.format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        this.format.setMaximumFractionDigits(decimals);
    }

    public String format(double value) {
        return format.format(value);
    }
}
