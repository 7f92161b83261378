// Stand-in for a Vault economy plug-in: balances kept in memory per player UUID, starting at 0.
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

public final class StandInEconomy implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    public void set(final UUID player, final double amount) {
        this.balances.put(Objects.requireNonNull(player, "player"), amount);
    }

    @Override
    public String currencyNamePlural() {
        return "coins";
    }

    @Override
    public String format(final double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    @Override
    public double getBalance(final OfflinePlayer player) {
        return this.balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public boolean has(final OfflinePlayer player, final double amount) {
        return getBalance(player) >= amount;
    }

    @Override
    public EconomyResponse withdrawPlayer(final OfflinePlayer player, final double amount) {
        return change(player, amount, -1);
    }

    @Override
    public EconomyResponse depositPlayer(final OfflinePlayer player, final double amount) {
        return change(player, amount, 1);
    }

    /** A negative amount is refused, as is taking more than the balance holds. */
    private synchronized EconomyResponse change(final OfflinePlayer player, final double amount, final int sign) {
        final double balance = getBalance(player);
        if (!(amount >= 0) || sign < 0 && balance < amount) return new EconomyResponse(ResponseType.FAILURE);
        this.balances.put(player.getUniqueId(), balance + sign * amount);
        return new EconomyResponse(ResponseType.SUCCESS);
    }
}
