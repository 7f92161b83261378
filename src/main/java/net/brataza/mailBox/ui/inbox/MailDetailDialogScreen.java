/*
 * Shows a single mail as a Paper dialog and runs the actions the viewer may take on it. Whether
 * the viewer is the mailbox owner or another player decides which parts of the body are shown and
 * which buttons appear. buildDialog fetches the latest mail and stores it, and createDialog turns
 * it into body entries and action buttons. Each action calls MailServiceImpl asynchronously, then
 * returns to the player's thread through ThreadUtils.runSync. There it records the outcome in
 * statusBanner and either refreshes this screen or pops screens off the navigator, so the banner
 * appears at the top of the next build.
 */
package net.brataza.mailBox.ui.inbox;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.body.DialogBody;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.commands.arguments.MailUserArgumentType;
import net.brataza.mailBox.configuration.Config;
import net.brataza.mailBox.configuration.Messages;
import net.brataza.mailBox.service.MailServiceImpl;
import net.brataza.mailBox.ui.compose.ComposeDialogScreen;
import net.brataza.mailBox.ui.core.DialogClickScope;
import net.brataza.mailBox.ui.core.ScreenNavigator;
import net.brataza.mailBox.ui.core.UiComponents;
import net.brataza.mailBox.ui.core.UiManager;
import net.brataza.mailBox.ui.dialog.ConfirmDialogScreen;
import net.brataza.mailBox.ui.dialog.DialogBuilderHelper;
import net.brataza.mailBox.ui.dialog.DialogScreen;
import net.brataza.mailBox.utils.DateUtils;
import net.brataza.mailBox.utils.EconomyUtils;
import net.brataza.mailBox.utils.ThreadUtils;
import net.brataza.mailbox.api.attachment.MailAttachment;
import net.brataza.mailbox.api.model.Mail;
import net.brataza.mailbox.api.model.MailUser;

import org.bukkit.entity.Player;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * メール1件を表示/操作する Dialog UI。
 *
 * <p>所有者視点と他人視点を兼用する。所有者視点は既読化・受取・返信・CoD対応等を提供し、
 * 他人の視点ではメタデータ確認を行い、{@code mailbox.inbox.others.manage} を持つ場合は
 * 既読切替・編集・添付管理・CoD強制キャンセル・強制削除も提供する。
 */
@NullMarked
public class MailDetailDialogScreen extends DialogScreen {

    /**
     * Width given to every button in the bottom action row.
     */
    private static final int BUTTON_WIDTH = 170;
    /** ステータス・情報行・本文・CoD注記の基本幅。 */
    private static final int BODY_WIDTH = 360;
    /** アイテム行の説明文幅。 */
    private static final int ITEM_DESC_WIDTH = 280;
    /** 本文表示用の MiniMessage。装飾系タグのみを解釈する。 */
    private static final MiniMessage CONTENT_MINI_MESSAGE =
            MiniMessage.builder()
                    .tags(TagResolver.resolver(
                            StandardTags.color(),
                            StandardTags.decorations(),
                            StandardTags.gradient(),
                            StandardTags.rainbow(),
                            StandardTags.transition(),
                            StandardTags.font(),
                            StandardTags.newline(),
                            StandardTags.reset()))
                    .build();

    /**
     * Owner of the mailbox being viewed; comparing its id with the viewer's id picks owner view or
     * other-player view.
     */
    private final MailUser owner;
    /**
     * Taken from the initial mail and never changed, so every refetch, claim, payment and deletion
     * targets the same mail id.
     */
    private final UUID mailId;
    private final MailServiceImpl mailService;

    /** 直近取得したメール。再取得で見つからなかった場合のフォールバックに使う。 */
    private Mail currentMail;
    /**
     * Outcome of the last action, drawn as the first body line on each build; the claim and
     * read-toggle callbacks clear it on success, while the other paths overwrite it or leave it as
     * it was.
     */
    private @Nullable Component statusBanner;
    /** Dialog が初回表示された際、{@link #buildDialog(DialogClickScope)} が既読化を1回だけ発火させるためのガード。 */
    private boolean markedReadOnOpen = false;

