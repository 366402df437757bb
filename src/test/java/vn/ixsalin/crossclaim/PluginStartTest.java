package vn.ixsalin.crossclaim;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;
import vn.ixsalin.crossclaim.api.CrossClaimAPI;

class PluginStartTest {

    @TempDir
    Path dir;

    @Test
    void claimCommandStoresTheChunkOfThePlayer() throws Exception {
        StandInServer server = new StandInServer(dir.toFile());
        server.start(new File("target/classes"));
        try {
            Player alice = server.join("alice", false, true);
            server.handle("move alice 1000 64 1000");
            server.handle("cmd alice claim claim");
            CrossClaimAPI api = Bukkit.getServicesManager().load(CrossClaimAPI.class);
            int cx = alice.getLocation().getBlockX() >> 4;
            int cz = alice.getLocation().getBlockZ() >> 4;
            boolean claimed = false;
            for (int i = 0; i < 200 && !claimed; i++) {
                server.tick(1);
                Thread.sleep(25);
                claimed = api.getClaimAtChunk(alice.getWorld().getUID(), cx, cz).isPresent();
            }
            assertTrue(claimed, "chunk claimed by /claim");
        } finally {
            server.stop();
        }
    }
}
