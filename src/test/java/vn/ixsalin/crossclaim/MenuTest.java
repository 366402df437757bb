/*
 * Drives each menu front end (the Paper dialog, the chest inventory with chat prompts, and the
 * Bedrock forms) through the harness's dialog, click, chat and form commands. It then polls the
 * claim until the change is stored. Every test claims chunk 62,62 through claim() first.
 * awaitSettings and awaitMember read the result from ClaimService or the SpatialClaimIndex part
 * rather than from menu output.
 */
package vn.ixsalin.crossclaim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import vn.ixsalin.crossclaim.api.ClaimFlag;
import vn.ixsalin.crossclaim.api.ClaimView;
import vn.ixsalin.crossclaim.model.SubZoneSnapshot;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;

/** The settings screen of each menu kind renames the claim and turns Explosions on. */
class MenuTest {

    @TempDir
    Path dir;

    /**
     * Polls until the claim at chunk 62,62 is named Base and also has EXPLOSIONS set, so a menu
     * that saves only one of the two never passes.
     */
    private static void awaitSettings(Harness h, Player owner) {
        UUID world = owner.getWorld().getUID();
        h.await(() -> {
            ClaimView view = h.claims().getClaimAtChunk(world, 62, 62).orElseThrow();
            return view.name().equals("Base") && view.hasFlag(ClaimFlag.EXPLOSIONS);
        }, "claim renamed with Explosions on");
    }

    /**
     * Joins the player, with the bedrock argument passed through, and claims chunk 62,62 around
     * 1000,64,1000.
     */
    private static Player claim(Harness h, String name, boolean bedrock) {
        Player p = h.server.join(name, bedrock, true);
        h.run("created at chunk", "move " + name + " 1000 64 1000", "cmd " + name + " claim claim");
        return p;
    }

    @Test
    void paperDialogSavesSettings() throws Exception {
        try (Harness h = new Harness(dir)) {
            Player alice = claim(h, "alice", false);
            // Entry 3 of the root dialog reaches Claim Settings. The handle line then submits that
            // screen with the new name and the flag field.
            h.run("dialog: Claim Settings", "cmd alice claim", "dialog alice 3");
            h.server.handle("dialog alice 0 claimName=Base flag_EXPLOSIONS=true");
            awaitSettings(h, alice);
        }
    }

    @Test
    void chestMenuTogglesAFlagAndRenamesThroughChat() throws Exception {
        // Turning prefer-paper-dialog off gives the same Java player the chest menu instead of a
        // dialog.
        try (Harness h = new Harness(dir, "prefer-paper-dialog: true", "prefer-paper-dialog: false")) {
            Player alice = claim(h, "alice", false);
            h.run("inventory: Claim Settings", "cmd alice claim", "click alice 13");
            // Slot 1 of the settings inventory toggles Explosions, which then shows as a lime dye.
            h.run("LIME_DYE \"Explosions\"", "click alice 1");
            // Slot 21 opens a chat prompt, and alice's next chat line, Base, is taken as the new
            // name.
            h.run("[alice] chat:", "click alice 21");
            h.server.handle("chat alice Base");
            awaitSettings(h, alice);
        }
    }

    @Test
    void bedrockFormSavesSettings() throws Exception {
        try (Harness h = new Harness(dir)) {
            Player bob = claim(h, "bob", true);
            // bob joined with bedrock set, so /claim opens a SimpleForm and button 3 opens a
            // CustomForm. Its answer gives the name first, then the flag value.
            h.run("SimpleForm", "cmd bob claim");
            h.run("CustomForm", "form bob 3");
            h.server.handle("form bob Base true");
            awaitSettings(h, bob);
        }
    }

    private static void awaitMember(Harness h, Player owner, Player member) throws Exception {
        SpatialClaimIndex index = h.part("spatialIndex", SpatialClaimIndex.class);
        UUID claimId = h.claims().getClaimAtChunk(owner.getWorld().getUID(), 62, 62).orElseThrow().claimId();
        // getPolicy runs inside the lambda, so each poll reads the current policy until the
        // member's UUID maps to MEMBER.
        h.await(() -> "MEMBER".equals(index.getPolicy(claimId).memberRoles().get(member.getUniqueId())), "member added");
    }

