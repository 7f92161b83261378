/*
 * Shows a two-button confirmation dialog whose confirm and cancel buttons run caller-supplied
 * callbacks. The dialog is built synchronously and returned as an already-completed future, so
 * DialogScreen.open only has to check on the viewer's thread that this screen is still current
 * before showing it. Both buttons come from DialogBuilderHelper.button, so each click callback can
 * be used once. The dialog neither pauses the game nor closes on Escape.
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

/** Yes/No confirmation dialog. */
@NullMarked
public class ConfirmDialogScreen extends DialogScreen {

    private final Component title;
    private final Component content;
    /**
     * Confirming does not pop or close anything by itself, so any navigation after confirmation is
     * left to this callback.
     */
    private final Runnable onConfirm;
    private final Runnable onCancel;

    /** Convenience constructor that treats Cancel as a plain pop-to-previous. */
    public ConfirmDialogScreen(Player viewer, ScreenNavigator navigator,
                               Component title, Component content,
                               Runnable onConfirm) {
        // The method reference is bound to this navigator here, so Cancel pops whatever screen is
        // on top of that navigator at click time.
        this(viewer, navigator, title, content, onConfirm, navigator::pop);
    }

    public ConfirmDialogScreen(Player viewer, ScreenNavigator navigator,
                               Component title, Component content,
                               Runnable onConfirm, Runnable onCancel) {
        super(viewer, navigator);
        this.title = Objects.requireNonNull(title, "title");
        this.content = Objects.requireNonNull(content, "content");
        this.onConfirm = Objects.requireNonNull(onConfirm, "onConfirm");
        this.onCancel = Objects.requireNonNull(onCancel, "onCancel");
    }

    @Override
    protected CompletableFuture<Dialog> buildDialog() {
        // Button labels are read from MailBox.messages() on every build, so each open picks up the
        // current message text.
        Dialog dialog = Dialog.create(f -> f.empty()
            .base(DialogBuilderHelper.base(title, false)
                .body(List.of(DialogBody.plainMessage(content, 300)))
                .build())
            .type(DialogType.confirmation(
                DialogBuilderHelper.button(
                    MiniMessage.miniMessage().deserialize(MailBox.messages().submitButton),
                    (view, audience) -> onConfirm.run()
                ),
                DialogBuilderHelper.button(
                    MiniMessage.miniMessage().deserialize(MailBox.messages().cancelButton),
                    (view, audience) -> onCancel.run()
                )
            ))
        );
        return CompletableFuture.completedFuture(dialog);
    }
}
