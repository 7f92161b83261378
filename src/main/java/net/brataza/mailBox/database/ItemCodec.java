/*
 * Converts item stacks to byte arrays and back for the attachment item and icon columns; BUKKIT
 * delegates both ways to the ItemStack byte serialisation.
 */
package net.brataza.mailBox.database;

import org.bukkit.inventory.ItemStack;

/** Turns item stacks into bytes for the database and back. */
public interface ItemCodec {

    byte[] encode(ItemStack item);

    ItemStack decode(byte[] bytes);

    /** The server's own item serialisation. */
    ItemCodec BUKKIT = new ItemCodec() {
        @Override
        public byte[] encode(final ItemStack item) {
            return item.serializeAsBytes();
        }

        @Override
        public ItemStack decode(final byte[] bytes) {
            return ItemStack.deserializeBytes(bytes);
        }
    };
}
