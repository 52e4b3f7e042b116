// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.audience.Audience;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;

public interface Player extends HumanEntity, OfflinePlayer, Audience {
    void kickPlayer(String message);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void playSound(Location location, Sound sound, float volume, float pitch);
    InetSocketAddress getAddress();
    void setWalkSpeed(float value);
    void setFlySpeed(float value);
    void updateInventory();
    Spigot spigot();

    class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
