/*
 * Tests the upkeep cycle: depositing items and money, billing at each sweep, pulling from Vault
 * when the claim's balance is empty, refunds when a claim vanishes mid-deposit, and grace periods
 * that end in release or trimming. Tests edit a claim's ClaimPolicySnapshot in the
 * SpatialClaimIndex, then tick the server so the 10-second sweep runs, and read the claim back
 * from the index.
 */
package vn.ixsalin.crossclaim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.InMemoryEconomy;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import vn.ixsalin.crossclaim.api.ClaimView;
import vn.ixsalin.crossclaim.hooks.VaultGateway;
import vn.ixsalin.crossclaim.model.ClaimPolicySnapshot;
import vn.ixsalin.crossclaim.service.EventDispatcher;
import vn.ixsalin.crossclaim.service.UpkeepService;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;
import vn.ixsalin.crossclaim.storage.ClaimRepository;
import vn.ixsalin.crossclaim.util.ConfigManager;
import vn.ixsalin.crossclaim.util.MessageManager;

/** Upkeep sweeps; start() gives HYBRID upkeep with every chunk billed at 1.00 a cycle. */
class UpkeepTest {

    /**
     * The default sweep interval line, which the config pairs swap for SWEEP_10.
     */
    private static final String SWEEP = "sweep-interval-seconds: 300";
    private static final String SWEEP_10 = "sweep-interval-seconds: 10";

    @TempDir
    Path dir;

    /**
     * Switches upkeep from ACTIVITY to HYBRID, lowers the free starter chunks from 4 to 0 so even
     * the first chunk is billed, and shortens the sweep to 10 s.
     */
    private Harness start() throws Exception {
        return new Harness(dir, "mode: ACTIVITY", "mode: HYBRID", "free-starter-chunks: 4", "free-starter-chunks: 0", SWEEP, SWEEP_10);
    }

    /**
     * Claims chunk 62,62 for p and returns its view from ClaimService.
     */
    private static ClaimView claim(Harness h, Player p) {
        h.run("created at chunk", "move " + p.getName() + " 1000 64 1000", "cmd " + p.getName() + " claim claim");
        return h.claims().getClaimAtChunk(p.getWorld().getUID(), 62, 62).orElseThrow();
    }

    /** Changes the claim's upkeep state in memory, as time passing would, and lets the sweep timer (every 10 s) run once. */
    private static Optional<ClaimView> sweep(Harness h, UUID claimId, UnaryOperator<ClaimPolicySnapshot> change) throws Exception {
        SpatialClaimIndex index = h.part("spatialIndex", SpatialClaimIndex.class);
        // updateAndGet replaces the snapshot atomically, so the sweep sees the edited state on its
        // next run.
        index.getPolicyRef(claimId).updateAndGet(change);
        // 205 ticks is just over 10 s at 20 ticks a second, enough for one sweep at the shortened
        // interval.
        h.server.tick(205);
        ClaimPolicySnapshot policy = index.getPolicy(claimId);
        // A null policy means the sweep removed the claim, which is returned as empty.
        return policy == null ? Optional.empty() : Optional.of(policy.toView());
    }

    /** Makes the claim's bill due now and runs one sweep. */
    private static ClaimView sweepDue(Harness h, UUID claimId) throws Exception {
        // Keeps the balance and activity time, clears any grace, and sets the next billing time to
        // 0 so the bill is overdue at once.
        return sweep(h, claimId, p -> p.withUpkeepState(p.upkeepBalance(), p.lastActiveAt(), null, null, 0L)).orElseThrow();
    }

    @Test
    void itemsAndMoneyDepositedPayTheDueCycle() throws Exception {
        try (Harness h = start()) {
            Player alice = h.server.join("alice", false, true);
            UUID claimId = claim(h, alice).claimId();
            // Two diamonds put in the deposit chest give 200 points.
            h.run("Deposited 200 upkeep points", "cmd alice claim deposit", "put alice 0 diamond 2", "close alice");
            // Depositing 5 money adds 500 points, that is 100 points per unit.
            h.run("Balance", "money alice 10", "cmd alice claim deposit 5");
            // 200 from items plus 500 from money makes 700.
            assertEquals(700, h.claims().getClaimAtChunk(alice.getWorld().getUID(), 62, 62).orElseThrow().upkeepBalance());
            // One billed chunk at 1.00, which is 100 points, leaves 600 after the due sweep.
            assertEquals(600, sweepDue(h, claimId).upkeepBalance());
        }
    }

