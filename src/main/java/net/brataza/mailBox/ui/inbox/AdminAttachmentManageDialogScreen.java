/*
 * Shows an admin every attachment of one mail with its state and inline verb badges, and adds
 * footer buttons for resetting all attachments or claiming all of them. Each build reloads the
 * mail through findById and turns it into a dialog in createDialog. Every action goes through
 * MailServiceImpl, then sets statusBanner from the outcome inside ThreadUtils.runSync. After that
 * it either calls refresh() or pops a confirmation screen. Removing one attachment and claiming
 * all of them first push a ConfirmDialogScreen, while confiscate, per-item reset and reset-all run
 * at once.
 */
package net.brataza.mailBox.ui.inbox;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.body.DialogBody;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.configuration.Config;
import net.brataza.mailBox.configuration.Messages;
import net.brataza.mailBox.service.MailServiceImpl;
import net.brataza.mailBox.ui.core.DialogClickScope;
import net.brataza.mailBox.ui.core.ScreenNavigator;
import net.brataza.mailBox.ui.core.UiComponents;
import net.brataza.mailBox.ui.core.UiManager;
import net.brataza.mailBox.ui.dialog.ConfirmDialogScreen;
import net.brataza.mailBox.ui.dialog.DialogBuilderHelper;
import net.brataza.mailBox.ui.dialog.DialogScreen;
import net.brataza.mailBox.utils.ThreadUtils;
import net.brataza.mailbox.api.attachment.MailAttachment;
import net.brataza.mailbox.api.exception.MailException;
import net.brataza.mailbox.api.model.Mail;
import net.brataza.mailbox.api.model.MailUser;

import org.bukkit.entity.Player;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * 管理者向け添付ファイル管理ダイアログ。各添付の状態確認に加え、
 * 個別に取得済みへ変更（confiscate）・状態リセット・削除、および全添付の一括リセットと
 * 確認付きの一括取得が行えます。個別操作は各行に inline 表示します。
 */
@NullMarked
public class AdminAttachmentManageDialogScreen extends DialogScreen {

    /**
     * Dialog widths: 170 for footer buttons, 360 for plain body messages, 280 for the description
     * shown beside each attachment item.
     */
    private static final int BUTTON_WIDTH = 170;
    private static final int BODY_WIDTH = 360;
    private static final int ITEM_DESC_WIDTH = 280;

    private final MailUser owner;
    private final UUID mailId;
    private final MailServiceImpl mailService;
    /**
     * Outcome of the last action, shown at the top. It survives redraws because createDialog reads
     * it on every build, and it stays until a later callback overwrites it. A successful
     * confiscate sets it back to null.
     */
    private @Nullable Component statusBanner;

    public AdminAttachmentManageDialogScreen(Player viewer, ScreenNavigator navigator, MailUser owner, UUID mailId, MailServiceImpl mailService) {
        super(viewer, navigator);
        this.owner = Objects.requireNonNull(owner, "owner");
        this.mailId = Objects.requireNonNull(mailId, "mailId");
        this.mailService = Objects.requireNonNull(mailService, "mailService");
    }

    @Override
    protected CompletableFuture<Dialog> buildDialog(DialogClickScope clicks) {
        // The mail is fetched again on every build so the badges match its current state. An empty
        // Optional throws inside thenApply, which completes the returned future exceptionally
        // instead of producing a dialog.
        return mailService.findById(mailId)
            .thenApply(opt -> opt.orElseThrow(() -> MailException.mailNotFound(mailId)))
            .thenApply(mail -> createDialog(mail, clicks));
    }

