/*
 * Checks how MutableColor packs its channels into one ARGB int and how blend mixes in another
 * colour by a factor and clamps the result.
 */
package app.linkage;

import java.awt.Color;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MutableColorTest {
    @Test
    void packsChannelsAsArgb() {
        assertEquals(0xFF102030, new MutableColor(16, 32, 48, 255).toArgb());
        assertEquals(0x01102030, new MutableColor(16, 32, 48, 0).toArgb());
    }

    @Test
    void blendMixesEveryChannelByProximityAndClampsIt() {
        MutableColor color = new MutableColor(200, 100, 0, 255);
        color.blend(new Color(40, 20, 100, 55), 0.25f);
        // The factor weights the new colour: red 200*0.75 + 40*0.25 = 160 (0xA0), green 80, blue
        // 25 and alpha 255*0.75 + 55*0.25 = 205 (0xCD).
        assertEquals(0xCDA05019, color.toArgb());
        assertEquals(color.toArgb(), color.getRGB());
        // A factor of 7 is clamped to the new colour's channels; its alpha of 0 comes out as 1, as
        // in the second packing case above.
        color.blend(new Color(1, 2, 3, 0), 7f);
        assertEquals(0x01010203, color.toArgb());
    }
}