    /**
     * All three references must be non-null, and the mail id is taken from initialMail, which also
     * becomes the first fallback for refetches.
     */
    public MailDetailDialogScreen(Player viewer, ScreenNavigator navigator, MailUser owner, Mail initialMail,
                                  MailServiceImpl mailService) {
        super(viewer, navigator);
        this.owner = Objects.requireNonNull(owner, "owner");
        this.currentMail = Objects.requireNonNull(initialMail, "initialMail");
        this.mailId = initialMail.id();
        this.mailService = Objects.requireNonNull(mailService, "mailService");
    }

    /**
     * Compares UUIDs, so the owner sees the owner view even when another screen opened this one.
     */
    private boolean isOwnerView() {
        return owner.id().equals(viewer.getUniqueId());
    }

    /**
     * Always false in owner view, even for a player with the manage permission, so owner buttons
     * and admin buttons never appear together.
     */
    private boolean canManageOthers() {
        return !isOwnerView() && viewer.hasPermission("mailbox.inbox.others.manage");
    }

    /**
     * The first build marks the mail read if the owner opens it unread, and every other build
     * simply refetches it. Either way the resolved mail replaces currentMail before the dialog is
     * built, so later builds see the newest state.
     */
    @Override
    protected CompletableFuture<Dialog> buildDialog(DialogClickScope clicks) {
        // 初回表示時のみ、所有者視点かつ未読なら既読化する。それ以外は最新状態を再取得する。
        CompletableFuture<Mail> mailFuture;
        // The guard is set before the async call, so a failed markRead is not retried; the next
        // refresh takes the findById branch.
        if (!markedReadOnOpen) {
            markedReadOnOpen = true;
            if (isOwnerView() && !currentMail.read()) {
                // markRead returns the updated mail, which is used directly for this build instead
                // of a separate fetch.
                mailFuture = mailService.markRead(mailId, true);
            } else {
                // An empty Optional keeps the last known mail, so a mail removed between builds
                // still renders from the snapshot instead of failing.
                mailFuture = mailService.findById(mailId).thenApply(opt -> opt.orElse(currentMail));
            }
        } else {
            mailFuture = mailService.findById(mailId).thenApply(opt -> opt.orElse(currentMail));
        }
        // createDialog receives the freshly resolved mail, not the field, and the stored copy is
        // what the next fallback will use.
        return mailFuture.thenApply(mail -> {
            this.currentMail = mail;
            return createDialog(mail, clicks);
        });
    }

