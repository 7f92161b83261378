// Stand-in for Paper's MultiActionType: a dialog with a grid of buttons and an optional exit button.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public record MultiActionType(List<ActionButton> actions, @Nullable ActionButton exitAction, int columns) implements DialogType {
    @Override
    public List<ActionButton> buttons() {
        final List<ActionButton> all = new ArrayList<>(this.actions);
        if (this.exitAction != null) {
            all.add(this.exitAction);
        }
        return all;
    }

    public static final class Builder {
        private final List<ActionButton> actions;
        private @Nullable ActionButton exitAction;
        private int columns = 2;

        Builder(final List<ActionButton> actions) {
            this.actions = List.copyOf(actions);
        }

        public Builder columns(final int columns) {
            this.columns = columns;
            return this;
        }

        public Builder exitAction(final @Nullable ActionButton exitAction) {
            this.exitAction = exitAction;
            return this;
        }

        public MultiActionType build() {
            return new MultiActionType(this.actions, this.exitAction, this.columns);
        }
    }
}