    @Test
    void aDepositTheClaimRefusesGivesTheMoneyAndItemsBack() throws Exception {
        try (Harness h = start()) {
            Player alice = h.server.join("alice", false, true);
            Player bob = h.server.join("bob", true, true);
            claim(h, alice);
            h.run("created at chunk", "move bob 2000 64 2000", "cmd bob claim claim");
            h.run("balance of bob", "money alice 10", "money bob 10");
            // 0.001 is withdrawn but rounds to no points: the chest menu's prompt, /claim and the Bedrock form.
            h.run("Enter currency amount", "cmd alice cclaim testplatform fallback_gui", "cmd alice claim upkeep", "click alice 15");
            // At 100 points per unit, 0.001 money is 0.1 points, which rounds to 0, so each of the
            // three paths must refuse it.
            h.run("Invalid name or value", "chat alice 0.001");
            h.run("Invalid name or value", "cmd alice claim deposit 0.001");
            h.run("CustomForm", "cmd bob claim upkeep", "form bob 1");
            h.run("Invalid name or value", "form bob 0.001");
            // The claim is deleted while its upkeep dialog or its deposit chest is open.
            h.run("dialog: Upkeep", "cmd alice cclaim testplatform java_dialog", "cmd alice claim upkeep");
            h.run("has been deleted", "cmd alice claim unclaim");
            // The dialog is submitted for a claim that is already gone, so the deposit is refused
            // with not claimed.
            h.run("not claimed", "dialog alice 0 depositAmount=2");
            InMemoryEconomy economy = (InMemoryEconomy) Bukkit.getServicesManager().load(Economy.class);
            // Every refusal must hand the withdrawn money back, so both players still hold their
            // 10.
            assertEquals(10.0, economy.getBalance(alice), 1e-9);
            assertEquals(10.0, economy.getBalance(bob), 1e-9);
            claim(h, alice);
            // Two diamonds are sitting in the deposit chest when the claim is deleted.
            h.run("Upkeep Item Deposit", "cmd alice claim deposit", "put alice 0 diamond 2");
            h.run("has been deleted", "cmd alice claim unclaim");
            // Closing the chest of a deleted claim fails the deposit, and the two diamonds return
            // to slot 0.
            h.run("Something went wrong", "close alice");
            ItemStack back = alice.getInventory().getItem(0);
            assertEquals(List.of(Material.DIAMOND, 2), List.of(back.getType(), back.getAmount()));
        }
    }

    @Test
    void anEmptyBankPullsFromVaultAndWithoutMoneyEntersGrace() throws Exception {
        try (Harness h = start()) {
            Player alice = h.server.join("alice", false, true);
            UUID claimId = claim(h, alice).claimId();
            // alice holds 1 money, exactly one chunk's bill.
            h.run("balance", "money alice 1");
            sweepDue(h, claimId);
            // The first due sweep finds the claim's balance empty and takes the 1.00 from alice's
            // Vault account.
            h.await(() -> ((InMemoryEconomy) Bukkit.getServicesManager().load(Economy.class)).getBalance(alice) == 0, "vault pull");
            // The second due sweep finds both the claim's balance and alice's account empty, and
            // puts the claim into grace.
            sweepDue(h, claimId);
            h.await(() -> h.claims().getClaimAtChunk(alice.getWorld().getUID(), 62, 62).orElseThrow().isInGrace(), "grace");
        }
    }

