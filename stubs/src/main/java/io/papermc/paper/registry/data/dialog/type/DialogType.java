// Stand-in for Paper's DialogType: the button layout of a dialog. buttons() lists them in order.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.List;

import org.jspecify.annotations.Nullable;

public interface DialogType {
    /** Stand-in only: the buttons in the order the client shows them (an exit button last). */
    List<ActionButton> buttons();

    static NoticeType notice(final ActionButton action) {
        return new NoticeType(action);
    }

    static ConfirmationType confirmation(final ActionButton yesButton, final ActionButton noButton) {
        return new ConfirmationType(yesButton, noButton);
    }

    static MultiActionType.Builder multiAction(final List<ActionButton> actions) {
        return new MultiActionType.Builder(actions);
    }

    static MultiActionType multiAction(final List<ActionButton> actions, final @Nullable ActionButton exitAction, final int columns) {
        return new MultiActionType(List.copyOf(actions), exitAction, columns);
    }
}
