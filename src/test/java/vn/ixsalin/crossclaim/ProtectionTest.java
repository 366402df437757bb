/*
 * Checks that the protection listeners refuse strangers' actions inside chunk 62,62 and allow them
 * for the owner, for members and for admins with bypass on. Some tests drive harness commands and
 * read their allowed or denied lines. Others build Bukkit events by hand, fire them through
 * call(), and check isCancelled or how a handler changed the event.
 */
package vn.ixsalin.crossclaim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.ExplosionResult;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import vn.ixsalin.crossclaim.api.Capability;
import vn.ixsalin.crossclaim.api.events.ClaimProtectionDenyEvent;

class ProtectionTest {

    @TempDir
    Path dir;

    /** alice claims chunk 62,62 (blocks 992..1007) around 1000,64,1000. */
    private static UUID claim(Harness h) {
        Player alice = h.server.join("alice", false, true);
        // The stone at 1000,64,1000 gives the break checks a block to break.
        h.run("created at chunk", "move alice 1000 64 1000", "cmd alice claim claim", "set 1000 64 1000 stone");
        return h.claims().getClaimAtChunk(alice.getWorld().getUID(), 62, 62).orElseThrow().claimId();
    }

    @Test
    void strangerIsDeniedAndRecordedWhileOwnerMemberAndBypassingAdminMayBuild() throws Exception {
        try (Harness h = new Harness(dir)) {
            UUID claimId = claim(h);
            // Collects the deny events fired while bob is refused, for the capability check below.
            List<ClaimProtectionDenyEvent> denials = new CopyOnWriteArrayList<>();
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void on(ClaimProtectionDenyEvent event) {
                    denials.add(event);
                }
            }, CrossClaim.getInstance());
            Player bob = h.server.join("bob", false, false);
            h.server.join("dave", false, true);

            // bob is a stranger, so breaking the stone is denied, and he is told why in the action
            // bar along with a bass note.
            String denied = h.run("break STONE", "break bob 1000 64 1000");
            assertTrue(denied.contains("break STONE denied"), denied);
            assertTrue(denied.contains("[bob] actionbar: You have no Build permission in alice's Claim.") && denied.contains("[bob] sound: BLOCK_NOTE_BLOCK_BASS"), denied);
            // bob's interaction with the chest placed at 1000,64,1002 is refused as well.
            assertTrue(h.run("interact", "set 1000 64 1002 chest", "interact bob 1000 64 1002").contains("interact CHEST denied"));
            // The first recorded denial is the break, which is checked against BUILD.
            assertEquals(Capability.BUILD, denials.get(0).getCapability());
            // After 300 ticks the audit dialog is expected to list DENY_BUILD entries for those
            // refusals.
            h.run("DENY_BUILD", "cmd alice claim audit", "tick 300", "dialog alice");

            assertTrue(h.run("break STONE", "break alice 1000 64 1000").contains("break STONE allowed"));
            UUID alice = h.server.getOnlinePlayers().stream().filter(p -> p.getName().equals("alice")).findFirst().orElseThrow().getUniqueId();
            // Adds bob as MEMBER through the service directly, and waits for its future to report
            // success before acting as him again.
            assertTrue(h.await(h.claims().setMemberRole(alice, claimId, bob.getUniqueId(), "MEMBER")).isSuccess());
            // As a member, bob may now place dirt and open the chest.
            assertTrue(h.run("place", "place bob 1000 64 1000 dirt").contains("place DIRT allowed"));
            assertTrue(h.run("open", "interact bob 1000 64 1002").contains("open CHEST allowed"));

