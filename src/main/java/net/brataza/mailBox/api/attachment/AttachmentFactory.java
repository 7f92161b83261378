/*
 * Each method takes the raw content for one attachment kind and returns a builder typed to that
 * kind's content record, so build yields a matching attachment.
 */
package net.brataza.mailbox.api.attachment;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemStack;

/**
 * Starts a builder for each kind of attachment; the caller builds it and adds it to a draft.
 */
public interface AttachmentFactory {
    Attachment.Builder<ItemContent> item(ItemStack item);

    Attachment.Builder<CommandContent> command(String command);

    Attachment.Builder<MessageContent> message(Component message);

    Attachment.Builder<VaultValueContent> vaultValue(double value);
}
