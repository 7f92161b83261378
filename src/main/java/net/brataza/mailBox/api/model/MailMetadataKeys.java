package net.brataza.mailbox.api.model;

import com.google.common.base.Preconditions;

import java.util.Objects;

import net.kyori.adventure.key.Key;

/**
 * MailBox 内部用に予約された metadata キーと名前空間。
 *
 * <p>{@code mailbox:} 名前空間は MailBox 内部で予約されており、
 * 外部から付与する metadata キーには使用できない。</p>
 */
public final class MailMetadataKeys {
    /**
     * Holds only constants and static checks, so it is never instantiated.
     */
    private MailMetadataKeys() {
    }

    /** 予約済み metadata の名前空間。 */
    public static final String NAMESPACE = "mailbox";

    /** 送信経路。値は {@link #SOURCE_PLAYER} / {@link #SOURCE_API} / {@link #SOURCE_TEMPLATE} / {@link #SOURCE_TEMPLATE_AUTO} / {@link #SOURCE_COD_PAYOUT} / {@link #SOURCE_COD_RETURN} / {@link #SOURCE_ADMIN}。 */
    public static final Key SOURCE = Key.key(NAMESPACE, "source");

    /** プレイヤーによる送信。 */
    public static final String SOURCE_PLAYER = "player";

    /** API 経由の送信。 */
    public static final String SOURCE_API = "api";

    /** テンプレートからの送信。 */
    public static final String SOURCE_TEMPLATE = "template";

    /** テンプレートからの自動送信。 */
    public static final String SOURCE_TEMPLATE_AUTO = "template_auto";

    /** COD の支払金送付。 */
    public static final String SOURCE_COD_PAYOUT = "cod_payout";

    /** COD の返送。 */
    public static final String SOURCE_COD_RETURN = "cod_return";

    /** 管理者による送信。 */
    public static final String SOURCE_ADMIN = "admin";

    /** 送信元テンプレートの ID。 */
    public static final Key TEMPLATE_ID = Key.key(NAMESPACE, "template_id");

    /** 送信元テンプレートの送信間隔。 */
    public static final Key TEMPLATE_INTERVAL = Key.key(NAMESPACE, "template_interval");

    /** 返信先の Mail ID。 */
    public static final Key REPLY_TO = Key.key(NAMESPACE, "reply_to");

    /** 関連する Mail の ID。 */
    public static final Key RELATED_MAIL_ID = Key.key(NAMESPACE, "related_mail_id");

    /** COD 返送理由。値は {@link #COD_RETURN_REASON_REJECTED} / {@link #COD_RETURN_REASON_EXPIRED}。 */
    public static final Key COD_RETURN_REASON = Key.key(NAMESPACE, "cod_return_reason");

    /** 受取拒否による COD 返送。 */
    public static final String COD_RETURN_REASON_REJECTED = "rejected";

    /** 期限切れによる COD 返送。 */
    public static final String COD_RETURN_REASON_EXPIRED = "expired";

    /** COD の買い手 ID。 */
    public static final Key COD_BUYER_ID = Key.key(NAMESPACE, "cod_buyer_id");

    /** COD の支払総額。 */
    public static final Key COD_GROSS_AMOUNT = Key.key(NAMESPACE, "cod_gross_amount");

    /** COD の税額。 */
    public static final Key COD_TAX_AMOUNT = Key.key(NAMESPACE, "cod_tax_amount");

    /** COD の受取人の実受領額。 */
    public static final Key COD_NET_AMOUNT = Key.key(NAMESPACE, "cod_net_amount");

    /** 送信手数料。 */
    public static final Key SEND_FEE = Key.key(NAMESPACE, "send_fee");

    /** 送信元ワールド名。 */
    public static final Key SENDER_WORLD = Key.key(NAMESPACE, "sender_world");

    /** 与えられたキーが予約済み名前空間なら {@code true}。 */
    public static boolean isReserved(Key key) {
        Objects.requireNonNull(key, "key");
        // Only the namespace is compared, so any key under "mailbox" counts as reserved, even one
        // not declared in this class.
        return NAMESPACE.equals(key.namespace());
    }

    /**
     * @throws IllegalArgumentException {@code mailbox:} 名前空間なら
     */
    public static void requireNotReserved(Key key) {
        Objects.requireNonNull(key, "key");
        // Guava formats the message only when the check fails; it names the namespace and the
        // key's full "namespace:value" form.
        Preconditions.checkArgument(!isReserved(key),
                "Metadata namespace '%s' is reserved for MailBox internal use: %s",
                NAMESPACE, key.asString());
    }
}
