package app.linkage;

import java.awt.Color;

/** The categories the search and target providers are sorted into; a hidden one has no icon and no entry in the search menu. */
public enum BuildFlag {
    WEAPONS("Weapons", "weapons", Color.WHITE),
    FOOD("Food", "food", Color.WHITE),
    HIDDEN("Hidden", null, Color.GRAY);

    public static final BuildFlag[] VALUES = values();

    private final String title;
    private final String texturePath;
    private final Color color;

    BuildFlag(String title, String texturePath, Color color) {
        this.title = title;
        this.texturePath = texturePath;
        this.color = color;
    }

    public String getTitle() {
        return title;
    }

    /** The name of the category's icon texture, null for a hidden category. */
    public String getTexturePath() {
        return texturePath;
    }

    public String getIcon() {
        return texturePath;
    }

    public Color getColor() {
        return color;
    }
}
