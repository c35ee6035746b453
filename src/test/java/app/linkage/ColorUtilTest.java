/*
 * Checks ColorUtil: the contrast level it picks, clamping of channels and alpha, grey packing and
 * linear blending.
 */
package app.linkage;

import java.awt.Color;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ColorUtilTest {
    @Test
    void contrastPicksTheDarkLevelOnLightColoursAndTheLightLevelOnDarkOnes() {
        // On a light colour, contrast returns the dark level 70 as a grey; on a dark colour, it
        // returns 240.
        assertEquals(new Color(70, 70, 70), ColorUtil.contrast(new Color(240, 240, 200), 70, 240));
        assertEquals(new Color(240, 240, 240), ColorUtil.contrast(new Color(20, 30, 90), 70, 240));
        // With the last flag true, the input's alpha of 128 is kept.
        assertEquals(128, ColorUtil.adjust(new Color(10, 10, 10, 128), 0, 240, true).getAlpha());
    }

    @Test
    void adjustingAndAlphaAreClampedToTheChannelRange() {
        // Adding 30 clamps 250 to 255 and gives 230 and 40; alpha 90 is left as it is.
        assertEquals(new Color(255, 230, 40, 90), ColorUtil.adjust(new Color(250, 200, 10, 90), 30));
        assertEquals(new Color(0, 0, 0, 90), ColorUtil.adjust(new Color(20, 5, 10, 90), -40));
        // An alpha of 400 is clamped to 255.
        assertEquals(255, ColorUtil.withAlpha(Color.RED, 400).getAlpha());
        // 160 is 0xA0, so the grey is packed into all three channels with full alpha.
        assertEquals(0xFFA0A0A0, ColorUtil.color(160));
    }

    @Test
    void blendGoesFromOneColourToTheOther() {
        Color from = new Color(0, 100, 200, 0);
        Color to = new Color(200, 100, 0, 255);
        // Factors outside 0 to 1 are clamped, so -1 gives from and 2 gives to.
        assertEquals(from, ColorUtil.blend(from, to, -1.0));
        // Halfway, 0 and 200 both move to 100, and alpha 0 to 255 gives 127.5, which rounds to
        // 128.
        assertEquals(new Color(100, 100, 100, 128), ColorUtil.blend(from, to, 0.5));
        assertEquals(to, ColorUtil.blend(from, to, 2.0));
    }
}
