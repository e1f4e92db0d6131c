/*
 * Issues cheques as tagged items whose value lives in storage rather than on the item.
 * createBanknote generates a random id, writes it into the item's persistent data under one
 * plugin-namespaced key, and records the amount and creator in storage. Later, isBanknote and
 * getBanknoteId recognise an item by that key and parse the id back to a UUID. redeemBanknote asks
 * storage to mark that id redeemed before reading its amount, so the amount in the lore is display
 * text only. This class never changes a player's balance itself.
 */
package com.lorretix.manager;

import com.lorretix.EconomyProviderPlugin;
import com.lorretix.config.Messages;
import com.lorretix.model.Banknote;
import com.lorretix.storage.StorageProvider;
import com.lorretix.util.MoneyUtil;
import com.lorretix.util.TimeUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Manages cheque (banknote) creation, NBT tagging, and redemption.
 */
public class BanknoteManager {

    private final EconomyProviderPlugin plugin;
    private final StorageProvider storage;
    /**
     * Items carrying a string under this key count as banknotes, so changing the key name would
     * make notes issued earlier unrecognisable.
     */
    private final NamespacedKey banknoteKey;

    public BanknoteManager(EconomyProviderPlugin plugin) {
        this.plugin = plugin;
        this.storage = plugin.getStorage();
        this.banknoteKey = new NamespacedKey(plugin, "banknote_id");
    }

    public NamespacedKey getBanknoteKey() {
        return banknoteKey;
    }

    // ================================================================
    // Creation
    // ================================================================

    /**
     * Create a banknote item for a player.
     * Stores the banknote in DB and creates a tagged ItemStack.
     */
    public ItemStack createBanknote(Player creator, BigDecimal amount) {
        // The item holds only this id; the amount and creator travel to storage under the same id,
        // which ties the item to its stored row.
        UUID noteUuid = UUID.randomUUID();

        // Build the item
        String materialName = plugin.getEcoConfig().getBanknoteMaterial();
        Material material;
        try {
            // The configured name is upper-cased to match enum constant names, and any name that
            // is not a Material falls back to PAPER instead of failing the whole creation.
            material = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            material = Material.PAPER;
        }

        ItemStack item = new ItemStack(material);
        item.editMeta(meta -> {
            // Display name
            meta.displayName(Messages.parseText("<green><bold>Banknote</bold></green> <dark_gray>- <white>" + MoneyUtil.format(amount))
                    .decoration(TextDecoration.ITALIC, false));

            // Lore
            List<Component> lore = new ArrayList<>();
            // A run of spaces under strikethrough renders as a horizontal divider; the same line
            // closes the block at 616.
            lore.add(Messages.parseText("<dark_gray><strikethrough>                              ").decoration(
                    TextDecoration.ITALIC, false));
            lore.add(Messages.parseText("<gray>Amount: <green>" + MoneyUtil.format(amount))
                    .decoration(TextDecoration.ITALIC, false));
            lore.add(Messages.parseText("<gray>Created by: <yellow>" + creator.getName())
                    .decoration(TextDecoration.ITALIC, false));
            // The date is fixed into the lore when the item is built and is text only.
            lore.add(Messages.parseText("<gray>Date: <white>" + TimeUtil.formatTimestamp(System.currentTimeMillis()))
                    .decoration(TextDecoration.ITALIC, false));
            lore.add(Messages.parseText("<dark_gray><strikethrough>                              ").decoration(
                    TextDecoration.ITALIC, false));
            lore.add(Messages.parseText("<yellow>Right-click to redeem")
                    .decoration(TextDecoration.ITALIC, false));
            meta.lore(lore);

            // NBT tag
            meta.getPersistentDataContainer().set(banknoteKey, PersistentDataType.STRING, noteUuid.toString());

            // Glow effect
            if (plugin.getEcoConfig().isBanknoteGlow()) {
                // The enchantment level is forced past its normal limit only for the glint;
                // HIDE_ENCHANTS removes the enchantment line, so only the glow shows.
                meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
        });

        // Store in DB
        storage.createBanknote(noteUuid, amount, creator.getUniqueId());

        return item;
    }

    // ================================================================
    // Identification & Redemption
    // ================================================================

    /**
     * Check if an ItemStack is a banknote (has our NBT tag).
     */
    public boolean isBanknote(ItemStack item) {
        // Stacks that are null or have no meta are rejected before getItemMeta is reached.
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(banknoteKey, PersistentDataType.STRING);
    }

    /**
     * Get the banknote UUID from an ItemStack.
     */
    public UUID getBanknoteId(ItemStack item) {
        // Callers get null for a non-banknote and for a tag value that is not a valid UUID string,
        // so one null check covers both.
        if (!isBanknote(item)) return null;
        String id = item.getItemMeta().getPersistentDataContainer().get(banknoteKey, PersistentDataType.STRING);
        if (id == null) return null;
        try {
            return UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Get the amount of a banknote from the database.
     */
    public BigDecimal getBanknoteAmount(UUID banknoteUuid) {
        // Returns null when storage has no matching note; whether the note was already redeemed is
        // not checked here.
        Banknote banknote = plugin.getStorage().getBanknote(banknoteUuid);
        return banknote != null ? banknote.getAmount() : null;
    }

    /**
     * Redeem a banknote. Returns the amount if successful, null if already redeemed or not found.
     */
    public BigDecimal redeemBanknote(UUID banknoteUuid, Player player) {
        // The redeemed mark is set before the amount is read, so only a call whose mark succeeded
        // goes on to get an amount.
        if (!storage.redeemBanknote(banknoteUuid, player.getUniqueId())) return null;

        // Look up the amount after marking it redeemed
        Banknote note = storage.getBanknote(banknoteUuid);

        if (note == null) return null;
        return note.getAmount();
    }

    /**
     * Unredeem a banknote.
     */
    public boolean unredeemBanknote(UUID banknoteUuid) {
        // Storage's result is returned unchanged.
        return storage.unredeemBanknote(banknoteUuid);
    }
}
