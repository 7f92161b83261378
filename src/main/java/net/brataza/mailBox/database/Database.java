/*
 * Defines every storage operation the mail services use: users, mail writes, paged mail queries
 * and counts, attachment state, metadata, COD status changes, templates with their delivery
 * records, and login and statistics figures. Base implements it over JDBC, and each call is its
 * own transaction. Changes that must land together are therefore offered as single methods, such
 * as createMail or replaceMailMetadata. Mail queries take a receiver plus MailQuery filters, while
 * the metadata variants search across all receivers.
 */
package net.brataza.mailBox.database;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.util.TriState;
import net.brataza.mailBox.mail.IAttachment;
import net.brataza.mailBox.mail.MailImpl;
import net.brataza.mailBox.mail.MailTemplateImpl;
import net.brataza.mailbox.api.model.CodStatus;
import net.brataza.mailbox.api.model.MailMetadata;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.query.MailQuery;
import net.brataza.mailbox.api.query.MailSort;
import net.brataza.mailbox.api.query.MetadataFilter;

import org.jspecify.annotations.Nullable;

/**
 * Storage of users, mails, templates and notifications. Every method blocks on the database, so
 * the services call it from their executor; failures surface as MailException.databaseError.
 */
public interface Database {

    /** Creates the schema; the store is usable afterwards. */
    void setup();

    /** Releases the store; later calls fail. */
    void close();

    // Users

    /** The stored user with that id, rebuilt as its concrete type, or null. */
    @Nullable MailUser getUser(UUID id);

    /** The stored user owning that address key, or null. */
    @Nullable MailUser getUserByAddress(Key address);

    /**
     * Returns the stored user with the same id, or stores and returns the given one. A stored player
     * whose name or key changed is updated to the given user's name and key (when that key is free)
     * and the given user is returned, so a renamed player is addressed by the current name.
     */
    <T extends MailUser> T getOrCreateUser(T user);

    /** Stores a new user; false when its id or key is already stored. */
    boolean createUser(MailUser user);

    /**
     * Every stored user ordered by name, each rebuilt by its stored kind as in getUser.
     */
    List<MailUser> getAllUsers();

    // Mails

    /** Stores the mail with its attachments and metadata and a notification row for the receiver. */
    void createMail(MailImpl mail);

    /**
     * Empty when no mail has that id; a found mail comes with its sender, receiver, attachments
     * and metadata loaded.
     */
    Optional<MailImpl> getMail(UUID id);

    /** Ids with no stored mail are skipped. */
    List<MailImpl> getMailsByIds(Collection<UUID> ids);

    /** Mails received by the owner, newest first; read TRUE = read only, FALSE = unread only, NOT_SET = all. */
    List<MailImpl> getMails(MailUser owner, TriState read, int limit, int offset);

    /**
     * The same filter as getMails without paging; Base narrows the long count to int with a cast.
     */
    int countMails(MailUser owner, TriState read);

    /** Mails received by the owner matching every filter of the query. */
    long countMails(MailUser owner, MailQuery query);

    /** One page (1-based) of {@link #countMails(MailUser, MailQuery)}, in the query's sort order. */
    List<MailImpl> queryMails(MailUser owner, MailQuery query);

    /**
     * Sets the read flag on every listed mail. An empty collection makes no database call, and ids
     * with no stored mail change nothing.
     */
    void markMailsRead(Collection<UUID> ids, boolean read);

    /** Deletes the mails with their attachments, metadata and notifications. */
    void deleteMails(Collection<UUID> ids);

    /**
     * Changes subject and content only; attachments, metadata and read state stay as stored, and
     * an unknown id changes nothing.
     */
    void updateMailContent(UUID mailId, String subject, String content);

    // Attachments

    /** Writes the attachment's opened state, receive time and expire duration. */
    void updateMailAttachment(MailImpl mail, IAttachment<?, ?> attachment);

    /**
     * Sets the receive time of every attachment of the mail while opened state and expire duration
     * stay, so each expiry counts again from that time.
     */
    void resetMailAttachmentsReceiveTime(UUID mailId, LocalDateTime time);

    /** Resets a single attachment to the unopened/unclaimed state; false when it is not found. */
    boolean resetMailAttachment(UUID mailId, UUID attachmentId, boolean opened, LocalDateTime receiveTime, @Nullable Duration expireDuration);

    /** Marks every attachment of the mail unopened with a new receive time; returns how many. */
    int resetAllMailAttachments(UUID mailId, LocalDateTime now);

    /**
     * True only when a row was removed; the other attachments keep their stored positions.
     */
    boolean deleteMailAttachmentById(UUID mailId, UUID attachmentId);

    // Metadata

