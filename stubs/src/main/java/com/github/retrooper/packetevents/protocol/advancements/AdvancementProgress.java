// Stand-in for PacketEvents' AdvancementProgress: per criterion, when (if ever) it was obtained.
package com.github.retrooper.packetevents.protocol.advancements;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public class AdvancementProgress {
    private final Map<String, CriterionProgress> criteria;

    public AdvancementProgress(final Map<String, CriterionProgress> criteria) {
        this.criteria = Map.copyOf(criteria);
    }

    public Map<String, CriterionProgress> getCriteria() {
        return this.criteria;
    }

    public static class CriterionProgress {
        private final @Nullable Long obtainedTimestamp;

        /** A null time means not obtained. */
        public CriterionProgress(final @Nullable Long obtainedTimestamp) {
            this.obtainedTimestamp = obtainedTimestamp;
        }

        public @Nullable Long getObtainedTimestamp() {
            return this.obtainedTimestamp;
        }
    }
}
