/*
 * Each public method checks its arguments and hands a lambda to run(), which owns the connection
 * and the commit or rollback. The helpers prepare, update, query and count bind values in order,
 * storing UUIDs, enums and keys as text. A mail or template is written as one row plus rows in the
 * attachments and metadata tables. readMails and readTemplates rebuild them by running further
 * queries for users, attachments and metadata while the main result is read. where() builds the
 * filter used by both mail counts and mail pages, so a count always matches the pages it
 * describes.
 */
package net.brataza.mailBox.database.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import com.zaxxer.hikari.HikariConfig;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.util.TriState;
import net.brataza.mailBox.configuration.Config;
import net.brataza.mailBox.database.Database;
import net.brataza.mailBox.database.ItemCodec;
import net.brataza.mailBox.mail.IAttachment;
import net.brataza.mailBox.mail.MailImpl;
import net.brataza.mailBox.mail.MailTemplateImpl;
import net.brataza.mailBox.mail.PlayerMailUser;
import net.brataza.mailBox.mail.PluginMailUser;
import net.brataza.mailBox.mail.SystemMailUser;
import net.brataza.mailBox.mail.attachments.CommandAttachment;
import net.brataza.mailBox.mail.attachments.ItemAttachment;
import net.brataza.mailBox.mail.attachments.MessageAttachment;
import net.brataza.mailBox.mail.attachments.VaultValueAttachment;
import net.brataza.mailbox.api.attachment.AttachmentType;
import net.brataza.mailbox.api.exception.MailException;
import net.brataza.mailbox.api.model.CodStatus;
import net.brataza.mailbox.api.model.MailMetadata;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.model.PlayerUser;
import net.brataza.mailbox.api.model.PluginUser;
import net.brataza.mailbox.api.model.SystemUser;
import net.brataza.mailbox.api.query.AttachmentFilter;
import net.brataza.mailbox.api.query.CodFilter;
import net.brataza.mailbox.api.query.MailQuery;
import net.brataza.mailbox.api.query.MailSort;
import net.brataza.mailbox.api.query.MetadataFilter;
import net.brataza.mailbox.api.query.ReadFilter;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/**
 * The whole JDBC implementation of {@link Database}; a subclass only supplies connections. Every
 * call runs in one transaction on one connection. Attachments and metadata of mails and templates
 * share their tables, keyed by the owner's id (ids are random UUIDs, so they never clash).
 */
public abstract class Base implements Database {

    /**
     * CREATE ... IF NOT EXISTS makes setup repeatable on an existing store. The index follows the
     * mails table it needs. The schema declares no foreign keys, so deleteMails and deleteTemplate
     * remove child rows themselves. The UNIQUE user_key column stops two users from sharing an
     * address.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS users (id VARCHAR(36) PRIMARY KEY, kind VARCHAR(16) NOT NULL,"
            + " name VARCHAR(255) NOT NULL, user_key VARCHAR(512) NOT NULL UNIQUE, namespace VARCHAR(255),"
            + " plugin_name VARCHAR(255), skin_id VARCHAR(255))",
        "CREATE TABLE IF NOT EXISTS mails (id VARCHAR(36) PRIMARY KEY, sender_id VARCHAR(36) NOT NULL,"
            + " receiver_id VARCHAR(36) NOT NULL, subject VARCHAR NOT NULL, content VARCHAR NOT NULL,"
            + " is_read BOOLEAN NOT NULL, sent_at TIMESTAMP(9) NOT NULL, cod_price DOUBLE NOT NULL,"
            + " cod_status VARCHAR(16) NOT NULL, cod_expires_at TIMESTAMP(9), cod_paid_at TIMESTAMP(9))",
        "CREATE INDEX IF NOT EXISTS mails_receiver ON mails (receiver_id)",
        "CREATE TABLE IF NOT EXISTS attachments (owner_id VARCHAR(36) NOT NULL, id VARCHAR(36) NOT NULL,"
            + " position INT NOT NULL, type VARCHAR(16) NOT NULL, opened BOOLEAN NOT NULL, receive_time TIMESTAMP(9),"
            + " expire_seconds BIGINT, name VARCHAR, icon BLOB, item BLOB, text VARCHAR, amount DOUBLE,"
            + " PRIMARY KEY (owner_id, id))",
        "CREATE TABLE IF NOT EXISTS metadata (id BIGINT AUTO_INCREMENT PRIMARY KEY, owner_id VARCHAR(36) NOT NULL,"
            + " meta_key VARCHAR(255) NOT NULL, meta_value VARCHAR NOT NULL, UNIQUE (owner_id, meta_key))",
        "CREATE TABLE IF NOT EXISTS templates (id VARCHAR(36) PRIMARY KEY, sender_id VARCHAR(36) NOT NULL,"
            + " subject VARCHAR NOT NULL, content VARCHAR NOT NULL, cod_price DOUBLE NOT NULL, auto_send BOOLEAN NOT NULL,"
            + " start_time TIMESTAMP(9), end_time TIMESTAMP(9), interval_seconds BIGINT, permission VARCHAR(255))",
        "CREATE TABLE IF NOT EXISTS notifications (id BIGINT AUTO_INCREMENT PRIMARY KEY, owner_id VARCHAR(36) NOT NULL,"
            + " mail_id VARCHAR(36) NOT NULL, created_at TIMESTAMP(9) NOT NULL)",
        "CREATE TABLE IF NOT EXISTS template_deliveries (template_id VARCHAR(36) NOT NULL, user_id VARCHAR(36) NOT NULL,"
            + " sent_at TIMESTAMP(9) NOT NULL, PRIMARY KEY (template_id, user_id))",
    };

    /** Not claimed and not expired (the model's rule: expired once now is past receive time + duration). */
    private static final String UNCLAIMED = "a.opened = ? AND (a.expire_seconds IS NULL OR a.expire_seconds <= 0"
        + " OR a.receive_time IS NULL OR TIMESTAMPADD(SECOND, a.expire_seconds, a.receive_time) >= ?)";

