/*
 * Runs text through PlaceholderAPI for a player when that plug-in is enabled, and combines this
 * with MiniMessage parsing to produce a component.
 */
package net.brataza.mailBox.utils;

import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** PlaceholderAPI substitution, a no-op when that plug-in is not enabled. */
public final class PlaceholderUtils {

    private PlaceholderUtils() {
    }

    public static String setPlaceholder(final OfflinePlayer player, final String text) {
        // Checked on every call. With no server, or with the plug-in off, PlaceholderAPI is never
        // called and the text comes back unchanged.
        if (Bukkit.getServer() == null || !Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return text;
        }
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    /** PlaceholderAPI placeholders first, so their values can carry MiniMessage tags too. */
    public static Component deserialize(final Player player, final String template, final TagResolver resolver) {
        return MiniMessage.miniMessage().deserialize(setPlaceholder(player, template), resolver);
    }
}
