/*
 * Runs a console command for the player who claims it. The attachment keeps the command, a
 * MiniMessage display name and an icon, and builds its api content from the command alone. The
 * icon is cloned when it comes in and on every icon() call, so callers never edit the stored
 * stack. The Builder names the attachment after the command with its tags escaped, so the name
 * shows the command text exactly as typed.
 */
package net.brataza.mailBox.mail.attachments;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

import net.brataza.mailBox.utils.PlaceholderUtils;
import net.brataza.mailbox.api.attachment.Attachment;
import net.brataza.mailbox.api.attachment.AttachmentType;
import net.brataza.mailbox.api.attachment.CommandContent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ItemType;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A console command run when the receiver claims it. The name is MiniMessage text shown in place
 * of the command.
 */
@NullMarked
public final class CommandAttachment extends BaseAttachment<CommandContent, CommandAttachment> {

    private final String name;
    private final ItemStack icon;
    private final String command;

    public CommandAttachment(final UUID id, final String name, final boolean opened, final ItemStack icon, final @Nullable LocalDateTime receiveTime, final @Nullable Duration expireDuration, final String command) {
        super(id, opened, receiveTime, expireDuration);
        this.name = Objects.requireNonNull(name, "name");
        // The stack is cloned so that later edits to the caller's stack do not change this icon.
        this.icon = Objects.requireNonNull(icon, "icon").clone();
        this.command = Objects.requireNonNull(command, "command");
    }

    public CommandAttachment(final String name, final boolean opened, final ItemStack icon, final @Nullable LocalDateTime receiveTime, final @Nullable Duration expireDuration, final String command) {
        this(UUID.randomUUID(), name, opened, icon, receiveTime, expireDuration, command);
    }

    @Override
    public CommandContent content() {
        // The content carries only the command, so the name and icon are lost; rebuilding from
        // this content through fromApi produces a command block named after the command.
        return new CommandContent(this.command);
    }

    /** The name as given, in MiniMessage. */
    public String rawName() {
        return this.name;
    }

    @Override
    public AttachmentType getType() {
        return AttachmentType.COMMAND;
    }

    @Override
    public Component getName() {
        // The name is parsed again on every call; a name with malformed tags is handled here
        // rather than when it is stored.
        return MiniMessage.miniMessage().deserialize(this.name);
    }

    @Override
    public ItemStack icon() {
        return this.icon.clone();
    }

    @Override
    public void apply(final Player player) {
        // The console runs it, so placeholders (with PlaceholderAPI) are how it names the claimer.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), PlaceholderUtils.setPlaceholder(player, this.command));
    }

    @Override
    public CommandAttachment create(final boolean keepState) {
        // With keepState false, for example for a copy going into a new mail, the copy is forced
        // unopened and given no receive time; with true, both carry over. The constructor clones
        // the icon again.
        return new CommandAttachment(UUID.randomUUID(), this.name, keepState && this.opened, this.icon, keepState ? this.receiveTime : null, this.expireDuration, this.command);
    }

    /** Builds an unopened command attachment named after its command, with a command block icon. */
    public static final class Builder implements Attachment.Builder<CommandContent> {
        private final String command;

        private Builder(final String command) {
            this.command = command;
        }

        public static Builder of(final String command) {
            return new Builder(Objects.requireNonNull(command, "command"));
        }

        @Override
        public CommandAttachment build() {
            // The display name escapes the tags, so a command such as "say <b>hi" shows the angle
            // brackets instead of bold text, while the raw command is the one that runs. The null
            // receive time and duration leave it with no expiry.
            return new CommandAttachment(MiniMessage.miniMessage().escapeTags(this.command), false, ItemType.COMMAND_BLOCK.createItemStack(), null, null, this.command);
        }
    }
}
