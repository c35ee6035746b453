/*
 * Builds item filters through the builder chains of Account2 and Registry3 and checks the result:
 * a class filter built with filter(Class) calls accepts items by the class of their content, and a
 * name query accepts items by a prefix or an anywhere match.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;

import org.junit.jupiter.api.Test;

class ProviderBuildersTest {
    /**
     * The item's type is a ClassFilter2 built from its content, which is the kind object passed
     * in, so an Integer kind gives an Integer type.
     */
    static class Item extends ValueHandle {
        private final String name;

        Item(Object kind, String name) {
            super(kind);
            this.name = name;
        }

        @Override
        public ClassFilter2 getType() {
            return new ClassFilter2(getContent());
        }

        @Override
        public String getName() {
            return name;
        }
    }

    @Test
    void classFilterPicksItemsOfItsClasses() {
        Comparator<ScoreAccessor> order = Comparator.comparingInt(ScoreAccessor::getIndex);
        BuildResult numbers = ((ClassFilterBuilder) Account2.instance().newBuilder()
                .id("numbers").name("Numbers").description("").label("misc").flag(BuildFlag.WEAPONS))
                .filter(Integer.class).filter(Long.class).setConverter(Converter.WHITELIST).sortedBy(order).build();

        // The id, build flag and comparator passed to the builder are kept on the result.
        assertEquals("numbers", numbers.getId());
        assertEquals(BuildFlag.WEAPONS, numbers.getType());
        assertEquals(order, numbers.getOrder());
        // Integer 3 and Long 3L match the two filtered classes, while the String "3" matches
        // neither.
        assertTrue(numbers.accepts(new Item(3, "three")));
        assertTrue(numbers.accepts(new Item(3L, "three")));
        assertFalse(numbers.accepts(new Item("3", "three")));
    }

    @Test
    void nameQueryMatchesByPrefixOrAnywhere() {
        NearbyPlaces prefixed = Registry3.instance().nearbyQuery().key("cooked").flag(BuildFlag.FOOD)
                .addMatch("cooked", MatchMode3.STARTS).create();
        NearbyPlaces anywhere = Account2.builder().nearbyQuery().key("all").flag(BuildFlag.HIDDEN)
                .match("", MatchMode3.ANY).build();

        // A STARTS match accepts only names that begin with "cooked", so a name holding it later
        // is refused.
        assertTrue(prefixed.accepts(new Item(1, "cooked fish")));
        assertFalse(prefixed.accepts(new Item(1, "raw cooked fish")));
        // An ANY match with empty text accepts a name without requiring any particular text in it.
        assertTrue(anywhere.accepts(new Item(1, "raw fish")));
    }
}
