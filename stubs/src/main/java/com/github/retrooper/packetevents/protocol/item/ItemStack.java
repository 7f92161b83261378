// Stand-in for PacketEvents' ItemStack: an item as sent to the client (its type id and amount).
package com.github.retrooper.packetevents.protocol.item;

public record ItemStack(String type, int amount) {
}
