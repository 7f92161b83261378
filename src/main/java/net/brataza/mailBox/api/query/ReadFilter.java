package net.brataza.mailbox.api.query;

/** {@link MailQuery} の既読ステータスフィルタ。 */
public enum ReadFilter {
    /** 既読ステータスに関係なくすべて含めます (デフォルト)。 */
    ALL,
    /** 未読のメールのみを含めます。 */
    UNREAD,
    /** 既読のメールのみを含めます。 */
    READ
}
