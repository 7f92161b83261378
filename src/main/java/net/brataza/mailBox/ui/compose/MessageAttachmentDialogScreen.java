/*
 * Builds a Paper dialog where the player enters a name and a multi-line message, sees the current
 * icon item, and can pick a new icon, add the attachment or cancel. Typed values and the icon live
 * in fields, so every rebuild of the dialog starts from them. Picking an icon pushes an item
 * picker on the shared navigator. Adding checks the inputs, hands a new MessageAttachment to the
 * callback and pops this screen.
 */
package net.brataza.mailBox.ui.compose;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.mail.attachments.MessageAttachment;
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
 * Dialog to compose a message attachment: a name, a preview icon, and multi-line
 * message content. The produced {@link MessageAttachment} is delivered to
 * {@code onCreate} and the screen pops itself.
 */
@NullMarked
public class MessageAttachmentDialogScreen extends DialogScreen {

    /**
     * Player-typed message text is parsed with only these style tags (color, decorations,
     * gradient, rainbow, transition, font, reset, newline); this parser resolves no other tag.
     */
    private static final MiniMessage MESSAGE_FORMAT = MiniMessage.builder()
            .tags(TagResolver.resolver(
                    StandardTags.color(),
                    StandardTags.decorations(),
                    StandardTags.gradient(),
                    StandardTags.rainbow(),
                    StandardTags.transition(),
                    StandardTags.font(),
                    StandardTags.reset(),
                    StandardTags.newline()))
            .build();

    private final Consumer<MessageAttachment> onCreate;

    /**
     * Last submitted inputs, stored trimmed and fed back as the text inputs' initial values on
     * each rebuild.
     */
    private String name = "";
    private String message = "";
    /**
     * Starts as a book and is replaced by whatever the icon picker hands back.
     */
    private ItemStack icon = ItemType.BOOK.createItemStack();
    private @Nullable Component errorBanner;

    public MessageAttachmentDialogScreen(Player viewer, ScreenNavigator navigator,
                                         Consumer<MessageAttachment> onCreate) {
        super(viewer, navigator);
        this.onCreate = Objects.requireNonNull(onCreate, "onCreate");
    }

    @Override
    protected CompletableFuture<Dialog> buildDialog() {
        var msg = MailBox.messages();
        List<DialogBody> body = new ArrayList<>();
        if (errorBanner != null) {
            body.add(DialogBody.plainMessage(errorBanner, 320));
        }
        body.add(DialogBody.item(icon)
                .description(DialogBody.plainMessage(MiniMessage.miniMessage().deserialize(msg.displayItem), 260))
                .showTooltip(true)
                .build()
        );

        // The ids "name" and "message" must match the keys read back through getText in both
        // button handlers.
        List<DialogInput> inputs = List.of(
                DialogInput.text("name", MiniMessage.miniMessage().deserialize(msg.setName))
                        .initial(name).maxLength(50).width(260).build(),
                DialogInput.text("message", MiniMessage.miniMessage().deserialize(msg.composeMessageLabel))
                        .initial(message).multiline(TextDialogInput.MultilineOptions.create(null, 80))
                        .maxLength(2000).width(260).build()
        );

        List<ActionButton> buttons = List.of(
                DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.composeSetIconButton), DialogBuilderHelper.DEFAULT_TWO_COL_WIDTH, (r, a) -> {
                    // Save what was typed before the picker takes over, since the next buildDialog
                    // starts from these fields; a null from getText counts as empty.
                    name = Objects.requireNonNullElse(r.getText("name"), "").trim();
                    message = Objects.requireNonNullElse(r.getText("message"), "").trim();
                    // The callback only stores the picked stack; the preview shows it once this
                    // screen is refreshed, which pop does for the screen left on top.
                    navigator.push(ItemPickerScreen.forIcon(viewer, navigator,
                            MiniMessage.miniMessage().deserialize(msg.displayItem), icon, picked -> icon = picked));
                }),
                DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.composeAddAttachmentButton), DialogBuilderHelper.DEFAULT_TWO_COL_WIDTH, (r, a) -> {
                    name = Objects.requireNonNullElse(r.getText("name"), "").trim();
                    message = Objects.requireNonNullElse(r.getText("message"), "").trim();
                    // Checked after trimming, so "   " becomes "" and counts as blank; the dialog
                    // is then rebuilt with the error banner and the typed values kept.
                    if (name.isBlank() || message.isBlank()) {
                        errorBanner = MiniMessage.miniMessage().deserialize(msg.emptyInputError);
                        refresh();
                        return;
                    }
                    // The icon is cloned so the attachment holds its own stack rather than the one
                    // this screen keeps showing; only the message uses the restricted
                    // MESSAGE_FORMAT.
                    onCreate.accept(new MessageAttachment(
                            name, false, icon.clone(), null, Duration.ZERO,
                            MESSAGE_FORMAT.deserialize(message)));
                    // Removes this dialog; a screen beneath is refreshed, otherwise the dialog is
                    // dismissed.
                    navigator.pop();
                })
        );

        // Two columns hold the icon and add buttons; the exit action pops without ever calling
        // onCreate.
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBuilderHelper.base(
                        MiniMessage.miniMessage().deserialize(msg.attachmentAppendMessage), false)
                        .body(body)
                        .inputs(inputs)
                        .build())
                .type(DialogType.multiAction(buttons).columns(2)
                        .exitAction(DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.cancelButton), (r, a) -> navigator.pop()))
                        .build())
        );
        return CompletableFuture.completedFuture(dialog);
    }
}
