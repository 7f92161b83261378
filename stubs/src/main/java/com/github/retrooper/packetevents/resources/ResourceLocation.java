// Stand-in for PacketEvents' ResourceLocation: a "namespace:key" id.
package com.github.retrooper.packetevents.resources;

public record ResourceLocation(String namespace, String key) {
}