    @Test
    void paperDialogAppliesAMemberRole() throws Exception {
        try (Harness h = new Harness(dir)) {
            Player alice = claim(h, "alice", false);
            // bob joins without claiming anything, so he has no role in alice's claim until a menu
            // adds him.
            Player bob = h.server.join("bob", false, false);
            h.run("dialog: Members & Roles", "cmd alice claim", "dialog alice 1");
            h.server.handle("dialog alice 0 player=bob role=MEMBER");
            awaitMember(h, alice, bob);
        }
    }

    @Test
    void chestMenuAddsAMemberByTypedName() throws Exception {
        try (Harness h = new Harness(dir, "prefer-paper-dialog: true", "prefer-paper-dialog: false")) {
            Player alice = claim(h, "alice", false);
            Player bob = h.server.join("bob", false, false);
            h.run("inventory: Members & Roles", "cmd alice claim", "click alice 11");
            // Slot 47 of the members screen asks for a name in chat, and the answer is bob.
            h.run("[alice] chat:", "click alice 47");
            h.server.handle("chat alice bob");
            awaitMember(h, alice, bob);
        }
    }

    @Test
    void paperDialogRadarExpandsTheClaimAndSubZoneScreenCreatesAPresetZone() throws Exception {
        try (Harness h = new Harness(dir)) {
            Player alice = claim(h, "alice", false);
            h.run("dialog: Chunk Radar", "cmd alice claim radar");
            // Entry 4 of the radar adds chunk 63,62, the eastern neighbour of the claimed 62,62.
            h.run("Chunk 63, 62 added to alice's Claim", "dialog alice 4");
            h.run("dialog: Sub-Zones", "cmd alice claim", "dialog alice 2");
            // The height limits 60 and 80 are checked below on the stored snapshot, not only in
            // the chat reply.
            h.run("Sub-zone farm created", "dialog alice 0 name=farm preset=PUBLIC_FARM minY=60 maxY=80");
            SubZoneSnapshot zone = h.part("spatialIndex", SpatialClaimIndex.class).getPolicy(
                    h.claims().getClaimAtChunk(alice.getWorld().getUID(), 62, 62).orElseThrow().claimId()).sortedSubZones().get(0);
            assertEquals(List.of(60, 80), List.of(zone.minY(), zone.maxY()));
        }
    }

    @Test
    void paperDialogRoleEditorSavesARoleAndTheClaimsListOpensAClaim() throws Exception {
        try (Harness h = new Harness(dir)) {
            Player alice = claim(h, "alice", false);
            h.run("dialog: Members & Roles", "cmd alice claim", "dialog alice 1");
            h.run("dialog: Custom Role Editor", "dialog alice 1");
            // BUILDER is saved with priority 20 and cap_BUILD=false. The stored mask is compared
            // to 0x5E as a whole, so any other capability the editor sets or clears also fails the
            // test.
            h.run("Role BUILDER saved (priority 20)", "dialog alice 0 roleName=BUILDER priority=20 cap_BUILD=false");
            UUID claimId = h.claims().getClaimAtChunk(alice.getWorld().getUID(), 62, 62).orElseThrow().claimId();
            assertEquals(0x5E, h.part("spatialIndex", SpatialClaimIndex.class).getPolicy(claimId).roles().get("BUILDER").capsMask());
            // The claims list opens as a dialog, and its first entry leads back to that claim's
            // settings.
            h.run("dialog: Your Claims", "cmd alice claim list");
            h.run("dialog: Claim Settings", "dialog alice 0");
        }
    }

    @Test
    void bedrockFormAppliesAMemberRole() throws Exception {
        try (Harness h = new Harness(dir)) {
            Player bob = claim(h, "bob", true);
            Player carol = h.server.join("carol", false, false);
            h.run("SimpleForm", "cmd bob claim");
            // Members & Roles is button 1 of the Bedrock root form. Its button 0 opens the
            // add-member form, which is answered with carol and role choice 1, and awaitMember
            // expects that choice to be MEMBER.
            h.run("SimpleForm{title=§a§lMembers & Roles", "form bob 1");
            h.run("CustomForm", "form bob 0");
            h.server.handle("form bob carol 1");
            awaitMember(h, bob, carol);
        }
    }
}
