/*
 * Reads one menu's layout from a YAML document and turns it into titles, items and slot lists.
 * Titles and item texts get pair-wise placeholder substitution and are then parsed as MiniMessage,
 * legacy color codes or plain text. Every getter falls back to a built-in default when its key is
 * missing, which lets the shared EMPTY instance stand in for a menu without a file. The static
 * parseText and parseSlots helpers need no instance.
 */
package com.lorretix.config;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class GuiConfig {

    /**
     * Backed by an empty YamlConfiguration, so every getter on it returns its default, for example
     * size 54 and title "Menu".
     */
    public static final GuiConfig EMPTY = new GuiConfig(new YamlConfiguration());

    private final YamlConfiguration config;

    private static final MiniMessage MM = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY_AMP = LegacyComponentSerializer.legacyAmpersand();
    private static final LegacyComponentSerializer LEGACY_SECTION = LegacyComponentSerializer.legacySection();
    private static final Pattern LEGACY_PATTERN = Pattern.compile("&[0-9a-fk-orx]", Pattern.CASE_INSENSITIVE);
    private static final Pattern MINIMESSAGE_PATTERN = Pattern.compile("<[a-zA-Z_/!#][^>]*>");

    public GuiConfig(YamlConfiguration config) {
        this.config = config;
    }

    public int getSize() {
        return config.getInt("size", 54);
    }

    public String getTitle() {
        return config.getString("title", "Menu");
    }

    /**
     * Placeholders are alternating key/value pairs, and a trailing unpaired key is ignored. A key
     * in braces also replaces its percent form and vice versa, so ("{page}", "2") turns "Page
     * %page%" into "Page 2". Values go in unescaped before parsing.
     */
    public String getTitle(String... placeholders) {
        String title = getTitle();
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            title = title.replace(placeholders[i], placeholders[i + 1]);
            String key = placeholders[i];
            if (key.startsWith("{") && key.endsWith("}")) {
                title = title.replace("%" + key.substring(1, key.length() - 1) + "%", placeholders[i + 1]);
            } else if (key.startsWith("%") && key.endsWith("%")) {
                title = title.replace("{" + key.substring(1, key.length() - 1) + "}", placeholders[i + 1]);
            }
        }
        return title;
    }

    public Component getTitleComponent(String... placeholders) {
        return parseText(getTitle(placeholders));
    }

    /**
     * Picks exactly one parser. Any MiniMessage-looking tag wins, and legacy codes are deleted
     * first rather than rendered. Otherwise § codes take precedence over & codes, and text with
     * neither stays literal. Example: "&aHi <red>x" loses "&a" and is parsed as MiniMessage.
     */
    public static Component parseText(String text) {
        if (text == null || text.isEmpty()) return Component.empty();
        boolean hasMiniTags = MINIMESSAGE_PATTERN.matcher(text).find();
        boolean hasLegacyAmp = LEGACY_PATTERN.matcher(text).find();
        boolean hasSectionSign = text.indexOf('§') >= 0;

        if (hasMiniTags) {
            if (hasSectionSign) {
                text = text.replaceAll("§[0-9a-fk-orxA-FK-ORX]", "");
            }
            if (hasLegacyAmp) {
                text = text.replaceAll("&([0-9a-fk-orxA-FK-ORX])", "");
            }
            return MM.deserialize(text);
        } else if (hasSectionSign) {
            return LEGACY_SECTION.deserialize(text);
        } else if (hasLegacyAmp) {
            return LEGACY_AMP.deserialize(text);
        } else {
            return Component.text(text);
        }
    }

    public boolean isFillerEnabled() {
        return config.getBoolean("filler.enabled", true);
    }

    public Material getFillerMaterial() {
        try {
            return Material.valueOf(config.getString("filler.material", "BLACK_STAINED_GLASS_PANE"));
        } catch (IllegalArgumentException e) {
            return Material.BLACK_STAINED_GLASS_PANE;
        }
    }

    public String getFillerName() {
        return config.getString("filler.name", " ");
    }

    public ItemStack getFillerItem() {
        ItemStack item = new ItemStack(getFillerMaterial());
        // The filler name is used as literal text without format parsing; italics are switched off
        // because Minecraft renders custom item names in italics by default.
        item.editMeta(meta -> meta.displayName(Component.text(getFillerName())
                .decoration(TextDecoration.ITALIC, false)));
        return item;
    }

    public int[] getFillerSlots() {
        return parseSlots(config.getString("filler.slots", "45-53"));
    }

    /**
     * Writes the filler into each listed slot inside the inventory, whatever that slot already
     * holds, passing the same ItemStack instance each time. Indexes outside 0..size-1 are skipped,
     * so the default range 45-53 causes no error on a smaller inventory.
     */
    public void fillEmpty(Inventory inventory) {
        if (!isFillerEnabled()) return;
        ItemStack filler = getFillerItem();
        for (int slot : getFillerSlots()) {
            if (slot >= 0 && slot < inventory.getSize()) {
                inventory.setItem(slot, filler);
            }
        }
    }

    public int[] getListingSlots() {
        return parseSlots(config.getString("listing-slots", "0-44"));
    }

    public int getItemSlot(String itemName) {
        return config.getInt("items." + itemName + ".slot", -1);
    }

    public Material getItemMaterial(String itemName) {
        try {
            return Material.valueOf(config.getString("items." + itemName + ".material", "STONE"));
        } catch (IllegalArgumentException e) {
            return Material.STONE;
        }
    }

    public String getItemName(String itemName) {
        return config.getString("items." + itemName + ".name", itemName);
    }

    public List<String> getItemLore(String itemName) {
        return config.getStringList("items." + itemName + ".lore");
    }

    public boolean isItemHiddenWhenUnavailable(String itemName) {
        return config.getBoolean("items." + itemName + ".hidden-when-unavailable", false);
    }

    public ItemStack getItem(String itemName) {
        return buildItem(itemName);
    }

    /**
     * Placeholders are plain pair-wise replacements on the name and on each lore line, with
     * neither the brace/percent aliasing of getTitle nor any escaping of values. finalName exists
     * because the editMeta lambda can only capture an effectively final variable.
     */
    public ItemStack buildItem(String itemName, String... placeholders) {
        ItemStack item = new ItemStack(getItemMaterial(itemName));

        String name = getItemName(itemName);
        List<String> lore = getItemLore(itemName);

        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            name = name.replace(placeholders[i], placeholders[i + 1]);
        }

        String finalName = name;

        // Replace placeholders in lore
        List<String> finalLore = new ArrayList<>();
        for (String line : lore) {
            String processed = line;
            for (int i = 0; i + 1 < placeholders.length; i += 2) {
                processed = processed.replace(placeholders[i], placeholders[i + 1]);
            }
            finalLore.add(processed);
        }

        item.editMeta(meta -> {
            meta.displayName(parseText(finalName)
                    .decoration(TextDecoration.ITALIC, false));

            if (!finalLore.isEmpty()) {
                List<Component> loreComponents = new ArrayList<>();
                for (String line : finalLore) {
                    loreComponents.add(parseText(line)
                            .decoration(TextDecoration.ITALIC, false));
                }
                meta.lore(loreComponents);
            }
        });

        return item;
    }

    /**
     * Accepts comma-separated numbers and inclusive ranges, also when they are written as a
     * bracketed or quoted list string, so "0-2, 5" gives [0, 1, 2, 5]. Unparsable parts are
     * dropped, a reversed range such as "5-3" adds nothing, and duplicates are kept in order.
     */
    public static int[] parseSlots(String slotsStr) {
        List<Integer> slots = new ArrayList<>();
        String cleaned = slotsStr.replace("[", "").replace("]", "").replace("\"", "");
        for (String part : cleaned.split(",")) {
            part = part.trim();
            if (part.contains("-")) {
                // The limit -1 keeps trailing empty pieces, so "5-" yields ["5", ""] and fails
                // inside the try. Without it, range[1] would be out of bounds and escape the
                // catch. A leading minus, as in "-1-3", likewise fails and is dropped.
                String[] range = part.split("-", -1);
                try {
                    int start = Integer.parseInt(range[0].trim());
                    int end = Integer.parseInt(range[1].trim());
                    for (int i = start; i <= end; i++) {
                        slots.add(i);
                    }
                } catch (NumberFormatException ignored) {}
            } else if (!part.isEmpty()) {
                try {
                    slots.add(Integer.parseInt(part));
                } catch (NumberFormatException ignored) {}
            }
        }
        return slots.stream().mapToInt(Integer::intValue).toArray();
    }
}
