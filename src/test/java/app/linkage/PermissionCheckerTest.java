/*
 * Checks how PermissionChecker grants a single claim among modules: the first module to ask holds
 * it until its checkExecute releases it, a module given a higher weight queues as pending and is
 * the only one let in next, and one marked for rotation can take over while CameraSettings has a
 * rotation applied.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PermissionCheckerTest {
    /**
     * Three modules with the same settings, told apart only by name.
     */
    private final Module first = new Module("first", 0, null, "");
    private final Module second = new Module("second", 0, null, "");
    private final Module third = new Module("third", 0, null, "");

    @Test
    void oneModuleHoldsTheClaimUntilItReleasesIt() {
        PermissionChecker checker = new PermissionChecker();
        assertTrue(checker.checkAccess(first, false));
        assertTrue(checker.checkWrite(first));
        // While first holds the claim, second is refused access and write, is reported blocked,
        // and cannot release a claim it does not hold.
        assertFalse(checker.checkAccess(second, false));
        assertFalse(checker.checkWrite(second));
        assertTrue(checker.isBlocked(second));
        assertFalse(checker.checkExecute(second));

        // checkExecute by the holder releases the claim, after which second can claim and write.
        assertTrue(checker.checkExecute(first));
        assertTrue(checker.checkAccess(second, false));
        assertTrue(checker.checkWrite(second));
    }

    @Test
    void aHeavierModuleQueuesAndIsTheOnlyOneToStartNext() {
        PermissionChecker checker = new PermissionChecker();
        // Only second gets weight 2; the others keep the default.
        checker.setWeight(second, 2);
        assertTrue(checker.checkAccess(first, false));
        // The heavier second is not reported blocked even while first holds the claim.
        assertFalse(checker.isBlocked(second));

        // Asking while first holds the claim leaves second pending, and from then on first may no
        // longer write.
        assertFalse(checker.checkAccess(second, false));
        assertTrue(checker.isPending());
        assertFalse(checker.checkWrite(first));

        assertTrue(checker.checkExecute(first));
        // After the release, only the pending second gets in; third is refused and the pending
        // state clears.
        assertFalse(checker.checkAccess(third, false));
        assertTrue(checker.checkAccess(second, false));
        assertFalse(checker.isPending());
    }

    @Test
    void aHeavierModuleMarkedForRotationTakesOverWhileARotationIsApplied() {
        PermissionChecker checker = new PermissionChecker();
        checker.setWeight(second, 2);
        assertTrue(checker.checkAccess(first, true));
        // CameraSettings.INSTANCE is global, so the rotation applied here is cleared in finally to
        // keep it from reaching other tests.
        CameraSettings.INSTANCE.apply(new RotationController(0.0f, 0.0f));
        try {
            // With a rotation applied, the heavier second takes the claim at once and first loses
            // its write access.
            assertTrue(checker.checkAccess(second, true));
            assertTrue(checker.checkWrite(second));
            assertFalse(checker.checkWrite(first));
        } finally {
            CameraSettings.INSTANCE.apply(null);
        }
    }
}
