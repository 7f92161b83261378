/*
 * Wraps the stack of an item attachment; a null stack throws NullPointerException.
 */
package net.brataza.mailbox.api.attachment;

import java.util.Objects;

import org.bukkit.inventory.ItemStack;

/**
 * The item stack given to the receiver.
 */
public record ItemContent(ItemStack value) {
    public ItemContent {
        Objects.requireNonNull(value, "value");
    }
}
