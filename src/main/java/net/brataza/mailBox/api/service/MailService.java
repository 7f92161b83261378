/*
 * Declares the asynchronous contract for mail, where every operation returns a CompletableFuture,
 * so callers must chain on completion rather than expect results immediately. Marking read,
 * deleting and claiming attachments each come in single and bulk forms, and the bulk forms report
 * through result objects. Metadata can be set, removed or edited through a builder callback, and
 * searched with filters. The two convenience findByMetadata overloads both funnel into the
 * filter-based one.
 */
package net.brataza.mailbox.api.service;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.kyori.adventure.key.Key;
import net.brataza.mailbox.api.model.Mail;
import net.brataza.mailbox.api.model.MailDraft;
import net.brataza.mailbox.api.model.MailMetadata;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.query.BulkClaimResult;
import net.brataza.mailbox.api.query.BulkOperationResult;
import net.brataza.mailbox.api.query.MailQuery;
import net.brataza.mailbox.api.query.MailSort;
import net.brataza.mailbox.api.query.MetadataFilter;
import net.brataza.mailbox.api.query.Page;
import net.brataza.mailbox.api.query.ReadFilter;

import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * Primary service for sending, querying and mutating mail.
 */
public interface MailService {

    CompletableFuture<Mail> send(MailDraft draft);

    CompletableFuture<Optional<Mail>> findById(UUID id);

    CompletableFuture<Page<Mail>> queryInbox(MailUser recipient, MailQuery query);

    CompletableFuture<Long> count(MailUser recipient, ReadFilter filter);

    CompletableFuture<Mail> markRead(UUID mailId, boolean read);

    CompletableFuture<BulkOperationResult> markReadBulk(Collection<UUID> mailIds, boolean read);

    CompletableFuture<Boolean> claimAttachment(Player player, UUID mailId, UUID attachmentId);

    CompletableFuture<BulkClaimResult> claimAllAttachments(Player player, Collection<UUID> mailIds);

    CompletableFuture<Boolean> delete(UUID mailId, boolean force);

    CompletableFuture<BulkOperationResult> deleteBulk(Collection<UUID> mailIds, boolean force);

    CompletableFuture<Mail> payCod(Player player, UUID mailId);

    CompletableFuture<Mail> rejectCod(Player player, UUID mailId);

    CompletableFuture<Mail> setMetadata(UUID mailId, Key key, String value);

    CompletableFuture<Mail> removeMetadata(UUID mailId, Key key);

    /**
     * The updater edits a MailMetadata.Builder instead of returning a value, so several keys can
     * change in one call.
     */
    CompletableFuture<Mail> updateMetadata(UUID mailId, Consumer<MailMetadata.Builder> updater);

    /**
     * Finds mail matching metadata filters.
     */
    CompletableFuture<Page<Mail>> findByMetadata(
            Collection<MetadataFilter> filters,
            MailSort sort,
            int page,
            int pageSize
    );

    /**
     * Convenience metadata lookup for exact equals or key existence matching.
     */
    default CompletableFuture<Page<Mail>> findByMetadata(final Key key, final @Nullable String value, final int page, final int pageSize) {
        // A null value matches any mail that carries the key at all. A non-null value needs an
        // exact match: for example, value "x" builds equalsValue(key, "x").
        final MetadataFilter filter = value == null
                ? MetadataFilter.hasKey(key)
                : MetadataFilter.equalsValue(key, value);
        // Wraps the single filter in a one-element list and fixes the order to newest first, so
        // callers who need another sort must use the filter-based overload.
        return findByMetadata(List.of(filter), MailSort.NEWEST_FIRST, page, pageSize);
    }

    /**
     * Default metadata lookup with page {@code 1} and size {@code 10}.
     */
    default CompletableFuture<Page<Mail>> findByMetadata(final Key key, final @Nullable String value) {
        // Delegates to the overload above with page 1, which makes paging one-based here, and with
        // the shared default page size from MailQuery.
        return findByMetadata(key, value, 1, MailQuery.DEFAULT_PAGE_SIZE);
    }
}
