// Stand-in for the game client's dialog screen: reads a shown Paper Dialog (title, body rows,
// inputs, buttons) and presses a button, sending the input values back to its callback.
package standin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.body.ItemDialogBody;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.input.BooleanDialogInput;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

public final class DialogView {
    /** An input field: its label as plain text, type "text" or "boolean", initial its value before the player edits it. */
    public record Input(String key, String label, String type, String initial) {
    }

    private final DialogRegistryEntry entry;

    public DialogView(final DialogLike dialog) {
        if (!(Objects.requireNonNull(dialog, "dialog") instanceof final Dialog paperDialog)) {
            throw new IllegalArgumentException("Not a Paper dialog: " + dialog);
        }
        this.entry = paperDialog.entry();
    }

    public String title() {
        return plain(this.entry.base().title());
    }

    /** One component per body row; an item row reads "[item: type] " followed by its description. */
    public List<Component> body() {
        return this.entry.base().body().stream().map(DialogView::row).toList();
    }

    public List<String> bodyLines() {
        return body().stream().map(DialogView::plain).toList();
    }

    public List<Input> inputs() {
        return this.entry.base().inputs().stream().map(input -> switch (input) {
            case final TextDialogInput text -> new Input(text.key(), plain(text.label()), "text", text.initial());
            case final BooleanDialogInput bool -> new Input(bool.key(), plain(bool.label()), "boolean", String.valueOf(bool.initial()));
            default -> throw new IllegalStateException("Unknown input " + input);
        }).toList();
    }

    /** The button labels in the order shown; press(...) takes an index into this list. */
    public List<String> buttons() {
        return this.entry.type().buttons().stream().map(button -> plain(button.label())).toList();
    }

    /**
     * Presses button {@code index} (0-based, as in buttons()) for the player: its callback gets the
     * inputs, where a missing key keeps the input's initial value and a boolean is "true" or
     * "false". Returns false when the button has no callback or its uses or lifetime are spent.
     *
     * @throws IllegalArgumentException for a key that is no input, a bad boolean or too long a text
     */
    public boolean press(final Player player, final int index, final Map<String, String> inputs) {
        Objects.requireNonNull(player, "player");
        final Map<String, Object> values = new HashMap<>();
        for (final DialogInput input : this.entry.base().inputs()) {
            final @Nullable String given = inputs.get(input.key());
            values.put(input.key(), switch (input) {
                case final TextDialogInput text -> checkLength(text, given == null ? text.initial() : given);
                case final BooleanDialogInput bool -> given == null ? bool.initial() : parseBoolean(input.key(), given);
                default -> throw new IllegalStateException("Unknown input " + input);
            });
        }
        for (final String key : inputs.keySet()) {
            if (!values.containsKey(key)) {
                throw new IllegalArgumentException("The dialog has no input '" + key + "'");
            }
        }
        final DialogAction action = this.entry.type().buttons().get(index).action();
        if (!(action instanceof final DialogAction.CustomClickAction custom) || !custom.tryUse()) {
            return false;
        }
        custom.callback().accept(new DialogResponseView() {
            @Override
            public @Nullable String getText(final String key) {
                return values.get(key) instanceof final String text ? text : null;
            }

            @Override
            public @Nullable Boolean getBoolean(final String key) {
                return values.get(key) instanceof final Boolean bool ? bool : null;
            }
        }, player);
        return true;
    }

    private static String checkLength(final TextDialogInput input, final String text) {
        if (text.length() > input.maxLength()) {
            throw new IllegalArgumentException("Input '" + input.key() + "' takes at most " + input.maxLength() + " characters");
        }
        return text;
    }

    private static boolean parseBoolean(final String key, final String text) {
        return switch (text.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            default -> throw new IllegalArgumentException("Input '" + key + "' takes true or false, not '" + text + "'");
        };
    }

    private static Component row(final DialogBody body) {
        return switch (body) {
            case final PlainMessageDialogBody message -> message.contents();
            case final ItemDialogBody item -> Component.text("[item: " + item.item().getType().name().toLowerCase(Locale.ROOT) + "] ")
                    .append(item.description() != null ? item.description().contents() : Component.empty());
            default -> throw new IllegalStateException("Unknown body " + body);
        };
    }

    private static String plain(final Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
