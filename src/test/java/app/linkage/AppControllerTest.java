/*
 * Checks that constructing a controller makes it AppController.current at once, and that both
 * licence checks report false.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class AppControllerTest {
    @Test
    void theControllerIsReachedAsCurrentAndTheLicenceCheckRefuses() {
        AppController controller = new AppController();
        assertSame(controller, AppController.current);
        assertFalse(controller.isLicensed());
        assertFalse(controller.isPremiumVerified());
    }
}
