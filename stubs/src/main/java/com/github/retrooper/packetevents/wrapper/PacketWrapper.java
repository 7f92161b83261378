// Stand-in for PacketEvents' PacketWrapper: the base of the packet classes.
package com.github.retrooper.packetevents.wrapper;

/**
 * Empty here, while PacketEvents' PacketWrapper holds the packet buffer and the read and write
 * logic.
 */
public abstract class PacketWrapper<T extends PacketWrapper<T>> {
}
