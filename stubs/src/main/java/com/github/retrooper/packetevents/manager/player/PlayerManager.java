// Stand-in for PacketEvents' PlayerManager: "sends" a packet to a player by doing what the game
// client does with it. Only the advancement update is understood: an advancement it adds, with a
// toast-showing display and all its requirements met by the packet's progress, pops a toast.
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.protocol.advancements.AdvancementDisplay;
import com.github.retrooper.packetevents.protocol.advancements.AdvancementHolder;
import com.github.retrooper.packetevents.protocol.advancements.AdvancementProgress;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAdvancements;

import java.util.List;

import standin.StandInPlayer;

public class PlayerManager {
    public void sendPacket(final Object player, final PacketWrapper<?> wrapper) {
        // Any other player object or packet is ignored here, whereas PacketEvents writes every
        // wrapper to the player's connection.
        if (!(player instanceof final StandInPlayer receiver) || !(wrapper instanceof final WrapperPlayServerUpdateAdvancements update)) {
            return;
        }
        for (final AdvancementHolder holder : update.getAddedAdvancements()) {
            final AdvancementDisplay display = holder.getAdvancement().getDisplay();
            final AdvancementProgress progress = update.getProgress().get(holder.getIdentifier());
            if (display != null && display.isShowToast() && progress != null
                    && isDone(holder.getAdvancement().getRequirements(), progress)) {
                receiver.toast(display.getTitle());
            }
        }
    }

    /** Every requirement is a list of criteria of which one must have been obtained. */
    private static boolean isDone(final List<List<String>> requirements, final AdvancementProgress progress) {
        return requirements.stream().allMatch(anyOf -> anyOf.stream().anyMatch(criterion -> {
            final AdvancementProgress.CriterionProgress criterionProgress = progress.getCriteria().get(criterion);
            return criterionProgress != null && criterionProgress.getObtainedTimestamp() != null;
        }));
    }
}