    /**
     * Builds the body in a fixed order: banner, admin info line, sender header, content, CoD note,
     * then one item per attachment. The action row and the title come after the body. Button
     * callbacks capture the mail as rendered here, so their checks use this snapshot rather than a
     * new fetch.
     */
    private Dialog createDialog(Mail mail, DialogClickScope clicks) {
        Messages msg = MailBox.messages();
        Config cfg = MailBox.config();

        List<DialogBody> body = new ArrayList<>();

        // The banner goes first so the result of the previous action is the first thing the viewer
        // reads.
        if (statusBanner != null) {
            body.add(DialogBody.plainMessage(statusBanner, BODY_WIDTH));
        }

        // 他人視点では ID / 受信者 / 既読状態の情報行を先頭に1行で見せる。
        if (!isOwnerView()) {
            // Builds the id shown in the info line: the copyable id followed by a badge that
            // copies the same id as a string.
            Component idPart = UiComponents.copyableId(mail.id(), msg)
                    .appendSpace()
                    .append(UiComponents.copyBadge(mail.id().toString(),
                            MiniMessage.miniMessage().deserialize(msg.inlineCopyAction),
                            MiniMessage.miniMessage().deserialize(msg.clickToCopyId)));
            Component statusBase = MiniMessage.miniMessage()
                    .deserialize(mail.read() ? msg.read : msg.unread);
            // Only players allowed to manage others get a clickable read state; for everyone else
            // it is plain text.
            Component statusPart = canManageOthers()
                    ? clicks.link(statusBase,
                            MiniMessage.miniMessage().deserialize(msg.inlineToggleReadTooltip),
                            () -> toggleAdminRead(mail))
                    : statusBase;
            // The receiver name is inserted unparsed, so tag syntax in a name appears as literal
            // text inside the info line.
            body.add(DialogBody.plainMessage(
                    MiniMessage.miniMessage().deserialize(msg.adminDetailInfoLine,
                            Placeholder.component("id", idPart),
                            Placeholder.unparsed("receiver", owner.name()),
                            Placeholder.component("status", statusPart)),
                    BODY_WIDTH));
        }

        // ヘッダー: 送信者頭部アイテム + 送信者・日時テキスト。
        LocalDateTime sent = LocalDateTime.ofInstant(mail.sentAt(), ZoneId.systemDefault());
        // Reply needs all four conditions: owner view, a sender other than the viewer, the
        // mailbox.send permission, and permission to address the sender's key. If one fails, only
        // the plain sender line is shown.
        boolean canReply = isOwnerView()
                && !mail.sender().id().equals(viewer.getUniqueId())
                && viewer.hasPermission("mailbox.send")
                && MailUserArgumentType.checkPermission(viewer, mail.sender().key());
        // The sender name goes in as a parsed placeholder here, so its MiniMessage tags are
        // interpreted; the reply tooltip below inserts the same name unparsed.
        Component senderLine = MiniMessage.miniMessage()
                .deserialize(msg.senderValue, Placeholder.parsed("sender", mail.sender().name()));
        if (canReply) {
            senderLine = senderLine.appendSpace()
                    .append(clicks.actionBadge(
                            MiniMessage.miniMessage().deserialize(msg.replyButton),
                            NamedTextColor.GREEN,
                            MiniMessage.miniMessage()
                                    .deserialize(msg.inlineReplyTooltip,
                                            Placeholder.unparsed("sender", mail.sender().name())),
                            () -> openReply(mail)));
        }
        // The header text is the sender line, a line break, then the send time in gray, converted
        // with the server's default time zone.
        Component headerDesc = senderLine
                .append(Component.newline())
                .append(Component.text(DateUtils.format(sent), NamedTextColor.GRAY));
        // The sender head item carries the header text as its description, with its tooltip
        // enabled.
        body.add(DialogBody.item(UiComponents.senderHead(mail.sender()))
                .description(DialogBody.plainMessage(headerDesc, ITEM_DESC_WIDTH))
                .showTooltip(true)
                .build());

        // 件名は Dialog ベースタイトルに置くため、ここでは出さない。

        // 本文 (MiniMessageタグを保持)
        body.add(DialogBody.plainMessage(
                CONTENT_MINI_MESSAGE.deserialize(mail.content()),
                BODY_WIDTH));

        // CoD注記 (保留中なら支払い/拒否ボタンを添える)。
        if (mail.isCod()) {
            // The CoD banner is shown whenever the mail is CoD, and buttons are appended only
            // while payment is still pending.
            Component codComp = UiComponents.codBanner(mail, cfg, msg);
            // The owner gets pay and reject buttons, and the other-player branch is reached only
            // when the owner branch does not apply.
            if (isOwnerView() && mail.isCodPending()) {
                // The price is formatted once and reused for the button label, the confirmation
                // text and the success banner, so all three match.
                String formattedPrice = EconomyUtils.formatSafe(mail.codPrice());
                codComp = codComp.append(Component.newline())
                        .append(clicks.actionBadge(
                                MiniMessage.miniMessage()
                                        .deserialize(msg.codPayButton, Placeholder.unparsed("price", formattedPrice)),
                                NamedTextColor.GOLD, null, () -> confirmCodPay(mail, formattedPrice, msg)))
                        .appendSpace()
                        .append(clicks.actionBadge(
                                MiniMessage.miniMessage().deserialize(msg.codRejectButton),
                                NamedTextColor.RED, null, () -> confirmCodReject(mail, msg)));
            } else if (canManageOthers() && mail.isCodPending()) {
                // 管理者視点では CoD 強制キャンセル (返送/無効化) のボタンを添える。
                codComp = codComp.append(Component.newline())
                        .append(clicks.actionBadge(
                                MiniMessage.miniMessage()
                                        .deserialize(msg.adminCodCancelReturnButton), NamedTextColor.GOLD, null,
                                () -> confirmCodCancel(mail, true, msg)))
                        .appendSpace()
                        .append(clicks.actionBadge(
                                MiniMessage.miniMessage()
                                        .deserialize(msg.adminCodCancelVoidButton), NamedTextColor.RED, null,
                                () -> confirmCodCancel(mail, false, msg)));
            }
            // One body entry holds the banner together with its buttons.
            body.add(DialogBody.plainMessage(codComp, BODY_WIDTH));
        }

        // 添付。受取ボタンは所有者視点のみ提供し、mail/attachment が claim 可能なときに限り見せる。
        for (MailAttachment<?> attachment : mail.attachments()) {
            // The description receives the mail's CoD status, so the same attachment can read
            // differently before and after payment.
            Component desc = UiComponents.attachmentDescription(attachment, cfg, msg, mail.codStatus());
            // A per-attachment claim button needs owner view, a mail that allows claiming, and an
            // attachment that can itself be claimed.
            if (isOwnerView() && mail.canClaimAttachments() && attachment.canClaim()) {
                desc = desc.append(Component.newline())
                        .append(clicks.actionBadge(
                                MiniMessage.miniMessage()
                                        .deserialize(msg.inlineClaimAction),
                                NamedTextColor.GREEN,
                                MiniMessage.miniMessage()
                                        .deserialize(msg.inlineClaimTooltip,
                                                Placeholder.component("attachment", attachment.displayName())),
                                () -> claimSingleAttachment(mail, attachment)));
            }
            // Each attachment becomes its own item entry, with decorations and tooltip shown.
            body.add(DialogBody.item(attachment.icon())
                    .description(DialogBody.plainMessage(desc, ITEM_DESC_WIDTH))
                    .showDecorations(true)
                    .showTooltip(true)
                    .build());
        }

        // The buttons are filled by one of two helpers, depending on whose view this is.
        List<ActionButton> actions = new ArrayList<>();
        if (isOwnerView()) {
            addOwnerActions(actions, mail, msg);
        } else {
            addOthersInspectionAndAdminActions(actions, mail, msg);
        }

        // 件名そのものを Dialog ベースタイトルに据える。管理権限を持つ他人視点では管理バッジを末尾に添える。
        Component baseTitle = mail.subject().isBlank()
                ? MiniMessage.miniMessage().deserialize(msg.emptySubject)
                : PlainTextComponentSerializer.plainText()
                        .deserialize(mail.subject());
        // The admin badge is appended only for players allowed to manage, so the title alone shows
        // which mode is active.
        Component dialogTitle = canManageOthers()
                ? baseTitle.appendSpace()
                        .append(MiniMessage.miniMessage().deserialize(msg.adminModeBadge))
                : baseTitle;
        // The exit button only pops this screen, going back to whatever screen lies beneath it.
        ActionButton exitButton = DialogBuilderHelper.button(
                MiniMessage.miniMessage().deserialize(msg.backToInboxButton),
                (view, audience) -> navigator.pop()
        );
        // The dialog type is picked by the helper from the action list, the exit button and the
        // value 2, so an empty action list is passed on as it is.
        return Dialog.create(factory -> factory.empty()
                .base(DialogBuilderHelper.base(dialogTitle, true).body(body).build())
                .type(DialogBuilderHelper.multiActionOrNotice(actions, exitButton, 2)));
    }

