/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.entity;

/** A selection of entity types: the ones CrossClaim looks up by name and a few common mobs. */
public enum EntityType {
    PLAYER, COW, SHEEP, PIG, WOLF, HORSE, VILLAGER, ZOMBIE, CREEPER, ARMOR_STAND, ITEM_FRAME, PAINTING,
    ARROW, TNT, LIGHTNING_BOLT, MINECART, SNIFFER, ARMADILLO, COPPER_GOLEM, HAPPY_GHAST, WIND_CHARGE,
    BREEZE_WIND_CHARGE
}
