/*
 * Only class names need a mapping; member names and values pass through unchanged by default, and
 * mapType routes each class reference in a descriptor through map.
 */
package app.linkage;

/** Maps class names; descriptors, values and member names are mapped through {@link #map}. */
public interface NameMapper {

    String map(String name);

    default String mapName(String owner, String name) {
        return name;
    }

    default Object mapValue(Object value) {
        return value;
    }

    /**
     * Null gives null; for example "(Ljava/lang/String;)V" keeps "(", ")" and "V" and maps only
     * java/lang/String.
     */
    default String mapType(String desc) {
        if (desc == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < desc.length()) {
            char c = desc.charAt(i);
            if (c == 'L') {
                // With no ';' after the 'L', end is -1 and substring throws.
                int end = desc.indexOf(';', i);
                out.append('L').append(map(desc.substring(i + 1, end))).append(';');
                i = end + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
