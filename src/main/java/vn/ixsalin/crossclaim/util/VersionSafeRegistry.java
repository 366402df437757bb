/*
 * Builds fixed sets of block materials once, grouped by how protection code should treat them, and
 * resolves a few entity types that may not exist on every server version. The constructor runs
 * scanMaterials over every Material, which classifies each one by name pattern and then adds
 * explicit constants. The null-safe is* methods then answer membership questions against those
 * sets. Entity checks combine Bukkit interface tests, a lower-case key set and the resolved types,
 * with enum-name comparison used when a type did not resolve. Lombok generates a getter for every
 * field.
 */
package vn.ixsalin.crossclaim.util;

import io.papermc.paper.registry.RegistryAccess;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves Material sets by name prefix/suffix scanning plus a list of
 * well-known Material constants.
 * Also holds protected-entity key sets and entity types resolved at startup.
 */
@Getter
public final class VersionSafeRegistry {

    /**
     * scanMaterials only ever adds to these sets, so calling it a second time merges new entries
     * into what is already there rather than replacing it.
     */
    private final EnumSet<Material> shelves = EnumSet.noneOf(Material.class);
    private final EnumSet<Material> copperChests = EnumSet.noneOf(Material.class);
    private final EnumSet<Material> copperGolemStatues = EnumSet.noneOf(Material.class);
    private final EnumSet<Material> spears = EnumSet.noneOf(Material.class);
    private final EnumSet<Material> driedGhasts = EnumSet.noneOf(Material.class);
    // Containers (opens inventory-like UI in most contexts)
    private final EnumSet<Material> containers = EnumSet.noneOf(Material.class);
    // Interactables (GUI / state change on right-click)
    private final EnumSet<Material> interactables = EnumSet.noneOf(Material.class);
    // Redstone / trap blocks
    private final EnumSet<Material> redstoneBlocks = EnumSet.noneOf(Material.class);
    // Crafting stations / utilities (only locked when workstation protection is enabled)
    private final EnumSet<Material> workstations = EnumSet.noneOf(Material.class);
    // Fragile build blocks
    private final EnumSet<Material> fragileBuildBlocks = EnumSet.noneOf(Material.class);
    // Bed / sign families handled by suffix
    private final EnumSet<Material> beds = EnumSet.noneOf(Material.class);
    /**
     * Hanging signs also end in _SIGN, so both sign families end up in this set and in
     * interactables.
     */
    private final EnumSet<Material> signs = EnumSet.noneOf(Material.class);
    // Onboarding triggers
    private final EnumSet<Material> onboardingTriggers = EnumSet.noneOf(Material.class);

    // Protected-entity and harmful-potion key lookups
    private final Set<String> protectedEntityKeys   = new HashSet<>();
    /**
     * Compared after lower-casing. The set mixes current key names with shorter legacy names such
     * as harm and slow, which isHarmfulPotion reaches through getName.
     */
    private final Set<String> harmfulPotionKeys     = Set.of(
            "poison", "wither", "instant_damage", "harm",
            "slowness", "slow", "weakness", "oozing",
            "weaving", "infested", "wind_charged", "blindness", "hunger"
    );

    // Resolve present-version entity types by name
    private final @Nullable EntityType copperGolemType;
    /**
     * Each of these stays null when the running server has no such entity type. The matching is*
     * methods then rely on their enum-name comparison instead.
     */
    private final @Nullable EntityType happyGhastType;
    private final @Nullable EntityType windChargeType;
    private final @Nullable EntityType breezeWindChargeType;

