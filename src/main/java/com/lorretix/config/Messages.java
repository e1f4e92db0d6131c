/*
 * Loads the active language file into a static config and serves its strings either as Components
 * or as §-coded legacy strings. load prepares the lang folder, migrates a legacy messages.yml,
 * picks the configured language and fills missing keys from the bundled English file. Every other
 * method reads the static field, so load must run before any of them. Text parsing mirrors the
 * menu parser: MiniMessage when tags are present, otherwise § or & codes, otherwise plain text.
 */
package com.lorretix.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Messages {

    private static FileConfiguration messagesConfig;

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY_AMPERSAND = LegacyComponentSerializer.legacyAmpersand();
    private static final LegacyComponentSerializer LEGACY_SECTION = LegacyComponentSerializer.legacySection();
    private static final Pattern LEGACY_PATTERN = Pattern.compile("&[0-9a-fk-orx]", Pattern.CASE_INSENSITIVE);
    private static final Pattern MINIMESSAGE_PATTERN = Pattern.compile("<[a-zA-Z_/!#][^>]*>");
    private static final Pattern SECTION_SIGN_PATTERN = Pattern.compile("§[0-9a-fk-orxA-FK-ORX]");

    public static void load(JavaPlugin plugin) {
        File langFolder = new File(plugin.getDataFolder(), "lang");
        if (!langFolder.exists()) {
            langFolder.mkdirs();
        }

        File defaultLang = new File(langFolder, "en_US.yml");
        File oldMessages = new File(plugin.getDataFolder(), "messages.yml");
        // Migration only runs while en_US.yml is absent, so an existing English file is never
        // overwritten despite REPLACE_EXISTING.
        if (oldMessages.exists() && !defaultLang.exists()) {
            try {
                Files.copy(oldMessages.toPath(), defaultLang.toPath(), StandardCopyOption.REPLACE_EXISTING);
                plugin.getLogger().info("Migrated messages.yml to lang/en_US.yml");
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to migrate messages.yml to lang/en_US.yml: " + e.getMessage());
            }
        }

        if (!defaultLang.exists()) {
            plugin.saveResource("lang/en_US.yml", false);
        }

        // Read straight from the plugin config, using the same key and default as the main
        // settings accessor.
        String language = plugin.getConfig().getString("language", "en_US");

        File langFile = new File(langFolder, language + ".yml");
        if (!langFile.exists()) {
            plugin.getLogger().warning("Language file " + language + ".yml not found, falling back to en_US");
            langFile = defaultLang;
        }

        YamlConfiguration langConfig = YamlConfiguration.loadConfiguration(langFile);

        // For non-English languages, fall back to en_US for missing keys
        if (!language.equals("en_US")) {
            // The on-disk English file becomes the defaults, so lookups fall through to it;
            // because contains() also sees defaults, those keys are not treated as missing in the
            // merge below.
            langConfig.setDefaults(YamlConfiguration.loadConfiguration(defaultLang));
            langConfig.options().copyDefaults(true);
        }

        // Fill in any missing keys from the embedded defaults and save
        InputStream jarDefault = plugin.getResource("lang/en_US.yml");
        if (jarDefault != null) {
            YamlConfiguration embeddedDefaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(jarDefault, StandardCharsets.UTF_8));
            boolean added = false;
            // getKeys(true) also lists nested paths. Each key missing from the language file is
            // copied from the jar version, and the file is rewritten only when at least one key
            // was added. If the save fails, the merged keys still apply in memory.
            for (String key : embeddedDefaults.getKeys(true)) {
                if (!langConfig.contains(key)) {
                    langConfig.set(key, embeddedDefaults.get(key));
                    added = true;
                }
            }
            if (added) {
                try {
                    langConfig.save(langFile);
                } catch (IOException ignored) {
                }
            }
        }

        messagesConfig = langConfig;
    }

    public static String get(String key) {
        // A missing key returns the key itself, so an absent message shows its path instead of
        // failing.
        String msg = messagesConfig.getString(key, key);
        return LEGACY_SECTION.serialize(parseText(msg));
    }

    public static String get(String key, String... placeholders) {
        // Unlike comp, values are substituted unescaped before parsing, so tags inside a value are
        // rendered; the result is re-serialized with § codes.
        String msg = messagesConfig.getString(key, key);
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            msg = msg.replace(placeholders[i], placeholders[i + 1]);
        }
        return LEGACY_SECTION.serialize(parseText(msg));
    }

    public static Component comp(String key) {
        return parseText(messagesConfig.getString(key, key));
    }

    public static Component comp(String key, String... placeholders) {
        String msg = messagesConfig.getString(key, key);
        // Placeholder values have MiniMessage tags stripped to prevent injection
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            msg = msg.replace(placeholders[i], escapeMiniMessage(placeholders[i + 1]));
        }
        return parseText(msg);
    }

    public static Component lore(String key, String... placeholders) {
        return comp(key, placeholders).decoration(TextDecoration.ITALIC, false);
    }

    public static String prefixed(String key) {
        // Prefix and message are each parsed and serialized separately and then concatenated.
        return get("prefix") + get(key);
    }

    public static String prefixed(String key, String... placeholders) {
        return get("prefix") + get(key, placeholders);
    }

    public static Component prefixedComp(String key, String... placeholders) {
        // The message becomes a child of the prefix component, so a style on the prefix's root
        // carries into it.
        return comp("prefix").append(comp(key, placeholders));
    }

    public static void sendMessage(Player player, String key, String... placeholders) {
        player.sendMessage(prefixedComp(key, placeholders));
        playSound(player, key);
    }

    public static void sendRaw(Player player, String key, String... placeholders) {
        player.sendMessage(comp(key, placeholders));
        playSound(player, key);
    }

    /**
     * The sound comes from a sibling key, so "pay-sent" reads "pay-sent-sound". Missing, empty or
     * NONE entries play nothing, and the name is upper-cased before lookup. A name that
     * Sound.valueOf rejects is skipped silently; otherwise the sound plays at the player's own
     * location with volume and pitch 1.
     */
    public static void playSound(Player player, String key) {
        String soundName = messagesConfig.getString(key + "-sound");
        if (soundName == null || soundName.isEmpty() || soundName.equalsIgnoreCase("NONE")) {
            return;
        }
        try {
            Sound sound = Sound.valueOf(soundName.toUpperCase());
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } catch (IllegalArgumentException ignored) {
        }
    }

    public static boolean has(String key) {
        // For non-English languages, keys supplied only by the English defaults also count as
        // present.
        return messagesConfig.contains(key);
    }

    public static Component parseText(String msg) {
        if (msg == null || msg.isEmpty()) return Component.empty();

        boolean hasMiniTags = MINIMESSAGE_PATTERN.matcher(msg).find();
        boolean hasLegacyAmpersand = LEGACY_PATTERN.matcher(msg).find();
        boolean hasSectionSign = msg.indexOf('§') >= 0;

        if (hasMiniTags) {
            // MiniMessage — strip any legacy codes that would break parsing
            if (hasSectionSign) {
                msg = SECTION_SIGN_PATTERN.matcher(msg).replaceAll("");
            }
            if (hasLegacyAmpersand) {
                msg = msg.replaceAll("&([0-9a-fk-orxA-FK-ORX])", "");
            }
            return MINI.deserialize(msg);
        }

        // Legacy or plain text
        if (hasSectionSign) {
            return LEGACY_SECTION.deserialize(msg);
        }
        if (hasLegacyAmpersand) {
            return LEGACY_AMPERSAND.deserialize(msg);
        }

        return Component.text(msg);
    }

    // Strips MiniMessage tags from placeholder values to prevent formatting injection
    public static String escapeMiniMessage(String input) {
        // Null becomes an empty string so the replace call in comp never receives a null
        // replacement.
        if (input == null) return "";
        return MINI.stripTags(input);
    }
}
