/*
 * Holds validated input for creating a mail template, with every check placed in the compact
 * constructor. That way the canonical constructor, the two shorter constructors and the Builder
 * all produce instances that meet the same rules. The shorter constructors default codPrice to 0
 * (non-COD) and metadata to empty. The Builder collects values in mutable fields and a
 * MailMetadata.Builder, rejecting reserved mailbox: keys as each one is added. Its build() then
 * passes everything to the canonical constructor, which checks it all again.
 */
package net.brataza.mailbox.api.model;

import com.google.common.base.Preconditions;

import java.time.Duration;
import java.time.LocalDateTime;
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

/**
 * 新しい {@link MailTemplate} を作成するための入力。
 */
public record MailTemplateDraft(
        String subject,
        String content,
        @Nullable MailUser sender,
        List<Attachment<?>> attachments,
        boolean autoSend,
        @Nullable LocalDateTime startTime,
        @Nullable LocalDateTime endTime,
        @Nullable Duration interval, @Nullable String permission,
        double codPrice,
        MailMetadata metadata
) {
    /**
     * Convenience form for a non-COD template with no metadata.
     */
    public MailTemplateDraft(
            String subject,
            String content,
            @Nullable MailUser sender,
            List<Attachment<?>> attachments,
            boolean autoSend,
            @Nullable LocalDateTime startTime,
            @Nullable LocalDateTime endTime,
            @Nullable Duration interval, @Nullable String permission
    ) {
        this(subject, content, sender, attachments, autoSend, startTime, endTime,
                interval, permission, 0.0, MailMetadata.empty());
    }

    /**
     * Convenience form for a template with a COD price but no metadata.
     */
    public MailTemplateDraft(
            String subject,
            String content,
            @Nullable MailUser sender,
            List<Attachment<?>> attachments,
            boolean autoSend,
            @Nullable LocalDateTime startTime,
            @Nullable LocalDateTime endTime,
            @Nullable Duration interval, @Nullable String permission,
            double codPrice
    ) {
        this(subject, content, sender, attachments, autoSend, startTime, endTime,
                interval, permission, codPrice, MailMetadata.empty());
    }

    /**
     * Runs on every construction path, including Builder.build(), so these rules hold for every
     * instance.
     */
    public MailTemplateDraft {
        Objects.requireNonNull(subject, "subject");
        Objects.requireNonNull(content, "content");
        // isBlank rejects both "" and whitespace-only subjects such as "   ", while content may be
        // empty.
        Preconditions.checkArgument(!subject.isBlank(), "subject must not be blank");
        // List.copyOf stores an unmodifiable list detached from the caller's list (for example the
        // Builder's ArrayList) and throws on null elements.
        attachments = List.copyOf(Objects.requireNonNull(attachments, "attachments"));
        // Rejects NaN, infinities and negatives, so -1.0 or Double.NaN throw
        // IllegalArgumentException, while 0.0 means non-COD.
        Preconditions.checkArgument(Double.isFinite(codPrice) && codPrice >= 0.0,
                "codPrice must be finite and >= 0: " + codPrice);
        // Only a positive price counts as COD; for example, 100.0 with a VAULT_VALUE attachment is
        // rejected, but 0.0 with the same attachment is accepted.
        if (codPrice > 0.0) {
            Preconditions.checkArgument(
                    attachments.stream().noneMatch(a -> a.type() == AttachmentType.VAULT_VALUE),
                    "COD mail template cannot contain Vault currency attachments");
        }
        Objects.requireNonNull(metadata, "metadata");
        // Repeats the reserved-key check so metadata passed straight to a constructor cannot carry
        // mailbox: keys; the first reserved key throws IllegalArgumentException.
        metadata.keys().forEach(MailMetadataKeys::requireNotReserved);
    }

    /** 新しい {@link MailTemplateDraft} 用の fluent ビルダを返す。 */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable accumulator whose defaults are empty content, autoSend false and codPrice 0, while
     * subject has no default and must be set before build().
     */
    public static final class Builder {
        /**
         * Stays null until subject() is called, in which case build() fails with a
         * NullPointerException reading "subject must be set".
         */
        private @Nullable String subject;
        private String content = "";
        private @Nullable MailUser sender;
        /**
         * The same list object lives for the builder's lifetime, and attachments() replaces its
         * contents rather than the reference.
         */
        private final List<Attachment<?>> attachments = new ArrayList<>();
        private boolean autoSend = false;
        private @Nullable LocalDateTime startTime;
        private @Nullable LocalDateTime endTime;
        private @Nullable Duration interval;
        private @Nullable String permission;
        private double codPrice = 0.0;
        /**
         * Every metadata put or replace method below checks for reserved keys before touching this
         * builder.
         */
        private final MailMetadata.Builder metadataBuilder = MailMetadata.builder();

        private Builder() {
        }

        public Builder subject(String subject) {
            this.subject = Objects.requireNonNull(subject, "subject");
            return this;
        }

        public Builder content(String content) {
            this.content = Objects.requireNonNull(content, "content");
            return this;
        }

        /**
         * Passing null clears a sender set earlier.
         */
        public Builder sender(@Nullable MailUser sender) {
            this.sender = sender;
            return this;
        }

        /**
         * Appends in call order; the same attachment may be added more than once.
         */
        public Builder addAttachment(Attachment<?> attachment) {
            attachments.add(Objects.requireNonNull(attachment, "attachment"));
            return this;
        }

        /**
         * Discards all previously added attachments before adding the given ones.
         */
        public Builder attachments(Collection<? extends Attachment<?>> attachments) {
            this.attachments.clear();
            this.attachments.addAll(Objects.requireNonNull(attachments, "attachments"));
            return this;
        }

        public Builder autoSend(boolean autoSend) {
            this.autoSend = autoSend;
            return this;
        }

        public Builder startTime(@Nullable LocalDateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder endTime(@Nullable LocalDateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder interval(@Nullable Duration interval) {
            this.interval = interval;
            return this;
        }

        public Builder permission(@Nullable String permission) {
            this.permission = permission;
            return this;
        }

        /**
         * Not range-checked here; a negative or non-finite price only fails when build() runs the
         * record constructor.
         */
        public Builder codPrice(double codPrice) {
            this.codPrice = codPrice;
            return this;
        }

        /** 不変 metadata スナップショットで既存の Builder 値を置き換える。 */
        public Builder metadata(MailMetadata metadata) {
            Objects.requireNonNull(metadata, "metadata");
            metadata.keys().forEach(MailMetadataKeys::requireNotReserved);
            // Validation runs before clear(), so a snapshot with a reserved key throws and leaves
            // the existing metadata untouched.
            metadataBuilder.clear().putAll(metadata);
            return this;
        }

        /** プレーン文字列値の map で既存の Builder 値を置き換える。 */
        public Builder metadata(Map<Key, String> entries) {
            Objects.requireNonNull(entries, "entries");
            // Same order as the snapshot overload: check every key first, then clear and copy, so
            // a rejected map changes nothing.
            entries.keySet().forEach(MailMetadataKeys::requireNotReserved);
            metadataBuilder.clear().putAll(entries);
            return this;
        }

        /**
         * metadata にプレーン文字列値を追加または置換する。
         *
         * @throws IllegalArgumentException {@code key} が {@link MailMetadataKeys#NAMESPACE} 名前空間の場合
         */
        public Builder putMetadata(Key key, String value) {
            // The check comes before put so a reserved key never enters the builder, even briefly.
            MailMetadataKeys.requireNotReserved(key);
            metadataBuilder.put(key, value);
            return this;
        }

        /** Int 値を追加または置換する。 */
        public Builder putMetadata(Key key, int value) {
            MailMetadataKeys.requireNotReserved(key);
            metadataBuilder.put(key, value);
            return this;
        }

        /** Long 値を追加または置換する。 */
        public Builder putMetadata(Key key, long value) {
            MailMetadataKeys.requireNotReserved(key);
            metadataBuilder.put(key, value);
            return this;
        }

        /** Double 値を追加または置換する。 */
        public Builder putMetadata(Key key, double value) {
            MailMetadataKeys.requireNotReserved(key);
            metadataBuilder.put(key, value);
            return this;
        }

        /** Boolean 値を追加または置換する。 */
        public Builder putMetadata(Key key, boolean value) {
            MailMetadataKeys.requireNotReserved(key);
            metadataBuilder.put(key, value);
            return this;
        }

        /** UUID 値を追加または置換する。 */
        public Builder putMetadata(Key key, UUID value) {
            MailMetadataKeys.requireNotReserved(key);
            metadataBuilder.put(key, value);
            return this;
        }

        /**
         * 各エントリを既存の metadata に追加または置換する。
         *
         * @throws IllegalArgumentException いずれかのキーが {@link MailMetadataKeys#NAMESPACE} 名前空間の場合
         */
        public Builder putAllMetadata(Map<Key, String> entries) {
            Objects.requireNonNull(entries, "entries");
            entries.keySet().forEach(MailMetadataKeys::requireNotReserved);
            // Merges rather than replaces: existing keys absent from entries stay, and matching
            // keys take the new value.
            metadataBuilder.putAll(entries);
            return this;
        }

        /**
         * 既存スナップショットの全エントリを metadata に追加または置換する。
         *
         * @throws IllegalArgumentException {@code metadata} に {@link MailMetadataKeys#NAMESPACE} 名前空間のキーが含まれる場合
         */
        public Builder putAllMetadata(MailMetadata metadata) {
            Objects.requireNonNull(metadata, "metadata");
            metadata.keys().forEach(MailMetadataKeys::requireNotReserved);
            metadataBuilder.putAll(metadata);
            return this;
        }

        /** {@code key} のエントリを metadata から除去する。 */
        public Builder removeMetadata(Key key) {
            // No reserved-key check is needed, because removing an entry cannot introduce a
            // reserved key.
            metadataBuilder.remove(key);
            return this;
        }

        public MailTemplateDraft build() {
            // Only subject gets an explicit null check here; the constructor then validates
            // everything else, including codPrice and metadata keys.
            return new MailTemplateDraft(
                    Objects.requireNonNull(subject, "subject must be set"),
                    content,
                    sender,
                    attachments,
                    autoSend,
                    startTime,
                    endTime,
                    interval,
                    permission,
                    codPrice,
                    metadataBuilder.build()
            );
        }
    }
}
