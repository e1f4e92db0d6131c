/* Stand-in for the LuckPerms plug-in: a provider for the real LuckPerms API with per-player meta and prefix. */
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;

/**
 * Only the members below answer (a method is named with its parameter count, such as
 * "getUser/1"); any other LuckPerms method throws UnsupportedOperationException.
 */
public final class LuckPermsStandIn {

    private static final Map<UUID, Map<String, String>> META = new ConcurrentHashMap<>();
    private static final Map<UUID, String> PREFIXES = new ConcurrentHashMap<>();

    private LuckPermsStandIn() {}

    /** Registers the provider, so LuckPermsProvider.get() returns it. */
    public static void install() {
        UserManager users = proxy(UserManager.class, Map.of(
                "getUser/1", args -> user((UUID) args[0]),
                "loadUser/1", args -> CompletableFuture.completedFuture(user((UUID) args[0])),
                "cleanupUser/1", args -> null));
        LuckPerms api = proxy(LuckPerms.class, Map.of("getUserManager/0", args -> users));
        callProvider("register", api);
    }

    /** Removes the provider and the stored values. */
    public static void uninstall() {
        callProvider("unregister");
        META.clear();
        PREFIXES.clear();
    }

    public static void setMeta(UUID uuid, String key, String value) {
        META.computeIfAbsent(uuid, id -> new ConcurrentHashMap<>()).put(key, value);
    }

    public static void setPrefix(UUID uuid, String prefix) {
        PREFIXES.put(uuid, prefix);
    }

    /** A user for any player who has ever joined the running server, else null. */
    private static User user(UUID uuid) {
        // A user comes back for any player who has ever joined, even one now offline, while
        // LuckPerms' getUser gives only users loaded in memory. For a player who never joined,
        // loadUser completes with null here, while LuckPerms creates and loads a new user.
        StandInServer server = StandInServer.current();
        String name = server == null ? null : server.joinedName(uuid);
        if (name == null) return null;
        CachedMetaData meta = proxy(CachedMetaData.class, Map.of(
                "getMetaValue/1", args -> META.getOrDefault(uuid, Map.of()).get((String) args[0]),
                "getPrefix/0", args -> PREFIXES.get(uuid),
                "getSuffix/0", args -> null));
        CachedDataManager data = proxy(CachedDataManager.class, Map.of("getMetaData/0", args -> meta));
        return proxy(User.class, Map.of("getCachedData/0", args -> data));
    }

    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            String key = method.getName() + "/" + method.getParameterCount();
            switch (key) {
                case "equals/1" -> { return self == args[0]; }
                case "hashCode/0" -> { return System.identityHashCode(self); }
                case "toString/0" -> { return type.getSimpleName() + " (stand-in)"; }
                default -> { }
            }
            Function<Object[], Object> answer = answers.get(key);
            if (answer == null) {
                throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName()
                        + " is not part of the LuckPerms stand-in");
            }
            return answer.apply(args);
        }));
    }

    /** LuckPermsProvider's register and unregister are package-private. */
    private static void callProvider(String name, Object... args) {
        try {
            Method method = args.length == 0 ? LuckPermsProvider.class.getDeclaredMethod(name)
                    : LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class);
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot " + name + " the LuckPerms stand-in", e);
        }
    }
}
