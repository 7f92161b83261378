/*
 * Collects a name, a command and an icon item, then builds a new CommandAttachment from them. The
 * typed values are kept in fields and fed back as the inputs' initial text on each build, so they
 * survive a trip to the icon picker and back. The add button checks that both texts are non-blank,
 * passes the new attachment to onCreate and pops. Cancel pops without calling onCreate.
 */
package net.brataza.mailBox.ui.compose;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.configuration.Messages;
import net.brataza.mailBox.mail.attachments.CommandAttachment;
import net.brataza.mailBox.ui.core.ScreenNavigator;
import net.brataza.mailBox.ui.dialog.DialogBuilderHelper;
import net.brataza.mailBox.ui.dialog.DialogScreen;
import net.brataza.mailBox.ui.inventory.ItemPickerScreen;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ItemType;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Dialog-based create-new flow for {@link CommandAttachment}.
 */
@NullMarked
public class CommandAttachmentDialogScreen extends DialogScreen {

    private final Consumer<CommandAttachment> onCreate;

    /**
     * These fields persist across rebuilds of the dialog; the icon starts as a command block until
     * the picker replaces it.
     */
    private String name = "";
    private String command = "";
    private ItemStack icon = ItemType.COMMAND_BLOCK.createItemStack();

    /**
     * Set only by a failed add and shown on the next build; it is never cleared afterwards.
     */
    private @Nullable Component errorBanner;

    public CommandAttachmentDialogScreen(Player viewer, ScreenNavigator navigator,
                                         Consumer<CommandAttachment> onCreate) {
        super(viewer, navigator);
        this.onCreate = Objects.requireNonNull(onCreate, "onCreate");
    }

    @Override
    protected CompletableFuture<Dialog> buildDialog() {
        Messages msg = MailBox.messages();

        List<DialogBody> body = new ArrayList<>();
        if (errorBanner != null) {
            body.add(DialogBody.plainMessage(errorBanner, 320));
        }
        body.add(DialogBody.item(icon)
                .description(DialogBody.plainMessage(MiniMessage.miniMessage().deserialize(msg.displayItem), 260))
                .showTooltip(true)
                .build());

        // The client limits the name to 50 characters and the command to 2000; both inputs start
        // from the last saved values.
        List<DialogInput> inputs = List.of(
                DialogInput.text("name", MiniMessage.miniMessage().deserialize(msg.setName))
                        .initial(name)
                        .maxLength(50)
                        .width(260)
                        .build(),
                DialogInput.text("command", MiniMessage.miniMessage().deserialize(msg.setCommand))
                        .initial(command)
                        .maxLength(2000)
                        .width(260)
                        .build()
        );

        List<ActionButton> buttons = List.of(
                DialogBuilderHelper.button(
                        MiniMessage.miniMessage().deserialize(msg.composeSetIconButton), DialogBuilderHelper.DEFAULT_TWO_COL_WIDTH,
                        (response, a) -> {
                            // The typed text is saved before the picker is pushed; otherwise the
                            // rebuilt dialog would reset the inputs to older values. A missing
                            // response value counts as empty.
                            name = Objects.requireNonNullElse(response.getText("name"), "").trim();
                            command = Objects.requireNonNullElse(response.getText("command"), "").trim();
                            navigator.push(ItemPickerScreen.forIcon(
                                    viewer, navigator,
                                    MiniMessage.miniMessage().deserialize(msg.displayItem), icon,
                                    picked -> icon = picked
                            ));
                        }
                ),
                DialogBuilderHelper.button(
                        MiniMessage.miniMessage().deserialize(msg.composeAddAttachmentButton), DialogBuilderHelper.DEFAULT_TWO_COL_WIDTH,
                        (response, a) -> {
                            name = Objects.requireNonNullElse(response.getText("name"), "").trim();
                            command = Objects.requireNonNullElse(response.getText("command"), "").trim();
                            // Because the values are trimmed first, whitespace-only input also
                            // fails this check and sets the error.
                            if (name.isBlank() || command.isBlank()) {
                                errorBanner = MiniMessage.miniMessage().deserialize(msg.attachmentCommandError);
                                refresh();
                                return;
                            }
                            // The icon is cloned so that the attachment holds its own stack,
                            // separate from the one this screen keeps. When the attachment list
                            // editor receives it, its zero expiry is replaced outside template
                            // mode.
                            onCreate.accept(new CommandAttachment(
                                    name, false, icon.clone(), null,
                                    Duration.ZERO, command
                            ));
                            // Pops only after onCreate has run, so the calling screen already
                            // holds the new attachment when it is shown again.
                            navigator.pop();
                        }
                )
        );

        // The set-icon and add buttons are laid out in two columns; the exit action cancels,
        // discarding the typed values and the chosen icon.
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBuilderHelper.base(
                                MiniMessage.miniMessage().deserialize(msg.attachmentAppendCommand), false
                        )
                        .body(body)
                        .inputs(inputs)
                        .build())
                .type(DialogType.multiAction(buttons)
                        .columns(2)
                        .exitAction(DialogBuilderHelper.button(
                                MiniMessage.miniMessage().deserialize(msg.cancelButton),
                                (v, a) -> navigator.pop()
                        ))
                        .build()));
        return CompletableFuture.completedFuture(dialog);
    }
}
