/*
 * Alerts sit in a copy-on-write list, so iterating over getAlerts sees a fixed snapshot while new
 * alerts are pushed. show builds a TimedAlert from the title, text, kind and duration, and
 * pushInfo uses it with the INFO kind.
 */
package app.linkage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The alerts queued for the screen. */
public class NotificationManager {
    private final List<TimedAlert> alerts = new CopyOnWriteArrayList<>();

    public List<TimedAlert> getAlerts() {
        return alerts;
    }

    public void push(TimedAlert alert) {
        alerts.add(alert);
    }

    public void show(String title, String text, AlertKind kind, long duration) {
        push(new TimedAlert(kind, text, new TextWidget(title, kind), 0.0, 0.0, duration));
    }

    public void pushInfo(String title, String text, long duration) {
        show(title, text, AlertKind.INFO, duration);
    }
}
