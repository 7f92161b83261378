// Stand-in for PacketEvents' SpigotConversionUtil: converts a Bukkit item to the packet form.
package io.github.retrooper.packetevents.util;

import com.github.retrooper.packetevents.protocol.item.ItemStack;

public final class SpigotConversionUtil {
    private SpigotConversionUtil() {
    }

    public static ItemStack fromBukkitItemStack(final org.bukkit.inventory.ItemStack itemStack) {
        // Keeps only the material and the amount, where PacketEvents also converts the item's
        // other data.
        return new ItemStack(itemStack.getType().getKey().asString(), itemStack.getAmount());
    }
}
