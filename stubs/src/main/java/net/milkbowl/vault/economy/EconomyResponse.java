/* Stand-in for Vault's API: the outcome of a deposit or withdrawal. */
package net.milkbowl.vault.economy;

public class EconomyResponse {

    public enum ResponseType {
        SUCCESS, FAILURE, NOT_IMPLEMENTED
    }

    /** The amount moved. */
    public final double amount;
    /** The balance afterwards. */
    public final double balance;
    public final ResponseType type;
    /** Null on success. */
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
