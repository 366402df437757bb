/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.block.Block;

/** A fixed number of item slots, with the holder that owns them. */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] contents;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.contents = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public Component getTitle() {
        return title;
    }

    public int getSize() {
        return contents.length;
    }

    public ItemStack getItem(int slot) {
        return contents[slot];
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item;
    }

    public ItemStack[] getContents() {
        return contents.clone();
    }

    public void clear() {
        java.util.Arrays.fill(contents, null);
    }

    /** Puts each stack in the first empty slot; returns, by argument index, what did not fit. */
    public Map<Integer, ItemStack> addItem(ItemStack... items) {
        Map<Integer, ItemStack> overflow = new HashMap<>();
        outer:
        for (int i = 0; i < items.length; i++) {
            for (int slot = 0; slot < contents.length; slot++) {
                if (contents[slot] == null) {
                    contents[slot] = items[i];
                    continue outer;
                }
            }
            overflow.put(i, items[i]);
        }
        return overflow;
    }

    public Location getLocation() {
        if (holder instanceof BlockInventoryHolder b) return b.getBlock().getLocation();
        if (holder instanceof org.bukkit.entity.Entity e) return e.getLocation();
        return null;
    }

    /** One line listing the filled slots, for the host to print. */
    public String describe() {
        List<String> parts = new ArrayList<>();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) parts.add(slot + "=" + contents[slot]);
        }
        return "[" + contents.length + " slots] " + String.join(", ", parts);
    }

    /** A container block (chest, barrel, hopper...) and its slots. */
    public record BlockHolder(Block getBlock, Inventory[] slot) implements BlockInventoryHolder {
        public static BlockHolder of(Block block, int size) {
            BlockHolder h = new BlockHolder(block, new Inventory[1]);
            h.slot[0] = new Inventory(h, size, Component.text(block.getType().name()));
            return h;
        }

        @Override
        public Inventory getInventory() {
            return slot[0];
        }
    }
}
