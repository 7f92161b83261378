package net.brataza.mailbox.api.model;

import org.bukkit.OfflinePlayer;

/**
 * {@link OfflinePlayer} を表すユーザー。
 */
public non-sealed interface PlayerUser extends MailUser {

    /** ラップされたオフラインプレイヤー。 */
    OfflinePlayer player();
}
