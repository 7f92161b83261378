// Stand-in for Paper's DialogBase: a dialog's title, body, inputs and behaviour flags.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.List;

import net.kyori.adventure.text.Component;

public record DialogBase(Component title, boolean canCloseWithEscape, boolean pause, DialogAfterAction afterAction,
                         List<DialogBody> body, List<DialogInput> inputs) {

    public static Builder builder(final Component title) {
        return new Builder(title);
    }

    /** What the client does after a button's action; NONE leaves the dialog open. */
    public enum DialogAfterAction { NONE }

    public static final class Builder {
        private final Component title;
        private boolean canCloseWithEscape = true;
        private boolean pause = true;
        /**
         * NONE is the only constant here, so it is the default; Paper's enum also has CLOSE and
         * WAIT_FOR_RESPONSE, and its builder starts at CLOSE.
         */
        private DialogAfterAction afterAction = DialogAfterAction.NONE;
        private List<DialogBody> body = List.of();
        private List<DialogInput> inputs = List.of();

        private Builder(final Component title) {
            this.title = title;
        }

        public Builder canCloseWithEscape(final boolean canCloseWithEscape) {
            this.canCloseWithEscape = canCloseWithEscape;
            return this;
        }

        public Builder pause(final boolean pause) {
            this.pause = pause;
            return this;
        }

        public Builder afterAction(final DialogAfterAction afterAction) {
            this.afterAction = afterAction;
            return this;
        }

        public Builder body(final List<? extends DialogBody> body) {
            this.body = List.copyOf(body);
            return this;
        }

        public Builder inputs(final List<? extends DialogInput> inputs) {
            this.inputs = List.copyOf(inputs);
            return this;
        }

        public DialogBase build() {
            return new DialogBase(this.title, this.canCloseWithEscape, this.pause, this.afterAction, this.body, this.inputs);
        }
    }
}
