/*
 * Supplies the claim state shared by every attachment kind: a fixed id, the opened flag, the
 * receive time and an optional expiry duration, with plain getters and setters. Subclasses add the
 * content, name, icon and apply. The expiry setter is final and is also used by the constructor,
 * so a non-positive duration becomes null whichever way it arrives.
 */
package net.brataza.mailBox.mail.attachments;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

import net.brataza.mailBox.mail.IAttachment;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** The claim state every attachment kind keeps alike: id, opened flag, receive time and expiry. */
@NullMarked
abstract class BaseAttachment<C, B extends IAttachment<C, B>> implements IAttachment<C, B> {

    protected final UUID id;
    protected boolean opened;
    protected @Nullable LocalDateTime receiveTime;
    protected @Nullable Duration expireDuration;

    BaseAttachment(final UUID id, final boolean opened, final @Nullable LocalDateTime receiveTime, final @Nullable Duration expireDuration) {
        this.id = Objects.requireNonNull(id, "id");
        this.opened = opened;
        this.receiveTime = receiveTime;
        // Going through the setter means a zero or negative duration passed to a constructor also
        // becomes null; because the setter is final, no subclass override runs while the object is
        // still being built.
        setExpireDuration(expireDuration);
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    @Override
    public boolean opened() {
        return this.opened;
    }

    @Override
    public void setOpened(final boolean opened) {
        this.opened = opened;
    }

    @Override
    public @Nullable LocalDateTime receiveTime() {
        return this.receiveTime;
    }

    @Override
    public void setReceiveTime(final @Nullable LocalDateTime receiveTime) {
        this.receiveTime = receiveTime;
    }

    @Override
    public @Nullable Duration expireDuration() {
        return this.expireDuration;
    }

    /**
     * For example, PT0S or -PT5M is stored as null, while PT1H is kept as it is.
     */
    @Override
    public final void setExpireDuration(final @Nullable Duration expireDuration) {
        // Zero (what new attachments are given) or less never expires, so it is kept as null,
        // the one form the screens show as "never".
        this.expireDuration = expireDuration != null && expireDuration.isPositive() ? expireDuration : null;
    }
}
