/*
 * Maps each inbox view choice to one combination of read, attachment and COD query filters, with a
 * lowercase id that fromId turns back into a constant and a label read from Messages. fromId never
 * throws and falls back to ALL for anything it can't match.
 */
package net.brataza.mailBox.ui.inbox;

import java.util.Locale;

import net.brataza.mailBox.configuration.Messages;
import net.brataza.mailbox.api.query.AttachmentFilter;
import net.brataza.mailbox.api.query.CodFilter;
import net.brataza.mailbox.api.query.ReadFilter;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public enum InboxFilter {
    ALL(ReadFilter.ALL, AttachmentFilter.ALL, CodFilter.ALL),
    UNREAD(ReadFilter.UNREAD, AttachmentFilter.ALL, CodFilter.ALL),
    READ(ReadFilter.READ, AttachmentFilter.ALL, CodFilter.ALL),
    UNCLAIMED_ATTACHMENTS(ReadFilter.ALL, AttachmentFilter.HAS_UNCLAIMED, CodFilter.ALL),
    COD_PENDING(ReadFilter.ALL, AttachmentFilter.ALL, CodFilter.PENDING);

    private final ReadFilter readFilter;
    private final AttachmentFilter attachmentFilter;
    private final CodFilter codFilter;

    InboxFilter(ReadFilter readFilter, AttachmentFilter attachmentFilter, CodFilter codFilter) {
        this.readFilter = readFilter;
        this.attachmentFilter = attachmentFilter;
        this.codFilter = codFilter;
    }

    /**
     * Locale.ROOT keeps the lowercase stable whatever the default locale, so UNCLAIMED_ATTACHMENTS
     * always gives "unclaimed_attachments".
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public ReadFilter readFilter() {
        return this.readFilter;
    }

    public AttachmentFilter attachmentFilter() {
        return this.attachmentFilter;
    }

    public CodFilter codFilter() {
        return this.codFilter;
    }

    public String label(Messages messages) {
        // The switch has no default, so adding a constant without a matching label case stops
        // compilation.
        return switch (this) {
            case ALL -> messages.inboxFilterAll;
            case UNREAD -> messages.inboxFilterUnread;
            case READ -> messages.inboxFilterRead;
            case UNCLAIMED_ATTACHMENTS -> messages.inboxFilterUnclaimed;
            case COD_PENDING -> messages.inboxFilterCodPending;
        };
    }

    /**
     * Null, blank and unknown ids all yield ALL; matching ignores case, so "Unread" and "UNREAD"
     * both give UNREAD.
     */
    public static InboxFilter fromId(@Nullable String id) {
        if (id == null || id.isBlank()) {
            return ALL;
        }
        for (InboxFilter filter : values()) {
            if (filter.id().equalsIgnoreCase(id)) {
                return filter;
            }
        }
        return ALL;
    }
}
