/*
 * Keeps unauthenticated players out of chat in both directions. Their own messages are cancelled
 * and answered with a usage reminder for their current auth state. For everyone else, each message
 * is still delivered but any viewer who still needs to authenticate is dropped from the audience
 * set.
 */
package com.syterel.listeners;

import com.syterel.SyteRel;
import com.syterel.managers.AuthManager;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Paper-specific chat listener using AsyncChatEvent (Adventure API).
 * Unauthenticated players can neither send chat nor receive it.
 *
 * Priority LOWEST makes this run before other chat listeners.
 */
public class PaperChatListener implements Listener {

    private final SyteRel plugin;

    public PaperChatListener(SyteRel plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPaperChat(AsyncChatEvent event) {
        Player sender = event.getPlayer();

        // Cancelling at LOWEST stops the message before later listeners can format or relay it.
        if (plugin.getAuthManager().needsAuth(sender)) {
            event.setCancelled(true);

            // Remind them
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The reminder is scheduled onto the main thread because this event fires
                // asynchronously; the player may have left by the time it runs.
                if (!sender.isOnline()) return;
                AuthManager.AuthState state = plugin.getAuthManager().getAuthState(sender);
                switch (state) {
                    case CAPTCHA_PENDING:
                        sender.sendMessage(plugin.getConfigManager().getMessage("captcha-instructions"));
                        break;
                    case AWAITING_LOGIN:
                        sender.sendMessage(plugin.getConfigManager().getMessage("login-usage"));
                        break;
                    case AWAITING_REGISTER:
                        sender.sendMessage(plugin.getConfigManager().getMessage("register-usage"));
                        break;
                    // NOT_REGISTERED and AWAITING_2FA fall through here, so those players get no
                    // reminder.
                    default:
                        break;
                }
            });
            return;
        }

        // For authenticated players, remove unauthenticated recipients
        event.viewers().removeIf(audience -> {
            // Only player viewers are checked; non-player audiences such as the console keep
            // receiving the message.
            if (audience instanceof Player) {
                return plugin.getAuthManager().needsAuth((Player) audience);
            }
            return false;
        });
    }
}
