package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ItemRuleKindsTest {
    @Test
    void choosingAKindInTheRuleEditorMakesARuleOfThatKind() {
        for (ItemCategory kind : ItemCategory.values()) {
            assertEquals(kind, kind.getFactory().get().getType(), kind.name());
        }
    }

    @Test
    void onlyAnEqualsFilterKeepsAListOfNamesAndMatchesAnyOfThem() {
        assertTrue(MatchMode.EQUALS.isMultiValue());
        assertFalse(MatchMode.HAS.isMultiValue());
        assertTrue(MatchMode.EQUALS.matches("Diamond Sword", List.of("iron sword", "diamond sword")));
        assertFalse(MatchMode.EQUALS.matches("Diamond Sword", List.of("diamond")));
        assertTrue(MatchMode.HAS.matches("Diamond Sword", List.of("diamond")));
    }
}
