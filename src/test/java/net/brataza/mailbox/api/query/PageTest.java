/*
 * Checks the paging values that Page derives from its items, page number, page size and total
 * count.
 */
package net.brataza.mailbox.api.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PageTest {

    @Test
    void totalPagesRoundsUpAndIsAtLeastOne() {
        // 25 items at 10 a page need 3 pages, so the division rounds up.
        assertEquals(3, new Page<>(List.of(), 1, 10, 25).totalPages());
        // An exact multiple adds no extra page.
        assertEquals(2, new Page<>(List.of(), 1, 10, 20).totalPages());
        // A total of zero still gives one page.
        assertEquals(1, new Page<>(List.of(), 1, 10, 0).totalPages());
    }

    @Test
    void neighboursFollowThePagePosition() {
        // Page 2 of 3 has pages on both sides.
        final Page<String> middle = new Page<>(List.of("a"), 2, 10, 25);
        assertTrue(middle.hasNext());
        assertTrue(middle.hasPrevious());

        final Page<String> last = new Page<>(List.of("a"), 3, 10, 25);
        assertFalse(last.hasNext());
        // A page past the end (for example after deletions) has no next page either.
        assertFalse(new Page<>(List.of(), 5, 10, 25).hasNext());
        // Page 1 has no previous page.
        assertFalse(new Page<>(List.of(), 1, 10, 0).hasPrevious());
    }
}
