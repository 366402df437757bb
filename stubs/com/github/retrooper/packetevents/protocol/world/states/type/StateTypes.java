/* Stand-in for PacketEvents' API (not served by any registry): only what CrossClaim calls. */
package com.github.retrooper.packetevents.protocol.world.states.type;

/** The block types CrossClaim draws borders with. */
public final class StateTypes {

    public static final StateType LIME_STAINED_GLASS = new StateType("minecraft:lime_stained_glass");
    public static final StateType CYAN_STAINED_GLASS = new StateType("minecraft:cyan_stained_glass");
    public static final StateType RED_STAINED_GLASS = new StateType("minecraft:red_stained_glass");
    public static final StateType GOLD_BLOCK = new StateType("minecraft:gold_block");
    public static final StateType ORANGE_STAINED_GLASS = new StateType("minecraft:orange_stained_glass");
    public static final StateType PURPLE_STAINED_GLASS = new StateType("minecraft:purple_stained_glass");

    private StateTypes() {
    }
}
