package com.syterel.listeners;

import com.syterel.SyteRel;
import com.syterel.managers.AuthManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Spigot chat path, the same rules as PaperChatListener: unauthenticated players can neither send
 * chat nor receive it. On Paper that listener handles chat, so this one stands aside.
 */
public class ChatListener implements Listener {

    private final SyteRel plugin;

    public ChatListener(SyteRel plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST cancels the message before any later plugin formats or relays it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        // Paper fires both chat events for one message; acting here too would send the reminder
        // twice.
        if (plugin.isPaperChatActive()) return;

        Player sender = event.getPlayer();
        // The sender's message is dropped whole; nothing is kept for after login.
        if (plugin.getAuthManager().needsAuth(sender)) {
            event.setCancelled(true);
            // The event may be fired off the main thread, so the reminder is scheduled back onto
            // it.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The player may leave before the scheduled task runs.
                if (!sender.isOnline()) return;
                sendAuthPrompt(plugin, sender);
            });
            // Returning here leaves the recipients alone, since the message is already cancelled.
            return;
        }

        // For authenticated players, remove unauthenticated recipients
        event.getRecipients().removeIf(recipient -> plugin.getAuthManager().needsAuth(recipient));
    }

    /**
     * The reminder for the player's current step, shared with SecurityListener so a blocked
     * command gets the same prompt as blocked chat. States with no usage message, such as
     * AWAITING_2FA, get no reminder. Main thread only.
     */
    static void sendAuthPrompt(SyteRel plugin, Player player) {
        // Read when the reminder is sent, not when the message was typed, so a player who logged
        // in meanwhile gets no reminder.
        AuthManager.AuthState state = plugin.getAuthManager().getAuthState(player);
        String key = switch (state) {
            case CAPTCHA_PENDING -> "captcha-instructions";
            case AWAITING_LOGIN -> "login-usage";
            case AWAITING_REGISTER -> "register-usage";
            default -> null;
        };
        if (key != null) {
            player.sendMessage(plugin.getConfigManager().getMessage(key));
        }
    }
}
