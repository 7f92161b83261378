// Stand-in for Vault's EconomyResponse: the outcome of a balance change.
package net.milkbowl.vault.economy;

import org.jspecify.annotations.Nullable;

public class EconomyResponse {
    public enum ResponseType { SUCCESS, FAILURE }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final @Nullable String errorMessage;

    public EconomyResponse(final double amount, final double balance, final ResponseType type, final @Nullable String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return this.type == ResponseType.SUCCESS;
    }
}
