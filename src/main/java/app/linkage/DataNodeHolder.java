/*
 * Six on/off switches, each created with this holder as its source, under its own name, and
 * starting on.
 */
package app.linkage;

/** The switches for the session values the on-screen elements show. */
public class DataNodeHolder {
    public final BooleanSetting goal = new BooleanSetting(this, "goal", true);
    public final BooleanSetting max = new BooleanSetting(this, "max", true);
    public final BooleanSetting score = new BooleanSetting(this, "score", true);
    public final BooleanSetting title = new BooleanSetting(this, "title", true);
    public final BooleanSetting combo = new BooleanSetting(this, "combo", true);
    public final BooleanSetting hp = new BooleanSetting(this, "hp", true);
}
