package com.lorretix.listener;

import com.lorretix.EconomyProviderPlugin;
import com.lorretix.config.Messages;
import com.lorretix.event.BanknoteRedeemEvent;
import com.lorretix.event.EconomyTransactionCompleteEvent;
import com.lorretix.manager.BanknoteManager;
import com.lorretix.model.TransactionType;
import com.lorretix.util.MoneyUtil;
import com.lorretix.util.SchedulerUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Handles right-click activation of banknote items to redeem them into balance.
 */
public class BanknoteListener implements Listener {

    private final EconomyProviderPlugin plugin;
    private final BanknoteManager banknoteManager;

    /** Banknotes whose right-click redeem is still running; a second click on one is ignored. */
    private final Set<UUID> redeeming = ConcurrentHashMap.newKeySet();

    /**
     * Creates a new BanknoteListener.
     *
     * @param plugin The plugin instance
     */
    public BanknoteListener(EconomyProviderPlugin plugin) {
        this.plugin = plugin;
        this.banknoteManager = plugin.getBanknoteManager();
    }

    /**
     * Removes exactly one matching banknote item with the given UUID from the player's inventory.
     * Returns true if one was consumed, false if not found.
     */
    private boolean consumeOneBanknote(Player player, UUID banknoteId) {
        PlayerInventory inv = player.getInventory();
        // Check main hand first
        ItemStack mainHand = inv.getItemInMainHand();
        // The main hand is checked first, so the note that was clicked is the copy removed when
        // copies sit in several slots.
        if (banknoteManager.isBanknote(mainHand)) {
            if (banknoteId.equals(banknoteManager.getBanknoteId(mainHand))) {
                if (mainHand.getAmount() > 1) {
                    mainHand.setAmount(mainHand.getAmount() - 1);
                } else {
                    // On the last item the slot is cleared instead of being left as a zero-amount
                    // stack.
                    inv.setItemInMainHand(null);
                }
                return true;
            }
        }
        // Scan full inventory
        for (int i = 0; i < inv.getSize(); i++) {
            // The scan may revisit the main-hand slot; it already failed the match above, so it is
            // skipped again.
            ItemStack stack = inv.getItem(i);
            if (banknoteManager.isBanknote(stack)) {
                if (banknoteId.equals(banknoteManager.getBanknoteId(stack))) {
                    if (stack.getAmount() > 1) {
                        stack.setAmount(stack.getAmount() - 1);
                    } else {
                        inv.setItem(i, null);
                    }
                    return true;
                }
            }
        }
        // False leaves the inventory untouched. The refund path relies on this to decide whether
        // to give an item back.
        return false;
    }

