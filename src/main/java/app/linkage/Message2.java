/*
 * A social screen message: its text, a fixed display duration and two colours picked by its
 * MessageType.
 */
package app.linkage;

import java.awt.Color;

/** A short message shown in the bubble at the bottom of the social screen. */
public class Message2 {
    /**
     * The same duration applies to every message, whatever its type.
     */
    private static final long DURATION = 3000L;

    private final MessageType type;
    private final String text;

    public Message2(MessageType type, String text) {
        this.type = type;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public long getDuration() {
        return DURATION;
    }

    public Color getPrimaryColor() {
        // The primary colour is the accent colour darkened twice.
        return getAccentColor().darker().darker();
    }

    public Color getAccentColor() {
        // SUCCESS and FRIENDINVITESENT share green, WARNING is amber, and every other type, ERROR
        // included, falls to red.
        switch (type) {
            case SUCCESS:
            case FRIENDINVITESENT:
                return new Color(80, 200, 120);
            case WARNING:
                return new Color(230, 170, 60);
            default:
                return new Color(220, 80, 80);
        }
    }
}
