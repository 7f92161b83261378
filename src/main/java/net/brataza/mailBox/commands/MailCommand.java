/*
 * Builds the Brigadier node for /mail. Each branch is gated by a permission through requires, and
 * every executing leaf goes through asPlayer, so only a player executor opens a screen. The
 * recipient and user arguments use the mail-user argument type, so by execution time they already
 * hold a stored MailUser and the handlers only pass it to the UI manager. The admin subtree is
 * attached last, built from the mail service.
 */
package net.brataza.mailBox.commands;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.commands.arguments.MailUserArgumentType;
import net.brataza.mailBox.service.MailServiceImpl;
import net.brataza.mailBox.ui.core.UiManager;
import net.brataza.mailbox.api.model.MailUser;

import org.bukkit.entity.Player;
import org.jspecify.annotations.NullMarked;

/**
 * The {@code /mail} tree: {@code /mail} (own inbox), {@code compose [recipient]}, {@code templates},
 * {@code inbox <user>} and the {@code admin} subtree of {@link AdminMailCommands}.
 */
@NullMarked
public final class MailCommand {

    private MailCommand() {
    }

    /**
     * Both dependencies are checked up front, so a null fails when the node is built rather than
     * when a player runs the command.
     */
    public static LiteralCommandNode<CommandSourceStack> build(final UiManager ui, final MailServiceImpl mailService) {
        Objects.requireNonNull(ui, "ui");
        Objects.requireNonNull(mailService, "mailService");
        // The bare literal, with no argument, opens the executor's own inbox through the
        // one-argument openInbox.
        return Commands.literal("mail")
                .executes(ctx -> asPlayer(ctx, ui::openInbox))
                .then(Commands.literal("compose")
                        .requires(source -> source.getSender().hasPermission("mailbox.send"))
                        .executes(ctx -> asPlayer(ctx, player -> ui.openCompose(player, null)))
                        // The recipient's own rules (self-send, other namespaces) are checked by
                        // the compose screen on sending, as for a typed address.
                        .then(Commands.argument("recipient", MailUserArgumentType.create())
                                .executes(ctx -> asPlayer(ctx, player -> ui.openCompose(player, ctx.getArgument("recipient", MailUser.class))))))
                // Templates are sent with their own sender and attachments, so editing them is an
                // admin matter.
                .then(Commands.literal("templates")
                        .requires(source -> source.getSender().hasPermission("mailbox.admin"))
                        .executes(ctx -> asPlayer(ctx, ui::openTemplates)))
                // Viewing only; the inbox screen itself offers the edit tools to holders of
                // mailbox.inbox.others.manage.
                .then(Commands.literal("inbox")
                        .requires(source -> source.getSender().hasPermission("mailbox.inbox.others"))
                        .then(Commands.argument("user", MailUserArgumentType.create())
                                .executes(ctx -> asPlayer(ctx, player -> ui.openInbox(player, ctx.getArgument("user", MailUser.class))))))
                .then(AdminMailCommands.buildNode(mailService))
                .build();
    }

    /**
     * The screens are shown to a player, so the console (or a command block) gets a short error
     * instead; the nodes stay visible to it, so it learns why nothing opened.
     */
    private static int asPlayer(final CommandContext<CommandSourceStack> ctx, final Consumer<Player> action) {
        // The executor decides, not the sender: "/execute as" naming a player opens the screen for
        // that player, while the error message goes to whoever sent the command.
        if (!(ctx.getSource().getExecutor() instanceof Player player)) {
            ctx.getSource().getSender().sendMessage(MiniMessage.miniMessage().deserialize(MailBox.messages().playerOnlyCommand));
            // Zero reports failure to Brigadier; SINGLE_SUCCESS, which is 1, is returned only
            // after the action has run.
            return 0;
        }
        action.accept(player);
        return Command.SINGLE_SUCCESS;
    }
}
