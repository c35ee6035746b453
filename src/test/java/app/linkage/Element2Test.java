package app.linkage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Element2Test {
    private final Element2 element = new Element2("label") { };

    @Test
    void aTrackPositionMapsOntoTheRangeClampedAndRoundedToTheStep() {
        assertEquals(0.0, element.interpolate(0, 10, 100, 200, 0.5, 50), 1e-9);
        assertEquals(10.0, element.interpolate(0, 10, 100, 200, 0.5, 260), 1e-9);
        assertEquals(4.5, element.interpolate(0, 10, 100, 200, 0.5, 146), 1e-9);
        assertEquals(4.6, element.interpolate(0, 10, 100, 200, 0.0, 146), 1e-9);
        assertEquals(-5.0, element.quantize(-10, 10, 80, 0, 5, 21), 1e-9);
    }
}
