/*
 * Lets an admin rewrite one mail's subject and content in a two-field form with submit and cancel
 * buttons. The current text is copied from the mail once in the constructor. After that, subject
 * and content hold whatever the admin last submitted, so a rejected or failed submit redraws the
 * form with the typed text and an errorBanner. A successful edit sends a chat message and pops the
 * screen.
 */
package net.brataza.mailBox.ui.inbox;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.configuration.Messages;
import net.brataza.mailBox.service.MailServiceImpl;
import net.brataza.mailBox.ui.core.ScreenNavigator;
import net.brataza.mailBox.ui.core.UiManager;
import net.brataza.mailBox.ui.dialog.DialogBuilderHelper;
import net.brataza.mailBox.ui.dialog.DialogScreen;
import net.brataza.mailBox.utils.ThreadUtils;
import net.brataza.mailbox.api.model.Mail;

import org.bukkit.entity.Player;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * 管理者がメール件名・本文を編集するためのダイアログ画面。
 */
@NullMarked
public class AdminEditMailDialogScreen extends DialogScreen {

    private final UUID mailId;
    private final MailServiceImpl mailService;
    /**
     * These double as the inputs' initial values, so after an error refresh the form still shows
     * what was typed, trimmed.
     */
    private String subject;
    private String content;
    private @Nullable Component errorBanner;

    public AdminEditMailDialogScreen(Player viewer, ScreenNavigator navigator, Mail mail, MailServiceImpl mailService) {
        super(viewer, navigator);
        Objects.requireNonNull(mail, "mail");
        this.mailId = mail.id();
        this.mailService = Objects.requireNonNull(mailService, "mailService");
        this.subject = mail.subject();
        this.content = mail.content();
    }

    @Override
    protected CompletableFuture<Dialog> buildDialog() {
        Messages msg = MailBox.messages();

        List<DialogBody> body = new ArrayList<>();
        // Present only after a blank-content rejection or a failed edit call. Success pops the
        // screen instead of clearing it.
        if (errorBanner != null) {
            body.add(DialogBody.plainMessage(errorBanner, 320));
        }

        // The ids "subject" and "content" must match the keys read back through getText in the
        // submit handler. Subject allows 80 characters and content allows 2000.
        List<DialogInput> inputs = List.of(
            DialogInput.text("subject", MiniMessage.miniMessage().deserialize(msg.composeSubjectLabel))
                .initial(subject)
                .maxLength(80)
                .width(260)
                .build(),
            DialogInput.text("content", MiniMessage.miniMessage().deserialize(msg.composeContentLabel))
                .initial(content)
                .multiline(TextDialogInput.MultilineOptions.create(null, 80))
                .maxLength(2000)
                .width(260)
                .build()
        );

        ActionButton submitButton = DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.submitButton), 170, (response, audience) -> {
            // A missing field becomes "" and both values are trimmed before they are stored.
            subject = Objects.requireNonNullElse(response.getText("subject"), "").trim();
            content = Objects.requireNonNullElse(response.getText("content"), "").trim();

            // Only content is required. For example, content of "   " trims to "" and is rejected
            // before any service call, while an empty subject is passed on.
            if (content.isBlank()) {
                errorBanner = MiniMessage.miniMessage().deserialize(msg.emptyContentError);
                refresh();
                return;
            }

            // The result is handled inside ThreadUtils.runSync in both cases. A failure shows the
            // error and keeps the form, and success messages the viewer and leaves the screen.
            mailService.adminEditMail(MailServiceImpl.actorLabel(viewer), mailId, subject, content)
                .whenComplete((mail, ex) -> {
                    if (ex != null) {
                        ThreadUtils.runSync(viewer, () -> {
                            errorBanner = Component.text(UiManager.describeError(ex), NamedTextColor.RED);
                            refresh();
                        });
                    } else {
                        ThreadUtils.runSync(viewer, () -> {
                            viewer.sendMessage(MiniMessage.miniMessage().deserialize(msg.adminEditMailSuccess));
                            navigator.pop();
                        });
                    }
                });
        });

        ActionButton cancelButton = DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.cancelButton), (view, a) -> navigator.pop());

        // No lookup is needed, since the form only uses the stored fields, so the dialog is
        // returned as an already completed future.
        return CompletableFuture.completedFuture(Dialog.create(factory -> factory.empty()
            .base(DialogBuilderHelper.base(MiniMessage.miniMessage().deserialize(msg.adminEditMailTitle), true)
                .body(body)
                .inputs(inputs)
                .build())
            .type(DialogType.confirmation(submitButton, cancelButton))));
    }
}
