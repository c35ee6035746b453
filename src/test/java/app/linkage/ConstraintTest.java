package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ConstraintTest {
    private static Operand type(String name) throws ReflectionException {
        return ClassPool.getDefault().get(name);
    }

    @Test
    void twoClassesMeetInTheirNearestCommonSuperclass() throws ReflectionException {
        Constraint integer = Constraint.of(type("java.lang.Integer"));
        assertEquals("java.lang.Number", integer.intersect(Constraint.of(type("java.lang.Long"))).toString());
        assertEquals("java.lang.Number", integer.intersect(Constraint.of(type("java.lang.Number"))).toString());
        assertSame(Constraint.OBJECT, integer.intersect(Constraint.of(type("java.lang.String"))));
        assertSame(Constraint.NONE, integer.intersect(Constraint.NONE));
        assertSame(integer, integer.intersect(Constraint.ANY));
    }

    @Test
    void aClauseSetResolvesOnceOneAlternativeIsLeft() throws ReflectionException {
        Map<String, Operand> entries = new HashMap<>();
        entries.put("java.lang.Integer", type("java.lang.Integer"));
        entries.put("java.lang.Long", type("java.lang.Long"));
        ClauseSet set = new ClauseSet(entries);
        assertEquals("java.lang.Object", set.resolve().getName());
        Constraint met = set.intersect(Constraint.of(type("java.lang.Number")));
        assertEquals("java.lang.Number", met.resolve().getName());
        assertEquals("java.lang.Number", set.resolve().getName());
    }

    @Test
    void anArrayTypeCountsItsDimensions() throws ReflectionException {
        Constraint array = Constraint.of(type("java.lang.String[][]"));
        assertEquals(2, array.getDepth());
        assertEquals("java.lang.String[]", array.unwrap().toString());
        assertEquals("java.lang.String", Constraint.baseOf(array).toString());
    }
}
