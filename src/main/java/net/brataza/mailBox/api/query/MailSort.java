package net.brataza.mailbox.api.query;

/** {@link MailQuery} の並び順。 */
public enum MailSort {
    /** 新しい順。 */
    NEWEST_FIRST,
    /** 古い順。 */
    OLDEST_FIRST,
    /** 未読を先頭に。 */
    UNREAD_FIRST
}
