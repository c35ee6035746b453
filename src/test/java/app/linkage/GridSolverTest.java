package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class GridSolverTest {
    @Test
    void theSlotsAreTakenNearestToTheLastOneFirst() {
        List<Integer> slots = new ArrayList<>(Arrays.asList(26, 0, 31, 11, 12));
        slots.sort(new IndexComparator(10));
        assertEquals(Arrays.asList(11, 0, 12, 31, 26), slots);
    }
}
