/*
 * Shows a small red cross of dust particles and a low note on the face of a block for one player,
 * throttled per player by a cooldown that is read from config on every call. The time of each
 * player's last shown pulse is kept in a concurrent map, and the clock can be injected.
 */
package vn.ixsalin.crossclaim.visuals;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

import vn.ixsalin.crossclaim.util.ConfigManager;

public final class ShieldPulseRenderer {

    private static final Particle.DustOptions RED_DUST = new Particle.DustOptions(Color.RED, 1.0F);
    private final ConfigManager config;
    private final LongSupplier clock;
    private final ConcurrentHashMap<UUID, Long> lastPulseMs = new ConcurrentHashMap<>();

    public ShieldPulseRenderer(ConfigManager config) {
        // Uses wall-clock milliseconds; the second constructor lets another time source be
        // supplied.
        this(config, System::currentTimeMillis);
    }

    public ShieldPulseRenderer(ConfigManager config, LongSupplier clock) {
        this.config = config;
        this.clock = clock;
    }

    public void pulse(Player player, Location blockLoc, @Nullable BlockFace face) {
        if (player == null || !player.isOnline() || blockLoc == null || blockLoc.getWorld() == null) {
            return;
        }
        long now = clock.getAsLong();
        long cooldown = config.getShieldPulseCooldownMs();
        Long previous = lastPulseMs.get(player.getUniqueId());
        // Within the cooldown the call does nothing. A pulse that passes records its time before
        // drawing, so the cooldown counts only from pulses that were shown.
        if (previous != null && now - previous < cooldown) {
            return;
        }
        lastPulseMs.put(player.getUniqueId(), now);

        // Without a face, the cross is drawn on top of the block.
        BlockFace f = face != null ? face : BlockFace.UP;
        // This is the block center pushed 0.55 out along the face normal, just past the surface:
        // for NORTH (z -1), cz becomes z + 0.5 - 0.55 = z - 0.05.
        double cx = blockLoc.getBlockX() + 0.5D + (f.getModX() * 0.55D);
        double cy = blockLoc.getBlockY() + 0.5D + (f.getModY() * 0.55D);
        double cz = blockLoc.getBlockZ() + 0.5D + (f.getModZ() * 0.55D);

        spawnPoint(player, blockLoc, cx, cy, cz);
        // Four arm points 0.25 from the center spread across the plane of the face: x and z for up
        // or down, y and z for east or west, and x and y otherwise.
        if (f.getModY() != 0) {
            spawnPoint(player, blockLoc, cx - 0.25D, cy, cz);
            spawnPoint(player, blockLoc, cx + 0.25D, cy, cz);
            spawnPoint(player, blockLoc, cx, cy, cz - 0.25D);
            spawnPoint(player, blockLoc, cx, cy, cz + 0.25D);
        } else if (f.getModX() != 0) {
            spawnPoint(player, blockLoc, cx, cy - 0.25D, cz);
            spawnPoint(player, blockLoc, cx, cy + 0.25D, cz);
            spawnPoint(player, blockLoc, cx, cy, cz - 0.25D);
            spawnPoint(player, blockLoc, cx, cy, cz + 0.25D);
        } else {
            spawnPoint(player, blockLoc, cx - 0.25D, cy, cz);
            spawnPoint(player, blockLoc, cx + 0.25D, cy, cz);
            spawnPoint(player, blockLoc, cx, cy - 0.25D, cz);
            spawnPoint(player, blockLoc, cx, cy + 0.25D, cz);
        }

        player.playSound(blockLoc, Sound.BLOCK_NOTE_BLOCK_BASS, 0.35F, 0.65F);
    }

    private void spawnPoint(Player player, Location ref, double x, double y, double z) {
        player.spawnParticle(Particle.DUST, new Location(ref.getWorld(), x, y, z),
                1, 0.0D, 0.0D, 0.0D, 0.0D, RED_DUST);
    }

    public void clearPlayer(UUID playerId) {
        if (playerId != null) {
            // Dropping the entry lets the player's next pulse show without waiting for the
            // cooldown.
            lastPulseMs.remove(playerId);
        }
    }
}
