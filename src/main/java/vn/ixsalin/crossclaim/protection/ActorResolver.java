/*
 * Works out which player UUID stands behind an entity, and records where an entity came from,
 * using each entity's persistent data container. stampActor writes an actor stamp that
 * readStampedActor and resolveActor read back later. resolveActor checks live Bukkit ownership and
 * the stamp, and follows the sources of TNT, effect clouds and lightning recursively. Origin-claim
 * stamps hold either a claim UUID string or the literal "WILD". Every member is static, and the
 * private constructor blocks instances.
 */
package vn.ixsalin.crossclaim.protection;

import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.projectiles.BlockProjectileSource;
import org.bukkit.projectiles.ProjectileSource;
import org.jetbrains.annotations.Nullable;

import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;

/**
 * Resolves the originating actor behind an entity or projectile,
 * chaining through ownership metadata so indirect triggers ({@code TNTPrimed},
 * {@code AreaEffectCloud}, {@code LightningStrike}, ...) are attributed to their owner.
 *
 * <p>Resolution uses two layers:
 * <ol>
 *   <li>Live ownership -- the Bukkit API ({@code getOwnerUniqueId}/{@code getShooter}/
 *       {@code getSource}/{@code getCausingPlayer}).</li>
 *   <li>Persistent stamps -- the {@link #ACTOR_UUID_KEY} and {@link #ORIGIN_CLAIM_KEY}
 *       PDC keys.</li>
 * </ol>
 */
public final class ActorResolver {
    /**
     * Key under which stampActor stores the actor as a UUID string and readStampedActor parses it
     * back.
     */
    public static final NamespacedKey ACTOR_UUID_KEY =
            new NamespacedKey("crossclaim", "actor_uuid");
    /**
     * Key holding the origin claim as a claim UUID string, or "WILD" for wilderness.
     */
    public static final NamespacedKey ORIGIN_CLAIM_KEY =
            new NamespacedKey("crossclaim", "origin_claim");

    private ActorResolver() {}

    /** Stamp an actor UUID onto an entity's PDC. No-op if either arg is null. */
    public static void stampActor(@Nullable Entity entity, @Nullable UUID actorId) {
        if (entity == null || actorId == null) {
            return;
        }
        // Stored as the UUID's string form so that UUID.fromString can read it back; a second call
        // overwrites the earlier stamp.
        entity.getPersistentDataContainer()
                .set(ACTOR_UUID_KEY, PersistentDataType.STRING, actorId.toString());
    }

    /** Reads the stamped actor UUID, or null if absent or malformed. */
    @Nullable
    public static UUID readStampedActor(@Nullable Entity entity) {
        if (entity == null) {
            return null;
        }
        PersistentDataContainer pdc = entity.getPersistentDataContainer();
        String raw = pdc.get(ACTOR_UUID_KEY, PersistentDataType.STRING);
        if (raw == null) {
            return null;
        }
        // A stored value that is not a valid UUID yields null instead of passing the
        // IllegalArgumentException up to event handlers.
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Resolve the live-or-stamped actor behind an arbitrary entity. Returns null when
     * the entity has no resolvable player owner.
     */
    @Nullable
    public static UUID resolveActor(@Nullable Entity entity) {
        if (entity == null) {
            return null;
        }
        // A player resolves to itself; no stamp is consulted.
        if (entity instanceof Player p) {
            return p.getUniqueId();
        }
        // For projectiles a loaded shooter is resolved in turn, so a skeleton's arrow gives null;
        // without one the owner id wins and the stamp is only a fallback. Projectiles return here
        // and never reach the source chains below.
        if (entity instanceof Projectile proj) {
            if (proj.getShooter() instanceof Entity shooter) {
                return resolveActor(shooter);
            }
            UUID owner = proj.getOwnerUniqueId();
            if (owner != null) {
                return owner;
            }
            return readStampedActor(proj);
        }
        // On non-projectiles a stamp beats the live chains, so a TNTPrimed stamped with player A
        // resolves to A whatever getSource returns.
        UUID stamped = readStampedActor(entity);
        if (stamped != null) {
            return stamped;
        }
        // Follow source chains of indirect entities.
        if (entity instanceof TNTPrimed tnt) {
            Entity src = tnt.getSource();
            // Recurses, so TNT primed by another entity resolves through that entity's own stamp,
            // ownership or source.
            return src != null ? resolveActor(src) : null;
        }
        if (entity instanceof AreaEffectCloud cloud) {
            ProjectileSource src = cloud.getSource();
            // Only entity sources are followed; a block source such as a BlockProjectileSource
            // falls through to the final null.
            if (src instanceof Entity srcEntity) {
                return resolveActor(srcEntity);
            }
        }
        if (entity instanceof LightningStrike strike) {
            // The direct causing player is tried first, and only then the causing entity, which is
            // resolved recursively.
            Player causing = strike.getCausingPlayer();
            if (causing != null) {
                return causing.getUniqueId();
            }
            Entity causingEntity = strike.getCausingEntity();
            if (causingEntity != null) {
                return resolveActor(causingEntity);
            }
        }
        // Untamed animals fall through to null; tamed ones give the owner's UUID.
        if (entity instanceof Tameable tameable && tameable.isTamed()) {
            return tameable.getOwnerUniqueId();
        }
        return null;
    }

    /**
     * Resolves a projectile whose owner is null but whose shooter is a block
     * (e.g. a dispenser) to the claim that block sits in.
     *
     * @return the claim ID that the shooting block sits in, or null.
     */
    @Nullable
    public static UUID resolveProjectileBlockSourceClaim(Projectile proj,
            SpatialClaimIndex index) {
        // Gives null for owned projectiles, so this lookup only applies when resolveActor would
        // find no live owner.
        if (proj == null || proj.getOwnerUniqueId() != null) {
            return null;
        }
        ProjectileSource shooter = proj.getShooter();
        if (shooter instanceof BlockProjectileSource bps) {
            Block b = bps.getBlock();
            // Only X and Z are passed, so the claim is looked up by column; null means the
            // shooting block is outside any claim.
            return index.getClaimIdAt(b.getWorld().getUID(), b.getX(), b.getZ());
        }
        return null;
    }

    /**
     * Stamp the origin claim ID onto an entity, or "WILD" when it came from
     * outside any claim.
     */
    public static void stampOriginClaim(Entity entity, @Nullable UUID claimId) {
        if (entity == null) {
            return;
        }
        // A null claim is written as "WILD", so readOriginClaim can tell a wilderness origin from
        // an entity that was never stamped, which reads as null.
        entity.getPersistentDataContainer()
                .set(ORIGIN_CLAIM_KEY, PersistentDataType.STRING,
                        claimId == null ? "WILD" : claimId.toString());
    }

    /** Reads the origin-claim stamp (UUID string or "WILD"), or null if absent. */
    @Nullable
    public static String readOriginClaim(Entity entity) {
        if (entity == null) {
            return null;
        }
        // The raw string is returned, so callers must check for "WILD" before parsing it as a
        // UUID.
        return entity.getPersistentDataContainer()
                .get(ORIGIN_CLAIM_KEY, PersistentDataType.STRING);
    }
}
