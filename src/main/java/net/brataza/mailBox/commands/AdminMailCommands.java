/*
 * Builds the permission-gated "admin" Brigadier subtree that lets staff inspect and change any
 * user's mail: listing, viewing, deleting, marking as read, editing, cancelling COD, handling
 * attachments, sending, and managing metadata. Each builder parses its arguments and hands them to
 * an executor, which calls an asynchronous MailServiceImpl method (or the database on
 * MailBox.executor()). The executor returns success to Brigadier at once, before the outcome is
 * known. Results and failures are reported later from whenComplete callbacks, through the shared
 * reply, replyPrefixed and replyError helpers. Those helpers read message templates from
 * MailBox.messages() each time they reply. The class holds no mutable state, only two constants.
 */
package net.brataza.mailBox.commands;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.command.brigadier.argument.ArgumentTypes;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.util.TriState;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.commands.arguments.MailUserArgumentType;
import net.brataza.mailBox.mail.MailImpl;
import net.brataza.mailBox.mail.SystemMailUser;
import net.brataza.mailBox.service.MailServiceImpl;
import net.brataza.mailBox.ui.core.UiComponents;
import net.brataza.mailBox.ui.core.UiManager;
import net.brataza.mailBox.utils.DateUtils;
import net.brataza.mailBox.utils.EconomyUtils;
import net.brataza.mailBox.utils.ThreadUtils;
import net.brataza.mailbox.api.attachment.MailAttachment;
import net.brataza.mailbox.api.exception.MailException;
import net.brataza.mailbox.api.model.Mail;
import net.brataza.mailbox.api.model.MailMetadataKeys;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.query.AttachmentFilter;
import net.brataza.mailbox.api.query.CodFilter;
import net.brataza.mailbox.api.query.MailQuery;
import net.brataza.mailbox.api.query.MailSort;
import net.brataza.mailbox.api.query.ReadFilter;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.jspecify.annotations.NullMarked;

/**
 * Brigadier subtree for {@code admin ...}. All operations are gated by
 * {@code mailbox.inbox.others.manage} and route through the privileged
 * {@code MailServiceImpl.adminXxx(...)} methods.
 *
 * <p>The {@code send} subcommand sends as {@link SystemMailUser}; {@code send-as}
 * accepts any sender. Both go through {@code MailServiceImpl#adminSendMail}.
 *
 * <table>
 *   <caption>Subcommand matrix</caption>
 *   <tr><th>Sub</th><th>Args</th><th>Filter</th><th>Requires</th></tr>
 *   <tr><td>list</td><td>user [page] [filter]</td><td>admin filter</td><td>manage</td></tr>
 *   <tr><td>info</td><td>mail_id</td><td>—</td><td>manage</td></tr>
 *   <tr><td>delete</td><td>mail_id</td><td>—</td><td>manage → adminDelete</td></tr>
 *   <tr><td>delete-all</td><td>user [read|all]</td><td>read scope</td><td>manage → adminDeleteBulk</td></tr>
 *   <tr><td>read</td><td>mail_id read</td><td>—</td><td>manage → adminSetRead</td></tr>
 *   <tr><td>edit</td><td>mail_id subject|content</td><td>—</td><td>manage → adminEditMail</td></tr>
 *   <tr><td>cod cancel</td><td>mail_id [return|void]</td><td>—</td><td>manage → adminForceCancelCod</td></tr>
 *   <tr><td>attachment reset</td><td>mail_id [att_id]</td><td>—</td><td>manage → adminResetAttachment / adminResetAllAttachments</td></tr>
 *   <tr><td>attachment remove</td><td>mail_id att_id</td><td>—</td><td>manage → adminRemoveAttachment</td></tr>
 *   <tr><td>attachment claim</td><td>mail_id [att_id]</td><td>—</td><td>manage → adminClaimAttachment / adminClaimAllAttachments</td></tr>
 *   <tr><td>send</td><td>target subj cont</td><td>—</td><td>manage → adminSendMail</td></tr>
 *   <tr><td>send-as</td><td>sender target subj cont</td><td>—</td><td>manage → adminSendMail</td></tr>
 *   <tr><td>meta list</td><td>mail_id</td><td>—</td><td>manage</td></tr>
 *   <tr><td>meta set</td><td>mail_id key value</td><td>—</td><td>manage → adminSetMetadata</td></tr>
 *   <tr><td>meta remove</td><td>mail_id key</td><td>—</td><td>manage → adminRemoveMetadata</td></tr>
 * </table>
 */
@NullMarked
public final class AdminMailCommands {

    /**
     * Thrown synchronously by the claim executors when the executing entity is not a player, so
     * Brigadier reports it as a normal command error before any asynchronous work starts.
     */
    private static final SimpleCommandExceptionType ERROR_PLAYER_REQUIRED = new SimpleCommandExceptionType(() -> "Player required");

