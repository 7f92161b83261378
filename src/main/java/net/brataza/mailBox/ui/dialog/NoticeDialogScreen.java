/*
 * Displays a titled, read-only message with one close button that pops the navigator. Like the
 * confirmation screen, it builds the dialog at once and returns an already-completed future for
 * DialogScreen.open to show.
 */
package net.brataza.mailBox.ui.dialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.ui.core.ScreenNavigator;

import org.bukkit.entity.Player;
import org.jspecify.annotations.NullMarked;

/** Single-button info panel. */
@NullMarked
public class NoticeDialogScreen extends DialogScreen {

    private final Component title;
    private final Component content;

    public NoticeDialogScreen(Player viewer, ScreenNavigator navigator,
                              Component title, Component content) {
        // A null title or content fails here with a NullPointerException naming the field, before
        // any dialog is built.
        super(viewer, navigator);
        this.title = Objects.requireNonNull(title, "title");
        this.content = Objects.requireNonNull(content, "content");
    }

    @Override
    protected CompletableFuture<Dialog> buildDialog() {
        // A notice type carries exactly one action, and Escape is disabled through the base
        // builder. That makes this single-use close button the only way out from inside the
        // dialog.
        Dialog dialog = Dialog.create(f -> f.empty()
            .base(DialogBuilderHelper.base(title, false)
                .body(List.of(DialogBody.plainMessage(content, 300)))
                .build())
            .type(DialogType.notice(
                DialogBuilderHelper.button(
                    MiniMessage.miniMessage().deserialize(MailBox.messages().closeButton),
                    (view, audience) -> navigator.pop()
                )
            ))
        );
        return CompletableFuture.completedFuture(dialog);
    }
}
