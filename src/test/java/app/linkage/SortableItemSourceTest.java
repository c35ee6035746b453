/*
 * Checks which sortable item sources match a state that has no provider or item, and how a
 * provider picks its default source. Sources come from a fluent builder that first chooses sorting
 * or counting, then takes an id, a title and an optional group or count with comparison.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SortableItemSourceTest {
    /**
     * The tests use these providers only as groups and as holders of a default source.
     */
    private static Account2 provider(String name) {
        return new Account2(name, name, "", BuildFlag.HIDDEN, null, null);
    }

    @Test
    void onlyUngroupedSourcesApplyToAStateWithoutProviderOrItem() {
        TextValue state = new TextValue();
        SortableItemSource any = SortableItemSource.builder().sorting().id("any").title("any").build();
        SortableItemSource grouped = SortableItemSource.builder().sorting().id("g").title("g")
                .group(provider("p")).build();
        SortableItemSource counted = SortableItemSource.builder().counting().id("c").title("c")
                .count(2).comparison(Comparison.GREATHER_THAN_OR_EQUAL).build();

        // A fresh TextValue has no provider or item, so the source with neither a group nor a
        // count matches it, and the grouped and counted ones do not.
        assertTrue(any.matches(state));
        assertFalse(grouped.matches(state));
        assertFalse(counted.matches(state));
    }

    @Test
    void theFirstSourceBoundToAProviderIsItsDefault() {
        Account2 provider = provider("p");
        // A new provider starts with no default source.
        assertNull(provider.getDefaultSource());
        SortableItemSource first = SortableItemSource.builder().sorting().id("a").title("a").group(provider).build();
        SortableItemSource second = SortableItemSource.builder().sorting().id("b").title("b").group(provider).build();
        provider.add(first);
        provider.add(second);
        // The first source added becomes the default, and adding a second does not replace it.
        assertSame(first, provider.getDefaultSource());
    }
}
