/*
 * Provides one shared system sender, SYSTEM_USER, with a fixed id, the name "System" and a key in
 * the mailbox namespace. The private constructor keeps other code from creating more instances.
 * Equality compares ids, so any MailUser whose id equals SYSTEM_UUID counts as the system user.
 */
package net.brataza.mailBox.mail;

import java.net.URI;
import java.util.UUID;

import net.brataza.mailbox.api.model.MailMetadataKeys;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.model.SystemUser;
import net.kyori.adventure.key.Key;

import org.jspecify.annotations.Nullable;

/**
 * The one system sender (payouts, returns, templates without a sender, admin system sends). Its
 * address lives in the reserved mailbox namespace.
 */
public final class SystemMailUser implements SystemUser {

    public static final UUID SYSTEM_UUID = new UUID(0L, 0L);
    /**
     * The constructor reads no static field, so creating the instance before KEY is assigned is
     * harmless; id() and key() read the statics only when they are called.
     */
    public static final SystemMailUser SYSTEM_USER = new SystemMailUser();

    private static final Key KEY = Key.key(MailMetadataKeys.NAMESPACE, "system");

    private SystemMailUser() {
    }

    @Override
    public UUID id() {
        return SYSTEM_UUID;
    }

    @Override
    public String name() {
        return "System";
    }

    @Override
    public Key key() {
        return KEY;
    }

    @Override
    public @Nullable URI skinUrl() {
        return null;
    }

    @Override
    public boolean equals(final @Nullable Object obj) {
        // Equality matches any MailUser carrying SYSTEM_UUID, and the hash uses the same id so the
        // two stay consistent.
        return obj instanceof final MailUser that && SYSTEM_UUID.equals(that.id());
    }

    @Override
    public int hashCode() {
        return SYSTEM_UUID.hashCode();
    }

    @Override
    public String toString() {
        return "SystemMailUser{key=" + KEY.asMinimalString() + "}";
    }
}
