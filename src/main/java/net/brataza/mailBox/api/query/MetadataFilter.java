package net.brataza.mailbox.api.query;

import java.util.Objects;

import net.kyori.adventure.key.Key;
import net.brataza.mailbox.api.model.MailMetadata;

import org.jspecify.annotations.Nullable;

/**
 * メールの metadata に対するフィルタ。
 *
 * <p>{@link #value()} が {@code null} ならキーの存在のみを判定し、
 * {@code null} でなければ値の完全一致を判定する。</p>
 */
public record MetadataFilter(Key key, @Nullable String value) {
    public MetadataFilter {
        // Every filter key, including those from the factory methods, passes through
        // MailMetadata.normalizeKey.
        key = MailMetadata.normalizeKey(key);
    }

    /** {@code key} の存在のみを判定するフィルタを作成する。 */
    public static MetadataFilter hasKey(Key key) {
        return new MetadataFilter(key, null);
    }

    /** {@code key} の値が {@code value} と完全一致するかを判定するフィルタを作成する。 */
    public static MetadataFilter equalsValue(Key key, String value) {
        // A null value is rejected because it would silently turn this into a presence-only
        // filter.
        return new MetadataFilter(key, Objects.requireNonNull(value, "value"));
    }


    /** {@link #value()} が {@code null} の場合（存在のみ）は {@code true}。 */
    public boolean isKeyPresenceOnly() {
        return value == null;
    }
}
