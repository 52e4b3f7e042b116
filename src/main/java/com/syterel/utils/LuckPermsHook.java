/*
 * Moves a player's LuckPerms permission data from one UUID to another, reaching the LuckPerms API
 * only through reflection. isAvailable decides once whether LuckPerms is loaded and caches that
 * answer, and migrateUser checks it before doing anything. The migration runs on an asynchronous
 * task that loads both users, copies every node from the old user onto the new one, saves the new
 * user and then deletes the old player's data. Any failure along the way ends the task with a
 * logged warning rather than an exception.
 */
package com.syterel.utils;

import com.syterel.SyteRel;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;

public class LuckPermsHook {
    /**
     * Null means the check has not run yet; after the first call the result stays fixed, so a
     * LuckPerms that is enabled later is not noticed.
     */
    private static Boolean available = null;

    public static boolean isAvailable() {
        if (available != null) return available;
        try {
            // Both conditions must hold: the plugin must be present and also enabled.
            available = Bukkit.getPluginManager().getPlugin("LuckPerms") != null
                    && Bukkit.getPluginManager().isPluginEnabled("LuckPerms");
        } catch (Exception e) {
            // An exception during the check is treated as "not available" and is cached the same
            // way.
            available = false;
        }
        return available;
    }

    public static void migrateUser(SyteRel plugin, UUID oldUuid, UUID newUuid, String username) {
        // When LuckPerms is absent nothing is scheduled and the call returns at once.
        if (!isAvailable()) return;

        // Runs off the main thread, so the join() calls below block only this worker and not the
        // server tick.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider");
                // get() is static, so it is invoked with a null receiver.
                Object api = providerClass.getMethod("get").invoke(null);

                Method getUserManager = api.getClass().getMethod("getUserManager");
                Object userManager = getUserManager.invoke(api);

                // Picks the overload that takes exactly one UUID, so overloads of loadUser with
                // other parameter lists are skipped.
                Method loadUser = findLoadUserMethod(userManager.getClass());
                if (loadUser == null) {
                    plugin.getLogger().warning("[LuckPerms] Could not find loadUser method");
                    return;
                }

                @SuppressWarnings("unchecked")
                CompletableFuture<Object> oldUserFuture = (CompletableFuture<Object>) loadUser.invoke(userManager, oldUuid);
                // join() waits for the load; a failed future throws here and is caught by the
                // Throwable handler below.
                Object oldUser = oldUserFuture.join();

                if (oldUser == null) {
                    plugin.getLogger().info("[LuckPerms] No data for old UUID, nothing to migrate");
                    return;
                }

                @SuppressWarnings("unchecked")
                CompletableFuture<Object> newUserFuture = (CompletableFuture<Object>) loadUser.invoke(userManager, newUuid);
                Object newUser = newUserFuture.join();

                if (newUser == null) {
                    plugin.getLogger().warning("[LuckPerms] Could not load new user object");
                    return;
                }

                Object oldData = oldUser.getClass().getMethod("data").invoke(oldUser);
                Object newData = newUser.getClass().getMethod("data").invoke(newUser);

                Object nodes = oldData.getClass().getMethod("toCollection").invoke(oldData);
                // getMethod matches declared parameter types, so add is looked up with the Node
                // interface rather than a node's runtime class.
                Method add = findMethod(newData.getClass(), "add", Class.forName("net.luckperms.api.node.Node"));
                if (add != null) {
                    for (Object node : (Collection<?>) nodes) add.invoke(newData, node);
                }

                // saveUser is declared with the API's User interface, not the runtime class.
                Method saveUser = userManager.getClass().getMethod("saveUser",
                        Class.forName("net.luckperms.api.model.user.User"));
                ((CompletableFuture<?>) saveUser.invoke(userManager, newUser)).join();

                // Runs only after the save above has completed, so the old data is removed only
                // once the new user is stored; it is skipped if the manager has no such method.
                Method deletePlayerData = findMethod(userManager.getClass(), "deletePlayerData", UUID.class);
                if (deletePlayerData != null) {
                    deletePlayerData.invoke(userManager, oldUuid);
                }

                plugin.getLogger().info("[LuckPerms] Migrated permission data: " + oldUuid + " -> " + newUuid + " (" + username + ")");

            } catch (Throwable t) {
                // Catching Throwable also covers missing API classes, reflection errors and join()
                // failures; only the message is logged.
                plugin.getLogger().warning("[LuckPerms] Migration failed for " + username + ": " + t.getMessage());
            }
        });
    }

    /**
     * Returns the first match in getMethods() order, or null when none matches.
     */
    private static Method findLoadUserMethod(Class<?> userManagerClass) {
        for (Method m : userManagerClass.getMethods()) {
            if (m.getName().equals("loadUser") && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == UUID.class) {
                return m;
            }
        }
        return null;
    }

    /**
     * Returns null instead of throwing when the method is missing; other reflective errors still
     * propagate.
     */
    private static Method findMethod(Class<?> cls, String name, Class<?>... params) {
        try {
            return cls.getMethod(name, params);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
