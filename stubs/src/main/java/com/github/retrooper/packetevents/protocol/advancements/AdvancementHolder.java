// Stand-in for PacketEvents' AdvancementHolder: an advancement with its id.
package com.github.retrooper.packetevents.protocol.advancements;

import com.github.retrooper.packetevents.resources.ResourceLocation;

public class AdvancementHolder {
    private final ResourceLocation identifier;
    private final Advancement advancement;

    public AdvancementHolder(final ResourceLocation identifier, final Advancement advancement) {
        this.identifier = identifier;
        this.advancement = advancement;
    }

    public ResourceLocation getIdentifier() {
        return this.identifier;
    }

    public Advancement getAdvancement() {
        return this.advancement;
    }
}
