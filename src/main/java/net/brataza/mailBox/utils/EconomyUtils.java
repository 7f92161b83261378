/*
 * Looks up the Vault Economy provider from Bukkit's services manager on every call, with no
 * caching. When no provider is registered, it either fails outright or falls back to a fixed money
 * format.
 */
package net.brataza.mailBox.utils;

import java.util.Locale;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.jspecify.annotations.Nullable;

/** Access to the Vault economy registered on the server. */
public final class EconomyUtils {

    private EconomyUtils() {
    }

    /** @throws IllegalStateException when no Vault economy is registered (callers check MailBox.isVaultEnabled() first) */
    public static Economy getEconomy() {
        final @Nullable RegisteredServiceProvider<Economy> registration = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (registration == null) {
            throw new IllegalStateException("No Vault economy is registered");
        }
        return registration.getProvider();
    }

    /** The economy's own money format when Vault is there, otherwise two decimals. */
    public static String formatSafe(final double amount) {
        // Without a server (unit tests) there is no services manager to ask.
        final @Nullable RegisteredServiceProvider<Economy> registration = Bukkit.getServer() != null
                ? Bukkit.getServicesManager().getRegistration(Economy.class) : null;
        // A registered provider decides the whole text, including any currency sign.
        if (registration != null) {
            return registration.getProvider().format(amount);
        }
        // Example: 12.5 gives 12.50. Locale.ROOT keeps a decimal point regardless of the server
        // locale.
        return String.format(Locale.ROOT, "%.2f", amount);
    }
}