    private Dialog createDialog(Mail mail, DialogClickScope clicks) {
        Messages msg = MailBox.messages();
        Config cfg = MailBox.config();

        List<DialogBody> body = new ArrayList<>();
        // Body order is the status banner, then the COD banner while COD is pending, then one item
        // per attachment.
        if (statusBanner != null) {
            body.add(DialogBody.plainMessage(statusBanner, BODY_WIDTH));
        }
        if (mail.isCodPending()) {
            body.add(DialogBody.plainMessage(UiComponents.codBanner(mail, cfg, msg), BODY_WIDTH));
        }

        // 各添付を item 本文として表示し、行内に動詞バッジ（claim / reset / remove）を並べる
        for (MailAttachment<?> attachment : mail.attachments()) {
            List<Component> inlineBadges = new ArrayList<>();
            // Confiscate needs both the mail-level and the attachment-level check. For example, a
            // claimed attachment shows reset and remove, and confiscate only if canClaim also
            // holds for it.
            if (mail.canClaimAttachments() && attachment.canClaim()) {
                inlineBadges.add(clicks.actionBadge(
                    MiniMessage.miniMessage().deserialize(msg.inlineConfiscateAction),
                    NamedTextColor.GOLD,
                    MiniMessage.miniMessage().deserialize(msg.adminClaimAttachmentButton, Placeholder.component("attachment", attachment.displayName())),
                    () -> confiscateAttachment(mail, attachment)
                ));
            }
            // Reset is offered only for attachments that are already claimed or have expired. An
            // untouched attachment never gets this badge.
            if (attachment.claimed() || attachment.expired()) {
                inlineBadges.add(clicks.actionBadge(
                    MiniMessage.miniMessage().deserialize(msg.inlineResetAction),
                    NamedTextColor.AQUA,
                    MiniMessage.miniMessage().deserialize(msg.adminResetAttachmentButton, Placeholder.component("attachment", attachment.displayName())),
                    () -> resetAttachment(mail, attachment, msg)
                ));
            }
            // Remove is added for every attachment, but it only opens a confirmation screen.
            // Nothing is deleted until that screen confirms.
            inlineBadges.add(clicks.actionBadge(
                MiniMessage.miniMessage().deserialize(msg.inlineRemoveAction),
                NamedTextColor.RED,
                MiniMessage.miniMessage().deserialize(msg.adminRemoveAttachmentButton, Placeholder.component("attachment", attachment.displayName())),
                () -> confirmRemoveAttachment(mail, attachment, msg)
            ));

            // 添付 ID をコピー可能な形で inline 表示
            Component desc = UiComponents.attachmentDescription(attachment, cfg, msg, mail.codStatus())
                .append(Component.newline())
                .append(Component.text("ID: ", NamedTextColor.GRAY))
                .append(UiComponents.copyableId(attachment.id(), msg))
                .append(Component.newline())
                .append(Component.join(JoinConfiguration.spaces(), inlineBadges));
            // The attachment icon is the item, and the text built above with the ID and badges is
            // its description.
            body.add(DialogBody.item(attachment.icon())
                .description(DialogBody.plainMessage(desc, ITEM_DESC_WIDTH))
                .showDecorations(true)
                .showTooltip(true)
                .build());
        }

        List<ActionButton> actions = new ArrayList<>();
        // With no attachments, both bulk buttons are left out and the action list passed to the
        // helper stays empty, leaving only the back button.
        if (!mail.attachments().isEmpty()) {
            // Reset-all runs at once with no confirmation, using the viewer's actor label and the
            // mail id from this build's snapshot.
            actions.add(DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.adminResetAllAttachmentsButton), BUTTON_WIDTH, (v, a) ->
                mailService.adminResetAllAttachments(MailServiceImpl.actorLabel(viewer), mail.id())
                    .whenComplete((ret, ex) -> ThreadUtils.runSync(viewer, () -> {
                        // Both branches end in refresh(), so the screen is rebuilt from fresh data
                        // with either the error text or the success message.
                        if (ex != null) {
                            statusBanner = Component.text(UiManager.describeError(ex), NamedTextColor.RED);
                        } else {
                            statusBanner = MiniMessage.miniMessage().deserialize(msg.adminResetAllAttachmentsSuccess);
                        }
                        refresh();
                    }))
            ));
            // Claim-all is offered only when the mail allows claiming and still has at least one
            // unclaimed attachment.
            if (mail.canClaimAttachments() && mail.hasUnclaimedAttachments()) {
                actions.add(DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.adminClaimAllAttachmentsButton), BUTTON_WIDTH, (v, a) ->
                    // 一括取得は確認ダイアログを経由する（即時実行しない）
                    navigator.push(new ConfirmDialogScreen(
                        viewer, navigator,
                        MiniMessage.miniMessage().deserialize(msg.adminClaimAllAttachmentsConfirmTitle),
                        MiniMessage.miniMessage().deserialize(msg.adminClaimAllAttachmentsConfirmContent),
                        () -> mailService.adminClaimAllAttachments(viewer, owner, List.of(mail.id()))
                            .whenComplete((result, ex) -> ThreadUtils.runSync(viewer, () -> {
                                // On success the banner reports the result's counts. For example,
                                // 3 claimed, 1 mail affected and 0 skipped fill the claimed, mails
                                // and skipped placeholders with "3", "1" and "0".
                                if (ex != null) {
                                    statusBanner = Component.text(UiManager.describeError(ex), NamedTextColor.RED);
                                } else {
                                    statusBanner = MiniMessage.miniMessage().deserialize(msg.inboxBulkClaimResult,
                                        TagResolver.resolver(
                                            Placeholder.parsed("claimed", String.valueOf(result.attachmentsClaimed())),
                                            Placeholder.parsed("mails", String.valueOf(result.mailsAffected())),
                                            Placeholder.parsed("skipped", String.valueOf(result.attachmentsSkipped()))
                                        ));
                                }
                                // 確認画面を閉じて元の画面に戻る
                                navigator.pop();
                            }))
                    ))
                ));
            }
        }
        // Back leaves this screen through navigator.pop(). Unlike the other buttons, it is not
        // given BUTTON_WIDTH.
        ActionButton exitButton = DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.backButton), (v, a) -> navigator.pop());

        // The dialog takes its title from messages, its body from the list above, and its type
        // from the helper, which gets the actions, the exit button and the value 2.
        return Dialog.create(factory -> factory.empty()
            .base(DialogBuilderHelper.base(MiniMessage.miniMessage().deserialize(msg.adminManageAttachmentsTitle), true)
                .body(body)
                .build())
            .type(DialogBuilderHelper.multiActionOrNotice(actions, exitButton, 2)));
    }

    /**
     * Confiscation passes the Player itself rather than an actor label. Success clears the banner
     * instead of showing a message. The refresh is guarded because the call can finish after the
     * viewer has moved to another screen.
     */
    private void confiscateAttachment(Mail mail, MailAttachment<?> attachment) {
        mailService.adminClaimAttachment(viewer, mail.id(), attachment.id())
            .whenComplete((b, ex) -> ThreadUtils.runSync(viewer, () -> {
                if (ex != null) {
                    statusBanner = Component.text(UiManager.describeError(ex), NamedTextColor.RED);
                } else {
                    statusBanner = null;
                }
                // この画面が現在表示中の場合のみ更新
                if (navigator.current().orElse(null) == this) {
                    refresh();
                }
            }));
    }

    /**
     * Reset refreshes unconditionally once its callback runs, showing either the error or the
     * success text with the attachment's name. The fourth argument is passed as null.
     */
    private void resetAttachment(Mail mail, MailAttachment<?> attachment, Messages msg) {
        mailService.adminResetAttachment(MailServiceImpl.actorLabel(viewer), mail.id(), attachment.id(), null)
            .whenComplete((res, ex) -> ThreadUtils.runSync(viewer, () -> {
                if (ex != null) {
                    statusBanner = Component.text(UiManager.describeError(ex), NamedTextColor.RED);
                } else {
                    statusBanner = MiniMessage.miniMessage().deserialize(msg.adminResetAttachmentSuccess, Placeholder.component("attachment", attachment.displayName()));
                }
                refresh();
            }));
    }

    /**
     * Removal is deferred to a ConfirmDialogScreen. Its callback sets the banner on this screen's
     * field and then pops the confirmation, so this screen is on top again.
     */
    private void confirmRemoveAttachment(Mail mail, MailAttachment<?> attachment, Messages msg) {
        navigator.push(new ConfirmDialogScreen(
            viewer, navigator,
            MiniMessage.miniMessage().deserialize(msg.adminRemoveAttachmentConfirmTitle),
            MiniMessage.miniMessage().deserialize(msg.adminRemoveAttachmentConfirmContent, Placeholder.component("attachment", attachment.displayName())),
            () -> mailService.adminRemoveAttachment(MailServiceImpl.actorLabel(viewer), mail.id(), attachment.id())
                .whenComplete((res, ex) -> ThreadUtils.runSync(viewer, () -> {
                    if (ex != null) {
                        statusBanner = Component.text(UiManager.describeError(ex), NamedTextColor.RED);
                    } else {
                        statusBanner = MiniMessage.miniMessage().deserialize(msg.adminRemoveAttachmentSuccess, Placeholder.component("attachment", attachment.displayName()));
                    }
                    // 確認画面を閉じて元の画面に戻る
                    navigator.pop();
                }))
        ));
    }
}
