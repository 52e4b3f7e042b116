// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.potion;

/** Constants in a class, as in Bukkit; the effect SyteRel names. */
public class PotionEffectType {
    public static final PotionEffectType BLINDNESS = new PotionEffectType("BLINDNESS");

    private final String name;

    protected PotionEffectType(String name) { this.name = name; }

    public String getName() { return name; }
}