    /**
     * Fixed number of mails requested per list page; the page argument itself can never be below 1
     * because its argument type has a minimum of 1.
     */
    private static final int LIST_PAGE_SIZE = 10;

    /**
     * No instances: the class only exposes static builders.
     */
    private AdminMailCommands() {
    }

    /**
     * Returns a builder that the caller must attach to its own command tree; every subtree closes
     * over the same service instance passed here.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode(final MailServiceImpl mailService) {
        // Fails at registration when the service is null, instead of later inside an executor
        // lambda.
        Objects.requireNonNull(mailService, "mailService");
        // A requires on this root node applies to every child. A sender without the permission can
        // neither parse nor be suggested any admin subcommand.
        return Commands.literal("admin")
                .requires(source -> source.getSender().hasPermission("mailbox.inbox.others.manage"))
                .then(buildListNode(mailService))
                .then(buildInfoNode(mailService))
                .then(buildDeleteNode(mailService))
                .then(buildDeleteAllNode(mailService))
                .then(buildReadNode(mailService))
                .then(buildEditNode(mailService))
                .then(buildCodNode(mailService))
                .then(buildAttachmentNode(mailService))
                .then(buildSendNode(mailService))
                .then(buildSendAsNode(mailService))
                .then(buildMetaNode(mailService));
    }

    // --------- list ---------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> buildListNode(final MailServiceImpl mailService) {
        // Three executable depths share executeList. The user alone defaults to page 1 and filter
        // "all", user plus page keeps "all", and the full form adds the filter; for example "list
        // Steve 2" shows page 2 unfiltered.
        return Commands.literal("list")
                .then(Commands.argument("user", MailUserArgumentType.create())
                        .executes(ctx -> executeList(ctx.getSource().getSender(), ctx.getArgument("user", MailUser.class), 1, "all", mailService))
                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                .executes(ctx -> executeList(ctx.getSource().getSender(), ctx.getArgument("user", MailUser.class), ctx.getArgument("page", Integer.class), "all", mailService))
                                .then(Commands.argument("filter", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            // These values are only suggestions. The filter is a
                                            // free single word, so an unknown value reaches the
                                            // default branch of executeList and lists everything.
                                            for (final var f : List.of("all", "unread", "read", "unclaimed", "cod")) {
                                                // getRemainingLowerCase makes matching
                                                // case-insensitive: typing "Un" suggests both
                                                // "unread" and "unclaimed".
                                                if (f.startsWith(builder.getRemainingLowerCase())) {
                                                    builder.suggest(f);
                                                }
                                            }
                                            // Completes with the suggestions collected above; no
                                            // asynchronous lookup is involved.
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> executeList(ctx.getSource().getSender(), ctx.getArgument("user", MailUser.class), ctx.getArgument("page", Integer.class), ctx.getArgument("filter", String.class), mailService)))));
    }

    /**
     * Builds one query from page and filter, runs it through queryInbox, and when it completes
     * prints a header plus one line per mail. The return value is sent before the query finishes.
     */
    private static int executeList(final CommandSender sender, final MailUser user, final int page, final String filterRaw, final MailServiceImpl mailService) {
        // Newest-first sorting means page 1 always shows the most recent mails.
        final var queryBuilder = MailQuery.builder().page(page).pageSize(LIST_PAGE_SIZE).sort(MailSort.NEWEST_FIRST);
        // Lowercasing with Locale.ROOT keeps matching independent of the server's default locale.
        // Each case sets a single filter, so read, attachment and COD filtering are never combined
        // in one query.
        switch (filterRaw.toLowerCase(Locale.ROOT)) {
            case "unread" -> queryBuilder.readFilter(ReadFilter.UNREAD);
            case "read" -> queryBuilder.readFilter(ReadFilter.READ);
            case "unclaimed" -> queryBuilder.attachmentFilter(AttachmentFilter.HAS_UNCLAIMED);
            case "cod" -> queryBuilder.codFilter(CodFilter.PENDING);
            // Covers "all" and any unrecognised word: the builder is left without a filter.
            default -> { /* all */ }
        }
        // The callback runs on whichever thread completes the future; reply takes care of how the
        // message is delivered to players.
        mailService.queryInbox(user, queryBuilder.build()).whenComplete((result, err) -> {
            if (err != null) {
                // On failure only the error line is shown, not even the header.
                replyError(sender, err);
                return;
            }
            // Message templates are read from MailBox.messages() inside the callback rather than
            // captured when the command tree is built.
            final var msg = MailBox.messages();
            // For example, 23 mails viewed on page 2 of 3 append "<user> (23 total, page 2/3)" in
            // yellow after the configured header.
            final Component header = MiniMessage.miniMessage().deserialize(msg.adminCmdHeader)
                    .append(Component.text(user.key().asMinimalString() + " (" + result.totalItems() + " total, page " + result.page() + "/" + result.totalPages() + ")", NamedTextColor.YELLOW));
            reply(sender, header);
            // An empty page prints only the header line.
            for (final Mail mail : result.items()) {
                // isBlank also treats whitespace-only subjects as empty and shows "(no subject)".
                final var subject = mail.subject().isBlank() ? "(no subject)" : mail.subject();
                // For an unread COD mail with three attachments, one still unclaimed, this gives
                // "UNREAD, COD=" followed by the status name and then ", att=1/3". The COD part is
                // left out when isCod is false, and the attachment part when the list is empty.
                final var flags = (mail.read() ? "READ" : "UNREAD")
                        + (mail.isCod() ? ", COD=" + mail.codStatus().name() : "")
                        + (!mail.attachments().isEmpty() ? ", att=" + mail.unclaimedAttachmentCount() + "/" + mail.attachments().size() : "");
                reply(sender, Component.text("  ", NamedTextColor.GRAY)
                        .append(UiComponents.copyableId(mail.id(), msg))
                        .appendSpace()
                        .append(Component.text(subject, NamedTextColor.WHITE))
                        .append(Component.text(" | from " + mail.sender().name() + " | " + flags, NamedTextColor.AQUA)));
            }
        });
        // Brigadier's result is always 1 here, whether the asynchronous query later succeeds or
        // fails.
        return Command.SINGLE_SUCCESS;
    }

