/*
 * Keeps a colour alongside four bounded values: hue in 0..360, and saturation, brightness and
 * alpha in 0..255. setColor fills the four from a colour, and pushValues rebuilds the colour from
 * them. toJson and fromJson store the colour as one ARGB integer plus the linked flag. While
 * linked, toDisplayColor replaces the hue with one driven by the clock and keeps the saturation,
 * brightness and alpha.
 */
package app.linkage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;

/**
 * A colour setting edited as hue, saturation, brightness and alpha. While linked, it is shown
 * with a hue that runs through the colour wheel over time.
 */
public class HsbColorSetting extends ConfigItem<Color, HsbColorSetting> {
    private final DecimalValue hue;
    private final DecimalValue saturation;
    private final DecimalValue brightness;
    private final DecimalValue alpha;
    private boolean linked;
    private boolean readOnly;

    public HsbColorSetting(Object source, String name, Color color) {
        super(source, name, color);
        // Java gives the HSB parts as fractions in 0..1, which are scaled here; pure red (255, 0,
        // 0) becomes hue 0, saturation 255 and brightness 255.
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        hue = new DecimalValue(this, name, hsb[0] * 360.0, 0.0, 360.0, "0", "");
        saturation = new DecimalValue(this, name, hsb[1] * 255.0, 0.0, 255.0, "0", "");
        brightness = new DecimalValue(this, name, hsb[2] * 255.0, 0.0, 255.0, "0", "");
        alpha = new DecimalValue(this, name, color.getAlpha(), 0.0, 255.0, "0", "");
    }

    public static HsbColorSetting fromColor(Object source, String name, Color color) {
        return new HsbColorSetting(source, name, color);
    }

    @Override
    public HsbColorSetting asSelf() {
        // The copy has no source and takes only the name and colour, so linked and read-only start
        // false.
        return new HsbColorSetting(null, getName(), getColor());
    }

    public Color getColor() {
        return getCurrent();
    }

    public int toRgb() {
        return getColor().getRGB();
    }

    public void setColor(Color color) {
        // A read-only setting silently ignores the new colour, also when the colour comes from
        // fromJson.
        if (readOnly) {
            return;
        }
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        hue.setValues(hsb[0] * 360.0);
        saturation.setValues(hsb[1] * 255.0);
        brightness.setValues(hsb[2] * 255.0);
        alpha.setValues((double) color.getAlpha());
        setValue(color);
    }

    /** Rebuilds the colour from its hue, saturation, brightness and alpha. */
    public void pushValues() {
        // Returns early while read-only, or while any of the four values is still unassigned.
        if (readOnly || hue == null || saturation == null || brightness == null || alpha == null) {
            return;
        }
        int rgb = Color.HSBtoRGB((float) (hue.getCurrent() / 360.0), (float) (saturation.getCurrent() / 255.0),
                (float) (brightness.getCurrent() / 255.0));
        // Keeps the low 24 RGB bits and puts alpha in the top byte, so alpha 128 gives 0x80RRGGBB;
        // true makes Color keep that alpha.
        setValue(new Color((rgb & 0xFFFFFF) | (alpha.getCurrent().intValue() << 24), true));
    }

    public DecimalValue getHueSetting() {
        return hue;
    }

    public DecimalValue getSaturationSetting() {
        return saturation;
    }

    public DecimalValue getBrightnessSetting() {
        return brightness;
    }

    public DecimalValue getAlphaSetting() {
        return alpha;
    }

    public boolean isLinked() {
        return linked;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean matches(Color color) {
        return getColor().getRGB() == color.getRGB();
    }

    /** The colour to draw: while linked, its hue follows the time. */
    public Color toDisplayColor() {
        Color color = getColor();
        if (!linked) {
            return color;
        }
        // The hue goes round the wheel once every 5000 ms; 2500 ms into a cycle it is 0.5, halfway
        // round.
        float hueNow = (System.currentTimeMillis() % 5000L) / 5000.0F;
        int rgb = Color.HSBtoRGB(hueNow, (float) (saturation.getCurrent() / 255.0), (float) (brightness.getCurrent() / 255.0));
        return new Color((rgb & 0xFFFFFF) | (color.getAlpha() << 24), true);
    }

    @Override
    public JsonObject toJson(boolean full) {
        JsonObject json = toJsonBase();
        // getRGB packs the alpha too, so the stored int is ARGB and may be negative.
        json.addProperty("value", getColor().getRGB());
        json.addProperty("linked", linked);
        return json;
    }

    @Override
    public boolean fromJson(JsonObject json) {
        JsonElement name = json.get("name");
        // An entry whose name is missing or differs, ignoring case, is refused before anything is
        // read.
        if (name == null || !name.getAsString().equalsIgnoreCase(getName())) {
            return false;
        }
        // Keys that are absent leave the current colour or flag unchanged.
        if (json.has("value")) {
            setColor(new Color(json.get("value").getAsInt(), true));
        }
        if (json.has("linked")) {
            linked = json.get("linked").getAsBoolean();
        }
        return true;
    }
}
