package net.brataza.mailbox.api.query;

/**
 * {@link MailQuery} 用の COD フィルタ。
 */
public enum CodFilter {

    /** COD 状態に関係なくすべてのメール (デフォルト)。 */
    ALL,
    /** 支払い待ちの COD メール。 */
    PENDING,
    /** 支払い済みの COD メール。 */
    PAID,
    /** COD メールのみ。 */
    COD_ONLY,
    /** 非 COD メールのみ。 */
    NON_COD
}
