// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit;

/** The sounds SyteRel names. */
public enum Sound {
    BLOCK_NOTE_BLOCK_BELL, BLOCK_NOTE_BLOCK_PLING, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_PLAYER_LEVELUP,
    ENTITY_VILLAGER_NO
}
