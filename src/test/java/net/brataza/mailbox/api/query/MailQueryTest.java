package net.brataza.mailbox.api.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.key.Key;

import org.junit.jupiter.api.Test;

class MailQueryTest {

    @Test
    void defaultQueryIsFirstPageNewestFirstUnfiltered() {
        assertEquals(new MailQuery(null, ReadFilter.ALL, AttachmentFilter.ALL, MailSort.NEWEST_FIRST,
                1, MailQuery.DEFAULT_PAGE_SIZE, CodFilter.ALL, List.of()), MailQuery.defaultQuery());
    }

    @Test
    void searchTextIsTrimmedAndBlankMeansNone() {
        assertEquals("steve", MailQuery.builder().searchText("  steve ").build().searchText());
        assertNull(MailQuery.builder().searchText("   ").build().searchText());
    }

    @Test
    void pageAndSizeBelowOneAreRefusedNotClamped() {
        assertThrows(IllegalArgumentException.class, () -> MailQuery.builder().page(0).build());
        assertThrows(IllegalArgumentException.class, () -> MailQuery.builder().pageSize(0).build());
    }

    @Test
    void metadataFiltersAreCopied() {
        final List<MetadataFilter> filters = new ArrayList<>(List.of(MetadataFilter.hasKey(Key.key("shop", "a"))));
        final MailQuery query = new MailQuery(null, ReadFilter.ALL, AttachmentFilter.ALL, MailSort.NEWEST_FIRST,
                1, 10, CodFilter.ALL, filters);
        filters.add(MetadataFilter.hasKey(Key.key("shop", "b")));
        assertEquals(1, query.metadataFilters().size());
        assertThrows(UnsupportedOperationException.class, () -> query.metadataFilters().clear());
    }
}
