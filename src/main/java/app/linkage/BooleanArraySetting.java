/*
 * Bundles seven boolean settings as the children of one setting whose value is a Boolean array.
 * getCurrent and setValues both walk getChildren by index, so array slot i pairs with the i-th
 * child in the order addChildren registered them. Most accessors at the end only return other
 * accessors under other names.
 */
package app.linkage;

import java.util.List;

/**
 * A setting made of seven switches: three main ones (active, mode, hidden), a side one and three
 * extra ones (extra, partner, last). Its value is the switches' values in that order.
 */
public class BooleanArraySetting extends ConfigItem<Boolean[], BooleanArraySetting> {
    private final BooleanSetting active;
    private final BooleanSetting mode;
    private final BooleanSetting hidden;
    private final BooleanSetting side;
    private final BooleanSetting extra;
    private final BooleanSetting partner;
    private final BooleanSetting last;

    public BooleanArraySetting(Object source, String name, BooleanSetting active, BooleanSetting mode, BooleanSetting hidden,
            BooleanSetting side, BooleanSetting extra, BooleanSetting partner, BooleanSetting last) {
        // The default passed here is null. The real default is set at the end of the constructor,
        // once the children exist.
        super(source, name, null);
        this.active = active;
        this.mode = mode;
        this.hidden = hidden;
        this.side = side;
        this.extra = extra;
        this.partner = partner;
        this.last = last;
        // This order fixes the array layout: slot 0 is active and slot 6 is last.
        addChildren(active, mode, hidden, side, extra, partner, last);
        // This must come after addChildren, because getCurrent reads the child list. It records
        // the children's values at construction time as this setting's default.
        setDefaults(getCurrent());
    }

    @Override
    public BooleanArraySetting asSelf() {
        return this;
    }

    @Override
    public Boolean[] getCurrent() {
        List<ConfigItem<?, ?>> children = getChildren();
        // The array size comes from the child count, not from a fixed seven.
        Boolean[] values = new Boolean[children.size()];
        for (int i = 0; i < values.length; i++) {
            // Each child is cast to BooleanSetting, so a child of any other type throws
            // ClassCastException.
            values[i] = ((BooleanSetting) children.get(i)).getCurrent();
        }
        return values;
    }

    @Override
    public void setValues(Boolean[] values) {
        List<ConfigItem<?, ?>> children = getChildren();
        // The loop stops at the shorter length. A three-element array updates only the first three
        // children and leaves the rest as they were; entries beyond the child count are ignored.
        for (int i = 0; i < values.length && i < children.size(); i++) {
            ((BooleanSetting) children.get(i)).setValue(values[i]);
        }
    }

    public BooleanSetting getActiveChild() { return active; }
    public BooleanSetting getModeChild() { return mode; }
    public BooleanSetting getHiddenChild() { return hidden; }
    public BooleanSetting getSideChild() { return side; }
    public BooleanSetting getExtraChild() { return extra; }
    public BooleanSetting getPartnerChild() { return partner; }
    public BooleanSetting getLastChild() { return last; }
    /**
     * Option is another name for the last switch.
     */
    public BooleanSetting getOptionChild() { return getLastChild(); }

    /**
     * Primary names the three main switches. Extra and Progress both name the same three extra
     * switches.
     */
    public BooleanSetting getPrimaryFirst() { return getActiveChild(); }
    public BooleanSetting getPrimarySecond() { return getModeChild(); }
    public BooleanSetting getPrimaryThird() { return getHiddenChild(); }
    public BooleanSetting getExtraFirst() { return getExtraChild(); }
    public BooleanSetting getExtraSecond() { return getPartnerChild(); }
    public BooleanSetting getExtraThird() { return getLastChild(); }
    public BooleanSetting getFirstProgress() { return getExtraFirst(); }
    public BooleanSetting getSecondProgress() { return getExtraSecond(); }
    public BooleanSetting getThirdProgress() { return getExtraThird(); }
}
