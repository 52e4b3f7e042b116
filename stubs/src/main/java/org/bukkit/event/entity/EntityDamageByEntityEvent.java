// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Goes to EntityDamageEvent's handlers too: it has no handler list of its own, as in Bukkit. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee) {
        super(damagee);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
