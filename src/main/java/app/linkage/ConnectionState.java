/*
 * Maps a user's state onto two display states, each with a label and an RGB colour.
 */
package app.linkage;

import java.awt.Color;

public enum ConnectionState {
    ONLINE("Online", new Color(85, 255, 85)),
    OFFLINE("Offline", new Color(110, 110, 110));

    private final String label;
    private final Color color;

    ConnectionState(String label, Color color) {
        this.label = label;
        this.color = color;
    }

    /**
     * Only UserState.OFFLINE maps to OFFLINE; every other state shows as ONLINE.
     */
    public static ConnectionState fromState(UserState state) {
        return state == UserState.OFFLINE ? OFFLINE : ONLINE;
    }

    public String getLabel() {
        return label;
    }

    public Color getColor() {
        return color;
    }
}
