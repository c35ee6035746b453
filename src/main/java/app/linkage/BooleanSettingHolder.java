package app.linkage;

/** A friend row's view while the friend is online; it holds the setting that its switch shows, none until one is given. */
public class BooleanSettingHolder extends ShadowPainter {
    private BooleanSetting target;

    public BooleanSettingHolder(PingTarget user) {
        super(99.0, 24.0);
        setOpaque(false);
    }

    static BooleanSetting getTarget(BooleanSettingHolder holder) {
        return holder.target;
    }
}
