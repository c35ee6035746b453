/*
 * Keeps draw commands in the order they arrive, plus two maps keyed by id: patterns to image
 * strings, and shapes. Readers index commands from 0 to size() minus 1, and an unknown id looks up
 * as null.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The draw commands read from one SVG document, with the patterns and gradients they refer to by id. */
public class ElementSink {
    private final List<DrawCommand> commands = new ArrayList<>();
    private final Map<String, String> patterns = new HashMap<>();
    private final Map<String, Shape2> shapes = new HashMap<>();

    public void accept(DrawCommand command) {
        commands.add(command);
    }

    public int size() {
        return commands.size();
    }

    /**
     * Throws IndexOutOfBoundsException outside 0 to size() minus 1.
     */
    public DrawCommand get(int index) {
        return commands.get(index);
    }

    /**
     * A repeated id replaces the earlier image; addShape does the same for shapes.
     */
    public void addPattern(String id, String image) {
        patterns.put(id, image);
    }

    public String getPattern(String id) {
        return patterns.get(id);
    }

    public void addShape(String id, Shape2 shape) {
        shapes.put(id, shape);
    }

    public Shape2 getShape(String id) {
        return shapes.get(id);
    }
}
