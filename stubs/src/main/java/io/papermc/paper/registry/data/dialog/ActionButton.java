// Stand-in for Paper's ActionButton: a dialog button with its label and action.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

import org.jspecify.annotations.Nullable;

public record ActionButton(Component label, @Nullable Component tooltip, int width, @Nullable DialogAction action) {

    public static Builder builder(final Component label) {
        return new Builder(label);
    }

    public static final class Builder {
        private final Component label;
        private @Nullable Component tooltip;
        private int width = 150;
        private @Nullable DialogAction action;

        private Builder(final Component label) {
            this.label = label;
        }

        public Builder width(final int width) {
            this.width = width;
            return this;
        }

        public Builder action(final @Nullable DialogAction action) {
            this.action = action;
            return this;
        }

        public Builder tooltip(final @Nullable Component tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public ActionButton build() {
            return new ActionButton(this.label, this.tooltip, this.width, this.action);
        }
    }
}
