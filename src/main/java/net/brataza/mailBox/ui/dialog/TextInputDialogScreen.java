/*
 * Asks the player for one piece of text through a single text field with Submit and Cancel buttons
 * stacked in one column, then passes the cleaned-up text to a caller-supplied consumer. The value
 * is registered under the key "text" and read back by the Submit callback under that key. The
 * callback then either reports blank input or calls the consumer. In every case, including Cancel,
 * the screen is popped afterwards.
 */
package net.brataza.mailBox.ui.dialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.ui.core.ScreenNavigator;

import org.bukkit.entity.Player;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Single-line or short multi-line text-input dialog with submit/cancel. */
@NullMarked
public class TextInputDialogScreen extends DialogScreen {

    private final Component title;
    private final String defaultText;
    private final boolean multiline;
    private final int maxLength;
    private final Consumer<String> onSubmit;

    public TextInputDialogScreen(Player viewer, ScreenNavigator navigator,
                                 Component title,
                                 @Nullable String defaultText,
                                 boolean multiline,
                                 int maxLength,
                                 Consumer<String> onSubmit) {
        super(viewer, navigator);
        this.title = Objects.requireNonNull(title, "title");
        // A null default becomes the empty string, so the field always gets a non-null initial
        // value.
        this.defaultText = defaultText == null ? "" : defaultText;
        this.multiline = multiline;
        this.maxLength = maxLength;
        this.onSubmit = Objects.requireNonNull(onSubmit, "onSubmit");
    }

    public TextInputDialogScreen(Player viewer, ScreenNavigator navigator,
                                 Component title,
                                 Consumer<String> onSubmit) {
        // Short form with empty starting text, single-line input and a limit of 100 characters.
        this(viewer, navigator, title, "", false, 100, onSubmit);
    }

    @Override
    protected CompletableFuture<Dialog> buildDialog() {
        // The key "text" must match the one given to response.getText in the Submit callback, or
        // the value read back would be null and treated as empty.
        var inputBuilder = DialogInput.text("text", title)
            .initial(defaultText)
            .maxLength(maxLength)
            .width(260)
            .labelVisible(false);
        if (multiline) {
            // Enables multi-line editing with no line cap and a field height of 80.
            inputBuilder.multiline(TextDialogInput.MultilineOptions.create(null, 80));
        }

        Dialog dialog = Dialog.create(f -> f.empty()
            .base(DialogBuilderHelper.base(title, false)
                .inputs(List.of(inputBuilder.build()))
                .build())
            .type(DialogType.multiAction(List.of(
                DialogBuilderHelper.button(
                    MiniMessage.miniMessage().deserialize(MailBox.messages().submitButton),
                    DialogBuilderHelper.DEFAULT_TWO_COL_WIDTH,
                    (response, audience) -> {
                        String raw = response.getText("text");
                        String text = raw == null ? "" : raw;
                        // Single-line mode strips every newline before trimming, so " hi\n"
                        // becomes "hi". In multiline mode, inner newlines are kept.
                        if (!multiline) text = text.replace("\n", "");
                        text = text.trim();
                        if (text.isBlank()) {
                            audience.sendMessage(MiniMessage.miniMessage().deserialize(MailBox.messages().emptyInputError));
                        } else {
                            try {
                                onSubmit.accept(text);
                            } catch (Exception e) {
                                // An exception from the consumer is reported to the player as
                                // plain text instead of propagating, and the pop below still runs.
                                audience.sendMessage(Component.text("Error: " + e.getMessage()));
                            }
                        }
                        // This also runs after blank input or a failed submit, so the screen
                        // closes instead of letting the player retry.
                        navigator.pop();
                    }
                )),
                DialogBuilderHelper.button(
                    MiniMessage.miniMessage().deserialize(MailBox.messages().cancelButton),
                    DialogBuilderHelper.DEFAULT_TWO_COL_WIDTH,
                    (view, audience) -> navigator.pop()
                ),
                1))
        );

        return CompletableFuture.completedFuture(dialog);
    }
}
