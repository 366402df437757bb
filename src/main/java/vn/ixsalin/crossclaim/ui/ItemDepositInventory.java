/*
 * Lets a player put items into a temporary 27-slot chest to pay a claim's upkeep in points. open
 * builds the inventory around a DepositHolder that remembers the claim. On close, every stack is
 * taken out: items with a positive configured rate are converted into points, and all others go
 * back to the player or drop at their feet. The point total is then deposited through
 * ClaimService, and the outcome is reported on the player's thread.
 */
package vn.ixsalin.crossclaim.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

import vn.ixsalin.crossclaim.service.ClaimService;
import vn.ixsalin.crossclaim.util.ConfigManager;
import vn.ixsalin.crossclaim.util.FoliaScheduler;
import vn.ixsalin.crossclaim.util.MessageManager;

public final class ItemDepositInventory implements Listener {

    public static final String TITLE = "Upkeep Item Deposit";

    /**
     * Marks an inventory as a deposit chest and carries the target claim, which the close handler
     * uses to recognise its own inventories.
     */
    public static final class DepositHolder implements InventoryHolder {
        @Getter private final UUID claimId;
        @Getter private final String claimName;
        /**
         * Set right after the inventory is created, because createInventory needs the holder
         * first.
         */
        private Inventory inventory;

        public DepositHolder(UUID claimId, String claimName) {
            this.claimId = claimId;
            this.claimName = claimName;
        }

        @Override
        @NotNull
        public Inventory getInventory() {
            return inventory;
        }

        void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }
    }

    private final ClaimService claimService;
    private final ConfigManager config;
    private final MessageManager messages;
    private final FoliaScheduler scheduler;

    public ItemDepositInventory(ClaimService claimService, ConfigManager config, MessageManager messages, FoliaScheduler scheduler) {
        this.claimService = claimService;
        this.config = config;
        this.messages = messages;
        this.scheduler = scheduler;
    }

    public void open(Player player, UUID claimId, String claimName) {
        if (player == null || !player.isOnline() || claimId == null) return;
        DepositHolder holder = new DepositHolder(claimId, claimName);
        Inventory inv = Bukkit.createInventory(holder, 27, Component.text(TITLE));
        holder.setInventory(inv);
        player.openInventory(inv);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        // Only inventories whose holder is a DepositHolder are handled; any other inventory close
        // is ignored.
        if (!(event.getInventory().getHolder() instanceof DepositHolder holder)) return;
        if (!(event.getPlayer() instanceof Player player)) return;

        Map<Material, Long> rates = config.getUpkeepItems();
        long totalPoints = 0;
        List<ItemStack> returnItems = new ArrayList<>();
        List<ItemStack> ratedItems = new ArrayList<>();

        ItemStack[] contents = event.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack stack = contents[i];
            if (stack == null || stack.getType() == Material.AIR) continue;
            Long rate = rates.get(stack.getType());
            // Points are rate × stack size: a rate of 5 on a stack of 64 gives 320 points. A
            // missing, zero or negative rate sends the stack back instead.
            if (rate != null && rate > 0L) {
                totalPoints += rate * stack.getAmount();
                ratedItems.add(stack.clone());
            } else {
                returnItems.add(stack.clone());
            }
            // Every non-empty slot is cleared, whether it was converted or returned, so the closed
            // chest holds nothing.
            event.getInventory().setItem(i, null);
        }

        if (!returnItems.isEmpty()) {
            for (ItemStack ret : returnItems) {
                // addItem returns whatever did not fit, and those stacks are dropped at the
                // player's location.
                Map<Integer, ItemStack> overflow = player.getInventory().addItem(ret);
                for (ItemStack drop : overflow.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), drop);
                }
            }
        }

        // Returned items have already been handled by this point, so a chest with no rated items
        // only produces this message.
        if (totalPoints <= 0) {
            messages.send(player, "upkeep.no-valid-items");
            return;
        }

        long credited = totalPoints;
        // The deposit completes asynchronously. The reply is scheduled on the player's thread and
        // uses the stored claim name and point total; a refused deposit gives the rated items
        // back the way unrated ones are returned.
        claimService
                .depositUpkeepPoints(player.getUniqueId(), holder.getClaimId(), credited)
                .thenAccept(
                        result ->
                                scheduler.runPlayer(
                                        player,
                                        () -> {
                                            if (result.isSuccess()) {
                                                messages.send(player, "upkeep.deposited-items", Map.of("amount", String.valueOf(credited), "claim", holder.getClaimName()));
                                            } else {
                                                for (ItemStack ret : ratedItems) {
                                                    for (ItemStack drop : player.getInventory().addItem(ret).values()) {
                                                        player.getWorld().dropItemNaturally(player.getLocation(), drop);
                                                    }
                                                }
                                                messages.send(player, "errors.storage-error");
                                            }
                                        }));
    }
}
