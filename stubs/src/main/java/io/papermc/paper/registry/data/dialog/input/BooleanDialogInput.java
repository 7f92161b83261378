// Stand-in for Paper's BooleanDialogInput: a checkbox.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/**
 * Paper's checkbox also has onTrue and onFalse texts; this stub has neither.
 */
public record BooleanDialogInput(String key, Component label, boolean initial) implements DialogInput {

    public static final class Builder {
        private final String key;
        private final Component label;
        private boolean initial;

        Builder(final String key, final Component label) {
            this.key = key;
            this.label = label;
        }

        public Builder initial(final boolean initial) {
            this.initial = initial;
            return this;
        }

        public BooleanDialogInput build() {
            return new BooleanDialogInput(this.key, this.label, this.initial);
        }
    }
}
