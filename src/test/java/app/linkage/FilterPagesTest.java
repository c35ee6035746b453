package app.linkage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class FilterPagesTest {
    static class Stack extends ValueHandle {
        final int count;

        Stack(int count) {
            super(new Object());
            this.count = count;
        }
    }

    static ObjectValue<?> rule(Predicate<Stack> test) {
        return new ObjectValue<ObjectValue<?>>() {
            @Override public boolean accepts(ValueHandle value) { return test.test((Stack) value); }
            @Override public ObjectValue<?> copy() { return this; }
            @Override public ItemCategory getType() { return null; }
        };
    }

    @Test
    void anItemPassesWhenEveryRuleOfOnePageTakesIt() {
        AbstractMatcher filter = new RequestBuilder()
                .addHeader(RuleSet.builder().add(rule(s -> s.count > 1)).add(rule(s -> s.count < 10)).build())
                .addHeader(RuleSet.builder().add(rule(s -> s.count == 64)).build())
                .setName("stacks")
                .build();
        assertTrue(filter.accepts(new Stack(5)));
        assertTrue(filter.accepts(new Stack(64)));
        assertFalse(filter.accepts(new Stack(1)));
        assertFalse(filter.accepts(new Stack(12)));
    }
}