    /**
     * Encodes and decodes the item and icon blobs of attachments.
     */
    private final ItemCodec itemCodec;

    protected Base(final ItemCodec itemCodec) {
        this.itemCodec = Objects.requireNonNull(itemCodec, "itemCodec");
    }

    /** A pooled connection; failures are thrown as MailException. */
    public abstract Connection getConnection();

    @Override
    public void setup() {
        // All schema statements run in one transaction on one statement object.
        run(c -> {
            try (Statement statement = c.createStatement()) {
                for (final String sql : SCHEMA) {
                    statement.execute(sql);
                }
            }
            return null;
        });
    }

    /** Applies the configured pool settings, raised to the smallest values Hikari accepts. */
    protected static void applyPoolConfig(final HikariConfig config, final Config.DatabaseConfig.PoolConfig pool) {
        // A configured size of 0 or less becomes 1.
        config.setMaximumPoolSize(Math.max(1, pool.maximumPoolSize));
        // minimumIdle is clamped between 0 and the configured maximum; for example, minimumIdle 10
        // with a maximum of 5 gives 5, and -3 gives 0.
        config.setMinimumIdle(Math.max(0, Math.min(pool.minimumIdle, pool.maximumPoolSize)));
        // A timeout below 250 ms is raised to it; for example, 100 becomes 250.
        config.setConnectionTimeout(Math.max(250L, pool.connectionTimeoutMs));
        // Negative idle and lifetime settings become 0.
        config.setIdleTimeout(Math.max(0L, pool.idleTimeoutMs));
        config.setMaxLifetime(Math.max(0L, pool.maxLifetimeMs));
    }

    // ---------------------------------------------------------------- users

    @Override
    public @Nullable MailUser getUser(final UUID id) {
        Objects.requireNonNull(id, "id");
        // Only the fixed column names "id" and "user_key" are ever passed, since readUser puts the
        // column into the SQL text.
        return run(c -> readUser(c, "id", id));
    }

    @Override
    public @Nullable MailUser getUserByAddress(final Key address) {
        Objects.requireNonNull(address, "address");
        return run(c -> readUser(c, "user_key", address));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends MailUser> T getOrCreateUser(final T user) {
        Objects.requireNonNull(user, "user");
        return run(c -> {
            // The read, the insert and the rename below share one transaction.
            final MailUser stored = readUser(c, "id", user.id());
            if (stored == null) {
                try {
                    // No stored user has this id, so the given object is stored and returned as
                    // is.
                    insertUser(c, user);
                    return user;
                } catch (final SQLIntegrityConstraintViolationException raced) {
                    // Another call stored the same id meanwhile; a key owned by another id still fails here.
                    return (T) requireUser(c, user.id());
                }
            }
            // Only players are renamed. A plugin or system user with the same id is always
            // returned as stored, even when its name or key differs.
            if (user instanceof PlayerUser && !(stored.name().equals(user.name()) && stored.key().equals(user.key()))) {
                final MailUser keyOwner = readUser(c, "user_key", user.key());
                // The key is free or already belongs to this id, so the row takes the new name and
                // key. For example, a player stored as "Alex" with key x who arrives with key y is
                // updated, unless another id owns y.
                if (keyOwner == null || keyOwner.id().equals(user.id())) {
                    update(c, "UPDATE users SET name = ?, user_key = ? WHERE id = ?", user.name(), user.key(), user.id());
                    return user;
                }
            }
            // The key belongs to another user, so the stored user with its old name and key is
            // returned instead.
            return (T) stored;
        });
    }

    @Override
    public boolean createUser(final MailUser user) {
        Objects.requireNonNull(user, "user");
        return run(c -> {
            try {
                insertUser(c, user);
                return true;
            } catch (final SQLIntegrityConstraintViolationException taken) {
                // A duplicate id or key surfaces as a constraint violation; the call still commits
                // and reports false.
                return false;
            }
        });
    }

    @Override
    public List<MailUser> getAllUsers() {
        // Each row is rebuilt by toUser, so plugin users get their plugin looked up again.
        return run(c -> query(c, "SELECT * FROM users ORDER BY name", Base::toUser));
    }

    // ---------------------------------------------------------------- mails

    @Override
    public void createMail(final MailImpl mail) {
        Objects.requireNonNull(mail, "mail");
        run(c -> {
            // Sender and receiver rows must exist, because readMails rebuilds both through
            // requireUser and fails on a missing one.
            ensureUser(c, mail.sender());
            ensureUser(c, mail.receiver());
            // The mail row, attachments, metadata and notification commit together; a failing
            // step, such as an unsupported attachment, rolls all of them back.
            update(c, "INSERT INTO mails (id, sender_id, receiver_id, subject, content, is_read, sent_at, cod_price,"
                    + " cod_status, cod_expires_at, cod_paid_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                mail.id(), mail.sender().id(), mail.receiver().id(), mail.subject(), mail.content(), mail.read(),
                mail.sentTime(), mail.codPrice(), mail.codStatus(), mail.codExpiresTime(), mail.codPaidTime());
            writeAttachments(c, mail.id(), mail.attachmentsInternal());
            writeMetadata(c, mail.id(), mail.metadata());
            // The notification's creation time comes from the database call, not from the mail's
            // sent time.
            update(c, "INSERT INTO notifications (owner_id, mail_id, created_at) VALUES (?, ?, ?)", mail.receiver().id(), mail.id(), LocalDateTime.now());
            return null;
        });
    }

    @Override
    public Optional<MailImpl> getMail(final UUID id) {
        Objects.requireNonNull(id, "id");
        // The id is the primary key, so at most one row matches.
        return run(c -> readMails(c, " WHERE m.id = ?", id).stream().findFirst());
    }

    @Override
    public List<MailImpl> getMailsByIds(final Collection<UUID> ids) {
        Objects.requireNonNull(ids, "ids");
        // marks(0) would produce an empty IN list, so an empty input returns without touching the
        // database.
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        // marks gives one placeholder per id, for example "?, ?, ?" for three, bound in the
        // collection's iteration order.
        return run(c -> readMails(c, " WHERE m.id IN (" + marks(ids.size()) + ") ORDER BY m.sent_at DESC, m.id", ids.toArray()));
    }

    @Override
    public List<MailImpl> getMails(final MailUser owner, final TriState read, final int limit, final int offset) {
        Objects.requireNonNull(owner, "owner");
        // Limit and offset are passed as given; only the template pages clamp them.
        return run(c -> selectMails(c, owner.id(), readQuery(read), limit, offset));
    }

    @Override
    public int countMails(final MailUser owner, final TriState read) {
        // The long count is narrowed with a plain cast.
        return (int) countMails(owner, readQuery(read));
    }

    @Override
    public long countMails(final MailUser owner, final MailQuery query) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(query, "query");
        return run(c -> countMails(c, owner.id(), query));
    }

