/*
 * Holds an immutable snapshot of one user's inbox view: search text, filter, sort, paging,
 * selection mode with selected mail ids, and an optional status message. Each change returns a new
 * copy through the normalising constructor, and toQuery turns the snapshot into the MailQuery used
 * to fetch the current page. Changing search, filter or sort moves back to page 1, and nearly
 * every change clears the status message. Selected ids survive page changes, so a selection can
 * span pages.
 */
package net.brataza.mailBox.ui.inbox;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.query.MailQuery;
import net.brataza.mailbox.api.query.MailSort;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public record InboxState(
        MailUser owner,
        String searchText,
        InboxFilter filter,
        MailSort sort,
        int page,
        int pageSize,
        boolean selectionMode,
        Set<UUID> selectedIds,
        @Nullable Component statusMessage) {

    /**
     * Normalises input: a null search becomes "", page and pageSize below 1 become 1 (page 0 or -3
     * gives 1), and selectedIds is copied into an unmodifiable set so later edits to the caller's
     * set don't reach this state; Set.copyOf throws on a null id.
     */
    public InboxState {
        Objects.requireNonNull(owner, "owner");
        searchText = searchText == null ? "" : searchText;
        Objects.requireNonNull(filter, "filter");
        Objects.requireNonNull(sort, "sort");
        page = Math.max(1, page);
        pageSize = Math.max(1, pageSize);
        selectedIds = Set.copyOf(Objects.requireNonNull(selectedIds, "selectedIds"));
    }

    public static InboxState initial(MailUser owner, int pageSize) {
        return new InboxState(owner, "", InboxFilter.ALL, MailSort.NEWEST_FIRST, 1, pageSize, false, Set.of(), null);
    }

    /**
     * Replaces search and filter together and returns to page 1, since the old page number may not
     * exist in the new results.
     */
    public InboxState withSearch(String newSearchText, InboxFilter newFilter) {
        return new InboxState(owner, newSearchText, newFilter, sort, 1, pageSize, selectionMode, selectedIds, null);
    }

    public InboxState withFilter(InboxFilter newFilter) {
        return new InboxState(owner, searchText, newFilter, sort, 1, pageSize, selectionMode, selectedIds, null);
    }

    public InboxState withSort(MailSort newSort) {
        return new InboxState(owner, searchText, filter, newSort, 1, pageSize, selectionMode, selectedIds, null);
    }

    /**
     * Cycles NEWEST_FIRST, OLDEST_FIRST, UNREAD_FIRST, then back; the switch must name every
     * MailSort constant to compile.
     */
    public InboxState nextSort() {
        return withSort(switch (sort) {
            case NEWEST_FIRST -> MailSort.OLDEST_FIRST;
            case OLDEST_FIRST -> MailSort.UNREAD_FIRST;
            case UNREAD_FIRST -> MailSort.NEWEST_FIRST;
        });
    }

    public InboxState clearSearchAndFilter() {
        return new InboxState(owner, "", InboxFilter.ALL, sort, 1, pageSize, selectionMode, selectedIds, null);
    }

    public boolean hasActiveSearchOrFilter() {
        return !searchText.isBlank() || filter != InboxFilter.ALL;
    }

    public InboxState withPage(int newPage) {
        return new InboxState(owner, searchText, filter, sort, Math.max(1, newPage), pageSize, selectionMode, selectedIds, null);
    }

    public InboxState enterSelectionMode() {
        return new InboxState(owner, searchText, filter, sort, page, pageSize, true, selectedIds, null);
    }

    /**
     * Leaving selection mode also drops every selected id.
     */
    public InboxState exitSelectionMode() {
        return new InboxState(owner, searchText, filter, sort, page, pageSize, false, Set.of(), null);
    }

    /**
     * Removes all ids shown on this page, then adds back the checked ones, so unticking deselects
     * while other pages keep their picks: selected {a,b}, page {b,c}, checked {c} gives {a,c}.
     * Unlike the other changes, this one keeps the status message.
     */
    public InboxState mergePageSelection(Collection<UUID> pageMailIds, Set<UUID> checkedOnPage) {
        Set<UUID> next = new LinkedHashSet<>(selectedIds);
        pageMailIds.forEach(next::remove);
        next.addAll(checkedOnPage);
        return new InboxState(owner, searchText, filter, sort, page, pageSize, selectionMode, next, statusMessage);
    }

    /**
     * Only adds this page's ids; selections from other pages stay.
     */
    public InboxState selectAllOnPage(Collection<UUID> pageMailIds) {
        Set<UUID> next = new LinkedHashSet<>(selectedIds);
        next.addAll(pageMailIds);
        return new InboxState(owner, searchText, filter, sort, page, pageSize, selectionMode, next, null);
    }

    public InboxState clearSelection() {
        return new InboxState(owner, searchText, filter, sort, page, pageSize, selectionMode, Set.of(), null);
    }

    public InboxState withStatus(@Nullable Component newStatus) {
        return new InboxState(owner, searchText, filter, sort, page, pageSize, selectionMode, selectedIds, newStatus);
    }

    /**
     * The filter expands into its three parts; page and pageSize are already at least 1 from the
     * constructor.
     */
    public MailQuery toQuery() {
        return MailQuery.builder()
                .searchText(searchText)
                .readFilter(filter.readFilter())
                .attachmentFilter(filter.attachmentFilter())
                .codFilter(filter.codFilter())
                .sort(sort)
                .page(page)
                .pageSize(pageSize)
                .build();
    }
}
