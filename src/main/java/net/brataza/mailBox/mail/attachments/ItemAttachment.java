/*
 * Carries one item stack from a sender to a receiver. The stack is cloned on construction and on
 * every read or give, so the stored stack never leaves the object and callers cannot change it. A
 * sending player passes checkRequirement when their inventory holds at least the stack's amount of
 * matching items, and consumeRequirement takes those items. apply gives the receiver a copy. The
 * Builder makes an unopened attachment with no receive time or expiry.
 */
package net.brataza.mailBox.mail.attachments;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

import net.brataza.mailbox.api.attachment.Attachment;
import net.brataza.mailbox.api.attachment.AttachmentType;
import net.brataza.mailbox.api.attachment.ItemContent;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * An item stack. A sending player must hold it and gives it up on send; the receiver gets a copy.
 */
@NullMarked
public final class ItemAttachment extends BaseAttachment<ItemContent, ItemAttachment> {

    private final ItemStack item;

    public ItemAttachment(final UUID id, final ItemStack item, final boolean opened, final @Nullable LocalDateTime receiveTime, final @Nullable Duration expireDuration) {
        super(id, opened, receiveTime, expireDuration);
        this.item = Objects.requireNonNull(item, "item").clone();
    }

    public ItemAttachment(final ItemStack item, final boolean opened, final @Nullable LocalDateTime receiveTime, final @Nullable Duration expireDuration) {
        this(UUID.randomUUID(), item, opened, receiveTime, expireDuration);
    }

    @Override
    public ItemContent content() {
        // The content gets its own clone, so an api caller editing it cannot change the
        // attachment.
        return new ItemContent(this.item.clone());
    }

    @Override
    public AttachmentType getType() {
        return AttachmentType.ITEM;
    }

    @Override
    public Component getName() {
        final Component name = this.item.effectiveName();
        // Sixteen diamonds show as the item's name followed by " x16", while a single item shows
        // its name only.
        return this.item.getAmount() > 1 ? name.append(Component.text(" x" + this.item.getAmount())) : name;
    }

    @Override
    public ItemStack icon() {
        return this.item.clone();
    }

    @Override
    public ItemStack getPreviewItem() {
        // The item shows itself, with its own name and lore.
        return this.item.clone();
    }

    @Override
    public void apply(final Player player) {
        player.give(this.item.clone());
    }

    @Override
    public boolean checkRequirement(final Player player) {
        // Matching items are counted across all slots, so 64 items split into two slots of 32
        // still pass.
        return player.getInventory().containsAtLeast(this.item, this.item.getAmount());
    }

    /**
     * removeItem returns what it could not remove, so an empty result means the whole amount was
     * taken.
     */
    @Override
    public boolean consumeRequirement(final Player player) {
        // Checked again right before removing, so a failure takes nothing and leaves nothing to
        // roll back for this attachment.
        return checkRequirement(player) && player.getInventory().removeItem(this.item.clone()).isEmpty();
    }

    @Override
    public ItemAttachment create(final boolean keepState) {
        // The constructor clones the item, so the copy and the original never share a stack.
        // Without keepState the copy starts unopened and not yet received.
        return new ItemAttachment(UUID.randomUUID(), this.item, keepState && this.opened, keepState ? this.receiveTime : null, this.expireDuration);
    }

    /** Builds an unopened item attachment with no expiry. */
    public static final class Builder implements Attachment.Builder<ItemContent> {
        private final ItemStack item;

        private Builder(final ItemStack item) {
            this.item = item;
        }

        public static Builder of(final ItemStack item) {
            return new Builder(Objects.requireNonNull(item, "item"));
        }

        @Override
        public ItemAttachment build() {
            // The builder's stack is cloned by the constructor, so reusing the builder gives
            // independent attachments, each with a new random id.
            return new ItemAttachment(this.item, false, null, null);
        }
    }
}
