/*
 * Checks what a remapping visitor forwards to its delegate: type descriptors are rewritten by the
 * mapper, while names are joined to an owner only when one is set, and a nested visitor uses its
 * own unmapped descriptor as owner. Recorder writes each callback into one shared list, so order
 * and text can be checked across nested visitors, and Mapper swaps old/ for new/ and joins owner
 * and name with a dot. The last test checks that a name remapper sends on an inner class as the
 * inner part of its mapped full name.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class RemappingVisitorTest {

    /**
     * Turns each callback into a string in the shared list; visitInner hands back a new Recorder
     * on the same list, and visitSubtree hands back itself.
     */
    static class Recorder extends DelegatingVisitor {
        final List<String> seen;

        Recorder(List<String> seen) {
            super(589824);
            this.seen = seen;
        }

        @Override
        public void value(String name, Object value) {
            seen.add(name + "=" + value);
        }

        @Override
        public void attribute(String name, String desc, String value) {
            seen.add(name + ":" + desc + "=" + value);
        }

        @Override
        public DelegatingVisitor visitInner(String name, String desc) {
            seen.add(name + ":" + desc);
            return new Recorder(seen);
        }

        @Override
        public DelegatingVisitor visitSubtree(String name) {
            seen.add(name + "[]");
            return this;
        }
    }

    static class Mapper implements NameMapper {
        @Override
        public String map(String name) {
            // Rewrites every old/ package prefix in a name to new/.
            return name.replace("old/", "new/");
        }

        @Override
        public String mapName(String owner, String name) {
            // Joins owner and name with a dot, so the tests can see when an owner was applied.
            return owner + "." + name;
        }
    }

    @Test
    void typesAreMappedAndNamesOnlyWithAnOwner() {
        List<String> seen = new ArrayList<>();
        // The owner Lold/A; is used as given, not mapped, when it is joined to the name.
        RemappingVisitor withOwner = new RemappingVisitor("Lold/A;", new Recorder(seen), new Mapper());
        // The array descriptor [Lold/B; is mapped inside the brackets to [Lnew/B;, and the name
        // becomes Lold/A;.kind.
        withOwner.attribute("kind", "[Lold/B;", "X");
        // With a null owner the name kind passes through unchanged, and plain values such as 3 are
        // forwarded as they are.
        RemappingVisitor noOwner = new RemappingVisitor((String) null, new Recorder(seen), new Mapper());
        noOwner.attribute("kind", "Lold/B;", "X");
        noOwner.value("n", 3);
        assertEquals(List.of("Lold/A;.kind:[Lnew/B;=X", "kind:Lnew/B;=X", "n=3"), seen);
    }

    @Test
    void nestedVisitorsKeepRemappingUnderTheirOwnScope() {
        List<String> seen = new ArrayList<>();
        RemappingVisitor outer = new RemappingVisitor((String) null, new Recorder(seen), new Mapper());
        // The recorded descriptor is mapped to Lnew/C;, yet the inner visitor takes the unmapped
        // Lold/C; as the owner of the names it receives.
        DelegatingVisitor inner = outer.visitInner("a", "Lold/C;");
        assertTrue(inner instanceof RemappingVisitor);
        inner.attribute("e", "Lold/D;", "Y");
        // Because the recorder's subtree visitor is the recorder itself, the remapping visitor
        // also returns itself instead of a new wrapper.
        assertSame(outer, outer.visitSubtree("list"));
        assertEquals(List.of("a:Lnew/C;", "Lold/C;.e:Lnew/D;=Y", "list[]"), seen);
    }

    @Test
    void innerClassNamesAreMappedWithTheirOuterName() {
        List<String> seen = new ArrayList<>();
        TypeSignatureVisitor sink = new TypeSignatureVisitor(589824) {
            @Override
            public void enterClassType(String name) {
                seen.add(name);
            }

            @Override
            public void enterInnerClassType(String name) {
                seen.add("$" + name);
            }
        };
        // Only the whole name a/B$C maps to x/Y$Z; a/B alone maps to x/B.
        NameRemapper remapper = new NameRemapper(sink, name -> name.equals("a/B$C") ? "x/Y$Z" : name.replace("a/", "x/"));
        remapper.enterClassType("a/B");
        remapper.enterInnerClassType("C");
        // The outer name is sent as x/B on its own, while the inner name sent on is Z, the part of
        // x/Y$Z after its $, not C.
        remapper.leaveClassType();
        assertEquals(List.of("x/B", "$Z"), seen);
    }
}
