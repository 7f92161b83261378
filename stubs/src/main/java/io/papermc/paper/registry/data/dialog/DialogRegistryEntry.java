// Stand-in for Paper's DialogRegistryEntry: the data of a dialog (base and type) and its builder.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public record DialogRegistryEntry(DialogBase base, DialogType type) {

    public static final class Builder {
        private @Nullable DialogBase base;
        private @Nullable DialogType type;

        public Builder base(final DialogBase dialogBase) {
            this.base = dialogBase;
            return this;
        }

        public Builder type(final DialogType dialogType) {
            this.type = dialogType;
            return this;
        }

        public DialogRegistryEntry build() {
            return new DialogRegistryEntry(Objects.requireNonNull(this.base, "base"), Objects.requireNonNull(this.type, "type"));
        }
    }
}
