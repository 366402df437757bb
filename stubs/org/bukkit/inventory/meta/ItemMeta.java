/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<? extends Component> lore;
    private PersistentDataContainer data = new PersistentDataContainer();

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @SuppressWarnings("unchecked")
    public List<Component> lore() {
        return (List<Component>) lore;
    }

    public void lore(List<? extends Component> lore) {
        this.lore = lore;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public ItemMeta clone() {
        try {
            // Shallow: a clone shares its persistent data container with the original, unlike
            // Bukkit, whose clones get their own.
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }
}