    /**
     * Materials are scanned before entity types are resolved. The resolution uses the Paper
     * registry only when a Bukkit server exists, so without one it falls back to scanning
     * EntityType names.
     */
    public VersionSafeRegistry() {
        scanMaterials(Material.values());
        copperGolemType      = resolveEntityType("copper_golem");
        happyGhastType       = resolveEntityType("happy_ghast");
        windChargeType       = resolveEntityType("wind_charge");
        breezeWindChargeType = resolveEntityType("breeze_wind_charge");

        // Keys are lower-case entity-type names because isProtectedEntity lower-cases the enum
        // name before looking it up; SNIFFER becomes "sniffer".
        protectedEntityKeys.add("copper_golem");
        protectedEntityKeys.add("happy_ghast");
        protectedEntityKeys.add("sniffer");
        protectedEntityKeys.add("armadillo");
        protectedEntityKeys.add("tadpole");
    }

    /** Populate material sets via name-scanning and well-known constants. */
    public void scanMaterials(Material[] materials) {
        // Every rule is tested independently, so one material can join several sets. For example,
        // COPPER_CHEST goes into copperChests, containers and onboardingTriggers.
        for (Material mat : materials) {
            if (mat == null) continue;
            String name = mat.name();

            if (name.endsWith("_SHELF") || name.equals("SHELF")) {
                shelves.add(mat);
                containers.add(mat);
            }

            // The suffix form catches variant names: a name such as WAXED_EXPOSED_COPPER_CHEST
            // lands in the same three sets as the plain chest.
            if (name.equals("COPPER_CHEST") || name.endsWith("_COPPER_CHEST")) {
                copperChests.add(mat);
                containers.add(mat);
                onboardingTriggers.add(mat);
            }
            if (name.equals("COPPER_GOLEM_STATUE") || name.endsWith("_COPPER_GOLEM_STATUE")) {
                copperGolemStatues.add(mat);
                fragileBuildBlocks.add(mat);
            }
            if (name.endsWith("_SPEAR")) {
                spears.add(mat);
            }
            if (name.equals("DRIED_GHAST")) {
                driedGhasts.add(mat);
                fragileBuildBlocks.add(mat);
            }

            if (name.endsWith("_BED")) { beds.add(mat); interactables.add(mat); onboardingTriggers.add(mat); }
            if (name.endsWith("_SIGN") || name.endsWith("_HANGING_SIGN")) { signs.add(mat); interactables.add(mat); }

            // Vanilla container name scan (catches version-dependent additions)
            if (name.endsWith("SHULKER_BOX")) containers.add(mat);

            // Vanilla interactables name scan
            if (name.endsWith("_DOOR") || name.endsWith("_TRAPDOOR") || name.endsWith("_FENCE_GATE") ||
                name.endsWith("_BUTTON") || name.endsWith("_PRESSURE_PLATE") || name.endsWith("_CANDLE_CAKE")) {
                // Cakes with candles match by suffix here, while plain CAKE is listed explicitly
                // further down.
                interactables.add(mat);
            }
        }

        // Manually add well-known blocks not caught by suffix scans
        addAll(containers, Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL, Material.HOPPER,
                Material.DROPPER, Material.DISPENSER, Material.FURNACE, Material.BLAST_FURNACE,
                Material.SMOKER, Material.BREWING_STAND, Material.CRAFTER,
                Material.CHISELED_BOOKSHELF, Material.DECORATED_POT, Material.JUKEBOX);

        // Only these three chests, plus the copper chests and beds added during the scan, count as
        // onboarding triggers. Hoppers, furnaces and the other containers do not.
        addAll(onboardingTriggers, Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL);

        // CRAFTER also appears in containers, so both isContainer and isRedstoneControl return
        // true for it. Copper bulbs are listed variant by variant rather than found by suffix.
        addAll(redstoneBlocks, Material.REPEATER, Material.COMPARATOR, Material.DAYLIGHT_DETECTOR,
                Material.COPPER_BULB, Material.EXPOSED_COPPER_BULB, Material.WEATHERED_COPPER_BULB,
                Material.OXIDIZED_COPPER_BULB, Material.WAXED_COPPER_BULB, Material.WAXED_EXPOSED_COPPER_BULB,
                Material.WAXED_WEATHERED_COPPER_BULB, Material.WAXED_OXIDIZED_COPPER_BULB, Material.CRAFTER);

        // FLOWER_POT is also added to fragileBuildBlocks below, so it answers true to both kinds
        // of check.
        addAll(interactables,
                // Triggers
                Material.LEVER, Material.BELL, Material.NOTE_BLOCK, Material.RESPAWN_ANCHOR,
                // Anvils
                Material.ANVIL, Material.CHIPPED_ANVIL, Material.DAMAGED_ANVIL,
                // Enchanting
                Material.ENCHANTING_TABLE,
                Material.COMPOSTER, Material.BEEHIVE, Material.BEE_NEST, Material.CAKE,
                Material.FLOWER_POT, Material.LECTERN, Material.BEACON, Material.GRINDSTONE,
                Material.STONECUTTER, Material.LOOM, Material.CARTOGRAPHY_TABLE, Material.SMITHING_TABLE);

        // Kept apart from interactables so that isInteractable can report these only when
        // workstation protection is requested.
        addAll(workstations,
                Material.ENDER_CHEST, Material.CRAFTING_TABLE);

        // DRIED_GHAST and copper golem statues were already added to this set during the scan.
        addAll(fragileBuildBlocks,
                Material.DRAGON_EGG, Material.FLOWER_POT, Material.CHORUS_FLOWER,
                Material.POINTED_DRIPSTONE, Material.DECORATED_POT);
    }

