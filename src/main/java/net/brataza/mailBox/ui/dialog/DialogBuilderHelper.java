package net.brataza.mailBox.ui.dialog;

import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.action.DialogActionCallback;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Convenience builders for common dialog controls. */
@NullMarked
public final class DialogBuilderHelper {

    private DialogBuilderHelper() {}

    /**
     * Shared widths keep screens consistent. DEFAULT_TWO_COL_WIDTH is used per button when two
     * buttons share a row, as in the text input dialog.
     */
    public static final int DEFAULT_SINGLE_BUTTON_WIDTH = 150;
    public static final int DEFAULT_TWO_COL_WIDTH = 170;
    public static final int DEFAULT_BODY_WIDTH = 360;
    public static final int DEFAULT_ITEM_DESC_WIDTH = 280;

    /** Returns a base builder that does not pause the game and has no after-action. */
    public static DialogBase.Builder base(Component title, boolean canCloseWithEscape) {
        // pause(false) keeps the game running while the dialog is open. With afterAction NONE a
        // click leaves the dialog on screen, so the callback must close or replace it through the
        // navigator.
        return DialogBase.builder(title)
            .canCloseWithEscape(canCloseWithEscape)
            .pause(false)
            .afterAction(DialogBase.DialogAfterAction.NONE);
    }

    /** Single-use action button carrying a callback. */
    public static ActionButton button(Component label, @Nullable Component tooltip, int width,
                                      DialogActionCallback callback) {
        // uses(1) expires the callback after its first click, so a double click cannot run it
        // twice.
        ActionButton.Builder b = ActionButton.builder(label)
            .width(width)
            .action(DialogAction.customClick(
                callback,
                ClickCallback.Options.builder().uses(1).build()));
        // A null tooltip means none is set on the button.
        if (tooltip != null) b.tooltip(tooltip);
        return b.build();
    }

    /** Convenience overload: no tooltip. */
    public static ActionButton button(Component label, int width, DialogActionCallback callback) {
        return button(label, null, width, callback);
    }

    /** Convenience overload: default width and no tooltip. */
    public static ActionButton button(Component label, DialogActionCallback callback) {
        return button(label, null, DEFAULT_SINGLE_BUTTON_WIDTH, callback);
    }

    /** Button with a static click action. */
    public static ActionButton staticButton(Component label, @Nullable Component tooltip, int width, ClickEvent<?> clickEvent) {
        ActionButton.Builder b = ActionButton.builder(label)
            .width(width)
            .action(DialogAction.staticAction(clickEvent));
        if (tooltip != null) b.tooltip(tooltip);
        return b.build();
    }

    /**
     * Build a multi_action type, or notice when {@code actions} is empty.
     * Caller passes the close action and column count.
     */
    public static DialogType multiActionOrNotice(List<ActionButton> actions,
                                                  ActionButton exitAction,
                                                  int columns) {
        // A multi_action with no buttons is replaced by a notice whose only button is exitAction,
        // so the player always has a way out.
        if (actions.isEmpty()) {
            return DialogType.notice(exitAction);
        }
        // Columns are capped at the button count. For example, 3 requested columns with 2 actions
        // gives 2.
        return DialogType.multiAction(actions)
            .columns(Math.min(columns, actions.size()))
            .exitAction(exitAction)
            .build();
    }
}
