/* Stand-in for the Paper server: loads plug-ins, holds players, runs console lines and prints what anyone is sent. */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The only Server implementation; {@link Bukkit} delegates to the running one. Console lines run
 * on the main thread, and {@link #run} returns once the tasks they started have finished.
 */
public final class StandInServer implements Server {

    private static final Pattern LEGACY_CODES = Pattern.compile("[§&][0-9a-fk-orxA-FK-ORX]");
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    private static final String NO_PERMISSION = "I'm sorry, but you do not have permission to perform this command."
            + " Please contact the server administrators if you believe that this is in error.";

    private static volatile StandInServer current;

    /** A permission from a plugin.yml: who has it by default, and what it grants or denies. */
    private record PermissionEntry(String defaultValue, Map<String, Boolean> children) {

        boolean appliesTo(boolean op) {
            // Paper also reads "operator", "admin", "!operator", "notoperator", "!admin" and
            // "notadmin". Here the last four fall to the op case. An unknown value also counts as
            // op here, where Paper rejects the plugin.yml entry.
            return switch (defaultValue) {
                case "true" -> true;
                case "false" -> false;
                case "not op", "notop", "!op", "not operator" -> !op;
                default -> op;
            };
        }
    }

    private final File root;
    private final StandInScheduler scheduler;
    private final StandInPluginManager pluginManager;
    private final ServicesManager servicesManager = new ServicesManager();
    private final Console console = new Console();
    private final StandInWorld world = new StandInWorld();
    private final List<String> output = new ArrayList<>();
    /** Every player who ever joined, by lower-case name, in join order. */
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final List<StandInPlayer> joinOrder = new CopyOnWriteArrayList<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    /** Command names and aliases, lower case. */
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, PermissionEntry> permissions = new ConcurrentHashMap<>();
    private final List<WebhookReceiver> receivers = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;

    private StandInServer(File root) {
        this.root = root;
        this.scheduler = new StandInScheduler(this);
        this.pluginManager = new StandInPluginManager(this);
    }

    /* ═══════════════════════════════════════════════════════════════════════
     *  Lifecycle
     * ═══════════════════════════════════════════════════════════════════════ */

    /**
     * Starts a server rooted at the folder, with stand-in plug-ins named Vault, PlaceholderAPI and
     * LuckPerms and the LuckPerms provider installed. Only one server runs at a time.
     */
    public static synchronized StandInServer start(File root) {
        if (current != null) throw new IllegalStateException("A stand-in server is already running");
        StandInServer server = new StandInServer(root.getAbsoluteFile());
        current = server;
        Bukkit.setServer(server);
        new File(server.root, "plugins").mkdirs();
        server.writeBStatsConfig();
        for (String[] host : new String[][] {
                {"Vault", "1.7.3-standin"}, {"PlaceholderAPI", "2.11.6-standin"}, {"LuckPerms", "5.4-standin"}}) {
            JavaPlugin plugin = new JavaPlugin() {};
            PluginDescriptionFile description = new PluginDescriptionFile(host[0], host[1], "standin.StandInServer");
            plugin.init(server, description, new File(server.root, "plugins/" + host[0]), null,
                    StandInServer.class.getClassLoader(), server.pluginLogger(host[0]));
            server.pluginManager.add(plugin);
            plugin.getLogger().info("Enabling " + description.getFullName());
            plugin.setEnabled(true);
        }
        LuckPermsStandIn.install();
        return server;
    }

    /** The running server, or null. */
    static StandInServer current() {
        return current;
    }

    /**
     * The real bStats client would post to bstats.org; the stand-in host reaches only 127.0.0.1, so
     * its server-wide bStats switch starts off (an existing file is left as it is).
     */
    private void writeBStatsConfig() {
        File file = new File(root, "plugins/bStats/config.yml");
        if (file.exists()) return;
        try {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), "# Stand-in host: metrics are off, nothing leaves 127.0.0.1.\n"
                    + "enabled: false\nserverUuid: " + UUID.randomUUID() + "\nlogFailedRequests: false\n"
                    + "logSentData: false\nlogResponseStatusText: false\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            print("[server] WARNING: could not write " + file + ": " + e);
        }
    }

    /** Loads a plug-in jar through its own class loader (the server's loader is its parent) and enables it. */
    public Plugin loadPlugin(File jar) {
        try {
            // Paper gives plug-ins a shared class loader, so a plug-in can load classes from the
            // plug-ins it depends on. Here the jar sees only its own classes and the server's.
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()},
                    StandInServer.class.getClassLoader());
            return load(loader, jar.getAbsoluteFile());
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot open " + jar, e);
        }
    }

    /** Loads the plug-in whose plugin.yml and resources the class loader serves, and enables it. */
    public Plugin loadPlugin(ClassLoader loader) {
        return load(loader, null);
    }

    private Plugin load(ClassLoader loader, File jar) {
        URL yml = loader instanceof URLClassLoader urls ? urls.findResource("plugin.yml") : loader.getResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("No plugin.yml in " + (jar != null ? jar : loader));
        PluginDescriptionFile description;
        try (Reader reader = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(reader);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read plugin.yml", e);
        }
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + description.getMain(), e);
        }
        String name = description.getName();
        plugin.init(this, description, new File(root, "plugins/" + name), jar, loader, pluginLogger(name));
        registerCommands(plugin, description);
        registerPermissions(description);
        pluginManager.add(plugin);
        // onLoad is never called and no PluginEnableEvent is fired. depend and softdepend are
        // never checked either, so a plug-in whose dependency is missing is still enabled, unlike
        // Paper.
        callOnMain(() -> {
            plugin.getLogger().info("Enabling " + description.getFullName());
            try {
                plugin.setEnabled(true);
                plugin.onEnable();
            } catch (Throwable e) {
                print("[server] SEVERE: Error occurred while enabling " + description.getFullName() + " (Is it up to date?)");
                printStackTrace(e);
                pluginManager.disablePlugin(plugin);
            }
            return null;
        });
        settle();
        return plugin;
    }

    private void registerCommands(Plugin plugin, PluginDescriptionFile description) {
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            Map<String, Object> keys = entry.getValue();
            List<String> aliases = new ArrayList<>();
            if (keys.get("aliases") instanceof List<?> list) {
                list.forEach(alias -> aliases.add(String.valueOf(alias)));
            } else if (keys.get("aliases") != null) {
                aliases.add(String.valueOf(keys.get("aliases")));
            }
            Object usage = keys.get("usage");
            Object permission = keys.get("permission");
            PluginCommand command = new PluginCommand(entry.getKey(), usage == null ? "" : usage.toString(),
                    permission == null ? null : permission.toString(), plugin);
            // Paper also registers each command and alias under "pluginname:label". Here only the
            // bare names resolve, so a prefixed label gives "Unknown command."
            commands.put(entry.getKey().toLowerCase(Locale.ROOT), command);
            for (String alias : aliases) {
                commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            }
        }
    }

    private void registerPermissions(PluginDescriptionFile description) {
        for (Map.Entry<String, Map<String, Object>> entry : description.getPermissions().entrySet()) {
            Map<String, Boolean> children = new HashMap<>();
            Object listed = entry.getValue().get("children");
            if (listed instanceof Map<?, ?> map) {
                map.forEach((node, value) -> children.put(String.valueOf(node).toLowerCase(Locale.ROOT),
                        !(value instanceof Boolean b) || b));
            } else if (listed instanceof List<?> list) {
                list.forEach(node -> children.put(String.valueOf(node).toLowerCase(Locale.ROOT), true));
            }
            Object def = entry.getValue().get("default");
            permissions.put(entry.getKey().toLowerCase(Locale.ROOT), new PermissionEntry(
                    def == null ? "op" : def.toString().toLowerCase(Locale.ROOT), children));
        }
    }

    /** Disables every plug-in on the main thread, then stops the threads and webhook receivers. */
    public void stop() {
        synchronized (StandInServer.class) {
            if (stopped) return;
            stopped = true;
        }
        List<Plugin> loaded = new ArrayList<>(Arrays.asList(pluginManager.getPlugins()));
        java.util.Collections.reverse(loaded);
        for (Plugin plugin : loaded) {
            pluginManager.disablePlugin(plugin);
        }
        print("[server] Stopping the server");
        scheduler.shutdown();
        for (WebhookReceiver receiver : receivers) {
            receiver.stop();
        }
        LuckPermsStandIn.uninstall();
        PlaceholderAPI.unregisterAll();
        synchronized (StandInServer.class) {
            Bukkit.setServer(null);
            current = null;
        }
    }

    /** Waits (at most 10 s) until no task is queued or running on the main thread or the async pool. */
    public void settle() {
        scheduler.settle();
    }

    <T> T callOnMain(Callable<T> work) {
        return scheduler.callOnMain(work);
    }

    void attach(WebhookReceiver receiver) {
        receivers.add(receiver);
    }

    /* ═══════════════════════════════════════════════════════════════════════
     *  Output
     * ═══════════════════════════════════════════════════════════════════════ */

    /** Everything printed since start or the last clearOutput(). */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    public void clearOutput() {
        synchronized (output) {
            output.clear();
        }
    }

    void print(String line) {
        synchronized (output) {
            output.add(line);
        }
        System.out.println(line);
    }

    void printStackTrace(Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        for (String line : trace.toString().split("\\R")) {
            print(line);
        }
    }

    /** Prints a message to a player or the console, without legacy colour codes. */
    void deliver(String who, String message) {
        for (String line : LEGACY_CODES.matcher(String.valueOf(message)).replaceAll("").split("\n", -1)) {
            print("[" + who + "] " + line);
        }
    }

    void deliver(String who, Component message) {
        deliver(who, PLAIN.serialize(message));
    }

    private Logger pluginLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + name + "] " + record.getLevel().getName() + ": " + formatter.formatMessage(record));
                if (record.getThrown() != null) printStackTrace(record.getThrown());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return logger;
    }

    /* ═══════════════════════════════════════════════════════════════════════
     *  Console lines
     * ═══════════════════════════════════════════════════════════════════════ */

    /**
     * Handles one console line on the main thread and returns when it and the tasks it started are
     * done. "stop" stops the server.
     */
    public void run(String line) {
        if (line.isBlank()) return;
        if (line.trim().equals("stop")) {
            stop();
            return;
        }
        callOnMain(() -> {
            try {
                // Trailing spaces stay: "tab Steve eco " completes the first argument.
                handle(line.stripLeading());
            } catch (Throwable e) {
                console.sendMessage("An internal error occurred while attempting to perform this command");
                printStackTrace(e);
            }
            return null;
        });
        settle();
    }

    private void handle(String line) {
        String[] words = line.split(" ");
        String rest = words.length > 2 ? line.substring(line.indexOf(' ', line.indexOf(' ') + 1) + 1) : "";
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "quit" -> withPlayer(words[1], this::quit);
            case "op" -> {
                setOp(words[1], true);
                print("[server] Made " + words[1] + " a server operator");
            }
            case "as" -> withPlayer(words[1], player -> player.performCommand(rest));
            case "tab" -> {
                CommandSender sender = words[1].equalsIgnoreCase("console") ? console : player(words[1]);
                if (sender == null) {
                    print("[server] " + words[1] + " is not online");
                } else {
                    List<String> completions = complete(sender, rest);
                    print("[tab]" + (completions.isEmpty() ? "" : " " + String.join(", ", completions)));
                }
            }
            case "gamemode" -> withPlayer(words[1], player -> {
                player.setGameMode(GameMode.valueOf(words[2].toUpperCase(Locale.ROOT)));
                print("[server] Set " + player.getName() + "'s game mode to " + player.getGameMode());
            });
            case "use" -> withPlayer(words[1], player -> {
                PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND);
                print("[use] " + (event.callEvent() ? "allowed" : "cancelled"));
            });
            case "inv" -> withPlayer(words[1], this::printInventory);
            case "click" -> withPlayer(words[1], player -> {
                int slot = Integer.parseInt(words[2]);
                InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), slot, ClickType.LEFT);
                print("[click] slot " + slot + " " + (event.callEvent() ? "allowed" : "cancelled"));
            });
            case "papi" -> print("[papi] " + PlaceholderAPI.setPlaceholders(getOfflinePlayer(words[1]), rest));
            case "vault" -> vault(words);
            case "meta" -> {
                LuckPermsStandIn.setMeta(getOfflinePlayer(words[1]).getUniqueId(), words[2], words[3]);
                print("[server] Set meta " + words[2] + "=" + words[3] + " for " + words[1]);
            }
            case "prefix" -> {
                LuckPermsStandIn.setPrefix(getOfflinePlayer(words[1]).getUniqueId(), rest);
                print("[server] Set prefix of " + words[1] + " to " + rest);
            }
            default -> dispatch(console, line);
        }
    }

    private void withPlayer(String name, java.util.function.Consumer<StandInPlayer> action) {
        StandInPlayer player = player(name, true);
        if (player == null) {
            print("[server] " + name + " is not online");
        } else {
            action.accept(player);
        }
    }

    private void join(String name) {
        StandInPlayer player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> {
            StandInPlayer created = new StandInPlayer(this, name, offlineUuid(name));
            joinOrder.add(created);
            return created;
        });
        if (player.isOnline()) {
            print("[server] " + player.getName() + " is already online");
            return;
        }
        player.setOnline(true);
        // No AsyncPlayerPreLoginEvent or PlayerLoginEvent comes before the join, so a listener
        // cannot refuse the player, unlike Paper.
        new PlayerJoinEvent(player).callEvent();
        print("[server] " + player.getName() + " joined the game");
    }

    private void quit(StandInPlayer player) {
        player.closeInventory();
        new PlayerQuitEvent(player).callEvent();
        player.setOnline(false);
        print("[server] " + player.getName() + " left the game");
    }

    void kick(StandInPlayer player, Component reason) {
        if (!player.isOnline()) return;
        // No PlayerKickEvent is fired, so a listener can neither cancel the kick nor change its
        // reason, unlike Paper.
        print("[" + player.getName() + " kicked] " + PLAIN.serialize(reason));
        quit(player);
    }

    private void printInventory(StandInPlayer player) {
        boolean own = !player.hasOpenInventory();
        Inventory inventory = player.getOpenInventory().getTopInventory();
        print("[inv] " + (own ? player.getName() + "'s inventory" : "\"" + player.getOpenInventory().getTitle() + "\"")
                + " (" + inventory.getSize() + " slots)");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            boolean held = own && slot == player.getInventory().getHeldItemSlot();
            print("[inv] " + slot + " " + describe(item) + (held ? " (held)" : ""));
        }
    }

    /** MATERIAL xAMOUNT "name" [lore | lore], as plain text. */
    static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) {
            text.append(" \"").append(PLAIN.serialize(meta.displayName())).append('"');
        }
        if (meta != null && meta.hasLore()) {
            text.append(" [").append(String.join(" | ", meta.lore().stream().map(PLAIN::serialize).toList())).append(']');
        }
        return text.toString();
    }

    private void vault(String[] words) {
        Economy economy = servicesManager.load(Economy.class);
        if (economy == null) {
            print("[vault] no Economy provider is registered");
            return;
        }
        OfflinePlayer target = getOfflinePlayer(words[2]);
        double amount = words.length > 3 ? Double.parseDouble(words[3]) : 0;
        switch (words[1]) {
            case "balance" -> print("[vault] balance " + words[2] + " = " + economy.getBalance(target));
            case "has" -> print("[vault] has " + words[2] + " " + amount + " = " + economy.has(target, amount));
            case "deposit" -> print("[vault] deposit " + words[2] + " " + amount + ": "
                    + response(economy.depositPlayer(target, amount)));
            case "withdraw" -> print("[vault] withdraw " + words[2] + " " + amount + ": "
                    + response(economy.withdrawPlayer(target, amount)));
            default -> print("[vault] usage: vault balance|has|deposit|withdraw NAME [AMOUNT]");
        }
    }

    private static String response(EconomyResponse response) {
        return response.type + " amount=" + response.amount + " balance=" + response.balance
                + " error=" + response.errorMessage;
    }

    /* ═══════════════════════════════════════════════════════════════════════
     *  Commands and permissions
     * ═══════════════════════════════════════════════════════════════════════ */

    /** Runs a command line (a leading slash is allowed) as the sender; false when it did not succeed. */
    boolean dispatch(CommandSender sender, String line) {
        // No PlayerCommandPreprocessEvent or ServerCommandEvent is fired before the lookup, so
        // listeners cannot rewrite or cancel the line, unlike Paper.
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command.");
            return false;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage(NO_PERMISSION);
            return true;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            if (!command.getPlugin().isEnabled()) {
                throw new IllegalStateException("Cannot execute command '" + label + "' in plugin "
                        + command.getPlugin().getDescription().getFullName() + " - plugin is disabled.");
            }
            if (command.execute(sender, label, args)) return true;
            String usage = command.getUsage().isEmpty() ? "/" + label : command.getUsage().replace("<command>", label);
            for (String usageLine : usage.split("\n")) {
                sender.sendMessage(usageLine);
            }
        } catch (Throwable e) {
            print("[server] SEVERE: Unhandled exception executing command '" + label + "' in plugin "
                    + command.getPlugin().getDescription().getFullName());
            printStackTrace(e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return false;
    }

    /**
     * Completions for a partial command line: command names while the first word is typed, then
     * the command's TabCompleter, or online player names when it offers none.
     */
    private List<String> complete(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        int space = text.indexOf(' ');
        if (space < 0) {
            // Every registered name and alias is offered, whatever the sender's permissions. Paper
            // leaves out commands the sender may not use and gives them no argument completions.
            return commands.keySet().stream().filter(name -> name.startsWith(text.toLowerCase(Locale.ROOT))).sorted().toList();
        }
        String label = text.substring(0, space).toLowerCase(Locale.ROOT);
        String[] args = text.substring(space + 1).split(" ", -1);
        PluginCommand command = commands.get(label);
        if (command == null || !command.getPlugin().isEnabled()) return List.of();
        List<String> result = command.tabComplete(sender, label, args);
        if (result != null) return result;
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        return getOnlinePlayers().stream().map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(last))
                .sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    void setOp(String name, boolean op) {
        if (op) {
            ops.add(name.toLowerCase(Locale.ROOT));
        } else {
            ops.remove(name.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Permissions as plugin.yml declares them: each one whose default applies is granted together
     * with its children (a false child denies, and inverts that child's own children). A node
     * no one declared is for operators only.
     */
    boolean hasPermission(boolean op, String node) {
        Map<String, Boolean> granted = new HashMap<>();
        for (Map.Entry<String, PermissionEntry> entry : permissions.entrySet()) {
            if (entry.getValue().appliesTo(op)) {
                granted.put(entry.getKey(), true);
                grantChildren(entry.getValue().children(), false, granted);
            }
        }
        String key = node.toLowerCase(Locale.ROOT);
        Boolean value = granted.get(key);
        if (value != null) return value;
        PermissionEntry declared = permissions.get(key);
        return declared != null ? declared.appliesTo(op) : op;
    }

    private void grantChildren(Map<String, Boolean> children, boolean invert, Map<String, Boolean> granted) {
        for (Map.Entry<String, Boolean> child : children.entrySet()) {
            boolean value = child.getValue() ^ invert;
            granted.put(child.getKey(), value);
            PermissionEntry declared = permissions.get(child.getKey());
            if (declared != null) grantChildren(declared.children(), !value, granted);
        }
    }

    /* ═══════════════════════════════════════════════════════════════════════
     *  Players
     * ═══════════════════════════════════════════════════════════════════════ */

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The online player with that name (any case), or null. */
    public Player player(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    private StandInPlayer player(String name, boolean onlineOnly) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player == null || (onlineOnly && !player.isOnline()) ? null : player;
    }

    /** The name of a player who has ever joined, or null. */
    String joinedName(UUID uuid) {
        for (StandInPlayer player : joinOrder) {
            if (player.getUniqueId().equals(uuid)) return player.getName();
        }
        return null;
    }

    World world() {
        return world;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return joinOrder.stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public Player getPlayer(UUID uuid) {
        for (StandInPlayer player : joinOrder) {
            if (player.isOnline() && player.getUniqueId().equals(uuid)) return player;
        }
        return null;
    }

    /** A player who has joined, or an offline-mode player by that name. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer player = player(name, false);
        return player != null ? player : new UnknownPlayer(offlineUuid(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        for (StandInPlayer player : joinOrder) {
            if (player.getUniqueId().equals(uuid)) return player;
        }
        return new UnknownPlayer(uuid, null);
    }

    /** A player who never joined this server. */
    private final class UnknownPlayer implements OfflinePlayer {

        private final UUID uuid;
        private final String name;

        UnknownPlayer(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        @Override
        public UUID getUniqueId() { return uuid; }

        @Override
        public String getName() { return name; }

        @Override
        public boolean isOnline() { return false; }

        @Override
        public boolean equals(Object o) {
            return o instanceof OfflinePlayer other && uuid.equals(other.getUniqueId());
        }

        @Override
        public int hashCode() { return uuid.hashCode(); }
    }

    /* ═══════════════════════════════════════════════════════════════════════
     *  Server
     * ═══════════════════════════════════════════════════════════════════════ */

    @Override
    public String getName() { return "StandIn"; }

    @Override
    public String getVersion() { return "1.0.0-standin (MC: 1.20.6)"; }

    @Override
    public boolean getOnlineMode() { return false; }

    @Override
    public File getWorldContainer() { return root; }

    @Override
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public PluginManager getPluginManager() { return pluginManager; }

    @Override
    public BukkitScheduler getScheduler() { return scheduler; }

    @Override
    public ServicesManager getServicesManager() { return servicesManager; }

    @Override
    public boolean isPrimaryThread() { return scheduler.isPrimaryThread(); }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        // Any size is accepted. Paper throws IllegalArgumentException unless the size is a
        // multiple of 9 from 9 to 54.
        return new StandInInventory(holder, size, title);
    }

    private final class Console implements ConsoleCommandSender {

        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public void sendMessage(String message) { deliver("console", message); }

        @Override
        public void sendMessage(Component message) { deliver("console", message); }

        @Override
        public boolean hasPermission(String permission) { return StandInServer.this.hasPermission(true, permission); }
    }

    private final class StandInWorld implements World {

        @Override
        public void dropItemNaturally(Location location, ItemStack item) {
            // Only prints the item. No item entity appears in the world, unlike Paper.
            print("[world] dropped " + describe(item));
        }
    }
}
