package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CameraSettingsTest {
    private final CameraSettings settings = CameraSettings.INSTANCE;

    @BeforeEach
    void register() {
        Dispatcher.getInstance().register(settings);
    }

    @AfterEach
    void unregister() {
        settings.apply(null);
        Dispatcher.getInstance().unregister(settings);
    }

    private static void tick() {
        Dispatcher.getInstance().dispatch(new TickEvent());
    }

    @Test
    void anAppliedRotationTurnsAtItsSpeedAndIsDroppedOnceReleased() {
        RotationController rotation = new RotationController(0.0f, 0.0f);
        rotation.setSpeed(10.0f);
        rotation.setTarget(25.0f, -5.0f);
        settings.apply(rotation);
        assertTrue(settings.isEnabled());

        tick();
        assertEquals(10.0f, rotation.getPlayerYaw(), 1e-4);
        assertEquals(-5.0f, rotation.getPlayerPitch(), 1e-4);
        tick();
        tick();
        assertEquals(25.0f, settings.getYawOffset(), 1e-4);
        assertFalse(rotation.isActive());
        tick();
        assertTrue(rotation.isActive());

        settings.release(new RotationController(0.0f, 0.0f));
        assertSame(rotation, settings.getActive());
        settings.release(rotation);
        assertSame(rotation, settings.getActive());
        tick();
        assertTrue(rotation.isFinished());
        assertNull(settings.getActive());
        assertFalse(settings.isEnabled());
    }

    @Test
    void yawTurnsTheShortWayRoundAndPitchStaysInRange() {
        RotationController rotation = new RotationController(170.0f, 80.0f);
        rotation.setSpeed(30.0f);
        rotation.setTarget(-170.0f, 120.0f);
        settings.apply(rotation);

        tick();
        assertEquals(190.0f, rotation.getPlayerYaw(), 1e-4);
        tick();
        assertEquals(90.0f, rotation.getPlayerPitch(), 1e-4);
    }
}
