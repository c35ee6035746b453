package app.linkage;

import java.awt.Color;

/** Gives each friend a colour of their own, picked by profile id, for the pings they place. */
public final class TeamColors {
    private static final Color[] COLORS = {
            new Color(0x55FFFF), new Color(0xFF55FF), new Color(0xFFFF55), new Color(0x55FF55),
            new Color(0xFFAA00), new Color(0x5555FF), new Color(0xFF5555), new Color(0xAAAAAA)
    };

    private TeamColors() {
    }

    public static Color colorOf(PingTarget owner) {
        if (owner == null || owner.getProfile() == null) {
            return Color.WHITE;
        }
        return COLORS[(int) Math.floorMod(owner.getProfile().getId(), (long) COLORS.length)];
    }
}
