/*
 * Builds and handles a player's mail composition dialog in four modes chosen by the static
 * factories: new mail, reply, template creation, and admin send with the fixed system sender.
 * buildDialog renders the title, body (error line, price notes, attachment previews), inputs and
 * buttons from the shared ComposeState, so each rebuild through refresh or a return from the
 * attachment sub-screen shows the last stored values. Every button handler first copies the typed
 * text into that state with captureInputs, then either opens AttachmentListDialogScreen or
 * submits. Submission validates in a fixed order and, on the first failure, stores an error in
 * state and calls refresh so the dialog reappears with the message at the top. On success it
 * schedules a confirmation through ThreadUtils.runSync and then closes or pops.
 */
package net.brataza.mailBox.ui.compose;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.commands.arguments.MailUserArgumentType;
import net.brataza.mailBox.configuration.Config;
import net.brataza.mailBox.configuration.Messages;
import net.brataza.mailBox.mail.IAttachment;
import net.brataza.mailBox.mail.SystemMailUser;
import net.brataza.mailBox.service.MailServiceImpl;
import net.brataza.mailBox.ui.core.ScreenNavigator;
import net.brataza.mailBox.ui.core.UiComponents;
import net.brataza.mailBox.ui.core.UiManager;
import net.brataza.mailBox.ui.dialog.DialogBuilderHelper;
import net.brataza.mailBox.ui.dialog.DialogScreen;
import net.brataza.mailBox.utils.EconomyUtils;
import net.brataza.mailBox.utils.ThreadUtils;
import net.brataza.mailbox.api.attachment.AttachmentType;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.service.TemplateService;
import net.brataza.mailbox.api.service.UserService;

import org.bukkit.entity.Player;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * メール作成ダイアログ画面。
 *
 * <p>宛先 (テンプレートモードでは省略) / 件名 / 本文 / 添付 (別画面に drill-down) を
 * 1 つの multiAction dialog に集める。添付一覧は {@link AttachmentListDialogScreen} に分離している。
 */
@NullMarked
public class ComposeDialogScreen extends DialogScreen {

    /**
     * Width given to both action buttons, which sit side by side in the two-column multiAction
     * layout.
     */
    private static final int BUTTON_WIDTH = 170;

    /**
     * Only forTemplate leaves mailService and userService null, and only it sets templateService;
     * each submit path wraps its service in requireNonNull, so a mode paired with the wrong
     * services fails with a NullPointerException.
     */
    private final @Nullable MailServiceImpl mailService;
    private final @Nullable UserService userService;
    private final @Nullable TemplateService templateService;
    /**
     * Shared with AttachmentListDialogScreen through its attachment list, and the single source
     * that buildDialog reads inputs and errors from.
     */
    private final ComposeState state;

    private ComposeDialogScreen(Player viewer, ScreenNavigator navigator, @Nullable MailServiceImpl mailService, @Nullable UserService userService, @Nullable TemplateService templateService, ComposeState state) {
        super(viewer, navigator);
        this.mailService = mailService;
        this.userService = userService;
        this.templateService = templateService;
        this.state = Objects.requireNonNull(state, "state");
    }

    /**
     * Plain new mail: the recipient is prefilled, subject and content are empty, there are no
     * attachments, and there is no reply link.
     */
    public static ComposeDialogScreen forMail(Player viewer, ScreenNavigator navigator, MailServiceImpl mailService, UserService userService, String recipientAddress) {
        return new ComposeDialogScreen(viewer, navigator, Objects.requireNonNull(mailService, "mailService"), Objects.requireNonNull(userService, "userService"), null,
                new ComposeState(recipientAddress, "", "", List.of(), false));
    }

    /** リプライ前提の作成画面。 */
    public static ComposeDialogScreen forReply(Player viewer, ScreenNavigator navigator, MailServiceImpl mailService, UserService userService, String recipientAddress, String subject) {
        return forReply(viewer, navigator, mailService, userService, recipientAddress, subject, null);
    }

