// Stand-in for PacketEvents' AdvancementDisplay: how an advancement looks; the title and whether
// completing it shows a toast are what the client's toast uses.
package com.github.retrooper.packetevents.protocol.advancements;

import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.resources.ResourceLocation;

import net.kyori.adventure.text.Component;

import org.jspecify.annotations.Nullable;

public class AdvancementDisplay {
    private final Component title;
    private final boolean showToast;

    /**
     * Description, icon, type, background and hidden are discarded here, while PacketEvents' class
     * keeps them.
     */
    public AdvancementDisplay(final Component title, final Component description, final ItemStack icon, final AdvancementType type,
                              final @Nullable ResourceLocation background, final boolean showToast, final boolean hidden) {
        this.title = title;
        this.showToast = showToast;
    }

    public Component getTitle() {
        return this.title;
    }

    public boolean isShowToast() {
        return this.showToast;
    }
}
