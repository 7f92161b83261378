// Stand-in for Vault's EconomyResponse: the outcome of a balance change.
package net.milkbowl.vault.economy;

public class EconomyResponse {
    /**
     * Vault's enum also has NOT_IMPLEMENTED, likewise not a success.
     */
    public enum ResponseType { SUCCESS, FAILURE }

    private final ResponseType type;

    public EconomyResponse(final ResponseType type) {
        this.type = type;
    }

    public boolean transactionSuccess() {
        return this.type == ResponseType.SUCCESS;
    }
}