    /** リプライ前提の作成画面。{@code replyToMailId} は元受信箱メールの id。 */
    public static ComposeDialogScreen forReply(Player viewer, ScreenNavigator navigator, MailServiceImpl mailService, UserService userService, String recipientAddress, String subject, @Nullable UUID replyToMailId) {
        // Same as forMail but with the subject prefilled and replyToMailId stored, which
        // submitMail later passes to sendFromPlayer.
        return new ComposeDialogScreen(viewer, navigator, Objects.requireNonNull(mailService, "mailService"), Objects.requireNonNull(userService, "userService"), null,
                new ComposeState(recipientAddress, subject, "", List.of(), false, replyToMailId));
    }

    /**
     * Template mode has no recipient field, so the recipient starts empty and is never read or
     * validated.
     */
    public static ComposeDialogScreen forTemplate(Player viewer, ScreenNavigator navigator, TemplateService templateService) {
        return new ComposeDialogScreen(viewer, navigator, null, null, Objects.requireNonNull(templateService, "templateService"),
                new ComposeState("", "", "", List.of(), true));
    }

    /** {@code [System]} 送信画面。送信者は常に system ユーザーに固定される。 */
    public static ComposeDialogScreen forAdminSystem(Player viewer, ScreenNavigator navigator, MailServiceImpl mailService, UserService userService, String recipientAddress) {
        // The final true turns on adminSystemMode, which also puts the recipient into the title
        // through the target placeholder.
        return new ComposeDialogScreen(viewer, navigator, Objects.requireNonNull(mailService, "mailService"), Objects.requireNonNull(userService, "userService"), null,
                new ComposeState(recipientAddress, "", "", List.of(), false, null, true));
    }