    /**
     * Handles right-click activation of banknote items.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only handle right-click actions
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        // Only handle main hand (avoid double-firing from off-hand)
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        // The module check comes after the hand checks. With banknotes disabled, the interaction
        // is not cancelled.
        if (!plugin.getEcoConfig().isModuleEnabled("banknotes")) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();

        // Check if it's a banknote
        if (!banknoteManager.isBanknote(item)) {
            return;
        }
        // Creative players are refused before the cancel below, so their interaction otherwise
        // goes on normally.
        if (player.getGameMode() == GameMode.CREATIVE) {
            Messages.sendMessage(player, "banknote-blocked-creative");
            return;
        }

        // Cancel the event to prevent block placement
        event.setCancelled(true);

        // Get the banknote UUID
        UUID banknoteId = banknoteManager.getBanknoteId(item);
        // This runs after the cancel, so an unreadable note is not placed even though redeeming
        // stops here.
        if (banknoteId == null) {
            Messages.sendMessage(player, "banknote-invalid");
            return;
        }
        if (!redeeming.add(banknoteId)) return;

        // --- Async: pre-check amount before event ---
        SchedulerUtil.runAsync(plugin, () -> {
            // Verify banknote is valid and not redeemed before anything else
            BigDecimal noteAmount = banknoteManager.getBanknoteAmount(banknoteId);

            // Switch back to region thread for event/messaging
            SchedulerUtil.runOnEntity(plugin, player, () -> {
                // Released here and taken again below only when the redeem goes on. Both run on
                // this thread, so no click comes in between.
                redeeming.remove(banknoteId);
                // The player may have left during the off-thread lookup; in that case nothing is
                // touched.
                if (!player.isOnline()) return;

                // A null amount is handled as a spent or unknown note. The message is sent, the
                // player is kicked if configured, and one copy is removed.
                if (noteAmount == null) {
                    String action = plugin.getEcoConfig().getBanknoteAntiDupeAction();
                    Messages.sendMessage(player, "banknote-already-redeemed");
                    // Any action value other than kick, in any letter case, only sends the
                    // message.
                    if ("kick".equalsIgnoreCase(action)) {
                        player.kick(Messages.comp("banknote-already-redeemed"));
                    }
                    consumeOneBanknote(player, banknoteId);
                    return;
                }

                // Pre-check event (cancelable) — fire on region thread
                BanknoteRedeemEvent redeemEvent = new BanknoteRedeemEvent(
                    player, noteAmount, banknoteId);
                // Listeners may cancel here. Nothing has been redeemed yet, so there is nothing to
                // undo.
                if (!redeemEvent.callEvent()) {
                    Messages.sendMessage(player, "deposit-cancelled");
                    return;
                }

                // --- Async: execute the actual DB operation ---
                redeeming.add(banknoteId);
                SchedulerUtil.runAsync(plugin, () -> {
                    // Mark the banknote as redeemed; null if it was already redeemed
                    BigDecimal amount = banknoteManager.redeemBanknote(banknoteId, player);

                    // Switch back to region thread for messaging / item consumption
                    SchedulerUtil.runOnEntity(plugin, player, () -> {
                        redeeming.remove(banknoteId);
                        if (!player.isOnline()) return;

                        // The pre-check passed, but the redeem returned null. The note was
                        // redeemed in between, so it is treated like a spent note.
                        if (amount == null) {
                            String action = plugin.getEcoConfig().getBanknoteAntiDupeAction();
                            Messages.sendMessage(player, "banknote-already-redeemed");
                            if ("kick".equalsIgnoreCase(action)) {
                                player.kick(Messages.comp("banknote-already-redeemed"));
                            }
                            consumeOneBanknote(player, banknoteId);
                            return;
                        }

                        // Clone a single-item template (for refund path) BEFORE mutating the held stack.
                        ItemStack refundTemplate = new ItemStack(item);
                        // Forced to 1 so a refund returns exactly the one consumed note; for
                        // example, clicking a stack of 5 refunds 1.
                        refundTemplate.setAmount(1);

                        // Consume exactly one matching banknote (by UUID) from the player's inventory.
                        boolean consumed = consumeOneBanknote(player, banknoteId);

                        // Use actual deposit return value; on failure revert the redeem flag and restore the item.
                        BigDecimal before = plugin.getBalanceManager().getBalance(player.getUniqueId());
                        // A false return takes the refund path. The note is un-redeemed, and an
                        // item is given back only if a copy was actually consumed.
                        if (!plugin.getBalanceManager().deposit(player.getUniqueId(), amount)) {
                            // Deposit rejected. Flip redeemed back so the note isn't permanently lost,
                            // then return the item to the player so they can retry.
                            boolean rearmed = plugin.getBanknoteManager().unredeemBanknote(banknoteId);
                            if (!rearmed) {
                                plugin.getLogger().severe("[BANKNOTE] Could not re-arm banknote " + banknoteId + " after failed deposit — refunded item is a dead note; manual fix: UPDATE banknotes SET redeemed=0 WHERE uuid='" + banknoteId + "'");
                            }
                            // If no copy was found to consume, none is given back; adding one
                            // anyway would create an extra note.
                            if (consumed) {
                                // Add a separate one-item template back (never alias the mutated inventory slot).
                                HashMap<Integer, ItemStack> overflow =
                                        player.getInventory().addItem(refundTemplate);
                                // addItem returns what did not fit. That part is dropped at the
                                // player's location, so the refund is not lost to a full
                                // inventory.
                                if (!overflow.isEmpty()) {
                                    for (ItemStack leftover : overflow.values()) {
                                        player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                                    }
                                }
                            }
                            plugin.getLogger().severe("[BANKNOTE] Deposit failed for " + player.getName()
                                    + " amount=" + amount + " banknoteId=" + banknoteId
                                    + " consumed=" + consumed + " rearmed=" + rearmed);
                            Messages.sendMessage(player, "deposit-failed");
                            return;
                        }
                        // Read only after a successful deposit, so before and after bracket this
                        // one deposit in both the log and the event.
                        BigDecimal after = plugin.getBalanceManager().getBalance(player.getUniqueId());

                        // Store transaction log
                        String txSource = "Banknote redeemed: " + banknoteId;
                        plugin.getTransactionLogger().log(player.getUniqueId(), amount, before, after,
                                TransactionType.BANKNOTE_DEPOSIT, txSource);

                        // Fired only after the deposit and the log entry, with null as the second
                        // argument.
                        new EconomyTransactionCompleteEvent(
                            player.getUniqueId(), null, amount, before, after,
                            TransactionType.BANKNOTE_DEPOSIT, txSource).callEvent();
                        Messages.sendMessage(player, "banknote-redeemed", "{amount}", MoneyUtil.format(amount));
                    });
                });
            });
        });
    }
}
