/*
 * Checks onboarding. A player's first chest in unclaimed land prompts them to claim, confirming
 * the dialog claims that chunk, and a second chest in the now claimed chunk brings no new prompt.
 */
package vn.ixsalin.crossclaim;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnboardingTest {

    @TempDir
    Path dir;

    @Test
    void firstChestInTheWildPromptsAndConfirmingClaimsTheChunkOnce() throws Exception {
        try (Harness h = new Harness(dir)) {
            Player carol = h.server.join("carol", false, false);
            // Block 2000,64,2000 lies in chunk 125,125 (2000 >> 4 = 125), which nobody owns, so
            // placing the chest offers a claim.
            h.run("Protect this spot? [Claim this chunk]", "move carol 2000 64 2000", "place carol 2000 64 2000 chest");
            h.run("dialog: Protect your base?", "cmd carol claim onboard");
            h.run("Your first claim carol's Claim is ready!", "dialog carol 0");
            assertTrue(h.claims().getClaimAtChunk(carol.getWorld().getUID(), 125, 125).isPresent());
            // x 2001 is still in chunk 125, which is now claimed, so placing a second chest must
            // not repeat the prompt.
            assertFalse(h.run("place CHEST", "place carol 2001 64 2000 chest").contains("Protect this spot"));
        }
    }
}