    // --------- info ---------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> buildInfoNode(final MailServiceImpl mailService) {
        // Prints every stored field of one mail. An id with no mail gets the not-found message
        // rather than an error.
        return Commands.literal("info")
                .then(Commands.argument("mail_id", ArgumentTypes.uuid())
                        .executes(ctx -> {
                            final var sender = ctx.getSource().getSender();
                            final var mailId = ctx.getArgument("mail_id", UUID.class);
                            // findById yields an Optional, so an exceptional completion and an
                            // empty result take separate reply paths.
                            mailService.findById(mailId).whenComplete((opt, err) -> {
                                if (err != null) {
                                    replyError(sender, err);
                                    return;
                                }
                                if (opt.isEmpty()) {
                                    replyPrefixed(sender, MiniMessage.miniMessage().deserialize(MailBox.messages().adminCmdMailNotFound, Placeholder.unparsed("id", mailId.toString())));
                                    return;
                                }
                                final var mail = opt.get();
                                final var msg = MailBox.messages();
                                // sentAt is an Instant converted with the server's default zone,
                                // so the shown time follows server configuration, not the viewer.
                                final LocalDateTime sent = LocalDateTime.ofInstant(mail.sentAt(), ZoneId.systemDefault());
                                reply(sender, MiniMessage.miniMessage().deserialize(msg.adminCmdHeader)
                                        .append(Component.text("Mail ", NamedTextColor.GOLD))
                                        .append(UiComponents.copyableId(mail.id(), msg)));
                                reply(sender, Component.text("  Subject: " + mail.subject(), NamedTextColor.WHITE));
                                reply(sender, Component.text("  From: " + mail.sender().key().asMinimalString() + " -> To: " + mail.receiver().key().asMinimalString(), NamedTextColor.GRAY));
                                // Read and COD status are printed via their string forms. The
                                // price is appended only for COD mails and is formatted by
                                // EconomyUtils.formatSafe.
                                reply(sender, Component.text(
                                        "  Sent: " + DateUtils.format(sent)
                                                + " | Read: " + mail.read()
                                                + " | COD: " + mail.codStatus()
                                                + (mail.isCod() ? " (" + EconomyUtils.formatSafe(mail.codPrice()) + ")" : ""),
                                        NamedTextColor.GRAY));
                                // Component.text inserts the content as plain text, so any
                                // MiniMessage markup inside a mail shows literally instead of
                                // being rendered.
                                reply(sender, Component.text("  Content: " + mail.content(), NamedTextColor.WHITE));
                                reply(sender, Component.text("  Attachments (" + mail.attachments().size() + "):", NamedTextColor.AQUA));
                                // One row per attachment, with a copyable id, its type, its name,
                                // and its claimed and expired flags.
                                for (final MailAttachment<?> att : mail.attachments()) {
                                    reply(sender, Component.text("    - ", NamedTextColor.GRAY)
                                            .append(UiComponents.copyableId(att.id(), msg))
                                            .append(Component.text(" [" + att.type() + "] " + att.name() + " | claimed=" + att.claimed() + " expired=" + att.expired(), NamedTextColor.GRAY)));
                                }
                                // Metadata is dumped on one line using the map's string form. meta
                                // list instead prints one entry per line and marks reserved keys.
                                reply(sender, Component.text("  Metadata (" + mail.metadata().size() + "): " + mail.metadata().asMap(), NamedTextColor.GRAY));
                            });
                            return Command.SINGLE_SUCCESS;
                        }));
    }

    // --------- delete -------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> buildDeleteNode(final MailServiceImpl mailService) {
        // Deletes a single mail by id through adminDelete.
        return Commands.literal("delete")
                .then(Commands.argument("mail_id", ArgumentTypes.uuid())
                        .executes(ctx -> {
                            final var sender = ctx.getSource().getSender();
                            final var mailId = ctx.getArgument("mail_id", UUID.class);
                            // actorLabel turns the command sender into the label handed to the
                            // service as the acting party.
                            mailService.adminDelete(MailServiceImpl.actorLabel(sender), mailId, true)
                                    .whenComplete((deleted, err) -> {
                                        if (err != null) {
                                            replyError(sender, err);
                                            return;
                                        }
                                        // The success message appears only when the future yields
                                        // TRUE. A false or null result finishes without any reply.
                                        if (Boolean.TRUE.equals(deleted)) {
                                            replyPrefixed(sender, MiniMessage.miniMessage().deserialize(MailBox.messages().adminCmdDeleteSuccess, Placeholder.unparsed("id", mailId.toString())));
                                        }
                                    });
                            return Command.SINGLE_SUCCESS;
                        }));
    }

    /**
     * Bulk admin-delete scoped to a target's inbox, either read mails only or all mails,
     * via {@link MailServiceImpl#adminDeleteBulk}.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildDeleteAllNode(final MailServiceImpl mailService) {
        // The user alone is not executable: one of the literals "read" or "all" must follow, and
        // "read" sets readOnly to true.
        return Commands.literal("delete-all")
                .then(Commands.argument("user", MailUserArgumentType.create())
                        .then(Commands.literal("read")
                                .executes(ctx -> executeDeleteAll(ctx.getSource().getSender(), ctx.getArgument("user", MailUser.class), true, mailService)))
                        .then(Commands.literal("all")
                                .executes(ctx -> executeDeleteAll(ctx.getSource().getSender(), ctx.getArgument("user", MailUser.class), false, mailService))));
    }

    /**
     * Collects the ids of the target's mails, bulk-deletes them through adminDeleteBulk, and
     * reports the succeeded and skipped counts from the result.
     */
    private static int executeDeleteAll(final CommandSender sender, final MailUser target, final boolean readOnly, final MailServiceImpl mailService) {
        // Resolved once on the calling thread, so the asynchronous lambda uses only the resulting
        // label.
        final var actor = MailServiceImpl.actorLabel(sender);
        // getMails returns its list directly rather than as a future, so the read is wrapped in
        // supplyAsync on MailBox.executor() instead of running on the command thread.
        MailBox.executor().supplyAsync(() -> {
            // TriState.TRUE limits the read to read mails; NOT_SET applies no read filter.
            // Integer.MAX_VALUE and 0 are passed so the listing is not cut down to a page.
            final var ids = MailBox.database().getMails(target, readOnly ? TriState.TRUE : TriState.NOT_SET, Integer.MAX_VALUE, 0)
                    .stream()
                    .map(MailImpl::id)
                    .toList();
            // join() blocks this executor thread until the bulk delete finishes, so its result
            // becomes the value of supplyAsync. A failure there is thrown as a CompletionException
            // and arrives as err below.
            return mailService.adminDeleteBulk(actor, target, ids, true).join();
        }).whenComplete((result, err) -> {
            // A single err covers failures from both the database read and the bulk delete.
            if (err != null) {
                replyError(sender, err);
                return;
            }
            // For example, 12 deleted and 2 skipped fill count with 12 and skipped with 2. The
            // target is shown by its minimal key string.
            replyPrefixed(sender, MiniMessage.miniMessage().deserialize(MailBox.messages().adminCmdDeleteAllSuccess,
                    TagResolver.resolver(
                            Placeholder.unparsed("count", String.valueOf(result.succeeded())),
                            Placeholder.unparsed("target", target.key().asMinimalString()),
                            Placeholder.unparsed("skipped", String.valueOf(result.skipped())))));
        });
        return Command.SINGLE_SUCCESS;
    }

    // --------- read toggle --------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> buildReadNode(final MailServiceImpl mailService) {
        // Sets the read flag to the given boolean; for example, "read <id> false" marks the mail
        // as unread.
        return Commands.literal("read")
                .then(Commands.argument("mail_id", ArgumentTypes.uuid())
                        .then(Commands.argument("read", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    final var sender = ctx.getSource().getSender();
                                    final var mailId = ctx.getArgument("mail_id", UUID.class);
                                    final var read = ctx.getArgument("read", Boolean.class);
                                    mailService.adminSetRead(MailServiceImpl.actorLabel(sender), mailId, read).whenComplete((mail, err) -> {
                                        if (err != null) {
                                            replyError(sender, err);
                                            return;
                                        }
                                        // The reply echoes the requested value, not a field read
                                        // back from the returned mail.
                                        replyPrefixed(sender, MiniMessage.miniMessage().deserialize(MailBox.messages().adminCmdReadSuccess, TagResolver.resolver(
                                                Placeholder.unparsed("id", mailId.toString()),
                                                Placeholder.unparsed("read", String.valueOf(read)))));
                                    });
                                    return Command.SINGLE_SUCCESS;
                                })));
    }

    // --------- edit ---------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> buildEditNode(final MailServiceImpl mailService) {
        // Greedy string arguments take the rest of the input, so a new subject or content can
        // contain spaces without quotes. The literal before it decides which field changes.
        return Commands.literal("edit")
                .then(Commands.argument("mail_id", ArgumentTypes.uuid())
                        .then(Commands.literal("subject")
                                .then(Commands.argument("subject", StringArgumentType.greedyString())
                                        .executes(ctx -> executeEdit(ctx.getSource().getSender(), ctx.getArgument("mail_id", UUID.class), true, ctx.getArgument("subject", String.class), mailService))))
                        .then(Commands.literal("content")
                                .then(Commands.argument("content", StringArgumentType.greedyString())
                                        .executes(ctx -> executeEdit(ctx.getSource().getSender(), ctx.getArgument("mail_id", UUID.class), false, ctx.getArgument("content", String.class), mailService)))));
    }

    /**
     * Runs as one future chain. A missing mail becomes a failed future carrying
     * MailException.mailNotFound, so it is reported through replyError like any service failure.
     */
    private static int executeEdit(final CommandSender sender, final UUID mailId, final boolean editSubject, final String value, final MailServiceImpl mailService) {
        final var actor = MailServiceImpl.actorLabel(sender);
        // adminEditMail takes both subject and content; keep the untouched field from the
        // current mail so this subcommand only changes the targeted field.
        mailService.findById(mailId).thenCompose(opt -> {
            // Failing the composed future here means adminEditMail is never called.
            if (opt.isEmpty()) {
                return CompletableFuture.failedFuture(MailException.mailNotFound(mailId));
            }
            final var mail = opt.get();
            // With editSubject true and value "Hi", the subject becomes "Hi" and the stored
            // content is kept. With false, the roles swap and the stored subject is kept.
            final var nextSubject = editSubject ? value : mail.subject();
            final var nextContent = editSubject ? mail.content() : value;
            return mailService.adminEditMail(actor, mailId, nextSubject, nextContent);
        }).whenComplete((mail, err) -> {
            if (err != null) {
                replyError(sender, err);
                return;
            }
            replyPrefixed(sender, MiniMessage.miniMessage().deserialize(MailBox.messages().adminCmdEditSuccess, Placeholder.unparsed("id", mailId.toString())));
        });
        return Command.SINGLE_SUCCESS;
    }

    // --------- cod ----------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> buildCodNode(final MailServiceImpl mailService) {
        // Three executable paths. The bare mail id and the "return" literal both pass
        // returnToSender true; only "void" passes false.
        return Commands.literal("cod")
                .then(Commands.literal("cancel")
                        .then(Commands.argument("mail_id", ArgumentTypes.uuid())
                                .executes(ctx -> executeCodCancel(ctx.getSource().getSender(), ctx.getArgument("mail_id", UUID.class), true, mailService))
                                .then(Commands.literal("return")
                                        .executes(ctx -> executeCodCancel(ctx.getSource().getSender(), ctx.getArgument("mail_id", UUID.class), true, mailService)))
                                .then(Commands.literal("void")
                                        .executes(ctx -> executeCodCancel(ctx.getSource().getSender(), ctx.getArgument("mail_id", UUID.class), false, mailService)))));
    }

    /**
     * What the flag changes is decided inside adminForceCancelCod; the reply only echoes it as the
     * return placeholder.
     */
    private static int executeCodCancel(final CommandSender sender, final UUID mailId, final boolean returnToSender, final MailServiceImpl mailService) {
        mailService.adminForceCancelCod(MailServiceImpl.actorLabel(sender), mailId, returnToSender)
                .whenComplete((mail, err) -> {
                    if (err != null) {
                        replyError(sender, err);
                        return;
                    }
                    replyPrefixed(sender, MiniMessage.miniMessage().deserialize(MailBox.messages().adminCmdCodCancelSuccess, TagResolver.resolver(
                            Placeholder.unparsed("id", mailId.toString()),
                            Placeholder.unparsed("return", String.valueOf(returnToSender)))));
                });
        return Command.SINGLE_SUCCESS;
    }

    // --------- attachment ---------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> buildAttachmentNode(final MailServiceImpl mailService) {
        // reset and claim take an optional attachment id to act on one attachment instead of all;
        // remove always needs one. The claim branch is limited to player executors.
        return Commands.literal("attachment")
                // reset
                .then(Commands.literal("reset")
                        .then(Commands.argument("mail_id", ArgumentTypes.uuid())
                                .executes(ctx -> {
                                    final var sender = ctx.getSource().getSender();
                                    final var mailId = ctx.getArgument("mail_id", UUID.class);
                                    // Without an attachment id, all attachments of the mail are
                                    // reset in one service call.
                                    mailService.adminResetAllAttachments(MailServiceImpl.actorLabel(sender), mailId)
                                            .whenComplete((mail, err) -> {
                                                if (err != null) {
                                                    replyError(sender, err);
                                                    return;
                                                }
                                                replyPrefixed(sender, MiniMessage.miniMessage().deserialize(MailBox.messages().adminCmdAttachmentResetSuccess, Placeholder.unparsed("id", mailId.toString())));
                                            });
                                    return Command.SINGLE_SUCCESS;
                                })
                                .then(Commands.argument("attachment_id", ArgumentTypes.uuid())
                                        .executes(ctx -> {
                                            final var sender = ctx.getSource().getSender();
                                            final var mailId = ctx.getArgument("mail_id", UUID.class);
                                            final var attId = ctx.getArgument("attachment_id", UUID.class);
                                            // Resets a single attachment. The reply uses the same
                                            // template as the reset-all path and names only the
                                            // mail id.
                                            mailService.adminResetAttachment(MailServiceImpl.actorLabel(sender), mailId, attId, null)
                                                    .whenComplete((mail, err) -> {
                                                        if (err != null) {
                                                            replyError(sender, err);
                                                            return;
                                                        }
                                                        replyPrefixed(sender, MiniMessage.miniMessage().deserialize(MailBox.messages().adminCmdAttachmentResetSuccess, Placeholder.unparsed("id", mailId.toString())));
                                                    });
                                            return Command.SINGLE_SUCCESS;
                                        }))))
                // remove
                .then(Commands.literal("remove")
                        .then(Commands.argument("mail_id", ArgumentTypes.uuid())
                                .then(Commands.argument("attachment_id", ArgumentTypes.uuid())
                                        .executes(ctx -> {
                                            final var sender = ctx.getSource().getSender();
                                            final var mailId = ctx.getArgument("mail_id", UUID.class);
                                            final var attId = ctx.getArgument("attachment_id", UUID.class);
                                            // Mail id and attachment id are both required, and the
                                            // reply names both.
                                            mailService.adminRemoveAttachment(MailServiceImpl.actorLabel(sender), mailId, attId)
                                                    .whenComplete((mail, err) -> {
                                                        if (err != null) {
                                                            replyError(sender, err);
                                                            return;
                                                        }
                                                        replyPrefixed(sender, MiniMessage.miniMessage().deserialize(MailBox.messages().adminCmdAttachmentRemoveSuccess, TagResolver.resolver(
                                                                Placeholder.unparsed("id", mailId.toString()),
                                                                Placeholder.unparsed("attachment_id", attId.toString()))));
                                                    });
                                            return Command.SINGLE_SUCCESS;
                                        }))))
                // claim (executor receives the payload)
                .then(Commands.literal("claim")
                        .requires(source -> source.getExecutor() instanceof Player)
                        .then(Commands.argument("mail_id", ArgumentTypes.uuid())
                                .executes(ctx -> {
                                    // The requires on the claim literal hides the branch unless
                                    // the executor is a player; the executor, not the sender,
                                    // receives the payload. The check is repeated here, and the
                                    // pattern binding gives a typed player for the callbacks.
                                    final Entity exec = ctx.getSource().getExecutor();
                                    if (!(exec instanceof final Player player)) {
                                        throw ERROR_PLAYER_REQUIRED.create();
                                    }
                                    // Only the mail id is read here; the receiver needed for
                                    // claim-all comes from the stored mail.
                                    final var mailId = ctx.getArgument("mail_id", UUID.class);
                                    // Look up the mail to find its receiver, then claim its attachments.
                                    mailService.findById(mailId).thenCompose(opt -> {
                                        // A missing mail fails the chain with mailNotFound, so
                                        // adminClaimAllAttachments is never called.
                                        if (opt.isEmpty()) {
                                            return CompletableFuture.failedFuture(MailException.mailNotFound(mailId));
                                        }
                                        // The executing player is passed as the one who receives
                                        // the items, the stored receiver names whose inbox is
                                        // used, and the list holds just this one mail id.
                                        return mailService.adminClaimAllAttachments(player, opt.get().receiver(), List.of(mailId));
                                    }).whenComplete((result, err) -> {
                                        if (err != null) {
                                            // Replies go to the executing player rather than to
                                            // ctx.getSource().getSender().
                                            replyError(player, err);
                                            return;
                                        }
                                        replyPrefixed(player, MiniMessage.miniMessage().deserialize(MailBox.messages().adminCmdAttachmentClaimSuccess, TagResolver.resolver(
                                                Placeholder.unparsed("id", mailId.toString()),
                                                Placeholder.unparsed("count", String.valueOf(result.attachmentsClaimed())))));
                                    });
                                    return Command.SINGLE_SUCCESS;
                                })
                                .then(Commands.argument("attachment_id", ArgumentTypes.uuid())
                                        .executes(ctx -> {
                                            final Entity exec = ctx.getSource().getExecutor();
                                            if (!(exec instanceof final Player player)) {
                                                throw ERROR_PLAYER_REQUIRED.create();
                                            }
                                            final var mailId = ctx.getArgument("mail_id", UUID.class);
                                            final var attId = ctx.getArgument("attachment_id", UUID.class);
                                            // A single claim yields a Boolean. The reply maps TRUE
                                            // to count "1" and anything else to "0", reusing the
                                            // claim-all template.
                                            mailService.adminClaimAttachment(player, mailId, attId).whenComplete((claimed, err) -> {
                                                if (err != null) {
                                                    replyError(player, err);
                                                    return;
                                                }
                                                replyPrefixed(player, MiniMessage.miniMessage().deserialize(MailBox.messages().adminCmdAttachmentClaimSuccess, TagResolver.resolver(
                                                        Placeholder.unparsed("id", mailId.toString()),
                                                        Placeholder.unparsed("count", Boolean.TRUE.equals(claimed) ? "1" : "0"))));
                                            });
                                            return Command.SINGLE_SUCCESS;
                                        }))));
    }

    // --------- send ---------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> buildSendNode(final MailServiceImpl mailService) {
        // Sends as SystemMailUser.SYSTEM_USER. The subject is one word or a quoted string and the
        // content takes the rest, for example: send Steve "Server news" Restart at noon.
        return Commands.literal("send")
                .then(Commands.argument("target", MailUserArgumentType.create())
                        .then(Commands.argument("subject", StringArgumentType.string())
                                .then(Commands.argument("content", StringArgumentType.greedyString())
                                        .executes(ctx -> executeAdminSend(ctx.getSource().getSender(),
                                                SystemMailUser.SYSTEM_USER,
                                                ctx.getArgument("target", MailUser.class),
                                                ctx.getArgument("subject", String.class),
                                                ctx.getArgument("content", String.class),
                                                mailService)))));
    }

    // --------- send-as -------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> buildSendAsNode(final MailServiceImpl mailService) {
        // Same shape as send, except the mail's author is parsed from the input, so any mail user
        // can be named as the sender.
        return Commands.literal("send-as")
                .then(Commands.argument("sender", MailUserArgumentType.create())
                        .then(Commands.argument("target", MailUserArgumentType.create())
                                .then(Commands.argument("subject", StringArgumentType.string())
                                        .then(Commands.argument("content", StringArgumentType.greedyString())
                                                .executes(ctx -> executeAdminSend(
                                                        ctx.getSource().getSender(),
                                                        ctx.getArgument("sender", MailUser.class),
                                                        ctx.getArgument("target", MailUser.class),
                                                        ctx.getArgument("subject", String.class),
                                                        ctx.getArgument("content", String.class),
                                                        mailService))))));
    }

    /**
     * Both send commands end here. commandSender is whoever typed the command and is used for the
     * actor label and replies; mailSender is the author stored on the mail.
     */
    private static int executeAdminSend(final CommandSender commandSender, final MailUser mailSender, final MailUser receiver, final String subject, final String content, final MailServiceImpl mailService) {
        // An empty attachment list is passed, so admin-sent mail from these commands carries text
        // only.
        mailService.adminSendMail(MailServiceImpl.actorLabel(commandSender), mailSender, receiver, subject, content, List.of(), 0.0).whenComplete((mail, err) -> {
            if (err != null) {
                replyError(commandSender, err);
                return;
            }
            // The reply uses the id, sender and receiver from the created mail returned by the
            // service, not the command arguments.
            replyPrefixed(commandSender, MiniMessage.miniMessage().deserialize(MailBox.messages().adminCmdSendSuccess, TagResolver.resolver(
                    Placeholder.unparsed("id", mail.id().toString()),
                    Placeholder.unparsed("sender", mail.sender().key().asMinimalString()),
                    Placeholder.unparsed("target", mail.receiver().key().asMinimalString()))));
        });
        return Command.SINGLE_SUCCESS;
    }

    // --------- meta ---------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> buildMetaNode(final MailServiceImpl mailService) {
        // meta list reads the mail directly. set and remove refuse reserved keys before calling
        // any service method.
        return Commands.literal("meta")
                // list
                .then(Commands.literal("list")
                        .then(Commands.argument("mail_id", ArgumentTypes.uuid())
                                .executes(ctx -> {
                                    final var sender = ctx.getSource().getSender();
                                    final var mailId = ctx.getArgument("mail_id", UUID.class);
                                    mailService.findById(mailId).whenComplete((opt, err) -> {
                                        if (err != null) {
                                            replyError(sender, err);
                                            return;
                                        }
                                        if (opt.isEmpty()) {
                                            replyPrefixed(sender, MiniMessage.miniMessage().deserialize(MailBox.messages().adminCmdMailNotFound, Placeholder.unparsed("id", mailId.toString())));
                                            return;
                                        }
                                        // The map is keyed by adventure Key; an empty map prints
                                        // only the header, with count 0.
                                        final Map<Key, String> map = opt.get().metadata().asMap();
                                        replyPrefixed(sender, MiniMessage.miniMessage().deserialize(MailBox.messages().adminCmdMetaListHeader, TagResolver.resolver(
                                                Placeholder.unparsed("id", mailId.toString()),
                                                Placeholder.unparsed("count", String.valueOf(map.size())))));
                                        for (final var entry : map.entrySet()) {
                                            // Reserved keys appear in gold with a " [readonly]"
                                            // suffix and others in aqua; each row reads "  " +
                                            // key.asString() + " = " + value.
                                            final boolean reserved = MailMetadataKeys.isReserved(entry.getKey());
                                            reply(sender, Component.text("  " + entry.getKey().asString() + " = " + entry.getValue() + (reserved ? " [readonly]" : ""),
                                                    reserved ? NamedTextColor.GOLD : NamedTextColor.AQUA));
                                        }
                                    });
                                    return Command.SINGLE_SUCCESS;
                                })))
                // set
                .then(Commands.literal("set")
                        .then(Commands.argument("mail_id", ArgumentTypes.uuid())
                                .then(Commands.argument("key", ArgumentTypes.key())
                                        .then(Commands.argument("value", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    final var sender = ctx.getSource().getSender();
                                                    final var mailId = ctx.getArgument("mail_id", UUID.class);
                                                    final Key key = ctx.getArgument("key", Key.class);
                                                    final var value = ctx.getArgument("value", String.class);
                                                    // The reserved-key guard runs synchronously, so a
                                                    // reserved key never reaches adminSetMetadata. The
                                                    // sender gets the reserved-key message, and the
                                                    // command still returns success.
                                                    if (MailMetadataKeys.isReserved(key)) {
                                                        replyPrefixed(sender, MiniMessage.miniMessage().deserialize(MailBox.messages().adminMetadataReservedKey));
                                                        return Command.SINGLE_SUCCESS;
                                                    }
                                                    // The value is a greedy string, so metadata values
                                                    // can contain spaces.
                                                    mailService.adminSetMetadata(MailServiceImpl.actorLabel(sender), mailId, key, value).whenComplete((mail, err) -> {
                                                        if (err != null) {
                                                            replyError(sender, err);
                                                            return;
                                                        }
                                                        replyPrefixed(sender, MiniMessage.miniMessage().deserialize(MailBox.messages().adminMetadataUpdated, Placeholder.unparsed("key", key.asString())));
                                                    });
                                                    return Command.SINGLE_SUCCESS;
                                                })))))
                // remove
                .then(Commands.literal("remove")
                        .then(Commands.argument("mail_id", ArgumentTypes.uuid())
                                .then(Commands.argument("key", ArgumentTypes.key())
                                        .executes(ctx -> {
                                            final var sender = ctx.getSource().getSender();
                                            final var mailId = ctx.getArgument("mail_id", UUID.class);
                                            final Key key = ctx.getArgument("key", Key.class);
                                            // Same synchronous reserved-key guard as set, applied
                                            // before adminRemoveMetadata.
                                            if (MailMetadataKeys.isReserved(key)) {
                                                replyPrefixed(sender, MiniMessage.miniMessage().deserialize(MailBox.messages().adminMetadataReservedKey));
                                                return Command.SINGLE_SUCCESS;
                                            }
                                            mailService.adminRemoveMetadata(MailServiceImpl.actorLabel(sender), mailId, key).whenComplete((mail, err) -> {
                                                if (err != null) {
                                                    replyError(sender, err);
                                                    return;
                                                }
                                                replyPrefixed(sender, MiniMessage.miniMessage().deserialize(MailBox.messages().adminMetadataRemoved, Placeholder.unparsed("key", key.asString())));
                                            });
                                            return Command.SINGLE_SUCCESS;
                                        }))));
    }

    // --------- helpers ------------------------------------------------------

    private static void replyPrefixed(final CommandSender sender, final Component body) {
        // Every prefixed reply starts with the adminCmdHeader template, deserialised on each call.
        reply(sender, MiniMessage.miniMessage().deserialize(MailBox.messages().adminCmdHeader).append(body));
    }

    private static void replyError(final CommandSender sender, final Throwable err) {
        // UiManager.describeError turns the throwable into text. Placeholder.unparsed inserts that
        // text literally, so tag-like characters in an error message are not parsed as
        // MiniMessage.
        replyPrefixed(sender, MiniMessage.miniMessage().deserialize(MailBox.messages().adminCmdError, Placeholder.unparsed("error", UiManager.describeError(err))));
    }

    /**
     * Single delivery point for every reply, including those from asynchronous callbacks. Players
     * receive messages through ThreadUtils.runSync for that player; any other sender, such as the
     * console, gets sendMessage on the current thread.
     */
    private static void reply(final CommandSender sender, final Component message) {
        if (sender instanceof final Player player) {
            ThreadUtils.runSync(player, () -> player.sendMessage(message));
        } else {
            sender.sendMessage(message);
        }
    }
}