    /**
     * Builds the reply subject. "Re: Hello" is kept unchanged, "Hello" becomes "Re: Hello", and a
     * blank subject becomes "Re:". A subject such as "Re:Hello" lacks the space after the colon,
     * so it becomes "Re: Re:Hello".
     */
    private void openReply(Mail mail) {
        String replySubject = mail.subject().startsWith("Re: ")
                ? mail.subject()
                : (mail.subject().isBlank() ? "Re:" : "Re: " + mail.subject());
        // 返信用の Compose 画面を子画面として push する。
        navigator.push(ComposeDialogScreen.forReply(viewer, navigator, mailService, MailBox.api().users(),
                mail.sender().key().asMinimalString(), replySubject, mail.id()));
    }

    /**
     * Claims one attachment for the viewer. The banner is set on the player's thread when the call
     * completes, and it is cleared when the claim succeeds.
     */
    private void claimSingleAttachment(Mail mail, MailAttachment<?> attachment) {
        mailService.claimAttachment(viewer, mail.id(), attachment.id())
                .whenComplete((ignored, err) -> ThreadUtils.runSync(viewer, () -> {
                    if (err != null) {
                        this.statusBanner = Component.text(UiManager.describeError(err), NamedTextColor.RED);
                    } else {
                        this.statusBanner = null;
                    }
                    // 現在最前面にいるときのみ再描画する。
                    if (navigator.current().orElse(null) == this) {
                        // If another screen sits on top, the banner stays stored and appears the
                        // next time this screen is built.
                        refresh();
                    }
                }));
    }

