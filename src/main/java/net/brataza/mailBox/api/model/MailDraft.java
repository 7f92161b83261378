/*
 * Immutable, checked description of a mail to send, made through the record constructors or the
 * fluent Builder. Every path ends in the compact constructor, which copies the attachment list and
 * enforces the COD and metadata rules before a draft exists. The Builder gathers values in mutable
 * fields and a MailMetadata.Builder, passing metadata keys to MailMetadataKeys.requireNotReserved
 * as they are added. Its build method then creates the record.
 */
package net.brataza.mailbox.api.model;

import com.google.common.base.Preconditions;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.brataza.mailbox.api.attachment.Attachment;
import net.brataza.mailbox.api.attachment.AttachmentType;

import org.jspecify.annotations.Nullable;

public record MailDraft(
        MailUser sender,
        MailUser receiver,
        String subject,
        String content,
        List<Attachment<?>> attachments,
        boolean parsePlaceholders,
        double codPrice,
        @Nullable Duration codExpireDuration,
        MailMetadata metadata) {

    /**
     * Shorthand for a draft without COD: price 0, no expiry and empty metadata.
     */
    public MailDraft(
            final MailUser sender,
            final MailUser receiver,
            final String subject,
            final String content,
            final List<Attachment<?>> attachments,
            final boolean parsePlaceholders) {
        this(sender, receiver, subject, content, attachments, parsePlaceholders, 0D, null, MailMetadata.empty());
    }

    /**
     * COD shorthand with empty metadata; price and duration still go through the compact
     * constructor checks.
     */
    public MailDraft(
            final MailUser sender,
            final MailUser receiver,
            final String subject,
            final String content,
            final List<Attachment<?>> attachments,
            final boolean parsePlaceholders,
            final double codPrice,
            final @Nullable Duration codExpireDuration) {
        this(sender, receiver, subject, content, attachments, parsePlaceholders, codPrice, codExpireDuration, MailMetadata.empty());
    }

    public MailDraft {
        Objects.requireNonNull(sender, "sender");
        Objects.requireNonNull(receiver, "receiver");
        Objects.requireNonNull(subject, "subject");
        Objects.requireNonNull(content, "content");
        // List.copyOf stores an unmodifiable copy that later changes to the caller's list do not
        // reach, and it throws on any null element.
        attachments = List.copyOf(Objects.requireNonNull(attachments, "attachments"));

        // NaN and infinities fail isFinite and negative prices fail the second test, so -1 or NaN
        // throw IllegalArgumentException while 0 means no COD.
        Preconditions.checkArgument(
                Double.isFinite(codPrice) && codPrice >= 0D,
                "codPrice must be finite and >= 0: " + codPrice);
        // A priced draft must carry at least one attachment and none of type VAULT_VALUE; for
        // example, price 10 with no attachments, or with one VAULT_VALUE attachment, is rejected.
        if (codPrice > 0D) {
            Preconditions.checkArgument(!attachments.isEmpty(),
                    "COD mail must have at least one attachment");
            Preconditions.checkArgument(
                    attachments.stream().noneMatch(a -> a.type() == AttachmentType.VAULT_VALUE),
                    "COD mail cannot contain Vault currency attachments");
        }
        // Null means no expiry, and zero or negative durations are rejected, so Duration.ZERO
        // throws while one second passes. A duration is accepted even when the price is 0.
        if (codExpireDuration != null) {
            Preconditions.checkArgument(
                    !codExpireDuration.isZero() && !codExpireDuration.isNegative(),
                    "codExpireDuration must be positive: " + codExpireDuration);
        }

        Objects.requireNonNull(metadata, "metadata");
        // Keys are checked here as well, so metadata made directly with MailMetadata.builder goes
        // through the same check as metadata added through the Builder.
        metadata.keys().forEach(MailMetadataKeys::requireNotReserved);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Sender, receiver and subject start null and must be set before build. Content defaults to
     * empty text and placeholder parsing to false.
     */
    public static final class Builder {
        private @Nullable MailUser sender;
        private @Nullable MailUser receiver;
        private @Nullable String subject;
        private String content = "";
        private final List<Attachment<?>> attachments = new ArrayList<>();
        private boolean parsePlaceholders = false;
        /**
         * Defaults to 0, meaning no COD; its range is checked only when build runs the compact
         * constructor.
         */
        private double codPrice;
        private @Nullable Duration codExpireDuration;
        private final MailMetadata.Builder metadataBuilder = MailMetadata.builder();

        private Builder() {
        }

        public Builder sender(final MailUser sender) {
            this.sender = Objects.requireNonNull(sender, "sender");
            return this;
        }

        public Builder receiver(final MailUser receiver) {
            this.receiver = Objects.requireNonNull(receiver, "receiver");
            return this;
        }

        public Builder subject(final String subject) {
            this.subject = Objects.requireNonNull(subject, "subject");
            return this;
        }

        public Builder content(final String content) {
            this.content = Objects.requireNonNull(content, "content");
            return this;
        }

        public Builder addAttachment(final Attachment<?> attachment) {
            this.attachments.add(Objects.requireNonNull(attachment, "attachment"));
            return this;
        }

        /**
         * Replaces the list and does not append to it. A null element gets in here and only throws
         * at build through List.copyOf.
         */
        public Builder attachments(final Collection<? extends Attachment<?>> attachments) {
            this.attachments.clear();
            this.attachments.addAll(Objects.requireNonNull(attachments, "attachments"));
            return this;
        }

        public Builder parsePlaceholders(final boolean parsePlaceholders) {
            this.parsePlaceholders = parsePlaceholders;
            return this;
        }

        public Builder codPrice(final double codPrice) {
            this.codPrice = codPrice;
            return this;
        }

        /**
         * Passing null clears a duration set earlier.
         */
        public Builder codExpireDuration(final @Nullable Duration codExpireDuration) {
            this.codExpireDuration = codExpireDuration;
            return this;
        }

        /**
         * Replaces all metadata. Keys are checked before the clear, so if a check throws, the
         * existing entries stay as they were.
         */
        public Builder metadata(final MailMetadata metadata) {
            Objects.requireNonNull(metadata, "metadata");
            metadata.keys().forEach(MailMetadataKeys::requireNotReserved);
            this.metadataBuilder.clear().putAll(metadata);
            return this;
        }

        /**
         * Replaces all metadata with the map. MailMetadata.Builder.put then normalizes each key
         * and checks its length, and it rejects null values.
         */
        public Builder metadata(final Map<Key, String> entries) {
            Objects.requireNonNull(entries, "entries");
            entries.keySet().forEach(MailMetadataKeys::requireNotReserved);
            this.metadataBuilder.clear().putAll(entries);
            return this;
        }

        public Builder putMetadata(final Key key, final String value) {
            MailMetadataKeys.requireNotReserved(key);
            this.metadataBuilder.put(key, value);
            return this;
        }

        /**
         * The typed overloads store text through MailMetadata.Builder, so an int 5 is kept as "5".
         */
        public Builder putMetadata(final Key key, final int value) {
            MailMetadataKeys.requireNotReserved(key);
            this.metadataBuilder.put(key, value);
            return this;
        }

        public Builder putMetadata(final Key key, final long value) {
            MailMetadataKeys.requireNotReserved(key);
            this.metadataBuilder.put(key, value);
            return this;
        }

        /**
         * Non-finite doubles are rejected by MailMetadata.Builder.put.
         */
        public Builder putMetadata(final Key key, final double value) {
            MailMetadataKeys.requireNotReserved(key);
            this.metadataBuilder.put(key, value);
            return this;
        }

        public Builder putMetadata(final Key key, final boolean value) {
            MailMetadataKeys.requireNotReserved(key);
            this.metadataBuilder.put(key, value);
            return this;
        }

        public Builder putMetadata(final Key key, final UUID value) {
            MailMetadataKeys.requireNotReserved(key);
            this.metadataBuilder.put(key, value);
            return this;
        }

        /**
         * Adds to the current entries; a key already present takes the new value.
         */
        public Builder putAllMetadata(final Map<Key, String> entries) {
            Objects.requireNonNull(entries, "entries");
            entries.keySet().forEach(MailMetadataKeys::requireNotReserved);
            this.metadataBuilder.putAll(entries);
            return this;
        }

        public Builder putAllMetadata(final MailMetadata metadata) {
            Objects.requireNonNull(metadata, "metadata");
            metadata.keys().forEach(MailMetadataKeys::requireNotReserved);
            this.metadataBuilder.putAll(metadata);
            return this;
        }

        /**
         * No reserved-key check is made for removal; the key is still normalized, so a key over
         * the length limit throws.
         */
        public Builder removeMetadata(final Key key) {
            this.metadataBuilder.remove(key);
            return this;
        }

        /**
         * An unset sender, receiver or subject throws NullPointerException with a message naming
         * it. Price and duration errors surface as IllegalArgumentException from the compact
         * constructor. The Builder can be reused after build, because the draft copies the
         * attachment list and the metadata builder hands out its own copy.
         */
        public MailDraft build() {
            return new MailDraft(
                    Objects.requireNonNull(this.sender, "sender must be set"),
                    Objects.requireNonNull(this.receiver, "receiver must be set"),
                    Objects.requireNonNull(this.subject, "subject must be set"),
                    this.content,
                    this.attachments,
                    this.parsePlaceholders,
                    this.codPrice,
                    this.codExpireDuration,
                    this.metadataBuilder.build());
        }
    }
}
