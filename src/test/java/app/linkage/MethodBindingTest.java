package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MethodBindingTest {

    static class Target {
        int base = 1;

        int plus(int n) {
            return base + n;
        }

        static int twice(int n) {
            return 2 * n;
        }
    }

    @BeforeAll
    static void gameVersion() {
        Config3.cachedValue = 13;
        if (AppController.current == null) new AppController();
    }

    @Test
    void instanceAndStaticMethodsAreBoundByNameAndDescriptorAndCalled() {
        ReflectiveInvoker3 plus = new ReflectiveInvoker3(Target.class, "plus", false, false, false, "(I)I");
        ReflectiveInvoker3 twice = new ReflectiveInvoker3(Target.class, "twice", true, false, false, "(I)I");

        assertEquals(42, plus.invokeInt(new Target(), 41));
        assertEquals(42, twice.invokeInt(null, 21));
    }

    @Test
    void aDescriptorTheClassDoesNotHoldMarksTheInvokerFailed() {
        ReflectiveInvoker3 wrong = new ReflectiveInvoker3(Target.class, "plus", false, false, true, "(J)I");

        assertTrue(wrong.isFailed());
    }
}
