/*
 * A plain mutable holder of a label's name, title, size, position and bold flag. Each setter only
 * stores its value, and nothing is notified of the change.
 */
package app.linkage;

/** What a text label shows: its name and title, the text size and position, and the weight. */
public class DynamicAccessor11 {
    private String name;
    private String title;
    private double size;
    private double position;
    private boolean bold;

    /**
     * Values are stored as given, with no checks for null or range.
     */
    public DynamicAccessor11(String name, String title, double size, double position, boolean bold) {
        this.name = name;
        this.title = title;
        this.size = size;
        this.position = position;
        this.bold = bold;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public double getPosition() {
        return position;
    }

    public void setPosition(double position) {
        this.position = position;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }
}