    // ----- Null-safe lookups -----

    public boolean isContainer(Material mat) { return mat != null && containers.contains(mat); }
    public boolean isRedstoneControl(Material mat) { return mat != null && redstoneBlocks.contains(mat); }
    public boolean isInteractable(Material mat, boolean protectWorkstations) {
        if (mat == null) return false;
        // Workstations are checked first and decided only by the flag.
        // isInteractable(CRAFTING_TABLE, false) is false, while a LEVER returns true whatever the
        // flag is.
        if (workstations.contains(mat)) return protectWorkstations;
        return interactables.contains(mat);
    }
    public boolean isCopperChest(Material mat) { return mat != null && copperChests.contains(mat); }
    public boolean isCopperGolemStatue(Material mat) { return mat != null && copperGolemStatues.contains(mat); }
    public boolean isOnboardingTrigger(Material mat) { return mat != null && onboardingTriggers.contains(mat); }

    // ----- Dynamic entity protection -----

    public boolean isProtectedEntity(Entity entity) {
        if (entity == null) return false;
        // Returns true on the first rule that matches. An entity that passes every type test, is
        // not tamed and has no custom name falls through to the EntityType comparison below.
        if (entity instanceof Animals) return true;
        if (entity instanceof org.bukkit.entity.Villager) return true;
        if (entity instanceof org.bukkit.entity.WanderingTrader) return true;
        if (entity instanceof org.bukkit.entity.AbstractHorse) return true;
        if (entity instanceof org.bukkit.entity.IronGolem) return true;
        if (entity instanceof org.bukkit.entity.Snowman) return true;
        if (entity instanceof org.bukkit.entity.Allay) return true;
        if (entity instanceof org.bukkit.entity.Axolotl) return true;
        if (entity instanceof org.bukkit.entity.Frog) return true;
        if (entity instanceof org.bukkit.entity.Dolphin) return true;
        if (entity instanceof org.bukkit.entity.Turtle) return true;
        if (entity instanceof org.bukkit.entity.Squid) return true;
        if (entity instanceof org.bukkit.entity.GlowSquid) return true;
        if (entity instanceof org.bukkit.entity.Bat) return true;
        if (entity instanceof org.bukkit.entity.Fish) return true;
        if (entity instanceof org.bukkit.entity.ArmorStand) return true;
        if (entity instanceof org.bukkit.entity.ItemFrame) return true;
        if (entity instanceof org.bukkit.entity.GlowItemFrame) return true;
        if (entity instanceof org.bukkit.entity.Painting) return true;
        if (entity instanceof org.bukkit.entity.LeashHitch) return true;
        // Bukkit's Vehicle interface covers boats and minecarts as well as rideable mobs, so all
        // of these are protected.
        if (entity instanceof org.bukkit.entity.Vehicle) return true;
        if (entity instanceof org.bukkit.entity.Tameable tameable && tameable.isTamed()) return true;
        // Any entity with a custom name is protected, including hostile mobs.
        if (entity.customName() != null) return true;

        EntityType type = entity.getType();
        // A null resolved type never equals a real entity's type, so on versions without these
        // entities the decision passes to the key lookup.
        if (type == copperGolemType || type == happyGhastType) return true;
        // Lower-casing the enum name lines it up with protectedEntityKeys; ARMADILLO becomes
        // "armadillo".
        return protectedEntityKeys.contains(type.name().toLowerCase(Locale.ROOT));
    }

