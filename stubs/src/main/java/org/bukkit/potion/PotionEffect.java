// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;

    /**
     * Only the type is kept; Bukkit also keeps the duration, amplifier and flags.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient,
                        boolean particles, boolean icon) {
        this.type = type;
    }

    public PotionEffectType getType() { return type; }
}
