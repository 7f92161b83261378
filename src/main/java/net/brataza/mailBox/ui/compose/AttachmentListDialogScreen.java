/*
 * Edits a working copy of a draft's attachment list in a Paper dialog. Each build lists the
 * current attachments as item rows with a remove badge, plus an expiration badge in template mode,
 * and then the add buttons the viewer has permission for. Each add button pushes a child screen
 * (item picker, amount input, command editor or message editor) whose callback appends to the
 * shared list through addAttachment. Failures are stored in errorBanner and shown on the next
 * build. The caller sees nothing until the exit button passes an immutable copy to onSave and pops
 * the screen.
 */
package net.brataza.mailBox.ui.compose;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.body.DialogBody;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Matcher;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.configuration.Config;
import net.brataza.mailBox.configuration.Messages;
import net.brataza.mailBox.mail.IAttachment;
import net.brataza.mailBox.mail.attachments.ItemAttachment;
import net.brataza.mailBox.mail.attachments.VaultValueAttachment;
import net.brataza.mailBox.ui.core.DialogClickScope;
import net.brataza.mailBox.ui.core.ScreenNavigator;
import net.brataza.mailBox.ui.core.UiComponents;
import net.brataza.mailBox.ui.dialog.DialogBuilderHelper;
import net.brataza.mailBox.ui.dialog.DialogScreen;
import net.brataza.mailBox.ui.dialog.TextInputDialogScreen;
import net.brataza.mailBox.ui.inventory.ItemPickerScreen;
import net.brataza.mailBox.utils.EconomyUtils;

import org.bukkit.entity.Player;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Multi-attachment list editor.
 */
@NullMarked
public class AttachmentListDialogScreen extends DialogScreen {

    /**
     * Widths handed to the dialog builders for the add buttons, the error banner and each
     * attachment row's description.
     */
    private static final int BUTTON_WIDTH = 170;
    private static final int BODY_WIDTH = 360;
    private static final int ITEM_DESC_WIDTH = 280;

    /**
     * Owned by this screen and changed in place by the remove badges and add callbacks; it is only
     * published through onSave on exit.
     */
    private final List<IAttachment<?, ?>> attachments;
    /**
     * In template mode, added attachments keep the expiry they were built with, and each row gets
     * a badge that opens the per-attachment expiration editor.
     */
    private final boolean templateMode;
    /**
     * When set, the vault-value add button is never offered.
     */
    private final boolean codMode;
    private final Consumer<List<IAttachment<?, ?>>> onSave;

    /** Set on dialog actions, rendered into the next frame. */
    private @Nullable Component errorBanner;

    public AttachmentListDialogScreen(
            Player viewer, ScreenNavigator navigator,
            List<IAttachment<?, ?>> initialAttachments, boolean templateMode,
            Consumer<List<IAttachment<?, ?>>> onSave) {
        // Defaults codMode to false, so the vault button can appear if permission and Vault allow
        // it.
        this(viewer, navigator, initialAttachments, templateMode, false, onSave);
    }

    public AttachmentListDialogScreen(
            Player viewer, ScreenNavigator navigator,
            List<IAttachment<?, ?>> initialAttachments, boolean templateMode, boolean codMode,
            Consumer<List<IAttachment<?, ?>>> onSave) {
        super(viewer, navigator);
        // Copies the caller's list so that removals and additions stay private until exit; a null
        // list throws NullPointerException with this label.
        this.attachments = new ArrayList<>(Objects.requireNonNull(initialAttachments, "initialAttachments"));
        this.templateMode = templateMode;
        this.codMode = codMode;
        this.onSave = Objects.requireNonNull(onSave, "onSave");
    }

    /**
     * The admin permission bypasses the cap entirely. Otherwise a cap of 3 with 3 attachments
     * already present returns false, which blocks a fourth.
     */
    private boolean canAddMore(Config cfg) {
        return viewer.hasPermission("mailbox.attachment.admin")
                || attachments.size() < cfg.mail.maxAttachmentCount;
    }

    private void addAttachment(IAttachment<?, ?> attachment, Config cfg) {
        // Outside template mode, every added attachment is given the configured mail expiration,
        // which overrides the Duration.ZERO that item attachments are created with.
        if (!templateMode) {
            attachment.setExpireDuration(cfg.mail.getExpirationDuration());
        }
        attachments.add(attachment);
        // A successful add clears any earlier error.
        errorBanner = null;
    }

