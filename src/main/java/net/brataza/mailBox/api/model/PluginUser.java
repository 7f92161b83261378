package net.brataza.mailbox.api.model;

import net.kyori.adventure.key.Namespaced;

import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/**
 * プラグインを表すユーザー。
 */
public non-sealed interface PluginUser extends MailUser, Namespaced {

    /** プラグインインスタンス。 */
    @Nullable Plugin plugin();
}
