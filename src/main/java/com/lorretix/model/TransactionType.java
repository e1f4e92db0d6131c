/*
 * Lists the kinds of balance change, each constant carrying a human-readable label from
 * getDisplayName, while name() still returns the identifier such as ADMIN_GIVE.
 */
package com.lorretix.model;

public enum TransactionType {
    PAY("Payment"),
    ADMIN_GIVE("Admin Give"),
    ADMIN_TAKE("Admin Take"),
    ADMIN_SET("Admin Set"),
    PLUGIN_WITHDRAW("Plugin Withdraw"),
    PLUGIN_DEPOSIT("Plugin Deposit"),
    BANKNOTE_WITHDRAW("Banknote Withdraw"),
    BANKNOTE_DEPOSIT("Banknote Deposit"),
    STARTING_BALANCE("Starting Balance");

    private final String displayName;

    TransactionType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }
}
