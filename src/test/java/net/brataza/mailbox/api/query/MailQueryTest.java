/*
 * Checks the rules that MailQuery's builder applies at build: search text is trimmed, and page
 * numbers and sizes start at one.
 */
package net.brataza.mailbox.api.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MailQueryTest {

    @Test
    void searchTextIsTrimmedAndBlankMeansNone() {
        assertEquals("steve", MailQuery.builder().searchText("  steve ").build().searchText());
        // Text of only whitespace becomes null, meaning no search.
        assertNull(MailQuery.builder().searchText("   ").build().searchText());
    }

    @Test
    void pageAndSizeBelowOneAreRefusedNotClamped() {
        // Zero fails at build rather than being raised to one.
        assertThrows(IllegalArgumentException.class, () -> MailQuery.builder().page(0).build());
        assertThrows(IllegalArgumentException.class, () -> MailQuery.builder().pageSize(0).build());
    }
}