    @Override
    protected CompletableFuture<Dialog> buildDialog(DialogClickScope clicks) {
        // Messages and config are fetched on every build, so the next refresh picks up any change
        // to them.
        var msg = MailBox.messages();
        var cfg = MailBox.config();

        List<DialogBody> body = new ArrayList<>();
        // The banner is not cleared by rendering it, so it stays visible until a later add
        // succeeds.
        if (errorBanner != null) {
            body.add(DialogBody.plainMessage(errorBanner, BODY_WIDTH));
        }
        for (int i = 0; i < attachments.size(); i++) {
            // Each row's remove lambda captures its own index; the index stays valid because every
            // removal triggers a full rebuild.
            final int idx = i;
            IAttachment<?, ?> attachment = attachments.get(i);
            // Only the first lore line is shown, and getFirst throws if the returned list is
            // empty.
            List<Component> lore = UiComponents.draftAttachmentLore(attachment, templateMode, msg);
            List<Component> inlineBadges = new ArrayList<>();
            if (templateMode) {
                inlineBadges.add(clicks.actionBadge(
                        MiniMessage.miniMessage().deserialize(msg.inlineExpirationAction),
                        NamedTextColor.AQUA,
                        MiniMessage.miniMessage().deserialize(
                                msg.inlineExpirationTooltip,
                                Placeholder.component("name", attachment.getName())
                        ),
                        () -> openExpirationEditor(attachment, msg)
                ));
            }
            inlineBadges.add(clicks.actionBadge(
                    MiniMessage.miniMessage().deserialize(msg.inlineRemoveAction),
                    NamedTextColor.RED,
                    MiniMessage.miniMessage().deserialize(
                            msg.inlineRemoveTooltip,
                            Placeholder.component("name", attachment.getName())
                    ),
                    () -> {
                        // Removes by the index captured when this frame was built, then rebuilds
                        // so the remaining rows get fresh indices.
                        attachments.remove(idx);
                        refresh();
                    }
            ));
            Component desc = attachment.getName()
                    .append(Component.newline())
                    .append(lore.getFirst())
                    .append(Component.newline())
                    .append(Component.join(
                            JoinConfiguration.spaces(),
                            inlineBadges
                    ));
            body.add(DialogBody.item(attachment.getPreviewItem())
                    .description(DialogBody.plainMessage(desc, ITEM_DESC_WIDTH))
                    .showDecorations(true)
                    .showTooltip(true)
                    .build());
        }

        List<ActionButton> actions = new ArrayList<>();
        // Each add button is shown only with its permission, while the attachment limit is checked
        // on click so the viewer sees the limit error instead of a missing button.
        if (viewer.hasPermission("mailbox.attachment.item")) {
            actions.add(DialogBuilderHelper.button(
                    MiniMessage.miniMessage().deserialize(msg.attachmentAppendItem), BUTTON_WIDTH, (v, a) -> {
                        if (!canAddMore(cfg)) {
                            errorBanner = MiniMessage.miniMessage().deserialize(msg.composeAttachmentLimitError);
                            refresh();
                            return;
                        }
                        navigator.push(ItemPickerScreen.forAttachmentItem(
                                viewer, navigator,
                                MiniMessage.miniMessage().deserialize(msg.attachmentAppendItem),
                                picked -> addAttachment(new ItemAttachment(picked, false, null, Duration.ZERO), cfg)
                        ));
                    }
            ));
        }
        // Requires no COD mode, the vault permission and an enabled Vault economy.
        if (!codMode && viewer.hasPermission("mailbox.attachment.vault") && MailBox.isVaultEnabled()) {
            String currency = EconomyUtils.getEconomy().currencyNamePlural();
            Component vaultTitle = MiniMessage.miniMessage().deserialize(
                    msg.attachmentAppendVault.replaceAll("\\{currency}", Matcher.quoteReplacement(currency))
            );
            actions.add(DialogBuilderHelper.button(vaultTitle, BUTTON_WIDTH, (v, a) -> {
                if (!canAddMore(cfg)) {
                    errorBanner = MiniMessage.miniMessage().deserialize(msg.composeAttachmentLimitError);
                    refresh();
                    return;
                }
                // This callback does not call refresh, so any error it sets is shown the next time
                // this screen is built.
                navigator.push(new TextInputDialogScreen(viewer, navigator, vaultTitle, raw -> {
                    try {
                        double amount = Double.parseDouble(raw);
                        // Rejects NaN, infinities, zero and negatives, so "0", "-5" or "Infinity"
                        // set the error, while "12.5" adds a 12.5 vault attachment.
                        if (!Double.isFinite(amount) || amount <= 0) {
                            errorBanner = MiniMessage.miniMessage().deserialize(msg.composeInvalidVaultAmount);
                            return;
                        }
                        addAttachment(VaultValueAttachment.createNew(amount), cfg);
                    } catch (NumberFormatException ex) {
                        errorBanner = MiniMessage.miniMessage().deserialize(msg.composeInvalidVaultAmount);
                    }
                }));
            }));
        }
        if (viewer.hasPermission("mailbox.attachment.command")) {
            actions.add(DialogBuilderHelper.button(
                    MiniMessage.miniMessage().deserialize(msg.attachmentAppendCommand), BUTTON_WIDTH, (v, a) -> {
                        if (!canAddMore(cfg)) {
                            errorBanner = MiniMessage.miniMessage().deserialize(msg.composeAttachmentLimitError);
                            refresh();
                            return;
                        }
                        navigator.push(new CommandAttachmentDialogScreen(
                                viewer, navigator, created -> addAttachment(created, cfg)
                        ));
                    }
            ));
        }
        if (viewer.hasPermission("mailbox.attachment.message")) {
            actions.add(DialogBuilderHelper.button(
                    MiniMessage.miniMessage().deserialize(msg.attachmentAppendMessage), BUTTON_WIDTH, (v, a) -> {
                        if (!canAddMore(cfg)) {
                            errorBanner = MiniMessage.miniMessage().deserialize(msg.composeAttachmentLimitError);
                            refresh();
                            return;
                        }
                        navigator.push(new MessageAttachmentDialogScreen(
                                viewer, navigator, created -> addAttachment(created, cfg)
                        ));
                    }
            ));
        }

        ActionButton exitButton = DialogBuilderHelper.button(
                MiniMessage.miniMessage().deserialize(msg.backButton), (v, a) -> {
                    // List.copyOf hands over an immutable snapshot, so the receiver cannot change
                    // this screen's list and later edits here cannot change the snapshot.
                    onSave.accept(List.copyOf(attachments));
                    navigator.pop();
                }
        );

        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBuilderHelper.base(
                                MiniMessage.miniMessage().deserialize(msg.attachmentMenuTitle), false
                        )
                        .body(body)
                        .build())
                .type(DialogBuilderHelper.multiActionOrNotice(actions, exitButton, 2)));
        // The dialog is built synchronously, so the future is already complete.
        return CompletableFuture.completedFuture(dialog);
    }

    private void openExpirationEditor(IAttachment<?, ?> att, Messages msg) {
        // The input is prefilled in the largest whole unit, and the remainder is truncated: 45s
        // gives "45s", 5m30s gives "5m" and 2h30m gives "2h". If the attachment has no expiry,
        // there is no prefill.
        navigator.push(new TextInputDialogScreen(
                viewer, navigator,
                MiniMessage.miniMessage().deserialize(msg.setExpiration),
                Optional.ofNullable(att.expireDuration())
                        .map(d -> net.brataza.mailBox.configuration.type.Duration.of("%d%s".formatted(
                                d.toMinutes() == 0 ? d.toSeconds() : d.toHours() == 0 ? d.toMinutes() : d.toHours(),
                                d.toMinutes() == 0 ? "s" : d.toHours() == 0 ? "m" : "h")).value())
                        .orElse(null),
                false,
                30,
                raw -> {
                    try {
                        // Parses text such as "2h" into 7200 seconds; zero or negative results
                        // clear the expiry to null rather than storing a non-positive duration.
                        long sec = net.brataza.mailBox.configuration.type.Duration.of(raw).seconds();
                        att.setExpireDuration(sec <= 0 ? null : Duration.ofSeconds(sec));
                    } catch (Exception e) {
                        errorBanner = Component.text(e.getMessage(), NamedTextColor.RED);
                    }
                }
        ));
    }
}
