// Stand-in for PacketEvents' PacketEvents: the installed API, null until the server sets it
// (as it does when the packetevents plug-in is present).
package com.github.retrooper.packetevents;

import org.jspecify.annotations.Nullable;

public final class PacketEvents {
    private static volatile @Nullable PacketEventsAPI<?> api;

    private PacketEvents() {
    }

    public static @Nullable PacketEventsAPI<?> getAPI() {
        return api;
    }

    public static void setAPI(final @Nullable PacketEventsAPI<?> value) {
        api = value;
    }
}
