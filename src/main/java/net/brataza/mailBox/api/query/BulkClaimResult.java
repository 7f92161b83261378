/*
 * Immutable tally of a bulk attachment claim (mails touched, attachments claimed and attachments
 * skipped); the counts are not validated.
 */
package net.brataza.mailbox.api.query;

/**
 * 添付の一括受取操作の集計結果。
 */
public record BulkClaimResult(
        /** 影響を受けた mail 数。 */
        int mailsAffected,
        /** 受け取られた添付の総数。 */
        int attachmentsClaimed,
        /** スキップされた添付の数。 */
        int attachmentsSkipped
) {

    /** すべてゼロの結果を返す。 */
    public static BulkClaimResult empty() {
        return new BulkClaimResult(0, 0, 0);
    }
}