    @Override
    public List<MailImpl> queryMails(final MailUser owner, final MailQuery query) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(query, "query");
        // For example, page 3 with pageSize 10 gives offset 20; the product is taken in long.
        return run(c -> selectMails(c, owner.id(), query, query.pageSize(), (long) (query.page() - 1) * query.pageSize()));
    }

    @Override
    public void markMailsRead(final Collection<UUID> ids, final boolean read) {
        Objects.requireNonNull(ids, "ids");
        if (ids.isEmpty()) {
            return;
        }
        final List<Object> params = new ArrayList<>();
        // The read flag goes first because its placeholder comes before the id list.
        params.add(read);
        params.addAll(ids);
        run(c -> update(c, "UPDATE mails SET is_read = ? WHERE id IN (" + marks(ids.size()) + ")", params.toArray()));
    }

    @Override
    public void deleteMails(final Collection<UUID> ids) {
        Objects.requireNonNull(ids, "ids");
        if (ids.isEmpty()) {
            return;
        }
        final String in = " IN (" + marks(ids.size()) + ")";
        final Object[] params = ids.toArray();
        run(c -> {
            // All four deletes share one transaction, so a failure leaves the mails with all their
            // rows. Template delivery records are not touched.
            update(c, "DELETE FROM attachments WHERE owner_id" + in, params);
            update(c, "DELETE FROM metadata WHERE owner_id" + in, params);
            update(c, "DELETE FROM notifications WHERE mail_id" + in, params);
            return update(c, "DELETE FROM mails WHERE id" + in, params);
        });
    }

    @Override
    public void updateMailContent(final UUID mailId, final String subject, final String content) {
        Objects.requireNonNull(mailId, "mailId");
        Objects.requireNonNull(subject, "subject");
        Objects.requireNonNull(content, "content");
        run(c -> update(c, "UPDATE mails SET subject = ?, content = ? WHERE id = ?", subject, content, mailId));
    }

    // ---------------------------------------------------------------- attachments

    @Override
    public void updateMailAttachment(final MailImpl mail, final IAttachment<?, ?> attachment) {
        Objects.requireNonNull(mail, "mail");
        Objects.requireNonNull(attachment, "attachment");
        // Delegates to resetMailAttachment in its own transaction and drops its result, so an
        // attachment not stored changes nothing and reports nothing.
        resetMailAttachment(mail.id(), attachment.getId(), attachment.opened(), attachment.receiveTime(), attachment.expireDuration());
    }

    @Override
    public void resetMailAttachmentsReceiveTime(final UUID mailId, final LocalDateTime time) {
        Objects.requireNonNull(mailId, "mailId");
        Objects.requireNonNull(time, "time");
        // Opened state and expiry stay; only the receive time moves.
        run(c -> update(c, "UPDATE attachments SET receive_time = ? WHERE owner_id = ?", time, mailId));
    }

    @Override
    public boolean resetMailAttachment(
        final UUID mailId,
        final UUID attachmentId,
        final boolean opened,
        final @Nullable LocalDateTime receiveTime,
        final @Nullable Duration expireDuration
    ) {
        Objects.requireNonNull(mailId, "mailId");
        Objects.requireNonNull(attachmentId, "attachmentId");
        // A null duration stores NULL (no expiry), and other durations store whole seconds, for
        // example 5 minutes as 300. True when one row matched.
        return run(c -> update(c, "UPDATE attachments SET opened = ?, receive_time = ?, expire_seconds = ?"
                + " WHERE owner_id = ? AND id = ?",
            opened, receiveTime, seconds(expireDuration), mailId, attachmentId)) > 0;
    }

    @Override
    public int resetAllMailAttachments(final UUID mailId, final LocalDateTime now) {
        Objects.requireNonNull(mailId, "mailId");
        Objects.requireNonNull(now, "now");
        // The return value is the number of rows updated; expiry seconds stay as stored.
        return run(c -> update(c, "UPDATE attachments SET opened = ?, receive_time = ? WHERE owner_id = ?", false, now, mailId));
    }

    @Override
    public boolean deleteMailAttachmentById(final UUID mailId, final UUID attachmentId) {
        Objects.requireNonNull(mailId, "mailId");
        Objects.requireNonNull(attachmentId, "attachmentId");
        return run(c -> update(c, "DELETE FROM attachments WHERE owner_id = ? AND id = ?", mailId, attachmentId)) > 0;
    }

    // ---------------------------------------------------------------- metadata

    @Override
    public void setMailMetadata(final UUID mailId, final Key key, final String value) {
        Objects.requireNonNull(mailId, "mailId");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        run(c -> {
            // Updating in place keeps the row's id, so the key keeps its place in readMetadata's
            // id order; a new key is inserted only when no row was updated. If another call
            // inserts the same key first, the UNIQUE constraint fails this insert and run reports
            // a database error.
            if (update(c, "UPDATE metadata SET meta_value = ? WHERE owner_id = ? AND meta_key = ?", value, mailId, key) == 0) {
                update(c, "INSERT INTO metadata (owner_id, meta_key, meta_value) VALUES (?, ?, ?)", mailId, key, value);
            }
            return null;
        });
    }

    @Override
    public boolean removeMailMetadata(final UUID mailId, final Key key) {
        Objects.requireNonNull(mailId, "mailId");
        Objects.requireNonNull(key, "key");
        return run(c -> update(c, "DELETE FROM metadata WHERE owner_id = ? AND meta_key = ?", mailId, key)) > 0;
    }

    @Override
    public void replaceMailMetadata(final UUID mailId, final MailMetadata metadata) {
        Objects.requireNonNull(mailId, "mailId");
        Objects.requireNonNull(metadata, "metadata");
        run(c -> {
            // Delete and rewrite share one transaction, so readers never see the mail with partial
            // metadata.
            update(c, "DELETE FROM metadata WHERE owner_id = ?", mailId);
            writeMetadata(c, mailId, metadata);
            return null;
        });
    }

    @Override
    public long countMailsByMetadata(final List<MetadataFilter> filters) {
        // A null receiver makes where() search all receivers, and every other filter of the query
        // is open. The page and size of 1 do not affect a count.
        final MailQuery query = new MailQuery(null, ReadFilter.ALL, AttachmentFilter.ALL, MailSort.NEWEST_FIRST, 1, 1, CodFilter.ALL, filters);
        return run(c -> countMails(c, null, query));
    }

    @Override
    public List<MailImpl> queryMailsByMetadata(final List<MetadataFilter> filters, final MailSort sort, final int page, final int pageSize) {
        final MailQuery query = new MailQuery(null, ReadFilter.ALL, AttachmentFilter.ALL, sort, page, pageSize, CodFilter.ALL, filters);
        // For example, page 2 with pageSize 25 skips 25 mails; the limit is passed unclamped.
        return run(c -> selectMails(c, null, query, pageSize, (long) (page - 1) * pageSize));
    }

    // ---------------------------------------------------------------- COD

    @Override
    public boolean transitionCodStatus(
        final UUID mailId,
        final CodStatus expected,
        final CodStatus next,
        final @Nullable LocalDateTime paidAt,
        final @Nullable LocalDateTime unused
    ) {
        Objects.requireNonNull(mailId, "mailId");
        Objects.requireNonNull(expected, "expected");
        Objects.requireNonNull(next, "next");
        // The WHERE on the expected status makes this a compare-and-set: of two calls expecting
        // PENDING, only the first updates a row and returns true. COALESCE keeps the stored
        // payment time when paidAt is null.
        return run(c -> update(c, "UPDATE mails SET cod_status = ?, cod_paid_at = COALESCE(?, cod_paid_at)"
                + " WHERE id = ? AND cod_status = ?", next, paidAt, mailId, expected)) > 0;
    }

    @Override
    public List<MailImpl> getExpiredPendingCodMails(final LocalDateTime now) {
        Objects.requireNonNull(now, "now");
        // Rows with a NULL expiry never satisfy the comparison, so mails without a COD expiry are
        // never returned. The earliest expiry comes first.
        return run(c -> readMails(c, " WHERE m.cod_status = ? AND m.cod_expires_at <= ? ORDER BY m.cod_expires_at, m.id",
            CodStatus.PENDING, now));
    }

    // ---------------------------------------------------------------- templates

    @Override
    public boolean existsMailTemplateBySubject(final String subject) {
        Objects.requireNonNull(subject, "subject");
        return run(c -> count(c, "SELECT COUNT(*) FROM templates WHERE subject = ?", subject)) > 0;
    }

    @Override
    public void createMailTemplate(final MailTemplateImpl template) {
        Objects.requireNonNull(template, "template");
        run(c -> {
            // insertTemplate also stores the sender when absent.
            insertTemplate(c, template);
            return null;
        });
    }

    @Override
    public void updateMailTemplate(final MailTemplateImpl template) {
        Objects.requireNonNull(template, "template");
        run(c -> {
            // The old row and its attachments and metadata are replaced whole. Delivery records
            // are left, so templates already sent stay marked after an edit.
            deleteTemplate(c, template.id());
            insertTemplate(c, template);
            return null;
        });
    }

    @Override
    public Optional<MailTemplateImpl> getMailTemplate(final UUID id) {
        Objects.requireNonNull(id, "id");
        return run(c -> readTemplates(c, " WHERE id = ?", id).stream().findFirst());
    }

    @Override
    public Optional<MailTemplateImpl> getMailTemplateBySubject(final String subject, final boolean ignoreCase) {
        Objects.requireNonNull(subject, "subject");
        // Without ignoreCase the match is exact. With it, subjects such as "Welcome" and "welcome"
        // can both match, so the lowest id decides which is returned.
        final String where = ignoreCase ? " WHERE LOWER(subject) = LOWER(?) ORDER BY id LIMIT 1" : " WHERE subject = ?";
        return run(c -> readTemplates(c, where, subject).stream().findFirst());
    }

    @Override
    public long countMailTemplates() {
        return run(c -> count(c, "SELECT COUNT(*) FROM templates"));
    }

    @Override
    public List<MailTemplateImpl> getMailTemplates(final int page, final int pageSize) {
        // limit and offset clamp negative input; for example, page 2 with pageSize 10 gives LIMIT
        // 10 OFFSET 10, and page 0 gives offset 0.
        return run(c -> readTemplates(c, " ORDER BY subject, id LIMIT ? OFFSET ?", limit(pageSize), offset(page, pageSize)));
    }

    @Override
    public long countMailTemplatesBySender(final MailUser sender) {
        Objects.requireNonNull(sender, "sender");
        return run(c -> count(c, "SELECT COUNT(*) FROM templates WHERE sender_id = ?", sender.id()));
    }

    @Override
    public List<MailTemplateImpl> getMailTemplatesBySender(final MailUser sender, final int page, final int pageSize) {
        Objects.requireNonNull(sender, "sender");
        // Same paging and clamping as getMailTemplates, limited to one sender.
        return run(c -> readTemplates(c, " WHERE sender_id = ? ORDER BY subject, id LIMIT ? OFFSET ?",
            sender.id(), limit(pageSize), offset(page, pageSize)));
    }

    @Override
    public List<MailTemplateImpl> getAllMailTemplates() {
        return run(c -> readTemplates(c, " ORDER BY subject, id"));
    }

    @Override
    public void deleteMailTemplate(final MailTemplateImpl template) {
        Objects.requireNonNull(template, "template");
        run(c -> {
            deleteTemplate(c, template.id());
            // Delivery records go with the template, unlike in updateMailTemplate.
            update(c, "DELETE FROM template_deliveries WHERE template_id = ?", template.id());
            return null;
        });
    }

    @Override
    public Optional<LocalDateTime> getTemplateDelivery(final UUID templateId, final UUID userId) {
        Objects.requireNonNull(templateId, "templateId");
        Objects.requireNonNull(userId, "userId");
        // The primary key (template_id, user_id) allows at most one row, so the result is empty or
        // that time.
        return run(c -> query(c, "SELECT sent_at FROM template_deliveries WHERE template_id = ? AND user_id = ?",
            rs -> time(rs, "sent_at"), templateId, userId)).stream().findFirst();
    }

    @Override
    public void setTemplateDelivery(final UUID templateId, final UUID userId, final LocalDateTime sentAt) {
        Objects.requireNonNull(templateId, "templateId");
        Objects.requireNonNull(userId, "userId");
        Objects.requireNonNull(sentAt, "sentAt");
        // MERGE with KEY overwrites sent_at when the pair exists and inserts it otherwise.
        run(c -> update(c, "MERGE INTO template_deliveries (template_id, user_id, sent_at) KEY (template_id, user_id) VALUES (?, ?, ?)",
            templateId, userId, sentAt));
    }

    // ---------------------------------------------------------------- notifications and stats

    @Override
    public int countUserNotifications(final UUID ownerId) {
        Objects.requireNonNull(ownerId, "ownerId");
        // Math.toIntExact runs after run returns and throws ArithmeticException when the count
        // exceeds the int range, unlike the casts used for the other counts.
        return Math.toIntExact(run(c -> count(c, "SELECT COUNT(*) FROM notifications WHERE owner_id = ?", ownerId)));
    }

    @Override
    public void deleteAllUserNotification(final MailUser owner) {
        Objects.requireNonNull(owner, "owner");
        // Notification rows are added by createMail and also removed by deleteMails; the mails
        // stay here.
        run(c -> update(c, "DELETE FROM notifications WHERE owner_id = ?", owner.id()));
    }

    @Override
    public LoginNotificationSummary getLoginNotificationSummary(final UUID ownerId) {
        Objects.requireNonNull(ownerId, "ownerId");
        // The three counts share one transaction. The middle one counts mails with at least one
        // unclaimed attachment, while PlayerMailStats counts attachment rows.
        return run(c -> new LoginNotificationSummary(
            (int) countMails(c, ownerId, MailQuery.builder().readFilter(ReadFilter.UNREAD).build()),
            (int) countMails(c, ownerId, MailQuery.builder().attachmentFilter(AttachmentFilter.HAS_UNCLAIMED).build()),
            (int) countMails(c, ownerId, MailQuery.builder().codFilter(CodFilter.PENDING).build())));
    }

    @Override
    public PlayerMailStats getPlayerMailStats(final UUID userId) {
        Objects.requireNonNull(userId, "userId");
        return run(c -> {
            // The read count is derived rather than counted: with 12 in total and 5 unread,
            // readMails becomes 7.
            final int total = (int) countMails(c, userId, MailQuery.defaultQuery());
            final int unread = (int) countMails(c, userId, MailQuery.builder().readFilter(ReadFilter.UNREAD).build());
            final int pendingCod = (int) countMails(c, userId, MailQuery.builder().codFilter(CodFilter.PENDING).build());
            // Bind order follows the SQL: the receiver, NONE and PAID for the IN list, then false
            // and now for UNCLAIMED. Mails with 3 and 1 unclaimed attachments give 4.
            final long unclaimed = count(c, "SELECT COUNT(*) FROM attachments a JOIN mails m ON m.id = a.owner_id"
                    + " WHERE m.receiver_id = ? AND m.cod_status IN (?, ?) AND " + UNCLAIMED,
                userId, CodStatus.NONE, CodStatus.PAID, false, LocalDateTime.now());
            // LEFT JOIN keeps the newest mail even when its sender has no users row, giving a null
            // name; m.id breaks ties between equal sent times.
            final List<String[]> latest = query(c, "SELECT m.subject, u.name FROM mails m LEFT JOIN users u ON u.id = m.sender_id"
                    + " WHERE m.receiver_id = ? ORDER BY m.sent_at DESC, m.id LIMIT 1",
                rs -> new String[] {rs.getString(1), rs.getString(2)}, userId);
            // No mail gives an array of two nulls, so the latest subject and sender are null.
            final String[] newest = latest.isEmpty() ? new String[2] : latest.get(0);
            return new PlayerMailStats(unread, total, total - unread, pendingCod, unclaimed, newest[0], newest[1]);
        });
    }

    // ---------------------------------------------------------------- helpers

    @FunctionalInterface
    private interface Work<T> {
        /**
         * Lets the work lambdas throw SQLException, which the java.util.function types do not
         * allow.
         */
        T apply(Connection connection) throws SQLException;
    }

    @FunctionalInterface
    private interface Row<T> {
        /**
         * Maps the current row; like Work, it may throw SQLException, including from nested
         * queries.
         */
        T map(ResultSet row) throws SQLException;
    }

    /**
     * Opens a connection, turns autocommit off, and commits only after the work returns. Any
     * SQLException or RuntimeException rolls back and is rethrown. The outer catch turns every
     * SQLException, including those from getConnection, commit, rollback or close, into
     * MailException.databaseError, while RuntimeExceptions pass through unchanged after the
     * rollback. The connection is closed in every case.
     */
    private <T> T run(final Work<T> work) {
        try (Connection connection = getConnection()) {
            connection.setAutoCommit(false);
            try {
                final T result = work.apply(connection);
                connection.commit();
                return result;
            } catch (final SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            }
        } catch (final SQLException e) {
            // String.valueOf turns a null message into the text "null".
            throw MailException.databaseError(String.valueOf(e.getMessage()), e);
        }
    }

    /** Binds the values in order; ids, keys and enums are stored as their text. */
    private static PreparedStatement prepare(final Connection c, final String sql, final @Nullable Object... params) throws SQLException {
        // Enums are stored by name and read back with valueOf, so renaming a constant of CodStatus
        // or AttachmentType makes stored rows unreadable. A Key is stored as its "namespace:value"
        // text, which Key.key parses on read. Other values, such as booleans, times, blobs and
        // numbers, go to the driver unchanged.
        final PreparedStatement statement = c.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            final Object value = params[i];
            statement.setObject(i + 1, value instanceof UUID id ? id.toString()
                : value instanceof Enum<?> constant ? constant.name()
                : value instanceof Key key ? key.asString() : value);
        }
        return statement;
    }

    /**
     * Returns the affected row count and closes the statement.
     */
    private static int update(final Connection c, final String sql, final @Nullable Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(c, sql, params)) {
            return statement.executeUpdate();
        }
    }

    /**
     * The mappers of readMails and readTemplates run more queries on the same connection while
     * this result set is still open; rows are collected in full before it closes.
     */
    private static <T> List<T> query(final Connection c, final String sql, final Row<T> row, final @Nullable Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(c, sql, params); ResultSet rs = statement.executeQuery()) {
            final List<T> result = new ArrayList<>();
            while (rs.next()) {
                result.add(row.map(rs));
            }
            return result;
        }
    }

    private static long count(final Connection c, final String sql, final @Nullable Object... params) throws SQLException {
        // Reads the first column of the first row; callers pass only COUNT(*) queries, which
        // always return one row.
        return query(c, sql, rs -> rs.getLong(1), params).get(0);
    }

    private static String marks(final int count) {
        // For example, 3 gives "?, ?, ?".
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    private static @Nullable Long seconds(final @Nullable Duration duration) {
        // getSeconds drops the fraction, so 1500 ms is stored as 1 second.
        return duration == null ? null : duration.getSeconds();
    }

    private static @Nullable LocalDateTime time(final ResultSet rs, final String column) throws SQLException {
        // Null when the column holds NULL.
        return rs.getObject(column, LocalDateTime.class);
    }

    private static UUID uuid(final ResultSet rs, final String column) throws SQLException {
        return UUID.fromString(rs.getString(column));
    }

    private static int limit(final int pageSize) {
        // A negative page size becomes 0.
        return Math.max(0, pageSize);
    }

    private static long offset(final int page, final int pageSize) {
        // For example, page 3 with size 20 gives 40; page 0 or below, or a negative size, gives 0.
        return (long) Math.max(0, page - 1) * Math.max(0, pageSize);
    }

    private static MailQuery readQuery(final TriState read) {
        // The switch covers all three TriState values, so a new constant would fail compilation
        // here.
        return MailQuery.builder().readFilter(switch (read) {
            case TRUE -> ReadFilter.READ;
            case FALSE -> ReadFilter.UNREAD;
            case NOT_SET -> ReadFilter.ALL;
        }).build();
    }

    // users

    private static @Nullable MailUser readUser(final Connection c, final String column, final Object value) throws SQLException {
        // The column name goes into the SQL text, while the value is bound through prepare. Ids
        // and keys are unique, so at most one row comes back.
        final List<MailUser> users = query(c, "SELECT * FROM users WHERE " + column + " = ?", Base::toUser, value);
        return users.isEmpty() ? null : users.get(0);
    }

    private static MailUser requireUser(final Connection c, final UUID id) throws SQLException {
        final MailUser user = readUser(c, "id", id);
        if (user == null) {
            // A SQLException, so run rolls back and reports a database error; readMails and
            // readTemplates hit this when a sender or receiver row is missing.
            throw new SQLException("No stored user " + id);
        }
        return user;
    }

    private static MailUser toUser(final ResultSet rs) throws SQLException {
        final UUID id = uuid(rs, "id");
        final String name = rs.getString("name");
        // The "system" kind always yields the shared SYSTEM_USER constant, whatever id and name
        // are stored. Every kind other than "system" and "plugin" is read as a player.
        return switch (rs.getString("kind")) {
            case "system" -> SystemMailUser.SYSTEM_USER;
            case "plugin" -> {
                final String pluginName = rs.getString("plugin_name");
                // The plugin object exists only while a server runs it; otherwise the user has none.
                final Plugin plugin = pluginName != null && Bukkit.getServer() != null
                    ? Bukkit.getPluginManager().getPlugin(pluginName) : null;
                yield PluginMailUser.createPlugin(id, name, rs.getString("namespace"), plugin, rs.getString("skin_id"));
            }
            default -> new PlayerMailUser(id, name, Key.key(rs.getString("user_key")));
        };
    }

    private static void insertUser(final Connection c, final MailUser user) throws SQLException {
        // SystemUser is tested before PluginUser, and the resulting kind text is what toUser
        // switches on.
        final String kind = user instanceof SystemUser ? "system" : user instanceof PluginUser ? "plugin" : "player";
        final PluginUser pluginUser = user instanceof PluginUser p ? p : null;
        final Plugin plugin = pluginUser != null ? pluginUser.plugin() : null;
        update(c, "INSERT INTO users (id, kind, name, user_key, namespace, plugin_name, skin_id) VALUES (?, ?, ?, ?, ?, ?, ?)",
            user.id(), kind, user.name(), user.key(),
            pluginUser != null ? pluginUser.namespace() : null,
            plugin != null ? plugin.getName() : null,
            user instanceof PluginMailUser p ? p.skinId() : null);
    }

    private static void ensureUser(final Connection c, final MailUser user) throws SQLException {
        // Read then insert; if another call inserts the same id in between, the insert fails and
        // the whole transaction reports a database error.
        if (readUser(c, "id", user.id()) == null) {
            insertUser(c, user);
        }
    }

    // mails

    /** Builds the WHERE clause of a mail query, adding its values to params in order. */
    private static String where(final @Nullable UUID receiverId, final MailQuery query, final List<Object> params) {
        // "1 = 1" lets every clause below start with AND. Placeholders and params must be appended
        // in the same order, because prepare binds by position.
        final StringBuilder sql = new StringBuilder(" WHERE 1 = 1");
        // A null receiver drops the receiver clause, which the metadata searches use to cover all
        // receivers.
        if (receiverId != null) {
            sql.append(" AND m.receiver_id = ?");
            params.add(receiverId);
        }
        final String search = query.searchText();
        if (search != null) {
            // Case-insensitive substring of subject or content; '!' escapes the LIKE wildcards.
            final String like = "%" + search.toLowerCase(Locale.ROOT).replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
            sql.append(" AND (LOWER(m.subject) LIKE ? ESCAPE '!' OR LOWER(m.content) LIKE ? ESCAPE '!')");
            params.add(like);
            params.add(like);
        }
        if (query.readFilter() != ReadFilter.ALL) {
            sql.append(" AND m.is_read = ?");
            // READ binds true and UNREAD binds false.
            params.add(query.readFilter() == ReadFilter.READ);
        }
        switch (query.attachmentFilter()) {
            case HAS_UNCLAIMED -> {
                // Same rule as Mail.hasUnclaimedAttachments: only mails whose attachments are not locked by COD.
                sql.append(" AND m.cod_status IN (?, ?) AND EXISTS (SELECT 1 FROM attachments a WHERE a.owner_id = m.id AND ")
                    .append(UNCLAIMED).append(")");
                // The parameters follow the placeholders: NONE and PAID for the IN list, then
                // false and the current time for UNCLAIMED. The time is taken when the SQL is
                // built.
                params.addAll(List.of(CodStatus.NONE, CodStatus.PAID, false, LocalDateTime.now()));
            }
            // Matches mails that have no attachment row at all.
            case NONE -> sql.append(" AND NOT EXISTS (SELECT 1 FROM attachments a WHERE a.owner_id = m.id)");
            case ALL -> { }
        }
        final CodFilter cod = query.codFilter();
        if (cod != CodFilter.ALL) {
            // COD_ONLY binds NONE with "<>", so it matches every other status. PENDING and PAID
            // bind their own status with "=", and any other value reaches the default and compares
            // equal to NONE.
            sql.append(cod == CodFilter.COD_ONLY ? " AND m.cod_status <> ?" : " AND m.cod_status = ?");
            params.add(switch (cod) {
                case PENDING -> CodStatus.PENDING;
                case PAID -> CodStatus.PAID;
                default -> CodStatus.NONE;
            });
        }
        // Each filter adds its own EXISTS, so a mail must carry every key; two filters give two
        // subqueries. A null value only requires the key to be present.
        for (final MetadataFilter filter : query.metadataFilters()) {
            sql.append(" AND EXISTS (SELECT 1 FROM metadata d WHERE d.owner_id = m.id AND d.meta_key = ?");
            params.add(filter.key());
            if (filter.value() != null) {
                sql.append(" AND d.meta_value = ?");
                params.add(filter.value());
            }
            sql.append(")");
        }
        return sql.toString();
    }

    /**
     * Shares where() with selectMails, so counts and pages apply identical filters.
     */
    private static long countMails(final Connection c, final @Nullable UUID receiverId, final MailQuery query) throws SQLException {
        final List<Object> params = new ArrayList<>();
        final String where = where(receiverId, query, params);
        return count(c, "SELECT COUNT(*) FROM mails m" + where, params.toArray());
    }

    private List<MailImpl> selectMails(final Connection c, final @Nullable UUID receiverId, final MailQuery query, final long limit, final long offset) throws SQLException {
        final List<Object> params = new ArrayList<>();
        final String where = where(receiverId, query, params);
        // m.id breaks ties between equal sent times, so pages stay stable. UNREAD_FIRST relies on
        // false sorting before true.
        final String order = switch (query.sort()) {
            case NEWEST_FIRST -> " ORDER BY m.sent_at DESC, m.id";
            case OLDEST_FIRST -> " ORDER BY m.sent_at, m.id";
            case UNREAD_FIRST -> " ORDER BY m.is_read, m.sent_at DESC, m.id";
        };
        // Limit and offset are appended last, to match the closing "LIMIT ? OFFSET ?".
        params.add(limit);
        params.add(offset);
        return readMails(c, where + order + " LIMIT ? OFFSET ?", params.toArray());
    }

    private List<MailImpl> readMails(final Connection c, final String tail, final @Nullable Object... params) throws SQLException {
        // Each mail row triggers queries for its sender, receiver, attachments and metadata on the
        // same connection. sent_at is NOT NULL in the schema, and cod_status is parsed back with
        // valueOf.
        return query(c, "SELECT m.* FROM mails m" + tail, rs -> {
            final UUID id = uuid(rs, "id");
            return new MailImpl(
                id,
                requireUser(c, uuid(rs, "sender_id")),
                requireUser(c, uuid(rs, "receiver_id")),
                rs.getString("subject"),
                rs.getString("content"),
                readAttachments(c, id),
                rs.getBoolean("is_read"),
                Objects.requireNonNull(time(rs, "sent_at")),
                rs.getDouble("cod_price"),
                CodStatus.valueOf(rs.getString("cod_status")),
                time(rs, "cod_expires_at"),
                time(rs, "cod_paid_at"),
                readMetadata(c, id));
        }, params);
    }

    // attachments and metadata

    /** Stores the attachments in list order. */
    private void writeAttachments(final Connection c, final UUID ownerId, final List<IAttachment<?, ?>> attachments) throws SQLException {
        // Positions count from 0 in list order, and readAttachments sorts by them to restore the
        // order.
        int position = 0;
        for (final IAttachment<?, ?> attachment : attachments) {
            String name = null;
            String text = null;
            byte[] icon = null;
            byte[] item = null;
            Double amount = null;
            // Each type fills only its own columns and leaves the rest NULL. An unknown type
            // throws, which rolls back the whole mail or template being stored.
            switch (attachment) {
                case ItemAttachment a -> item = this.itemCodec.encode(a.content().value());
                case CommandAttachment a -> {
                    name = a.rawName();
                    icon = this.itemCodec.encode(a.icon());
                    text = a.content().command();
                }
                case MessageAttachment a -> {
                    name = a.rawName();
                    icon = this.itemCodec.encode(a.icon());
                    // The message component is stored as MiniMessage text and parsed back by
                    // readAttachments.
                    text = MiniMessage.miniMessage().serialize(a.content().message());
                }
                case VaultValueAttachment a -> amount = a.content().amount();
                default -> throw new IllegalArgumentException("Unsupported attachment " + attachment.getClass().getName());
            }
            update(c, "INSERT INTO attachments (owner_id, id, position, type, opened, receive_time, expire_seconds, name, icon,"
                    + " item, text, amount) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                ownerId, attachment.getId(), position++, attachment.getType(), attachment.opened(), attachment.receiveTime(),
                seconds(attachment.expireDuration()), name, icon, item, text, amount);
        }
    }

    private List<IAttachment<?, ?>> readAttachments(final Connection c, final UUID ownerId) throws SQLException {
        return query(c, "SELECT * FROM attachments WHERE owner_id = ? ORDER BY position", rs -> {
            final UUID id = uuid(rs, "id");
            final boolean opened = rs.getBoolean("opened");
            final LocalDateTime receiveTime = time(rs, "receive_time");
            // getLong returns 0 for NULL, so wasNull is what separates no expiry from an expiry of
            // 0 seconds.
            final long seconds = rs.getLong("expire_seconds");
            final Duration expire = rs.wasNull() ? null : Duration.ofSeconds(seconds);
            // The type column holds the enum name written through prepare; unknown text makes
            // valueOf throw, and run rolls back and rethrows it.
            return switch (AttachmentType.valueOf(rs.getString("type"))) {
                case ITEM -> new ItemAttachment(id, this.itemCodec.decode(rs.getBytes("item")), opened, receiveTime, expire);
                case COMMAND -> new CommandAttachment(id, rs.getString("name"), opened, this.itemCodec.decode(rs.getBytes("icon")),
                    receiveTime, expire, rs.getString("text"));
                case MESSAGE -> new MessageAttachment(id, rs.getString("name"), opened, this.itemCodec.decode(rs.getBytes("icon")),
                    receiveTime, expire, MiniMessage.miniMessage().deserialize(rs.getString("text")));
                case VAULT_VALUE -> new VaultValueAttachment(id, opened, receiveTime, expire, rs.getDouble("amount"));
            };
        }, ownerId);
    }

    private static void writeMetadata(final Connection c, final UUID ownerId, final MailMetadata metadata) throws SQLException {
        // Rows are inserted in map iteration order, and their auto-increment ids keep that order
        // for readMetadata.
        for (final Map.Entry<Key, String> entry : metadata.asMap().entrySet()) {
            update(c, "INSERT INTO metadata (owner_id, meta_key, meta_value) VALUES (?, ?, ?)", ownerId, entry.getKey(), entry.getValue());
        }
    }

    /** The stored entries in insertion order. */
    private static MailMetadata readMetadata(final Connection c, final UUID ownerId) throws SQLException {
        // Ordering by id returns the entries in insertion order, and Key.key parses the
        // "namespace:value" text that prepare stored.
        final MailMetadata.Builder builder = MailMetadata.builder();
        for (final String[] entry : query(c, "SELECT meta_key, meta_value FROM metadata WHERE owner_id = ? ORDER BY id",
                rs -> new String[] {rs.getString(1), rs.getString(2)}, ownerId)) {
            builder.put(Key.key(entry[0]), entry[1]);
        }
        return builder.build();
    }

    // templates

    private void insertTemplate(final Connection c, final MailTemplateImpl template) throws SQLException {
        // The sender row is stored first, because readTemplates rebuilds the sender through
        // requireUser.
        ensureUser(c, template.sender());
        update(c, "INSERT INTO templates (id, sender_id, subject, content, cod_price, auto_send, start_time, end_time,"
                + " interval_seconds, permission) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            template.id(), template.sender().id(), template.subject(), template.content(), template.codPrice(),
            template.autoSend(), template.startTime(), template.endTime(), seconds(template.interval()), template.permission());
        // Attachments and metadata go into the same tables as those of mails, keyed by the
        // template id.
        writeAttachments(c, template.id(), template.attachmentsInternal());
        writeMetadata(c, template.id(), template.metadata());
    }

    /**
     * Delivery records are left in place, so updateMailTemplate keeps them; deleteMailTemplate
     * removes them separately.
     */
    private static void deleteTemplate(final Connection c, final UUID id) throws SQLException {
        update(c, "DELETE FROM attachments WHERE owner_id = ?", id);
        update(c, "DELETE FROM metadata WHERE owner_id = ?", id);
        update(c, "DELETE FROM templates WHERE id = ?", id);
    }

    private List<MailTemplateImpl> readTemplates(final Connection c, final String tail, final @Nullable Object... params) throws SQLException {
        return query(c, "SELECT * FROM templates" + tail, rs -> {
            final UUID id = uuid(rs, "id");
            final long seconds = rs.getLong("interval_seconds");
            // As with attachment expiry, wasNull separates a NULL interval from a 0-second one.
            final Duration interval = rs.wasNull() ? null : Duration.ofSeconds(seconds);
            return new MailTemplateImpl(
                id,
                requireUser(c, uuid(rs, "sender_id")),
                rs.getString("subject"),
                rs.getString("content"),
                readAttachments(c, id),
                rs.getDouble("cod_price"),
                readMetadata(c, id),
                rs.getBoolean("auto_send"),
                time(rs, "start_time"),
                time(rs, "end_time"),
                interval,
                rs.getString("permission"));
        }, params);
    }
}