    /**
     * The new state is the opposite of the mail as rendered, so a read mail is set to unread, and
     * the viewer's actor label is passed for the service's record.
     */
    private void toggleAdminRead(Mail mail) {
        boolean nextReadState = !mail.read();
        // On failure the banner shows the error, on success it is cleared, and both paths refresh
        // only while this screen is on top.
        mailService.adminSetRead(MailServiceImpl.actorLabel(viewer), mail.id(), nextReadState)
                .whenComplete((updatedMail, err) -> ThreadUtils.runSync(viewer, () -> {
                    if (err != null) {
                        this.statusBanner = Component.text(UiManager.describeError(err), NamedTextColor.RED);
                    } else {
                        this.statusBanner = null;
                    }
                    // 現在最前面にいるときのみ再描画する。
                    if (navigator.current().orElse(null) == this) {
                        refresh();
                    }
                }));
    }

    /**
     * Pushes a confirmation screen, and only confirming it calls payCod. The outcome is stored in
     * the banner before the confirmation is popped, so it is already in place for the next build
     * of this screen.
     */
    private void confirmCodPay(Mail mail, String formattedPrice, Messages msg) {
        // 確認画面を本画面の上に push し、確定時に支払い処理を行う。
        navigator.push(new ConfirmDialogScreen(viewer, navigator,
                MiniMessage.miniMessage().deserialize(msg.codPayConfirmTitle),
                MiniMessage.miniMessage().deserialize(msg.codPayConfirmContent,
                        Placeholder.unparsed("price", formattedPrice),
                        Placeholder.component("mail_title", mailSubjectComponent(mail, msg))),
                () -> mailService.payCod(viewer, mail.id())
                        .whenComplete((updatedMail, err) -> ThreadUtils.runSync(viewer, () -> {
                            if (err != null) {
                                this.statusBanner = Component.text(UiManager.describeError(err), NamedTextColor.RED);
                            } else {
                                this.statusBanner = MiniMessage.miniMessage()
                                        .deserialize(msg.codPaySuccess, Placeholder.unparsed("price", formattedPrice));
                            }
                            // Pops only the confirmation screen, on success and failure alike,
                            // leaving this screen underneath.
                            navigator.pop();
                        }))
        ));
    }

    /**
     * Works the same way as the payment flow but calls rejectCod, and the success banner has no
     * price in it.
     */
    private void confirmCodReject(Mail mail, Messages msg) {
        navigator.push(new ConfirmDialogScreen(viewer, navigator,
                MiniMessage.miniMessage().deserialize(msg.codRejectConfirmTitle),
                MiniMessage.miniMessage().deserialize(msg.codRejectConfirmContent,
                        Placeholder.component("mail_title", mailSubjectComponent(mail, msg))),
                () -> mailService.rejectCod(viewer, mail.id())
                        .whenComplete((updatedMail, err) -> ThreadUtils.runSync(viewer, () -> {
                            if (err != null) {
                                this.statusBanner = Component.text(UiManager.describeError(err), NamedTextColor.RED);
                            } else {
                                this.statusBanner = MiniMessage.miniMessage()
                                        .deserialize(msg.codRejectSuccess);
                            }
                            navigator.pop();
                        }))
        ));
    }

