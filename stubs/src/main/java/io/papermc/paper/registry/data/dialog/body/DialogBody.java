// Stand-in for Paper's DialogBody: the content rows of a dialog (text, or an item with a description).
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemStack;

public interface DialogBody {
    static PlainMessageDialogBody plainMessage(final Component contents, final int width) {
        return new PlainMessageDialogBody(contents, width);
    }

    static ItemDialogBody.Builder item(final ItemStack item) {
        return new ItemDialogBody.Builder(item);
    }
}
