/*
 * Supplies the smallest api objects the api tests need: users with a random id, attachments that
 * carry only a type, and stored attachments whose claimed and expired states are fixed. Records
 * keep them immutable, and members that no test varies return constants.
 */
package net.brataza.mailbox.api;

import java.net.URI;
import java.time.Instant;
import java.util.UUID;

import net.brataza.mailbox.api.attachment.Attachment;
import net.brataza.mailbox.api.attachment.AttachmentType;
import net.brataza.mailbox.api.attachment.MailAttachment;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.model.SystemUser;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/** Minimal api implementations shared by the api tests. */
public final class TestFixtures {
    private TestFixtures() {
    }

    /**
     * Each call makes a new id, so two users with the same name are still different users.
     */
    public static MailUser user(final String name) {
        return new User(UUID.randomUUID(), name);
    }

    public static Attachment<?> attachment(final AttachmentType type) {
        return new Typed(type);
    }

    public static MailAttachment<?> stored(final boolean claimed, final boolean expired) {
        return new Stored(claimed, expired);
    }

    /**
     * The key puts the sanitized name under the test namespace; for example user("a") gets the key
     * test:a.
     */
    private record User(UUID id, String name) implements SystemUser {
        @Override
        public Key key() {
            return Key.key("test", MailUser.sanitizeName(this.name));
        }

        @Override
        public @Nullable URI skinUrl() {
            return null;
        }
    }

    /**
     * MailDraftTest and MailTemplateDraftTest vary only the type, so content is always empty text.
     */
    private record Typed(AttachmentType type) implements Attachment<String> {
        @Override
        public String content() {
            return "";
        }
    }

    /**
     * The claimed and expired components are all that MailTest varies for canClaim and the
     * unclaimed counts; every other member returns a constant.
     */
    private record Stored(boolean claimed, boolean expired) implements MailAttachment<String> {
        @Override
        public AttachmentType type() {
            return AttachmentType.MESSAGE;
        }

        @Override
        public String content() {
            return "";
        }

        @Override
        public UUID id() {
            return new UUID(0L, 0L);
        }

        @Override
        public String name() {
            return "stored";
        }

        @Override
        public Component displayName() {
            return Component.text(this.name());
        }

        @Override
        public ItemStack icon() {
            // No test reads the icon; building one would need the stand-in server.
            throw new UnsupportedOperationException("icon");
        }

        @Override
        public @Nullable Instant expiresAt() {
            return null;
        }
    }
}