    public boolean isCopperGolem(Entity entity) {
        if (entity == null) return false;
        // && binds tighter than ||, so this reads as (resolved and equal) or (name is
        // COPPER_GOLEM). The name test still matches when resolution returned null.
        return copperGolemType != null && entity.getType() == copperGolemType
                || "COPPER_GOLEM".equalsIgnoreCase(entity.getType().name());
    }

    public boolean isHappyGhast(Entity entity) {
        if (entity == null) return false;
        // Same precedence as isCopperGolem: either the resolved type matches, or the enum name
        // equals HAPPY_GHAST ignoring case.
        return happyGhastType != null && entity.getType() == happyGhastType
                || "HAPPY_GHAST".equalsIgnoreCase(entity.getType().name());
    }

    public boolean isWindCharge(Entity entity) {
        if (entity == null) return false;
        EntityType t = entity.getType();
        // A null field compares false against any entity's type, which leaves the two name tests
        // to decide.
        return t == windChargeType || t == breezeWindChargeType
                || "WIND_CHARGE".equalsIgnoreCase(t.name())
                || "BREEZE_WIND_CHARGE".equalsIgnoreCase(t.name());
    }

    public boolean isHarmfulPotion(PotionEffectType type) {
        if (type == null) return false;
        // getKey().getKey() gives the key without its namespace, for example "instant_damage" from
        // minecraft:instant_damage.
        String key = type.getKey().getKey().toLowerCase(Locale.ROOT);
        if (harmfulPotionKeys.contains(key)) return true;
        // Fallback: some PotionEffectType legacy names
        String legacy = type.getName();
        return legacy != null && harmfulPotionKeys.contains(legacy.toLowerCase(Locale.ROOT));
    }

    // ----- Helpers -----

    @SuppressWarnings("UnstableApiUsage")
    private static @Nullable EntityType resolveEntityType(String keyName) {
        // The registry is tried only when a server instance exists. Any Throwable from it is
        // swallowed, so an unavailable registry leads to the enum scan rather than a failed
        // construction.
        if (Bukkit.getServer() != null) {
            try {
                EntityType found = RegistryAccess.registryAccess()
                        .getRegistry(io.papermc.paper.registry.RegistryKey.ENTITY_TYPE)
                        .get(org.bukkit.NamespacedKey.minecraft(keyName));
                if (found != null) return found;
            } catch (Throwable ignored) {
                // Registry unavailable — fall through to name scan
            }
        }
        // Fallback: name scan
        for (EntityType type : EntityType.values()) {
            // A case-insensitive match lets the lower-case key "wind_charge" find the constant
            // WIND_CHARGE. Returning null means no constant of that name exists.
            if (type.name().equalsIgnoreCase(keyName)) return type;
        }
        return null;
    }

    private static void addAll(EnumSet<Material> target, Material... mats) {
        // Null entries are skipped, because EnumSet.add throws on null.
        for (Material m : mats) if (m != null) target.add(m);
    }
}
