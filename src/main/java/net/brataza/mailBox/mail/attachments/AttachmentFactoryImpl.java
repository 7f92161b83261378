package net.brataza.mailBox.mail.attachments;

import net.kyori.adventure.text.Component;
import net.brataza.mailbox.api.attachment.Attachment;
import net.brataza.mailbox.api.attachment.AttachmentFactory;
import net.brataza.mailbox.api.attachment.CommandContent;
import net.brataza.mailbox.api.attachment.ItemContent;
import net.brataza.mailbox.api.attachment.MessageContent;
import net.brataza.mailbox.api.attachment.VaultValueContent;

import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.NullMarked;

/**
 * Each method passes its argument to the matching attachment builder's of() and returns that
 * builder unbuilt. The caller finishes and builds it, so one factory covers item, command, message
 * and Vault value content.
 */
@NullMarked
public class AttachmentFactoryImpl implements AttachmentFactory {

    @Override
    public Attachment.Builder<ItemContent> item(ItemStack item) {
        return ItemAttachment.Builder.of(item);
    }

    @Override
    public Attachment.Builder<CommandContent> command(String command) {
        return CommandAttachment.Builder.of(command);
    }

    @Override
    public Attachment.Builder<MessageContent> message(Component message) {
        return MessageAttachment.Builder.of(message);
    }

    @Override
    public Attachment.Builder<VaultValueContent> vaultValue(double value) {
        return VaultValueAttachment.Builder.of(value);
    }
}