    /** Inserts or replaces the value of the key. */
    void setMailMetadata(UUID mailId, Key key, String value);

    /** True only when a row was removed. */
    boolean removeMailMetadata(UUID mailId, Key key);

    /**
     * Drops every entry of the mail and writes the given ones in one transaction, so the stored
     * order becomes the order of the given metadata.
     */
    void replaceMailMetadata(UUID mailId, MailMetadata metadata);

    /** Mails of any receiver matching all the filters (a null value means the key is present). */
    long countMailsByMetadata(List<MetadataFilter> filters);

    /**
     * One page (1-based) of countMailsByMetadata in the given sort; page 2 with pageSize 10 skips
     * the first 10 matches.
     */
    List<MailImpl> queryMailsByMetadata(List<MetadataFilter> filters, MailSort sort, int page, int pageSize);

    // COD

    /**
     * Compare-and-set: moves the status to next only while the stored status is expected. A non-null
     * paidAt is stored as the COD payment time. The fifth argument is not stored: the only caller
     * that passes it (payCod) gives the payment time again.
     */
    boolean transitionCodStatus(UUID mailId, CodStatus expected, CodStatus next, @Nullable LocalDateTime paidAt, @Nullable LocalDateTime unused);

    /** Pending COD mails whose expiry time is at or before now. */
    List<MailImpl> getExpiredPendingCodMails(LocalDateTime now);

    // Templates

    /** Exact subject match. */
    boolean existsMailTemplateBySubject(String subject);

    /**
     * Stores the template with its attachments and metadata, and stores its sender when absent; an
     * id already stored fails as a database error.
     */
    void createMailTemplate(MailTemplateImpl template);

    /** Replaces the stored template with that id (stores it when absent). */
    void updateMailTemplate(MailTemplateImpl template);

    /**
     * Empty when no template has that id.
     */
    Optional<MailTemplateImpl> getMailTemplate(UUID id);

    /** The template with that subject; ignoreCase compares the subjects without case. */
    Optional<MailTemplateImpl> getMailTemplateBySubject(String subject, boolean ignoreCase);

    /**
     * All templates of every sender.
     */
    long countMailTemplates();

    /** One page (1-based) of the templates ordered by subject. */
    List<MailTemplateImpl> getMailTemplates(int page, int pageSize);

    /**
     * Templates whose stored sender id equals the sender's id.
     */
    long countMailTemplatesBySender(MailUser sender);

    /**
     * One page (1-based) of countMailTemplatesBySender, ordered by subject then id.
     */
    List<MailTemplateImpl> getMailTemplatesBySender(MailUser sender, int page, int pageSize);

    /**
     * Every template ordered by subject then id, each with its attachments and metadata.
     */
    List<MailTemplateImpl> getAllMailTemplates();

    /**
     * Removes the template with its attachments, metadata and delivery records, whereas
     * updateMailTemplate keeps the delivery records.
     */
    void deleteMailTemplate(MailTemplateImpl template);

    /**
     * When the template was last auto-sent to the user. Kept apart from the mails, which the user
     * may delete, so a template sent once is not sent again.
     */
    Optional<LocalDateTime> getTemplateDelivery(UUID templateId, UUID userId);

    /**
     * Records the send time for that template and user, overwriting an earlier one.
     */
    void setTemplateDelivery(UUID templateId, UUID userId, LocalDateTime sentAt);

    // Notifications

    int countUserNotifications(UUID ownerId);

    /**
     * Removes the notification rows only; the mails themselves stay.
     */
    void deleteAllUserNotification(MailUser owner);

    /**
     * Three counts over the mails the owner received: unread, holding an unclaimed attachment, and
     * with pending COD.
     */
    LoginNotificationSummary getLoginNotificationSummary(UUID ownerId);

    // Stats

    PlayerMailStats getPlayerMailStats(UUID userId);

    /**
     * Figures of the mails a user received. unclaimedAttachments counts attachments (as
     * Mail.unclaimedAttachmentCount summed over the mails); latest* belong to the newest mail.
     */
    record PlayerMailStats(
            int unreadMails,
            int totalMails,
            int readMails,
            int pendingCodMails,
            long unclaimedAttachments,
            @Nullable String latestSubject,
            @Nullable String latestSenderName
    ) {
        /**
         * The figures of a user with no mails: all zero, with no latest subject or sender.
         */
        public static final PlayerMailStats EMPTY = new PlayerMailStats(0, 0, 0, 0, 0L, null, null);
    }

    /** Login figures; unclaimedAttachments is the number of mails with an unclaimed attachment. */
    record LoginNotificationSummary(int unreadMails, int unclaimedAttachments, int pendingCodMails) {
    }
}
