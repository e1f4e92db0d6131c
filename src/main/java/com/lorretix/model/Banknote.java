/*
 * Holds one banknote record. Its identity, amount, creator and creation time are fixed at
 * construction, while redeemed, redeemedBy and redeemedAt are the only fields setters can change.
 * The constructor takes all seven values, so a note can be rebuilt in either state.
 */
package com.lorretix.model;

import java.math.BigDecimal;
import java.util.UUID;

public class Banknote {

    private final UUID uuid;
    private final BigDecimal amount;
    private final UUID creatorUuid;
    private final long createdAt;
    /**
     * Nothing here ties the three redemption fields together, and each setter changes only its own
     * field.
     */
    private boolean redeemed;
    private UUID redeemedBy;
    private long redeemedAt;

    public Banknote(UUID uuid, BigDecimal amount, UUID creatorUuid, long createdAt,
                    boolean redeemed, UUID redeemedBy, long redeemedAt) {
        this.uuid = uuid;
        this.amount = amount;
        this.creatorUuid = creatorUuid;
        this.createdAt = createdAt;
        this.redeemed = redeemed;
        this.redeemedBy = redeemedBy;
        this.redeemedAt = redeemedAt;
    }

    public UUID getUuid() { return uuid; }
    public BigDecimal getAmount() { return amount; }
    public UUID getCreatorUuid() { return creatorUuid; }
    public long getCreatedAt() { return createdAt; }
    public boolean isRedeemed() { return redeemed; }
    public void setRedeemed(boolean redeemed) { this.redeemed = redeemed; }
    public UUID getRedeemedBy() { return redeemedBy; }
    public void setRedeemedBy(UUID redeemedBy) { this.redeemedBy = redeemedBy; }
    public long getRedeemedAt() { return redeemedAt; }
    public void setRedeemedAt(long redeemedAt) { this.redeemedAt = redeemedAt; }
}
