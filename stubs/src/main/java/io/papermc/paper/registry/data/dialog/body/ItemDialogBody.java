// Stand-in for Paper's ItemDialogBody: an item row of a dialog with an optional description.
package io.papermc.paper.registry.data.dialog.body;

import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * Paper's item body also has a width and a height; this stub has neither.
 */
public record ItemDialogBody(ItemStack item, @Nullable PlainMessageDialogBody description, boolean showDecorations,
                             boolean showTooltip) implements DialogBody {

    public static final class Builder {
        private final ItemStack item;
        private @Nullable PlainMessageDialogBody description;
        private boolean showDecorations = true;
        private boolean showTooltip = true;

        Builder(final ItemStack item) {
            this.item = item;
        }

        public Builder description(final @Nullable PlainMessageDialogBody description) {
            this.description = description;
            return this;
        }

        public Builder showDecorations(final boolean showDecorations) {
            this.showDecorations = showDecorations;
            return this;
        }

        public Builder showTooltip(final boolean showTooltip) {
            this.showTooltip = showTooltip;
            return this;
        }

        public ItemDialogBody build() {
            return new ItemDialogBody(this.item, this.description, this.showDecorations, this.showTooltip);
        }
    }
}
