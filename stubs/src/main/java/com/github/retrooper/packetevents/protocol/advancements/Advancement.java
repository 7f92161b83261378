// Stand-in for PacketEvents' Advancement: an advancement as the client receives it (the display
// and the requirements are what a toast depends on).
package com.github.retrooper.packetevents.protocol.advancements;

import com.github.retrooper.packetevents.resources.ResourceLocation;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class Advancement {
    private final @Nullable AdvancementDisplay display;
    private final List<List<String>> requirements;

    /**
     * Parent, criteria and the telemetry flag are discarded here, while PacketEvents' Advancement
     * keeps all of them.
     */
    public Advancement(final @Nullable ResourceLocation parent, final @Nullable AdvancementDisplay display, final List<String> criteria,
                       final List<List<String>> requirements, final boolean sendsTelemetryData) {
        this.display = display;
        this.requirements = requirements.stream().map(List::copyOf).toList();
    }

    public @Nullable AdvancementDisplay getDisplay() {
        return this.display;
    }

    /** Each inner list holds criteria of which one must be obtained. */
    public List<List<String>> getRequirements() {
        return this.requirements;
    }
}
