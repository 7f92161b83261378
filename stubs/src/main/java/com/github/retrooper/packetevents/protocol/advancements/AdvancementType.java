// Stand-in for PacketEvents' AdvancementType: the frame of an advancement (and its toast).
package com.github.retrooper.packetevents.protocol.advancements;

public enum AdvancementType {
    TASK,
    CHALLENGE,
    GOAL
}
