package net.brataza.mailbox.api.model;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import net.brataza.mailbox.api.attachment.Attachment;

import org.jspecify.annotations.Nullable;

/**
 * Mail を生成するためのテンプレート。
 */
public interface MailTemplate {
    /** Mail テンプレートの ID。 */
    UUID id();

    /** Mail の件名。 */
    String subject();

    /** Mail の本文。 */
    String content();

    /** Mail の送信者。 */
    MailUser sender();

    /** Mail の添付。 */
    List<Attachment<?>> attachments();

    /** 自動送信が有効なら {@code true}。 */
    boolean autoSend();

    /** 開始日時。 */
    @Nullable LocalDateTime startTime();

    /** 終了日時。 */
    @Nullable LocalDateTime endTime();

    /** 送信間隔。 */
    @Nullable Duration interval();

    /** 受信を許可する権限ノード。 */
    @Nullable String permission();

    /**
     * 配送されるメールの COD 価格。{@code 0} は非 COD。
     *
     * <p>デフォルトは非 COD。</p>
     */
    default double codPrice() {
        // A price of 0.0 means the template produces non-COD mail; an implementation overrides
        // this to enable COD.
        return 0.0;
    }

    /**
     * 配送されるメールに付与される metadata。
     *
     * <p>デフォルトでは metadata を持たない。</p>
     */
    default MailMetadata metadata() {
        // The default is an empty metadata instance rather than null.
        return MailMetadata.empty();
    }
}
