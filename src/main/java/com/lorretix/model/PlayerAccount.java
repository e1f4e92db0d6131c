package com.lorretix.model;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * One stored account as read from storage. All fields are final; a balance change is written
 * through StorageProvider, not through this object.
 */
public class PlayerAccount {

    private final UUID uuid;
    private final String username;
    private final BigDecimal balance;
    /**
     * Both times are epoch millis.
     */
    private final long firstJoin;
    private final long lastSeen;

    public PlayerAccount(UUID uuid, String username, BigDecimal balance, long firstJoin, long lastSeen) {
        this.uuid = uuid;
        this.username = username;
        this.balance = balance;
        this.firstJoin = firstJoin;
        this.lastSeen = lastSeen;
    }

    public UUID getUuid() { return uuid; }
    public String getUsername() { return username; }
    public BigDecimal getBalance() { return balance; }
    public long getFirstJoin() { return firstJoin; }
    public long getLastSeen() { return lastSeen; }
}
