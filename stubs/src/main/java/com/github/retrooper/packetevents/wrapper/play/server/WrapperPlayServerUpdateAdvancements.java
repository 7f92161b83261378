// Stand-in for PacketEvents' WrapperPlayServerUpdateAdvancements: the advancement update packet.
// Only what makes a toast is kept: the advancements added and the progress sent with them.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.advancements.AdvancementHolder;
import com.github.retrooper.packetevents.protocol.advancements.AdvancementProgress;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class WrapperPlayServerUpdateAdvancements extends PacketWrapper<WrapperPlayServerUpdateAdvancements> {
    private final List<AdvancementHolder> addedAdvancements;
    private final Map<ResourceLocation, AdvancementProgress> progress;

    /**
     * reset, removedAdvancements and showAdvancements are dropped here, unlike in PacketEvents,
     * whose wrapper keeps them to write the packet.
     */
    public WrapperPlayServerUpdateAdvancements(final boolean reset, final List<AdvancementHolder> addedAdvancements,
                                               final Set<ResourceLocation> removedAdvancements,
                                               final Map<ResourceLocation, AdvancementProgress> progress,
                                               final boolean showAdvancements) {
        this.addedAdvancements = List.copyOf(addedAdvancements);
        this.progress = Map.copyOf(progress);
    }

    public List<AdvancementHolder> getAddedAdvancements() {
        return this.addedAdvancements;
    }

    public Map<ResourceLocation, AdvancementProgress> getProgress() {
        return this.progress;
    }
}
