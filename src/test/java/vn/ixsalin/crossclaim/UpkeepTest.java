package vn.ixsalin.crossclaim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.UUID;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.InMemoryEconomy;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import vn.ixsalin.crossclaim.api.ClaimView;
import vn.ixsalin.crossclaim.service.UpkeepService;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;

/** HYBRID upkeep with every chunk billed at 1.00 a cycle. */
class UpkeepTest {

    @TempDir
    Path dir;

    private Harness start() throws Exception {
        return new Harness(dir, "mode: ACTIVITY", "mode: HYBRID", "free-starter-chunks: 4", "free-starter-chunks: 0");
    }

    private static ClaimView claim(Harness h, Player p) {
        h.run("created at chunk", "move " + p.getName() + " 1000 64 1000", "cmd " + p.getName() + " claim claim");
        return h.claims().getClaimAtChunk(p.getWorld().getUID(), 62, 62).orElseThrow();
    }

    /** Makes the claim's bill due now and runs one sweep. */
    private static ClaimView sweepDue(Harness h, UUID claimId) throws Exception {
        h.part("spatialIndex", SpatialClaimIndex.class).getPolicyRef(claimId).updateAndGet(p ->
                p.withUpkeepState(p.upkeepBalance(), p.lastActiveAt(), null, null, 0L));
        h.part("upkeepService", UpkeepService.class).runSweepNow();
        h.run("", "tick 5");
        Player owner = h.server.getOnlinePlayers().iterator().next();
        return h.claims().getClaimAtChunk(owner.getWorld().getUID(), 62, 62).orElseThrow();
    }

    @Test
    void itemsAndMoneyDepositedPayTheDueCycle() throws Exception {
        try (Harness h = start()) {
            Player alice = h.server.join("alice", false, true);
            UUID claimId = claim(h, alice).claimId();
            h.run("Deposited 200 upkeep points", "cmd alice claim deposit", "put alice 0 diamond 2", "close alice");
            h.run("Balance", "money alice 10", "cmd alice claim deposit 5");
            assertEquals(700, h.claims().getClaimAtChunk(alice.getWorld().getUID(), 62, 62).orElseThrow().upkeepBalance());
            assertEquals(600, sweepDue(h, claimId).upkeepBalance());
        }
    }

    @Test
    void anEmptyBankPullsFromVaultAndWithoutMoneyEntersGrace() throws Exception {
        try (Harness h = start()) {
            Player alice = h.server.join("alice", false, true);
            UUID claimId = claim(h, alice).claimId();
            h.run("balance", "money alice 1");
            sweepDue(h, claimId);
            h.await(() -> ((InMemoryEconomy) Bukkit.getServicesManager().load(Economy.class)).getBalance(alice) == 0, "vault pull");
            sweepDue(h, claimId);
            h.await(() -> h.claims().getClaimAtChunk(alice.getWorld().getUID(), 62, 62).orElseThrow().isInGrace(), "grace");
        }
    }
}
