/*
 * Declares the screens a player can open: their own inbox, another recipient's inbox, or a compose
 * screen with an optional recipient.
 */
package net.brataza.mailbox.api.service;

import net.brataza.mailbox.api.model.MailUser;

import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * In-game UI helpers for opening mailbox screens.
 */
public interface MailBoxUI {

    void openInbox(Player player);

    void openInbox(Player player, MailUser recipient);

    void openCompose(Player player, @Nullable MailUser recipient);
}