    @Test
    void aVaultPullForAClaimDeletedBeforeItRunsIsPaidBack() throws Exception {
        // Unlike start(), this keeps the default sweep interval and only switches to HYBRID
        // billing with no free chunks.
        try (Harness h = new Harness(dir, "mode: ACTIVITY", "mode: HYBRID", "free-starter-chunks: 4", "free-starter-chunks: 0")) {
            Player alice = h.server.join("alice", false, true);
            UUID claimId = claim(h, alice).claimId();
            h.run("balance", "money alice 5");
            SpatialClaimIndex index = h.part("spatialIndex", SpatialClaimIndex.class);
            // Collects the Vault pulls the service hands out instead of running them, so the claim
            // can be deleted in between.
            List<Runnable> pulls = new ArrayList<>();
            UpkeepService upkeep = new UpkeepService(index, h.part("claimRepository", ClaimRepository.class), h.claims(),
                    h.part("configManager", ConfigManager.class), h.part("messageManager", MessageManager.class), EventDispatcher.bukkit(),
                    pulls::add, h.part("vaultGateway", VaultGateway.class), System::currentTimeMillis, null);
            // A zero balance and a billing time of 0 make the bill due with nothing in the claim
            // to pay it.
            index.getPolicyRef(claimId).updateAndGet(p -> p.withUpkeepState(0, p.lastActiveAt(), null, null, 0L));
            // Sweeps once on the spot, which queues a pull into pulls.
            upkeep.runSweepNow();
            h.run("has been deleted", "cmd alice claim unclaim");
            // Running the pull only after the unclaim must still leave alice holding her 5 money.
            pulls.get(0).run();
            assertEquals(5.0, ((InMemoryEconomy) Bukkit.getServicesManager().load(Economy.class)).getBalance(alice), 1e-9);
        }
    }

    @Test
    void anInactiveOwnersClaimEntersGraceAndIsReleasedWhenGraceEnds() throws Exception {
        // Keeps ACTIVITY upkeep and only shortens the sweep.
        try (Harness h = new Harness(dir, SWEEP, SWEEP_10)) {
            UUID world = h.server.getWorld("world").getUID();
            // Creates a claim at chunk 100,100 for a random owner who never joins.
            UUID claimId = h.await(h.claims().createClaim(UUID.randomUUID(), "Old", world, 100, 100)).claim().claimId();
            // A last-activity time of 0, long past, makes the owner inactive, so the sweep opens
            // grace with reason INACTIVITY.
            ClaimView grace = sweep(h, claimId, p -> p.withUpkeepState(0, 0L, null, null, p.nextBillingAt())).orElseThrow();
            assertEquals("INACTIVITY", grace.graceReason());
            // With 1L and INACTIVITY set as the grace state, the next sweep releases the claim:
            // the policy is gone and chunk 100,100 is free again.
            assertTrue(sweep(h, claimId, p -> p.withUpkeepState(0, 0L, 1L, "INACTIVITY", p.nextBillingAt())).isEmpty());
            assertTrue(h.claims().getClaimAtChunk(world, 100, 100).isEmpty());
        }
    }

    @Test
    void unpaidItemUpkeepTrimsTheClaimToItsFreeChunks() throws Exception {
        // ITEM mode with free-starter-chunks set to 1, so one chunk is free and the rest must be
        // paid for.
        try (Harness h = new Harness(dir, "mode: ACTIVITY", "mode: ITEM", "free-starter-chunks: 4", "free-starter-chunks: 1", SWEEP, SWEEP_10)) {
            UUID world = h.server.getWorld("world").getUID();
            UUID owner = UUID.randomUUID();
            UUID claimId = h.await(h.claims().createClaim(owner, "Farm", world, 100, 100)).claim().claimId();
            // Adds chunk 101,100, giving the claim two chunks against one free chunk.
            h.await(h.claims().claimChunk(owner, world, 101, 100, claimId));
            // No items were deposited, so the due bill opens grace with reason PAYMENT.
            assertEquals("PAYMENT", sweepDue(h, claimId).graceReason());
            // With 1L and PAYMENT set as the grace state, the sweep trims the claim down to its
            // single free chunk.
            ClaimView trimmed = sweep(h, claimId, p -> p.withUpkeepState(0, p.lastActiveAt(), 1L, "PAYMENT", p.nextBillingAt())).orElseThrow();
            assertEquals(1, trimmed.chunkCount());
        }
    }
}