    @Override
    protected CompletableFuture<Dialog> buildDialog() {
        final Messages msg = MailBox.messages();
        final Config cfg = MailBox.config();
        // Template mode is checked first, so it wins even if a state somehow had both flags set.
        Component title = state.templateMode()
                ? MiniMessage.miniMessage().deserialize(msg.createMailTemplate)
                : state.adminSystemMode()
                        ? MiniMessage.miniMessage().deserialize(msg.adminSendSystemTitle, Placeholder.unparsed("target", state.recipientInput()))
                        : MiniMessage.miniMessage().deserialize(msg.createMailMenuTitle);

        List<DialogBody> body = new ArrayList<>();
        // Holds the error left by the last failed submit; it stays until the attachments button
        // clears it or another submit replaces it.
        if (state.errorMessage() != null) {
            body.add(DialogBody.plainMessage(state.errorMessage(), 320));
        }

        // An invalid COD entry parses to empty and is shown as 0 here, so "abc" adds no COD fee to
        // the displayed total and only fails later at submit.
        final boolean codInputAvailable = isCodInputAvailable(cfg);
        final OptionalDouble parsedCod = parseCodPrice(state.codPriceInput());
        final double currentCodPrice = parsedCod.isPresent() ? parsedCod.getAsDouble() : 0.0;

        // Vault 有効時 (テンプレート / system 送信以外) のみ送信費用を表示
        if (!state.templateMode() && !state.adminSystemMode() && MailBox.isVaultEnabled()
                && (cfg.mail.mailPrice > 0 || cfg.mail.attachmentPrice > 0
                || (currentCodPrice > 0 && cfg.cod.sendFee > 0))) {
            // The COD send fee is added only when a positive COD price is entered and the viewer
            // lacks the bypass permission, and a negative configured fee is clamped to 0. Example:
            // mailPrice 10, attachmentPrice 5, three attachments, COD price 100 and sendFee 20
            // give 10 + 15 + 20 = 45.
            double sendFee = currentCodPrice > 0 && !viewer.hasPermission("mailbox.cod.fee.bypass")
                    ? Math.max(0d, cfg.cod.sendFee) : 0d;
            double totalPrice = cfg.mail.mailPrice
                    + state.attachments().size() * cfg.mail.attachmentPrice
                    + sendFee;
            // The plural currency name is used whatever the total, including totals of exactly 1.
            String currency = EconomyUtils.getEconomy().currencyNamePlural();
            body.add(DialogBody.plainMessage(MiniMessage.miniMessage().deserialize(msg.totalPriceInfo,
                            Placeholder.parsed("price", EconomyUtils.formatSafe(totalPrice)),
                            Placeholder.parsed("currency", currency)),
                    320));
        }

        // COD 利用可能時のみ COD 関連の説明を表示する (Vault off / 権限なしでは案内しない)
        if (codInputAvailable) {
            // The fee hint is limited to normal sends by players who would actually pay it, while
            // the tax hint below appears in every mode that shows the COD field.
            if (!state.templateMode() && !state.adminSystemMode()
                    && cfg.cod.sendFee > 0
                    && !viewer.hasPermission("mailbox.cod.fee.bypass")) {
                body.add(DialogBody.plainMessage(MiniMessage.miniMessage().deserialize(
                        msg.composeCodFeeInfo, Placeholder.unparsed("fee", EconomyUtils.formatSafe(cfg.cod.sendFee))),
                        320));
            }
            if (cfg.cod.taxRate > 0) {
                body.add(DialogBody.plainMessage(MiniMessage.miniMessage().deserialize(
                        msg.composeCodTaxInfo, Placeholder.unparsed("tax", String.valueOf(cfg.cod.taxRate))),
                        320));
            }
        }

        // Each attachment becomes an item body entry whose description is its name plus, if
        // present, only the first lore line.
        for (IAttachment<?, ?> attachment : state.attachments()) {
            List<Component> lore = UiComponents.draftAttachmentLore(attachment, state.templateMode(), msg);
            Component desc = attachment.getName();
            // 2 行目 (詳細) があれば 1 つの description に改行で結合する
            if (!lore.isEmpty()) desc = desc.append(Component.newline()).append(lore.getFirst());
            body.add(DialogBody.item(attachment.getPreviewItem())
                    .description(DialogBody.plainMessage(desc, 260))
                    .showDecorations(true)
                    .showTooltip(true)
                    .build());
        }

        // 入力欄の初期値は state に保持した値から復元する
        List<DialogInput> inputs = new ArrayList<>();
        // The input ids "recipient", "subject", "content" and "cod_price" must match the keys read
        // in captureInputs; the recipient field is skipped in template mode, and captureInputs
        // skips it too.
        if (!state.templateMode()) {
            inputs.add(DialogInput.text("recipient", MiniMessage.miniMessage().deserialize(msg.sendMailRecipientInput))
                    .initial(state.recipientInput())
                    .maxLength(64)
                    .width(260)
                    .build());
        }
        inputs.add(DialogInput.text("subject", MiniMessage.miniMessage().deserialize(msg.composeSubjectLabel))
                .initial(state.subject())
                .maxLength(80)
                .width(260)
                .build());
        // Multiline field with the line limit left unset and a height of 80, capped at 2000
        // characters.
        inputs.add(DialogInput.text("content", MiniMessage.miniMessage().deserialize(msg.composeContentLabel))
                .initial(state.content())
                .multiline(TextDialogInput.MultilineOptions.create(null, 80))
                .maxLength(2000)
                .width(260)
                .build());
        // When this field is hidden, captureInputs receives null for cod_price and keeps the
        // stored value, which is normally the initial "".
        if (codInputAvailable) {
            inputs.add(DialogInput.text("cod_price", MiniMessage.miniMessage().deserialize(msg.composeCodPriceLabel))
                    .initial(state.codPriceInput())
                    .maxLength(32)
                    .width(260)
                    .build());
        }

        List<ActionButton> actions = new ArrayList<>();
        // The button label carries the current attachment count, refreshed on every rebuild.
        actions.add(DialogBuilderHelper.button(
                MiniMessage.miniMessage().deserialize(msg.composeManageAttachmentsButton,
                        Placeholder.parsed("count", String.valueOf(state.attachments().size()))),
                BUTTON_WIDTH,
                (response, audience) -> {
                    // Captured before leaving so that text typed but not yet submitted survives
                    // the trip to the sub-screen and back.
                    captureInputs(response);
                    state.setErrorMessage(null);
                    // サブ画面の編集結果は state.attachments() に書き戻し、戻り時 (refresh) に再評価する。
                    // COD が有効な入力かどうかをサブ画面に伝える。
                    final boolean codMode = parseCodPrice(state.codPriceInput()).orElse(0d) > 0;
                    // The sub-screen gets the state's own list plus a callback, and a COD entry
                    // that fails to parse counts as no COD, so it sees codMode false.
                    navigator.push(new AttachmentListDialogScreen(viewer, navigator, state.attachments(),
                            state.templateMode(), codMode,
                            updated -> {
                                // The list field is final, so the update replaces the contents in
                                // place rather than swapping in a new list.
                                state.attachments().clear();
                                state.attachments().addAll(updated);
                            }));
                }));
        actions.add(DialogBuilderHelper.button(
                MiniMessage.miniMessage().deserialize(state.templateMode() ? msg.createMailTemplate : msg.send),
                BUTTON_WIDTH,
                (response, audience) -> {
                    // Inputs are captured first so that validation and the stored values use
                    // exactly what is on screen.
                    captureInputs(response);
                    if (state.templateMode()) {
                        submitTemplate(msg);
                    } else {
                        submitMail(msg);
                    }
                }));

        // The exit button does not capture inputs, so text typed since the last capture is
        // dropped; its label reads back or cancel depending on whether a parent screen exists.
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBuilderHelper.base(title, true)
                        .body(body)
                        .inputs(inputs)
                        .build())
                .type(DialogType.multiAction(actions)
                        .columns(2)
                        .exitAction(DialogBuilderHelper.button(
                                MiniMessage.miniMessage().deserialize(navigator.depth() > 1 ? msg.backButton : msg.cancelButton),
                                (view, audience) -> closeOrPop()))
                        .build()));
        // Nothing here is asynchronous, so the dialog is returned as an already completed future.
        return CompletableFuture.completedFuture(dialog);
    }

    /**
     * Decides whether the COD field and COD hints appear: Vault must be enabled in every mode, and
     * only normal sends also need the cod.enabled setting plus the mailbox.cod.send permission.
     */
    private boolean isCodInputAvailable(Config cfg) {
        if (!MailBox.isVaultEnabled()) return false;
        // テンプレート作成では COD 設定を template に書き込むだけなので権限チェック不要
        if (state.templateMode()) return true;
        // [System] 送信は送信元に権限チェックを行わないため設定のみを見る
        if (state.adminSystemMode()) return cfg.cod.enabled;
        return cfg.cod.enabled && viewer.hasPermission("mailbox.cod.send");
    }

    /**
     * Returns 0 for blank input (meaning no COD), the value for finite non-negative numbers, and
     * empty otherwise. Examples: " 12.5 " gives 12.5, "" gives 0, "-1" gives empty, "Infinity" and
     * "NaN" give empty, and "x" gives empty through the caught exception.
     */
    private static OptionalDouble parseCodPrice(String raw) {
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return OptionalDouble.of(0d);
        try {
            double value = Double.parseDouble(trimmed);
            if (!Double.isFinite(value) || value < 0) return OptionalDouble.empty();
            return OptionalDouble.of(value);
        } catch (NumberFormatException ignored) {
            return OptionalDouble.empty();
        }
    }

    /**
     * Missing fields become "" and all values are trimmed, so whitespace-only input turns into an
     * empty string before any blank checks.
     */
    private void captureInputs(DialogResponseView response) {
        if (!state.templateMode()) {
            state.setRecipientInput(Objects.requireNonNullElse(response.getText("recipient"), "").trim());
        }
        state.setSubject(Objects.requireNonNullElse(response.getText("subject"), "").trim());
        state.setContent(Objects.requireNonNullElse(response.getText("content"), "").trim());
        // COD 欄が描画されていないときは null が来るので既存値を保持する
        String rawCod = response.getText("cod_price");
        if (rawCod != null) state.setCodPriceInput(rawCod.trim());
    }

    /**
     * Checks, in order, that subject and content are filled, that the COD text parses, and that a
     * positive COD is not combined with a VAULT_VALUE attachment; unlike submitMail it applies no
     * COD enabled, minimum or maximum check.
     */
    private void submitTemplate(Messages msg) {
        if (state.subject().isBlank() || state.content().isBlank()) {
            state.setErrorMessage(MiniMessage.miniMessage().deserialize(msg.createMailTemplateError));
            refresh();
            return;
        }
        OptionalDouble parsedCod = parseCodPrice(state.codPriceInput());
        if (parsedCod.isEmpty()) {
            state.setErrorMessage(MiniMessage.miniMessage().deserialize(msg.composeInvalidCodPrice));
            refresh();
            return;
        }
        double codPrice = parsedCod.getAsDouble();
        if (codPrice > 0 && state.attachments().stream().anyMatch(a -> a.getType() == AttachmentType.VAULT_VALUE)) {
            state.setErrorMessage(MiniMessage.miniMessage().deserialize(msg.composeCodVaultAttachmentForbidden));
            refresh();
            return;
        }
        // Creation is asynchronous: a failure stores the described error in red and refreshes,
        // while success confirms and closes or pops on the viewer's scheduler.
        Objects.requireNonNull(templateService).create(b -> b.subject(state.subject())
                        .content(state.content())
                        .attachments(state.attachments())
                        .codPrice(codPrice))
                .whenComplete((template, err) -> {
                    if (err != null) {
                        state.setErrorMessage(Component.text(UiManager.describeError(err), NamedTextColor.RED));
                        refresh();
                        return;
                    }
                    ThreadUtils.runSync(viewer, () -> {
                        viewer.sendMessage(MiniMessage.miniMessage().deserialize(msg.createMailTemplateSuccess));
                        closeOrPop();
                    });
                });
    }

    /**
     * The recipient is lowercased before Key.parseable, so "Steve" is checked and looked up as
     * "steve"; only the content must be non-blank, and the subject may be empty.
     */
    private void submitMail(Messages msg) {
        String recipientRaw = state.recipientInput().toLowerCase(Locale.ROOT);
        if (recipientRaw.isBlank()) {
            state.setErrorMessage(MiniMessage.miniMessage().deserialize(msg.emptyInputError));
            refresh();
            return;
        }
        if (!Key.parseable(recipientRaw)) {
            state.setErrorMessage(MiniMessage.miniMessage().deserialize(msg.invalidRecipientError));
            refresh();
            return;
        }
        if (state.content().isBlank()) {
            state.setErrorMessage(MiniMessage.miniMessage().deserialize(msg.emptyContentError));
            refresh();
            return;
        }
        OptionalDouble parsedCod = parseCodPrice(state.codPriceInput());
        if (parsedCod.isEmpty()) {
            state.setErrorMessage(MiniMessage.miniMessage().deserialize(msg.composeInvalidCodPrice));
            refresh();
            return;
        }
        double codPrice = parsedCod.getAsDouble();
        Config cfg = MailBox.config();
        // COD rules apply only to a positive price, in this order: the feature must be enabled
        // with Vault, the minimum is enforced, and a positive maximum is enforced (0 means no
        // cap). The mail needs at least one attachment and none of type VAULT_VALUE. Example: min
        // 10 and max 1000 reject 5 with the min error and 2000 with the range error.
        if (codPrice > 0) {
            if (!cfg.cod.enabled || !MailBox.isVaultEnabled()) {
                state.setErrorMessage(MiniMessage.miniMessage().deserialize(msg.codDisabledError));
                refresh();
                return;
            }
            if (codPrice < cfg.cod.minPrice) {
                state.setErrorMessage(MiniMessage.miniMessage().deserialize(msg.composeCodPriceMinError,
                        Placeholder.unparsed("min", EconomyUtils.formatSafe(cfg.cod.minPrice))));
                refresh();
                return;
            }
            if (cfg.cod.maxPrice > 0 && codPrice > cfg.cod.maxPrice) {
                state.setErrorMessage(MiniMessage.miniMessage().deserialize(msg.composeCodPriceRangeError,
                        Placeholder.unparsed("min", EconomyUtils.formatSafe(cfg.cod.minPrice)),
                        Placeholder.unparsed("max", EconomyUtils.formatSafe(cfg.cod.maxPrice))));
                refresh();
                return;
            }
            if (state.attachments().isEmpty()) {
                state.setErrorMessage(MiniMessage.miniMessage().deserialize(msg.composeCodRequiresAttachmentError));
                refresh();
                return;
            }
            if (state.attachments().stream().anyMatch(a -> a.getType() == AttachmentType.VAULT_VALUE)) {
                state.setErrorMessage(MiniMessage.miniMessage().deserialize(msg.composeCodVaultAttachmentForbidden));
                refresh();
                return;
            }
        }
        Key recipientKey = Key.key(recipientRaw);
        // A missing address and a failed permission check both show notRegisteredError, so the two
        // cases look the same to the player.
        Objects.requireNonNull(userService).findByAddress(recipientKey).thenCompose(optTarget -> {
            if (optTarget.isEmpty()) {
                state.setErrorMessage(MiniMessage.miniMessage().deserialize(msg.notRegisteredError));
                refresh();
                return CompletableFuture.completedFuture(null);
            }
            MailUser target = optTarget.get();
            // The system-sender path skips both the self-send and recipient permission checks
            // below, passing the operator's label along with the fixed SYSTEM_USER.
            if (state.adminSystemMode()) {
                // 送信元は常に [System] に固定し、操作者のラベルを backend に渡す。
                return Objects.requireNonNull(mailService).adminSendMail(MailServiceImpl.actorLabel(viewer),
                        SystemMailUser.SYSTEM_USER, target,
                        state.subject(), state.content(), List.copyOf(state.attachments()), codPrice)
                        .thenAccept(mail -> ThreadUtils.runSync(viewer, () -> {
                            viewer.sendMessage(MiniMessage.miniMessage().deserialize(msg.createMailSuccess));
                            closeOrPop();
                        }));
            }
            // Sending to oneself is blocked unless the viewer has mailbox.admin.
            if (viewer.getUniqueId().equals(target.id()) && !viewer.hasPermission("mailbox.admin")) {
                state.setErrorMessage(MiniMessage.miniMessage().deserialize(msg.composeSendSelfError));
                refresh();
                return CompletableFuture.completedFuture(null);
            }
            if (!MailUserArgumentType.checkPermission(viewer, target.key())) {
                state.setErrorMessage(MiniMessage.miniMessage().deserialize(msg.notRegisteredError));
                refresh();
                return CompletableFuture.completedFuture(null);
            }
            // List.copyOf freezes the attachment list at send time, so later edits to the state
            // list do not change what is sent.
            return Objects.requireNonNull(mailService).sendFromPlayer(viewer, target, state.subject(),
                            state.content(), List.copyOf(state.attachments()), codPrice, state.replyToMailId())
                    .thenAccept(mail -> ThreadUtils.runSync(viewer, () -> {
                        viewer.sendMessage(MiniMessage.miniMessage().deserialize(msg.createMailSuccess));
                        closeOrPop();
                    }));
        }).exceptionally(err -> {
            // Reached by failures in the lookup or in either send call; the described error is
            // shown in red at the top after refresh.
            state.setErrorMessage(Component.text(UiManager.describeError(err), NamedTextColor.RED));
            refresh();
            return null;
        });
    }

    /**
     * When a parent screen is on the navigator stack it pops back to it; when this is the only
     * screen it closes everything.
     */
    private void closeOrPop() {
        // compose を開いたのが親ダイアログから drill-down していた場合は pop で戻す。単独起動なら close。
        if (navigator.depth() > 1) navigator.pop();
        else navigator.closeAll();
    }
}
