/*
 * Immutable summary of a bulk operation, giving success and skip counts plus the affected and
 * skipped IDs.
 */
package net.brataza.mailbox.api.query;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * 一括操作の集計結果。
 */
public record BulkOperationResult(
        int succeeded,
        int skipped,
        List<UUID> affectedIds,
        List<UUID> skippedIds
) {

    public BulkOperationResult {
        // Copying detaches both lists from the caller's lists so later changes do not show, and
        // List.copyOf also rejects null IDs.
        affectedIds = List.copyOf(Objects.requireNonNull(affectedIds, "affectedIds"));
        skippedIds = List.copyOf(Objects.requireNonNull(skippedIds, "skippedIds"));
    }

    /** すべてゼロの結果を返す。 */
    public static BulkOperationResult empty() {
        return new BulkOperationResult(0, 0, List.of(), List.of());
    }
}
