// Stand-in for the PlaceholderAPI API, for running SyteRel without a server.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

import standin.Papi;

/** A set of %identifier_params% placeholders, registered with the PlaceholderAPI plug-in. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    /** Null means the placeholder is unknown and is left as written. */
    public String onRequest(OfflinePlayer player, String params) { return null; }

    public boolean register() {
        Plugin papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        return papi instanceof Papi p && p.register(this);
    }
}
