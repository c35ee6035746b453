package app.linkage;

import java.util.Map;

/** Class names and type descriptors: internal and dotted forms, and renaming inside descriptors. */
final class TypeDescriptors {
    private TypeDescriptors() {
    }

    /** "a/b/C" to "a.b.C". */
    static String toKey(String name) {
        return name.replace('/', '.');
    }

    /** "a.b.C" to "a/b/C". */
    static String canonicalName(String name) {
        return name.replace('.', '/');
    }

    /** "I" for int, "[La/B;" for a.B[], "La/B;" for a.B. */
    static String descriptorOf(Operand type) {
        String name = type.getName();
        if (name.endsWith("[]")) {
            return "[" + descriptorOf(new Operand(name.substring(0, name.length() - 2)));
        }
        switch (name) {
            case "boolean": return "Z";
            case "byte": return "B";
            case "char": return "C";
            case "short": return "S";
            case "int": return "I";
            case "long": return "J";
            case "float": return "F";
            case "double": return "D";
            case "void": return "V";
            default: return "L" + canonicalName(name) + ";";
        }
    }

    /** Replaces each class named in desc ("Lname;") by its entry in classNames, keyed by internal name. */
    static String renameClasses(String desc, Map<String, String> classNames) {
        if (classNames == null) {
            return desc;
        }
        StringBuilder out = new StringBuilder(desc.length());
        int i = 0;
        while (i < desc.length()) {
            char c = desc.charAt(i);
            int end = c == 'L' ? desc.indexOf(';', i) : -1;
            if (end < 0) {
                out.append(c);
                i++;
                continue;
            }
            String name = desc.substring(i + 1, end);
            String renamed = classNames.get(name);
            out.append('L').append(renamed == null ? name : canonicalName(renamed)).append(';');
            i = end + 1;
        }
        return out.toString();
    }

    static String renameClass(String desc, String oldName, String newName) {
        return renameClasses(desc, Map.of(canonicalName(oldName), newName));
    }
}