            // dave joined with the same arguments as alice but owns nothing here. 1000,65,1000
            // sits above the stone, still inside the claim, and he is refused until he turns
            // bypass on.
            assertTrue(h.run("place", "place dave 1000 65 1000 dirt").contains("place DIRT denied"));
            assertTrue(h.run("place", "cmd dave cclaim bypass", "place dave 1000 65 1000 dirt").contains("place DIRT allowed"));
        }
    }

    @Test
    void pistonsFluidsExplosionsAndStrangersDoNotReachIntoTheClaim() throws Exception {
        try (Harness h = new Harness(dir)) {
            claim(h);
            h.server.join("bob", false, false);
            // The piston at 1008 stands in chunk 63, outside the claim, and pushes west into 1007
            // in chunk 62, so it is stopped. At 1020 the push stays inside chunk 63 and goes
            // ahead.
            assertTrue(h.run("piston", "piston 1008 64 1000 west").contains("piston denied"));
            assertTrue(h.run("piston", "piston 1020 64 1000 west").contains("piston allowed"));
            // Fluid flowing west from 1008 would likewise enter the claim at 1007.
            assertTrue(h.run("flow", "flow 1008 64 1000 west").contains("flow denied"));
            // The explosion inside the claim is expected to report 0 of 6 blocks destroyed.
            assertTrue(h.run("explosion", "explode 1000 64 1000").contains("destroys 0 of 6"));
            // The cow spawned inside the claim may be hurt by its owner but not by bob.
            assertTrue(h.run("damage", "spawn cow c1 1001 64 1001", "damage bob c1").contains("damage c1 denied"));
            assertTrue(h.run("damage", "damage alice c1").contains("damage c1 allowed"));
        }
    }

    @Test
    void strangersMayNotShearLeashOrMountTheClaimsAnimalsNorTriggerItsBlocksWithWindCharges() throws Exception {
        try (Harness h = new Harness(dir)) {
            claim(h);
            Player bob = h.server.join("bob", false, false);
            Player alice = h.server.getOnlinePlayers().stream().filter(p -> p.getName().equals("alice")).findFirst().orElseThrow();
            // The sheep stands at 1001,64,1001, inside chunk 62,62.
            Animals sheep = new Animals();
            sheep.setType(EntityType.SHEEP);
            sheep.teleport(new Location(alice.getWorld(), 1001, 64, 1001));
            // bob's shearing, leashing and mounting are all cancelled, while alice's shearing
            // below is not.
            assertTrue(call(new PlayerShearEntityEvent(bob, sheep)).isCancelled());
            assertTrue(call(new PlayerLeashEntityEvent(sheep, bob, bob)).isCancelled());
            assertTrue(call(new EntityMountEvent(bob, sheep)).isCancelled());
            assertFalse(call(new PlayerShearEntityEvent(alice, sheep)).isCancelled());

            Projectile windCharge = new Projectile();
            windCharge.setType(EntityType.WIND_CHARGE);
            windCharge.setShooter(bob);
            windCharge.teleport(sheep.getLocation());
            // A mutable list, because the handler removes protected blocks from it. 1001 lies in
            // the claim and 1020 lies in chunk 63, outside it.
            List<Block> triggered = new ArrayList<>(List.of(alice.getWorld().getBlockAt(1001, 64, 1001), alice.getWorld().getBlockAt(1020, 64, 1001)));
            call(new EntityExplodeEvent(windCharge, triggered, ExplosionResult.TRIGGER_BLOCK));
            // Only the outside block is left, so bob's wind charge triggers nothing inside alice's
            // claim.
            assertEquals(List.of(alice.getWorld().getBlockAt(1020, 64, 1001)), triggered);
        }
    }

    @Test
    void aMobsArrowIsNoPlayersAttackEvenOnceTheMobIsGone() throws Exception {
        try (Harness h = new Harness(dir)) {
            claim(h);
            Player bob = h.server.join("bob", false, false);
            bob.teleport(new Location(bob.getWorld(), 1001, 64, 1001));
            LivingEntity zombie = new LivingEntity();
            zombie.setType(EntityType.ZOMBIE);
            Projectile arrow = new Projectile();
            arrow.setType(EntityType.ARROW);
            arrow.setShooter(zombie);
            // The launch event is fired first, so the arrow's shooter is known before it is
            // cleared below.
            call(new ProjectileLaunchEvent(arrow));
            assertFalse(call(new EntityDamageByEntityEvent(arrow, bob)).isCancelled());
            // With no shooter left, the hit must still not count as a player's attack, and bob's
            // damage stays uncancelled.
            arrow.setShooter(null);
            assertFalse(call(new EntityDamageByEntityEvent(arrow, bob)).isCancelled());
        }
    }

    @Test
    void aDoubleChestAcrossTwoClaimsIsCheckedAtBothHalves() throws Exception {
        try (Harness h = new Harness(dir)) {
            claim(h);
            Player bob = h.server.join("bob", false, false);
            // bob claims the chunk holding 1010, which is chunk 63,62, beside alice's 62,62.
            h.run("created at chunk", "move bob 1010 64 1000", "cmd bob claim claim");
            // The one-slot array breaks the cycle between the holders and the inventory. Both
            // holders get the array now, and the 54-slot inventory built from the chest fills it
            // afterwards.
            Inventory[] shared = new Inventory[1];
            DoubleChest chest = new DoubleChest(new Inventory.BlockHolder(bob.getWorld().getBlockAt(1007, 64, 1000), shared),
                    new Inventory.BlockHolder(bob.getWorld().getBlockAt(1008, 64, 1000), shared));
            shared[0] = new Inventory(chest, 54, Component.text("Large Chest"));
            // The halves at 1007 and 1008 fall in alice's and bob's claims. bob owns one half yet
            // is refused, which shows that both halves are checked.
            assertTrue(call(new InventoryOpenEvent(new InventoryView(shared[0], bob))).isCancelled());
        }
    }

    /**
     * Fires the event through the plugin manager and returns it, so callers can read isCancelled
     * or changed fields afterwards. The type bound accepts only cancellable events.
     */
    private static <T extends Event & Cancellable> T call(T event) {
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }
}
