/*
 * Holds a chat component that is sent to a player on claim, along with a MiniMessage display name
 * and an item icon. The constructors reject null for the name, icon and message, and they keep a
 * private copy of the icon. icon() hands out a further copy, so no caller can change the stored
 * stack. content() wraps the stored component and apply() sends it, while create() copies the
 * attachment under a fresh id. Builder is the short path from a bare component to an unopened
 * attachment.
 */
package net.brataza.mailBox.mail.attachments;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

import net.brataza.mailbox.api.attachment.Attachment;
import net.brataza.mailbox.api.attachment.AttachmentType;
import net.brataza.mailbox.api.attachment.MessageContent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ItemType;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A chat message sent to the receiver when claimed. The name is MiniMessage text.
 */
@NullMarked
public final class MessageAttachment extends BaseAttachment<MessageContent, MessageAttachment> {

    /**
     * Kept as MiniMessage source text. getName() parses it again on every call, and rawName()
     * returns it unparsed.
     */
    private final String name;
    private final ItemStack icon;
    private final Component message;

    public MessageAttachment(final UUID id, final String name, final boolean opened, final ItemStack icon, final @Nullable LocalDateTime receiveTime, final @Nullable Duration expireDuration, final Component message) {
        super(id, opened, receiveTime, expireDuration);
        this.name = Objects.requireNonNull(name, "name");
        // Cloned so that later changes to the caller's stack do not reach this attachment.
        this.icon = Objects.requireNonNull(icon, "icon").clone();
        this.message = Objects.requireNonNull(message, "message");
    }

    public MessageAttachment(final String name, final boolean opened, final ItemStack icon, final @Nullable LocalDateTime receiveTime, final @Nullable Duration expireDuration, final Component message) {
        this(UUID.randomUUID(), name, opened, icon, receiveTime, expireDuration, message);
    }

    @Override
    public MessageContent content() {
        return new MessageContent(this.message);
    }

    /** The name as given, in MiniMessage. */
    public String rawName() {
        return this.name;
    }

    @Override
    public AttachmentType getType() {
        return AttachmentType.MESSAGE;
    }

    @Override
    public Component getName() {
        return MiniMessage.miniMessage().deserialize(this.name);
    }

    @Override
    public ItemStack icon() {
        return this.icon.clone();
    }

    @Override
    public void apply(final Player player) {
        player.sendMessage(this.message);
    }

    @Override
    public MessageAttachment create(final boolean keepState) {
        // With keepState false the copy is unopened and has no receive time. With keepState true
        // both are taken over as they are. The name, icon, expire duration and message always
        // carry over, the icon is cloned again by the constructor, and the id is always new.
        return new MessageAttachment(UUID.randomUUID(), this.name, keepState && this.opened, this.icon, keepState ? this.receiveTime : null, this.expireDuration, this.message);
    }

    /** Builds an unopened message attachment named after its message, with a book icon. */
    public static final class Builder implements Attachment.Builder<MessageContent> {
        private final Component message;

        private Builder(final Component message) {
            this.message = message;
        }

        public static Builder of(final Component message) {
            return new Builder(Objects.requireNonNull(message, "message"));
        }

        @Override
        public MessageAttachment build() {
            // The name is the message serialized back to MiniMessage, so the displayed name is
            // built from the message itself. No receive time and no expiry are set.
            return new MessageAttachment(MiniMessage.miniMessage().serialize(this.message), false, ItemType.BOOK.createItemStack(), null, null, this.message);
        }
    }
}
