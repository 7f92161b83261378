/*
 * Lists a mail's metadata entries and, when canManage is set, lets an admin set, edit or remove
 * non-reserved keys. Each build reloads the mail by id and renders every entry as copyable key and
 * value text. Reserved keys are marked readonly, and other keys get edit and remove badges. The
 * edit badge only copies an entry into keyInput and valueInput, which prefill the two text inputs.
 * The Set button validates those inputs and writes them through MailServiceImpl, and every outcome
 * lands in statusBanner before refresh().
 */
package net.brataza.mailBox.ui.inbox;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.configuration.Messages;
import net.brataza.mailBox.service.MailServiceImpl;
import net.brataza.mailBox.ui.core.DialogClickScope;
import net.brataza.mailBox.ui.core.ScreenNavigator;
import net.brataza.mailBox.ui.core.UiComponents;
import net.brataza.mailBox.ui.core.UiManager;
import net.brataza.mailBox.ui.dialog.DialogBuilderHelper;
import net.brataza.mailBox.ui.dialog.DialogScreen;
import net.brataza.mailBox.utils.ThreadUtils;
import net.brataza.mailbox.api.exception.MailException;
import net.brataza.mailbox.api.model.Mail;
import net.brataza.mailbox.api.model.MailMetadataKeys;

import org.bukkit.entity.Player;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * メールのカスタムメタデータを表示・追加・削除するダイアログ画面。
 * 予約キーは変更不可のため表示のみ。追加・編集・削除は {@code canManage} が有効な場合のみ行えます。
 */
@NullMarked
public class AdminMailMetadataDialogScreen extends DialogScreen {

    private static final int BUTTON_WIDTH = 170;
    private static final int BODY_WIDTH = 360;

    private final UUID mailId;
    private final MailServiceImpl mailService;
    private final boolean canManage;
    /**
     * Persists across rebuilds and is replaced by each outcome. The edit badge clears it.
     */
    private @Nullable Component statusBanner;
    /**
     * Prefill for the key and value inputs. They keep the typed text after a rejected or failed
     * set and are emptied only after a successful one.
     */
    private String keyInput = "";
    private String valueInput = "";

    public AdminMailMetadataDialogScreen(Player viewer, ScreenNavigator navigator, UUID mailId, MailServiceImpl mailService, boolean canManage) {
        super(viewer, navigator);
        this.mailId = Objects.requireNonNull(mailId, "mailId");
        this.mailService = Objects.requireNonNull(mailService, "mailService");
        this.canManage = canManage;
    }

    @Override
    protected CompletableFuture<Dialog> buildDialog(DialogClickScope clicks) {
        // The mail is looked up again on every build. A missing mail completes the future with
        // MailException instead of a dialog.
        return mailService.findById(mailId)
            .thenApply(opt -> opt.orElseThrow(() -> MailException.mailNotFound(mailId)))
            .thenApply(mail -> createDialog(mail, clicks));
    }

