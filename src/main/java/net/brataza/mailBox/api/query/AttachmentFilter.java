package net.brataza.mailbox.api.query;

/** 添付の状態によるフィルタ。 */
public enum AttachmentFilter {
    /** 添付の状態に関係なく mail を受け入れる。 */
    ALL,
    /** 未受取の添付を持つ mail のみ。 */
    HAS_UNCLAIMED,
    /** 添付アイテムを持つ mail を除外。 */
    NONE
}
