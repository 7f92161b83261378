// Stand-in for Paper's DialogAction: what a dialog button does, a server callback or a static click event.
package io.papermc.paper.registry.data.dialog.action;

import java.time.Instant;

import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;

public interface DialogAction {
    static CustomClickAction customClick(final DialogActionCallback callback, final ClickCallback.Options options) {
        return new CustomClickAction(callback, options);
    }

    static StaticAction staticAction(final ClickEvent<?> value) {
        return new StaticAction(value);
    }

    record StaticAction(ClickEvent<?> value) implements DialogAction {
    }

    /** Keeps the callback with its remaining uses and expiry, which standin.DialogView honours. */
    final class CustomClickAction implements DialogAction {
        private final DialogActionCallback callback;
        private final Instant expiresAt;
        private int usesLeft;

        CustomClickAction(final DialogActionCallback callback, final ClickCallback.Options options) {
            this.callback = callback;
            this.expiresAt = Instant.now().plus(options.lifetime());
            this.usesLeft = options.uses();
        }

        public DialogActionCallback callback() {
            return this.callback;
        }

        /** Takes one use; false once the uses are spent or the lifetime is over. */
        public synchronized boolean tryUse() {
            if (this.usesLeft == 0 || Instant.now().isAfter(this.expiresAt)) {
                return false;
            }
            if (this.usesLeft != ClickCallback.UNLIMITED_USES) {
                this.usesLeft--;
            }
            return true;
        }
    }
}