    /**
     * Adds the owner buttons in this order: claim all (when allowed), mark unread, and delete.
     */
    private void addOwnerActions(List<ActionButton> actions, Mail mail, Messages msg) {
        // 一括受取: 受取可能かつ未受取の添付があるときのみ見せる。
        if (mail.canClaimAttachments() && mail.hasUnclaimedAttachments()) {
            // Claim all passes a list holding only this mail. The success banner fills in the
            // claimed, affected-mail and skipped counts from the result.
            actions.add(DialogBuilderHelper.button(
                    MiniMessage.miniMessage().deserialize(msg.claimAllButton),
                    BUTTON_WIDTH,
                    (view, audience) -> mailService.claimAllAttachments(viewer, List.of(mail.id()))
                            .whenComplete((result, err) -> ThreadUtils.runSync(viewer, () -> {
                                if (err != null) {
                                    this.statusBanner = Component.text(UiManager.describeError(err), NamedTextColor.RED);
                                } else {
                                    this.statusBanner = MiniMessage.miniMessage()
                                            .deserialize(msg.inboxBulkClaimResult,
                                                    Placeholder.parsed("claimed", String.valueOf(result.attachmentsClaimed())),
                                                    Placeholder.parsed("mails", String.valueOf(result.mailsAffected())),
                                                    Placeholder.parsed("skipped", String.valueOf(result.attachmentsSkipped())));
                                }
                                // The refresh happens only while this screen is on top, so a claim
                                // that finishes after navigating away leaves that screen alone.
                                if (navigator.current().orElse(null) == this) {
                                    refresh();
                                }
                            }))
            ));
        }
        // On success the mail is back to unread, and this screen is popped without rebuilding so
        // the next build does not mark it read again; on failure the banner is shown and the
        // screen refreshes in place.
        actions.add(DialogBuilderHelper.button(
                MiniMessage.miniMessage().deserialize(msg.markUnreadButton),
                BUTTON_WIDTH,
                (view, audience) -> mailService.markRead(mail.id(), false)
                        .whenComplete((updatedMail, err) -> ThreadUtils.runSync(viewer, () -> {
                            if (err != null) {
                                this.statusBanner = Component.text(UiManager.describeError(err), NamedTextColor.RED);
                                refresh();
                            } else {
                                navigator.pop();
                            }
                        }))
        ));
        actions.add(DialogBuilderHelper.button(
                MiniMessage.miniMessage().deserialize(msg.delete),
                BUTTON_WIDTH,
                (view, audience) -> {
                    // A pending CoD is checked before unclaimed attachments, so a mail with both
                    // shows only the CoD warning.
                    if (mail.isCodPending()) {
                        this.statusBanner = MiniMessage.miniMessage()
                                .deserialize(msg.deleteCodPendingWarning);
                        refresh();
                        return;
                    }
                    // Both guards return before any confirmation is pushed, so the service is
                    // called only for mails that have neither.
                    if (mail.hasUnclaimedAttachments()) {
                        this.statusBanner = MiniMessage.miniMessage()
                                .deserialize(msg.deleteHasUnclaimedWarning);
                        refresh();
                        return;
                    }
                    // 削除前に確認画面を本画面の上に push する。削除成功時はメール自体が消えるので本画面も閉じる。
                    navigator.push(new ConfirmDialogScreen(viewer, navigator,
                            MiniMessage.miniMessage().deserialize(msg.deleteMailConfirmTitle),
                            MiniMessage.miniMessage().deserialize(msg.deleteMailConfirmContent,
                                    Placeholder.component("mail_title", mailSubjectComponent(mail, msg))),
                            () -> mailService.delete(mail.id(), false)
                                    .whenComplete((ignoredMail, err) -> ThreadUtils.runSync(viewer, () -> {
                                        // On failure only the confirmation is popped, and the
                                        // error appears in this screen's banner.
                                        if (err != null) {
                                            this.statusBanner = Component.text(UiManager.describeError(err), NamedTextColor.RED);
                                            navigator.pop();
                                        } else {
                                            // 確認ダイアログと本画面を2段閉じる。
                                            navigator.pop(2);
                                        }
                                    }))
                    ));
                }
        ));
    }

