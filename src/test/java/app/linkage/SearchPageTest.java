/*
 * Checks that the static list of recent search results keeps the newest item first, holds no
 * repeats and holds at most twelve items.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SearchPageTest {
    @AfterEach
    void forget() {
        // results is static, so it is cleared after each test or items would carry over into the
        // next one.
        SearchPage.results.clear();
    }

    @Test
    void recentItemsKeepTheNewestFirstWithoutRepeatsAndAtMostTwelve() {
        List<ValueHandle> picked = new ArrayList<>();
        for (int i = 0; i < 14; i++) {
            ValueHandle item = new ValueHandle("item " + i);
            picked.add(item);
            SearchPage.remember(item);
        }
        // Fourteen picks leave the last twelve, newest first: item 13 at the front and item 2 at
        // the end.
        assertEquals(12, SearchPage.results.size());
        assertSame(picked.get(13), SearchPage.results.get(0));
        assertSame(picked.get(2), SearchPage.results.get(11));

        // Remembering item 5 again moves it to the front instead of adding a copy, so the size
        // stays 12.
        SearchPage.remember(picked.get(5));
        assertEquals(12, SearchPage.results.size());
        assertSame(picked.get(5), SearchPage.results.get(0));
        assertSame(picked.get(13), SearchPage.results.get(1));
    }
}
