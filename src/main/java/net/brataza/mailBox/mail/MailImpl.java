/*
 * Holds one mail as the plugin keeps it and exposes it through the api Mail interface. Id,
 * parties, text, send time, COD price and COD times are fixed at construction, while the read
 * flag, COD status and metadata change through setters. Times are held as LocalDateTime and turned
 * into Instants in the system default zone only when an api accessor is read. The constructor
 * copies the attachment list and stamps every attachment that has no receive time yet with the
 * send time, which starts its expiry clock.
 */
package net.brataza.mailBox.mail;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.brataza.mailbox.api.attachment.MailAttachment;
import net.brataza.mailbox.api.model.CodStatus;
import net.brataza.mailbox.api.model.Mail;
import net.brataza.mailbox.api.model.MailMetadata;
import net.brataza.mailbox.api.model.MailUser;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.jspecify.annotations.Nullable;

/**
 * The stored mail. Read state, COD state and metadata change in place; the attachments are held in
 * a mutable copy of the given list. Equality is by id.
 */
public final class MailImpl implements Mail {

    /** Escapes MiniMessage tags so that a player's plain text shows literally. */
    public static String escapeMiniMessage(final String text) {
        // Player-typed text is escaped before it is parsed as MiniMessage, so for example
        // "<red>hi" shows the tag characters instead of turning red.
        return MiniMessage.miniMessage().escapeTags(text);
    }

    private final UUID id;
    private final MailUser sender;
    private final MailUser receiver;
    private final String subject;
    private final String content;
    /**
     * This list is owned by this mail; attachmentsInternal hands it out for in-place edits, and
     * attachments() gives a read-only view of the same list.
     */
    private final List<IAttachment<?, ?>> attachments;
    private boolean read;
    private final LocalDateTime sentTime;
    private final double codPrice;
    private CodStatus codStatus;
    private final @Nullable LocalDateTime codExpiresTime;
    private final @Nullable LocalDateTime codPaidTime;
    private MailMetadata metadata;

    public MailImpl(final UUID id, final MailUser sender, final MailUser receiver, final String subject, final String content,
                    final List<IAttachment<?, ?>> attachments, final boolean read, final LocalDateTime sentAt, final double codPrice,
                    final CodStatus codStatus, final @Nullable LocalDateTime codExpiresAt, final @Nullable LocalDateTime codPaidAt,
                    final MailMetadata metadata) {
        this.id = Objects.requireNonNull(id, "id");
        this.sender = Objects.requireNonNull(sender, "sender");
        this.receiver = Objects.requireNonNull(receiver, "receiver");
        this.subject = Objects.requireNonNull(subject, "subject");
        this.content = Objects.requireNonNull(content, "content");
        // The list is copied, so later changes to the caller's list do not reach this mail; the
        // attachment objects themselves are shared.
        this.attachments = new ArrayList<>(attachments);
        this.read = read;
        this.sentTime = Objects.requireNonNull(sentAt, "sentAt");
        this.codPrice = codPrice;
        this.codStatus = Objects.requireNonNull(codStatus, "codStatus");
        this.codExpiresTime = codExpiresAt;
        this.codPaidTime = codPaidAt;
        this.metadata = Objects.requireNonNull(metadata, "metadata");
        // An attachment not yet received is received with the mail, so its expiry runs from the
        // send time (a paid COD restarts it at the payment time).
        this.attachments.stream().filter(a -> a.receiveTime() == null).forEach(a -> a.setReceiveTime(sentAt));
    }

    /** A copy of this mail with another subject and content. */
    public MailImpl withSubjectAndContent(final String subject, final String content) {
        // The copy keeps the same id, so it equals this mail. It shares the same attachment
        // objects, and because they already have receive times the constructor leaves them
        // untouched.
        return new MailImpl(this.id, this.sender, this.receiver, subject, content, this.attachments, this.read, this.sentTime,
                this.codPrice, this.codStatus, this.codExpiresTime, this.codPaidTime, this.metadata);
    }

    @Override
    public UUID id() {
        return this.id;
    }

    @Override
    public MailUser sender() {
        return this.sender;
    }

    @Override
    public MailUser receiver() {
        return this.receiver;
    }

    @Override
    public String subject() {
        return this.subject;
    }

    @Override
    public String content() {
        return this.content;
    }

    @Override
    public Instant sentAt() {
        // The instant is recomputed on each call from the stored local time in the current default
        // zone.
        return toInstant(this.sentTime);
    }

    public LocalDateTime sentTime() {
        return this.sentTime;
    }

    @Override
    public boolean read() {
        return this.read;
    }

    public void setRead(final boolean read) {
        this.read = read;
    }

    @Override
    public List<MailAttachment<?>> attachments() {
        // This is a view, not a copy, so it reflects later additions or removals made through
        // attachmentsInternal.
        return Collections.unmodifiableList(this.attachments);
    }

    /** The live, mutable attachment list. */
    public List<IAttachment<?, ?>> attachmentsInternal() {
        return this.attachments;
    }

    @Override
    public MailMetadata metadata() {
        return this.metadata;
    }

    public void setMetadata(final MailMetadata metadata) {
        this.metadata = Objects.requireNonNull(metadata, "metadata");
    }

    @Override
    public double codPrice() {
        return this.codPrice;
    }

    @Override
    public CodStatus codStatus() {
        return this.codStatus;
    }

    public void setCodStatus(final CodStatus codStatus) {
        this.codStatus = Objects.requireNonNull(codStatus, "codStatus");
    }

    @Override
    public @Nullable Instant codExpiresAt() {
        // No COD expiry stays null rather than being converted.
        return this.codExpiresTime == null ? null : toInstant(this.codExpiresTime);
    }

    public @Nullable LocalDateTime codExpiresTime() {
        return this.codExpiresTime;
    }

    @Override
    public @Nullable Instant codPaidAt() {
        return this.codPaidTime == null ? null : toInstant(this.codPaidTime);
    }

    public @Nullable LocalDateTime codPaidTime() {
        return this.codPaidTime;
    }

    private static Instant toInstant(final LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toInstant();
    }

    @Override
    public boolean equals(final @Nullable Object obj) {
        // Only the id counts, so two loads of the same mail are equal even if their read flag, COD
        // status or metadata differ.
        return obj instanceof final MailImpl that && this.id.equals(that.id);
    }

    @Override
    public int hashCode() {
        // The hash is built from the id alone, matching equals.
        return this.id.hashCode();
    }
}