    /** 他人のメール視点の操作をまとめる。メタデータ確認は常に、管理操作は {@link #canManageOthers()} のときに限り追加する。 */
    private void addOthersInspectionAndAdminActions(List<ActionButton> actions, Mail mail, Messages msg) {
        // Evaluated once, so the metadata screen and the admin buttons below share the same
        // permission result.
        boolean manage = canManageOthers();
        // The button label shows how many metadata entries the mail has.
        actions.add(DialogBuilderHelper.button(
                MiniMessage.miniMessage().deserialize(msg.adminInspectMetadataButton,
                        Placeholder.parsed("count", String.valueOf(mail.metadata().size()))),
                BUTTON_WIDTH,
                (view, audience) -> navigator.push(new AdminMailMetadataDialogScreen(viewer, navigator, mail.id(), mailService, manage))
        ));
        // 以下は操作系。管理権限があるときに限る。
        if (!manage) {
            return;
        }
        // The editor receives the mail as rendered in this build.
        actions.add(DialogBuilderHelper.button(
                MiniMessage.miniMessage().deserialize(msg.adminEditMailButton),
                BUTTON_WIDTH,
                (view, audience) -> navigator.push(new AdminEditMailDialogScreen(viewer, navigator, mail, mailService))
        ));
        // 添付を1つ以上持つ場合のみ、添付管理への導線を出す。
        if (!mail.attachments().isEmpty()) {
            // The attachment manager receives the owner and the mail id, not this snapshot, and
            // the label shows the attachment count.
            actions.add(DialogBuilderHelper.button(
                    MiniMessage.miniMessage().deserialize(msg.adminManageAttachmentsButton,
                            Placeholder.parsed("count", String.valueOf(mail.attachments().size()))),
                    BUTTON_WIDTH,
                    (view, audience) -> navigator.push(new AdminAttachmentManageDialogScreen(viewer, navigator, owner, mail.id(), mailService))
            ));
        }
        // Evaluated at render time and used only to pick the warning text; the forced deletion
        // itself runs with or without a pending CoD or unclaimed attachments.
        boolean hasProtectedContents = mail.isCodPending() || mail.hasUnclaimedAttachments();
        // Confirming calls adminDelete with true and the actor label. On success both the
        // confirmation and this screen are popped, and on failure only the confirmation is popped.
        actions.add(DialogBuilderHelper.button(
                MiniMessage.miniMessage().deserialize(msg.adminForceDeleteButton),
                BUTTON_WIDTH,
                (view, audience) -> navigator.push(new ConfirmDialogScreen(viewer, navigator,
                        MiniMessage.miniMessage().deserialize(msg.adminForceDeleteConfirmTitle),
                        MiniMessage.miniMessage()
                                .deserialize(hasProtectedContents
                                        ? msg.adminForceDeleteWarningConfirmContent
                                        : msg.adminForceDeleteConfirmContent,
                                        Placeholder.component("mail_title", mailSubjectComponent(mail, msg))),
                        () -> mailService.adminDelete(MailServiceImpl.actorLabel(viewer), mail.id(), true)
                                .whenComplete((ignoredMail, err) -> ThreadUtils.runSync(viewer, () -> {
                                    if (err != null) {
                                        this.statusBanner = Component.text(UiManager.describeError(err), NamedTextColor.RED);
                                        navigator.pop();
                                    } else {
                                        // 確認ダイアログと本画面を2段閉じる。
                                        navigator.pop(2);
                                    }
                                }))
                ))
        ));
    }

    /** 管理者視点のCoD強制キャンセル。送信者への返送または無効化を確認後に実行する。 */
    private void confirmCodCancel(Mail mail, boolean returnToSender, Messages msg) {
        // The returnToSender flag picks the title, the content and the success message, so the
        // return path and the void path never mix texts.
        Component confirmTitle = MiniMessage.miniMessage()
                .deserialize(returnToSender ? msg.adminCodCancelReturnConfirmTitle : msg.adminCodCancelVoidConfirmTitle);
        Component confirmContent = MiniMessage.miniMessage()
                .deserialize(returnToSender ? msg.adminCodCancelReturnConfirmContent : msg.adminCodCancelVoidConfirmContent,
                        Placeholder.component("mail_title", mailSubjectComponent(mail, msg)));
        // Kept as a raw string here and deserialized only when the call succeeds.
        String successMessage = returnToSender ? msg.adminCodCancelReturnSuccess : msg.adminCodCancelVoidSuccess;
        // Confirming calls adminForceCancelCod with the same flag, then stores the outcome in the
        // banner before popping the confirmation.
        navigator.push(new ConfirmDialogScreen(viewer, navigator, confirmTitle, confirmContent,
                () -> mailService.adminForceCancelCod(MailServiceImpl.actorLabel(viewer), mail.id(), returnToSender)
                        .whenComplete((updatedMail, err) -> ThreadUtils.runSync(viewer, () -> {
                            if (err != null) {
                                this.statusBanner = Component.text(UiManager.describeError(err), NamedTextColor.RED);
                            } else {
                                this.statusBanner = MiniMessage.miniMessage()
                                        .deserialize(successMessage);
                            }
                            navigator.pop();
                        }))
        ));
    }

    /** 確認ダイアログ用の件名コンポーネント (空なら空件名用プレースホルダ)。 */
    private static Component mailSubjectComponent(Mail mail, Messages msg) {
        // The subject is read as plain text, so tag syntax in a subject appears literally; a blank
        // subject uses the empty-subject message, just as the dialog title does.
        return mail.subject().isBlank()
                ? MiniMessage.miniMessage().deserialize(msg.emptySubject)
                : PlainTextComponentSerializer.plainText()
                        .deserialize(mail.subject());
    }
}
