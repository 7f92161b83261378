/*
 * Holds a reusable mail template: sender, text, attachments, COD price and the auto-send settings
 * (start, end, interval, permission). Almost every field has a setter so it can be changed in
 * place; only the id and the metadata are fixed. fromDraft builds a template from an api draft,
 * converting each attachment through IAttachment.fromApi. createMail turns the template into a
 * MailImpl for one receiver, giving each attachment a fresh copy so that state claimed in one mail
 * never reaches another mail or the template itself.
 */
package net.brataza.mailBox.mail;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.brataza.mailbox.api.attachment.Attachment;
import net.brataza.mailbox.api.model.CodStatus;
import net.brataza.mailbox.api.model.MailMetadata;
import net.brataza.mailbox.api.model.MailTemplate;
import net.brataza.mailbox.api.model.MailTemplateDraft;
import net.brataza.mailbox.api.model.MailUser;

import org.jspecify.annotations.Nullable;

/**
 * The stored template, edited in place by the template editor and saved through the template
 * service.
 */
public final class MailTemplateImpl implements MailTemplate {

    /** A template with this id from the draft, sent by {@code sender}. */
    public static MailTemplateImpl fromDraft(final UUID id, final MailTemplateDraft draft, final MailUser sender) {
        // Only the draft is checked here; the id and the sender are null-checked by the
        // constructor. The list that toList produces cannot be modified, but the constructor
        // copies it into an ArrayList anyway.
        Objects.requireNonNull(draft, "draft");
        return new MailTemplateImpl(id, sender, draft.subject(), draft.content(),
                draft.attachments().stream().<IAttachment<?, ?>>map(IAttachment::fromApi).toList(),
                draft.codPrice(), draft.metadata(), draft.autoSend(), draft.startTime(), draft.endTime(),
                draft.interval(), draft.permission());
    }

    private final UUID id;
    private MailUser sender;
    private String subject;
    private String content;
    /**
     * The field is not final, because setAttachments swaps in a new copy; a list fetched from
     * attachmentsInternal before that call is no longer the live one.
     */
    private List<IAttachment<?, ?>> attachments;
    private double codPrice;
    /**
     * The same metadata object is handed to every mail that createMail builds.
     */
    private final MailMetadata metadata;
    private boolean autoSend;
    /**
     * The schedule fields and the permission are stored and returned as given, with null meaning
     * not set; this class does not check that start comes before end or that the interval is
     * positive.
     */
    private @Nullable LocalDateTime startTime;
    private @Nullable LocalDateTime endTime;
    private @Nullable Duration interval;
    private @Nullable String permission;

    public MailTemplateImpl(final UUID id, final MailUser sender, final String subject, final String content,
                            final List<IAttachment<?, ?>> attachments, final double codPrice, final MailMetadata metadata,
                            final boolean autoSend, final @Nullable LocalDateTime startTime, final @Nullable LocalDateTime endTime,
                            final @Nullable Duration interval, final @Nullable String permission) {
        this.id = Objects.requireNonNull(id, "id");
        this.sender = Objects.requireNonNull(sender, "sender");
        this.subject = Objects.requireNonNull(subject, "subject");
        this.content = Objects.requireNonNull(content, "content");
        // The list is copied, so the caller's list and this template's list can change
        // independently.
        this.attachments = new ArrayList<>(attachments);
        this.codPrice = codPrice;
        this.metadata = Objects.requireNonNull(metadata, "metadata");
        this.autoSend = autoSend;
        this.startTime = startTime;
        this.endTime = endTime;
        this.interval = interval;
        this.permission = permission;
    }

    /** A copy with the same id; the attachment list is copied, the attachments are shared. */
    public MailTemplateImpl(final MailTemplateImpl other) {
        // The copy shares the attachment objects and the metadata with the original, so an
        // in-place change to either reaches both templates.
        this(other.id, other.sender, other.subject, other.content, other.attachments, other.codPrice, other.metadata,
                other.autoSend, other.startTime, other.endTime, other.interval, other.permission);
    }

    /** Renders the template into an unread mail for {@code receiver}, with fresh copies of the attachments. */
    public MailImpl createMail(final MailUser receiver) {
        // create(false) gives each copy a new id, unopened and with no receive time, keeping only
        // the expiry duration; the MailImpl constructor then stamps the send time as the receive
        // time. The mail is unread, sent now by the local clock, and becomes PENDING only for a
        // positive price (50.0 gives PENDING, while 0 or a negative price gives NONE).
        final List<IAttachment<?, ?>> copies = this.attachments.stream()
                .<IAttachment<?, ?>>map(attachment -> attachment.create(false))
                .collect(Collectors.toCollection(ArrayList::new));
        // The COD expiry is left to the send, which computes it from its own clock and config.
        return new MailImpl(UUID.randomUUID(), this.sender, receiver, this.subject, this.content, copies, false,
                LocalDateTime.now(), this.codPrice, this.codPrice > 0 ? CodStatus.PENDING : CodStatus.NONE,
                null, null, this.metadata);
    }

    @Override
    public UUID id() {
        return this.id;
    }

    @Override
    public MailUser sender() {
        return this.sender;
    }

    public void setSender(final MailUser sender) {
        this.sender = Objects.requireNonNull(sender, "sender");
    }

    @Override
    public String subject() {
        return this.subject;
    }

    public void setSubject(final String subject) {
        this.subject = Objects.requireNonNull(subject, "subject");
    }

    @Override
    public String content() {
        return this.content;
    }

    public void setContent(final String content) {
        this.content = Objects.requireNonNull(content, "content");
    }

    @Override
    public List<Attachment<?>> attachments() {
        // This is a read-only view over the live list.
        return Collections.unmodifiableList(this.attachments);
    }

    /** The live, mutable attachment list. */
    public List<IAttachment<?, ?>> attachmentsInternal() {
        return this.attachments;
    }

    public void setAttachments(final List<IAttachment<?, ?>> attachments) {
        this.attachments = new ArrayList<>(attachments);
    }

    @Override
    public double codPrice() {
        return this.codPrice;
    }

    public void setCodPrice(final double codPrice) {
        // Any double is accepted; createMail treats only values above zero as COD.
        this.codPrice = codPrice;
    }

    @Override
    public MailMetadata metadata() {
        return this.metadata;
    }

    @Override
    public boolean autoSend() {
        return this.autoSend;
    }

    public void setAutoSend(final boolean autoSend) {
        this.autoSend = autoSend;
    }

    @Override
    public @Nullable LocalDateTime startTime() {
        return this.startTime;
    }

    public void setStartTime(final @Nullable LocalDateTime startTime) {
        this.startTime = startTime;
    }

    @Override
    public @Nullable LocalDateTime endTime() {
        return this.endTime;
    }

    public void setEndTime(final @Nullable LocalDateTime endTime) {
        this.endTime = endTime;
    }

    @Override
    public @Nullable Duration interval() {
        return this.interval;
    }

    public void setInterval(final @Nullable Duration interval) {
        this.interval = interval;
    }

    @Override
    public @Nullable String permission() {
        return this.permission;
    }

    public void setPermission(final @Nullable String permission) {
        this.permission = permission;
    }
}
