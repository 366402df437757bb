/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the item's meta, as Bukkit gives; set it back with setItemMeta. */
    public ItemMeta getItemMeta() {
        // Never null, even for air, unlike Bukkit; only PLAYER_HEAD gets its own meta class.
        ItemMeta base = meta != null ? meta : type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
        return base.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        // Always true, unlike Bukkit, which returns false for meta the item's type cannot take.
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public String toString() {
        String name = meta == null || meta.displayName() == null ? "" : " \"" + org.bukkit.entity.Player.plain(meta.displayName()) + "\"";
        return type + (amount == 1 ? "" : " x" + amount) + name;
    }
}