    private Dialog createDialog(Mail mail, DialogClickScope clicks) {
        Messages msg = MailBox.messages();

        List<DialogBody> body = new ArrayList<>();
        if (statusBanner != null) {
            body.add(DialogBody.plainMessage(statusBanner, BODY_WIDTH));
        }
        // An empty metadata map shows one placeholder message instead of entry lines.
        if (mail.metadata().isEmpty()) {
            body.add(DialogBody.plainMessage(MiniMessage.miniMessage().deserialize(msg.adminMetadataEmpty), BODY_WIDTH));
        } else {
            // One tooltip component is built here and shared by every copyable key and value in
            // the loop.
            Component copyTooltip = MiniMessage.miniMessage().deserialize(msg.clickToCopyValue);
            for (Map.Entry<Key, String> entry : mail.metadata().asMap().entrySet()) {
                Key key = entry.getKey();
                String keyStr = key.asString();
                boolean reserved = MailMetadataKeys.isReserved(key);
                // Reserved keys are gold and other keys aqua, which separates fixed entries from
                // editable ones at a glance.
                Component keyComp = UiComponents.copyableText(keyStr, reserved ? NamedTextColor.GOLD : NamedTextColor.AQUA, copyTooltip);
                Component valComp = UiComponents.copyableText(entry.getValue(), NamedTextColor.WHITE, copyTooltip);
                Component line = keyComp.append(Component.text(" = ", NamedTextColor.GRAY)).append(valComp);
                // A reserved key gets the readonly tag even when canManage is true, so it never
                // receives badges. A non-reserved key gets badges only when canManage is true.
                if (reserved) {
                    // 予約キーは変更不可のため readonly 表示
                    line = line.append(Component.text(" [readonly]", NamedTextColor.DARK_GRAY));
                } else if (canManage) {
                    line = line.appendSpace()
                        .append(clicks.actionBadge(
                            MiniMessage.miniMessage().deserialize(msg.inlineEditAction),
                            NamedTextColor.YELLOW,
                            MiniMessage.miniMessage().deserialize(msg.inlineEditMetadataTooltip, Placeholder.unparsed("key", keyStr)),
                            () -> {
                                // Editing writes nothing yet. It copies this entry's key and
                                // value, as seen in this build, into the form inputs and redraws,
                                // so Set then overwrites the entry.
                                keyInput = keyStr;
                                valueInput = entry.getValue();
                                statusBanner = null;
                                refresh();
                            }
                        ))
                        .appendSpace()
                        .append(clicks.actionBadge(
                            MiniMessage.miniMessage().deserialize(msg.inlineRemoveAction),
                            NamedTextColor.RED,
                            MiniMessage.miniMessage().deserialize(msg.adminMetadataRemoveButton, Placeholder.unparsed("key", keyStr)),
                            () -> removeMetadata(key, msg)
                        ));
                }
                body.add(DialogBody.plainMessage(line, BODY_WIDTH));
            }
        }

        List<DialogInput> inputs = new ArrayList<>();
        List<ActionButton> actions = new ArrayList<>();
        // Without canManage there are no inputs and no actions, so only the back button is
        // offered.
        if (canManage) {
            inputs.add(DialogInput.text("meta_key", MiniMessage.miniMessage().deserialize(msg.adminMetadataKeyLabel))
                .initial(keyInput).maxLength(128).width(260).build());
            inputs.add(DialogInput.text("meta_value", MiniMessage.miniMessage().deserialize(msg.adminMetadataValueLabel))
                .initial(valueInput).maxLength(512).width(260).build());
            actions.add(DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.adminMetadataSetButton), BUTTON_WIDTH, (v, a) -> {
                // The key is trimmed but the value is kept as typed, including surrounding spaces.
                keyInput = Objects.requireNonNullElse(v.getText("meta_key"), "").trim();
                valueInput = Objects.requireNonNullElse(v.getText("meta_value"), "");

                // The key must parse as an Adventure Key. For example, "Bad Key" fails because of
                // the space and uppercase letters, while "shop:order" passes.
                if (keyInput.isBlank() || !Key.parseable(keyInput)) {
                    statusBanner = MiniMessage.miniMessage().deserialize(msg.adminMetadataInvalidKey);
                    refresh();
                    return;
                }
                // A key without a namespace, such as "note", parses here as "minecraft:note".
                Key parsedKey = Key.key(keyInput);
                // Reserved keys are refused here as well, so they cannot be set by typing them
                // directly.
                if (MailMetadataKeys.isReserved(parsedKey)) {
                    statusBanner = MiniMessage.miniMessage().deserialize(msg.adminMetadataReservedKey);
                    refresh();
                    return;
                }

                // Success clears both inputs and names the key in the banner. Failure keeps them
                // so the admin can retry.
                mailService.adminSetMetadata(MailServiceImpl.actorLabel(viewer), mailId, parsedKey, valueInput)
                    .whenComplete((updatedMail, ex) -> ThreadUtils.runSync(viewer, () -> {
                        if (ex != null) {
                            statusBanner = Component.text(UiManager.describeError(ex), NamedTextColor.RED);
                        } else {
                            statusBanner = MiniMessage.miniMessage().deserialize(msg.adminMetadataUpdated,
                                Placeholder.unparsed("key", parsedKey.asString()));
                            keyInput = "";
                            valueInput = "";
                        }
                        refresh();
                    }));
            }));
        }
        ActionButton exitButton = DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.backButton), (v, a) -> navigator.pop());

        return Dialog.create(factory -> factory.empty()
            .base(DialogBuilderHelper.base(MiniMessage.miniMessage().deserialize(msg.adminMetadataTitle), true)
                .body(body)
                .inputs(inputs)
                .build())
            .type(DialogBuilderHelper.multiActionOrNotice(actions, exitButton, 2)));
    }

    /**
     * Removal has no confirmation step and runs at once. The banner names the removed key,
     * inserted unparsed so its text is not read as MiniMessage tags.
     */
    private void removeMetadata(Key key, Messages msg) {
        mailService.adminRemoveMetadata(MailServiceImpl.actorLabel(viewer), mailId, key)
            .whenComplete((updatedMail, ex) -> ThreadUtils.runSync(viewer, () -> {
                if (ex != null) {
                    statusBanner = Component.text(UiManager.describeError(ex), NamedTextColor.RED);
                } else {
                    statusBanner = MiniMessage.miniMessage().deserialize(msg.adminMetadataRemoved,
                        Placeholder.unparsed("key", key.asString()));
                }
                refresh();
            }));
    }
}
