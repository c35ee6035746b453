/*
 * A zero-size button with a no-op submit, built with base size 100 by 22.5. All instances share
 * one static level. getCode returns 105 only while the level is 0, and otherwise 0.
 */
package app.linkage;

public class LevelPanel extends ActionButton
{
    private static int level;
    
    private static RenderException passThrough(final RenderException ex) {
        return ex;
    }

    @Override
    public double getSpacing() {
        return 0.0;
    }
    
    @Override
    public double getWidth() {
        return 0.0;
    }
    
    @Override
    public void submit() {
    }
    
    @Override
    public void refresh() {
        super.refresh();
    }
    
    @Override
    public double getHeight() {
        return 0.0;
    }
    
    public static int getCode() {
        final int level = getLevel();
        if (level == 0) {
            return 105;
        }
        return 0;
    }
    
    public static void setLevel(final int level) {
        LevelPanel.level = level;
    }
    
    public static int getLevel() {
        return LevelPanel.level;
    }
    
    public LevelPanel(final String name) {
        super(name);
        this.setBaseWidth(100.0);
        this.setBaseHeight(22.5);
    }
    
    static {
        // The level starts at 0, so getCode returns 105 here and class initialization sets the
        // level to 18.
        if (getCode() != 0) {
            setLevel(18);
        }
    }
}
