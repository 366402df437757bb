/*
 * Turns a Bukkit FileConfiguration into typed, range-checked settings that the rest of the plugin
 * reads through Lombok-generated getters. The field initializers match the defaults passed to each
 * lookup in load. So an instance used before load behaves like one loaded from an empty file,
 * except that disabledWorlds starts with one entry where load would leave it empty. load reassigns
 * every field in one pass, clamps numbers to lower bounds, normalizes strings, and rebuilds the
 * world set and item map as unmodifiable copies. isWorldDisabled depends on load having lowercased
 * the world names.
 */
package vn.ixsalin.crossclaim.util;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

import vn.ixsalin.crossclaim.storage.DatabaseType;

/**
 * Typed view over the plugin configuration: storage, claims, upkeep,
 * protection, audit, visuals, UI and optional-integration settings.
 */
@Getter
public final class ConfigManager {

    /**
     * Backed by messages/<language>.yml.
     * Valid values: "en" (English) | "vi" (Vietnamese).
     */
    private String language = "en";

    // ── Storage ───────────────────────────────────────────────────────────
    private DatabaseType databaseType = DatabaseType.SQLITE;
    /**
     * Copied as given from storage.sqlite-file; unlike the numeric settings it is neither trimmed
     * nor checked.
     */
    private String sqliteFile = "crossclaim.db";

    private String mysqlHost = "localhost";
    private int mysqlPort = 3306;
    private String mysqlDatabase = "crossclaim";
    private String mysqlUsername = "root";
    private String mysqlPassword = "";
    private boolean mysqlUseSsl = false;
    private int mysqlPoolSize = 10;

    // ── Claims ────────────────────────────────────────────────────────────
    private int maxClaimsPerPlayer = 3;
    private int defaultChunkLimit = 16;
    private boolean requireAdjacentChunks = true;
    private int maxRolesPerClaim = 6;
    private int spawnProtectionRadius = 32;
    /**
     * Holds lowercased names only; load replaces this immutable default with a new unmodifiable
     * set, so callers cannot add worlds at runtime.
     */
    private Set<String> disabledWorlds = Set.of("world_the_end");

    // ── Onboarding ────────────────────────────────────────────────────────
    private boolean onboardingEnabled = true;
    private boolean promptOnFirstContainerOrBed = true;
    private int onboardingBorderFlashSeconds = 10;

    // ── Upkeep ────────────────────────────────────────────────────────────
    private UpkeepMode upkeepMode = UpkeepMode.ACTIVITY;
    private int freeStarterChunks = 4;
    private int inactiveDays = 21;
    private int starterInactivityDays = 45;
    private int graceDays = 7;
    private int cycleDays = 7;
    /**
     * Kept as a long and clamped by load to zero or more, so a zero cost is accepted while -5
     * becomes 0.
     */
    private long costPerChunkMinor = 100L;
    private boolean partialReleaseToStarter = true;
    private int heartbeatFlushSeconds = 300;
    private int sweepIntervalSeconds = 300;
    private boolean autoPullVault = true;
    /**
     * Maps each accepted item to a positive point value; load never leaves it empty, restoring
     * these two defaults when no configured entry survives parsing.
     */
    private Map<Material, Long> upkeepItems = Map.of(
            Material.DIAMOND, 100L,
            Material.EMERALD, 25L);

    // ── Protection ────────────────────────────────────────────────────────
    private boolean protectWorkstations = false;

    // ── Anti-grief ────────────────────────────────────────────────────────
    /** Copper Golem isolation between claims. */
    private boolean copperGolemIsolation = true;
    /** Happy Ghast leash guard. */
    private boolean happyGhastLeashGuard = true;
    /** Wind Charge trigger guard. */
    private boolean windChargeTriggerGuard = true;
    /** Minimum ms between shield pulses (at least 50). */
    private long shieldPulseCooldownMs = 250L;

    // ── Audit log ─────────────────────────────────────────────────────────
    private int auditMemoryBufferSize       = 50;
    private int auditFlushIntervalSeconds   = 10;
    private int auditMaxRowsPerClaim        = 200;
    private int auditRetentionDays          = 30;

    // ── Visuals ───────────────────────────────────────────────────────────
    /** How long a border display lasts, in seconds. */
    private int borderDurationSeconds = 30;
    /** Duration of the action flash, in seconds. */
    private int actionFlashSeconds = 6;
    /** Particle interval in ticks. */
    private int particleIntervalTicks = 15;
    /** Maximum single-segment length. */
    private int maxSegmentLength = 64;

    // ── UI — Paper Dialog / Bedrock Form ──────────────────────────────────
    /** Prefer Paper Dialog API over chest GUI. */
    private boolean preferPaperDialog = true;
    /** Prefer forms for Bedrock players. */
    private boolean preferBedrockForm = true;

    // ── Optional integrations ─────────────────────────────────────────────
    private boolean bluemapEnabled = true;
    private boolean squaremapEnabled = true;
    private boolean crossLocatorSyncHomes = true;

    // ── Metrics ───────────────────────────────────────────────────────────
    private int bstatsPluginId = 0;

    /**
     * Call before relying on any getter. Calling it again on reload is fine because every field is
     * reassigned. The set and map are new objects each time, so references a caller took earlier
     * keep their old contents.
     */
    public void load(FileConfiguration cfg) {
        this.language = normalizeLanguage(cfg.getString("language", "en"));

        String storageRaw = cfg.getString("storage.type", "sqlite");
        // Only the text mysql, in any case, selects MYSQL; every other value, including typos,
        // falls back to SQLITE, so MySQL picks MYSQL and postgres picks SQLITE.
        this.databaseType = "mysql".equalsIgnoreCase(storageRaw) ? DatabaseType.MYSQL : DatabaseType.SQLITE;
        this.sqliteFile = cfg.getString("storage.sqlite-file", "crossclaim.db");

        this.mysqlHost = cfg.getString("storage.mysql.host", "localhost");
        // Port and pool size are raised to at least 1, so a configured 0 or negative number
        // becomes 1 instead of being passed on.
        this.mysqlPort = Math.max(1, cfg.getInt("storage.mysql.port", 3306));
        this.mysqlDatabase = cfg.getString("storage.mysql.database", "crossclaim");
        this.mysqlUsername = cfg.getString("storage.mysql.username", "root");
        this.mysqlPassword = cfg.getString("storage.mysql.password", "");
        this.mysqlUseSsl = cfg.getBoolean("storage.mysql.use-ssl", false);
        this.mysqlPoolSize = Math.max(1, cfg.getInt("storage.mysql.pool-size", 10));

        this.maxClaimsPerPlayer = Math.max(1, cfg.getInt("claims.max-claims-per-player", 3));
        this.defaultChunkLimit = Math.max(1, cfg.getInt("claims.default-chunk-limit", 16));
        this.requireAdjacentChunks = cfg.getBoolean("claims.require-adjacent-chunks", true);
        // The floor here is 4 rather than 1: a configured 2 is raised to 4, while 10 is kept as
        // is.
        this.maxRolesPerClaim = Math.max(4, cfg.getInt("claims.max-roles-per-claim", 6));
        // Zero is allowed, so a radius of 0 stays 0 while -8 becomes 0.
        this.spawnProtectionRadius = Math.max(0, cfg.getInt("claims.spawn-protection-radius", 32));

        Set<String> disabled = new HashSet<>();
        // Null and blank entries are dropped and names are lowercased with Locale.ROOT. Entries
        // differing only in case, such as World_Nether and world_nether, collapse into one.
        for (String world : cfg.getStringList("claims.disabled-worlds")) {
            if (world != null && !world.isBlank()) disabled.add(world.toLowerCase(Locale.ROOT));
        }
        this.disabledWorlds = Collections.unmodifiableSet(disabled);

        this.onboardingEnabled = cfg.getBoolean("claims.onboarding.enabled", true);
        this.promptOnFirstContainerOrBed = cfg.getBoolean("claims.onboarding.prompt-on-first-container-or-bed", true);
        this.onboardingBorderFlashSeconds = Math.max(1, cfg.getInt("claims.onboarding.border-flash-seconds", 10));

        // Unknown or mistyped modes do not fail the load; parseUpkeepMode maps them to ACTIVITY.
        this.upkeepMode = parseUpkeepMode(cfg.getString("upkeep.mode", "ACTIVITY"));
        // Starter chunks may be zero, unlike the day counts below, which are raised to at least 1.
        this.freeStarterChunks = Math.max(0, cfg.getInt("upkeep.free-starter-chunks", 4));
        this.inactiveDays = Math.max(1, cfg.getInt("upkeep.inactive-days", 21));
        this.starterInactivityDays = Math.max(1, cfg.getInt("upkeep.starter-inactivity-days", 45));
        this.graceDays = Math.max(1, cfg.getInt("upkeep.grace-days", 7));
        this.cycleDays = Math.max(1, cfg.getInt("upkeep.cycle-days", 7));
        this.costPerChunkMinor = Math.max(0L, cfg.getLong("upkeep.cost-per-chunk-minor", 100L));
        this.partialReleaseToStarter = cfg.getBoolean("upkeep.partial-release-to-starter", true);
        // Flush and sweep intervals cannot go below 10 seconds, so a configured 1 becomes 10.
        this.heartbeatFlushSeconds = Math.max(10, cfg.getInt("upkeep.heartbeat-flush-seconds", 300));
        this.sweepIntervalSeconds = Math.max(10, cfg.getInt("upkeep.sweep-interval-seconds", 300));
        this.autoPullVault = cfg.getBoolean("upkeep.economy.auto-pull-vault", true);

        // Keys are resolved with Material.matchMaterial, which accepts names in any case. EnumMap
        // iterates in Material declaration order, not file order.
        Map<Material, Long> items = new EnumMap<>(Material.class);
        ConfigurationSection itemSection = cfg.getConfigurationSection("upkeep.items");
        if (itemSection != null) {
            for (String key : itemSection.getKeys(false)) {
                Material mat = Material.matchMaterial(key);
                long pts = itemSection.getLong(key, 0L);
                // Unknown material names and non-positive point values are skipped without a
                // warning; for example stone: 0 is dropped, as is a misspelled key.
                if (mat != null && pts > 0L) items.put(mat, pts);
            }
        }
        // Defaults come back only when nothing valid remains, so a section with one valid entry
        // replaces both defaults rather than adding to them.
        if (items.isEmpty()) {
            items.put(Material.DIAMOND, 100L);
            items.put(Material.EMERALD, 25L);
        }
        this.upkeepItems = Collections.unmodifiableMap(items);

        this.protectWorkstations = cfg.getBoolean("protection.protect-workstations", false);
        this.copperGolemIsolation = cfg.getBoolean("protection.copper-golem-isolation", true);
        this.happyGhastLeashGuard = cfg.getBoolean("protection.happy-ghast-leash-guard", true);
        this.windChargeTriggerGuard = cfg.getBoolean("protection.wind-charge-trigger-guard", true);
        // Enforces the 50 ms minimum stated on the field: a configured 10 becomes 50.
        this.shieldPulseCooldownMs = Math.max(50L, cfg.getLong("protection.shield-pulse-cooldown-ms", 250L));

        // Each audit value has its own floor: the buffer holds at least 10 entries, each claim
        // keeps at least 20 rows, and flush interval and retention are at least 1.
        this.auditMemoryBufferSize     = Math.max(10, cfg.getInt("audit.memory-buffer-size", 50));
        this.auditFlushIntervalSeconds = Math.max(1, cfg.getInt("audit.flush-interval-seconds", 10));
        this.auditMaxRowsPerClaim      = Math.max(20, cfg.getInt("audit.max-rows-per-claim", 200));
        this.auditRetentionDays        = Math.max(1, cfg.getInt("audit.retention-days", 30));

        // Visual floors are 5 seconds for borders, 2 for flashes, 5 ticks between particles and 16
        // for segment length.
        this.borderDurationSeconds  = Math.max(5, cfg.getInt("visuals.border-duration-seconds", 30));
        this.actionFlashSeconds     = Math.max(2, cfg.getInt("visuals.action-flash-seconds", 6));
        this.particleIntervalTicks  = Math.max(5, cfg.getInt("visuals.particle-interval-ticks", 15));
        this.maxSegmentLength       = Math.max(16, cfg.getInt("visuals.max-segment-length", 64));

        this.preferPaperDialog = cfg.getBoolean("ui.prefer-paper-dialog", true);
        this.preferBedrockForm = cfg.getBoolean("ui.prefer-bedrock-form", true);

        this.bluemapEnabled = cfg.getBoolean("hooks.bluemap", true);
        this.squaremapEnabled = cfg.getBoolean("hooks.squaremap", true);
        this.crossLocatorSyncHomes = cfg.getBoolean("hooks.crosslocator-sync-homes", true);

        // Negative IDs are clamped to zero.
        this.bstatsPluginId = Math.max(0, cfg.getInt("metrics.bstats-plugin-id", 0));
    }

    /**
     * Null names report false; otherwise the lowercased name is matched against the lowercase
     * entries stored by load, so World_The_End matches world_the_end.
     */
    public boolean isWorldDisabled(String worldName) {
        return worldName != null && disabledWorlds.contains(worldName.toLowerCase(Locale.ROOT));
    }

    /**
     * Only en and vi survive; surrounding spaces and case are ignored, so " VI " yields vi.
     * Anything else, including blank input or a code like de, becomes en.
     */
    private static String normalizeLanguage(String raw) {
        if (raw == null || raw.isBlank()) return "en";
        String norm = raw.trim().toLowerCase(Locale.ROOT);
        return ("vi".equals(norm) || "en".equals(norm)) ? norm : "en";
    }

    /**
     * Trims and uppercases before valueOf, so " hybrid " selects HYBRID; an unrecognised name
     * makes valueOf throw IllegalArgumentException, caught here to return ACTIVITY.
     */
    private static UpkeepMode parseUpkeepMode(String raw) {
        if (raw == null) return UpkeepMode.ACTIVITY;
        try { return UpkeepMode.valueOf(raw.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return UpkeepMode.ACTIVITY; }
    }

    /** How claim upkeep is satisfied. */
    public enum UpkeepMode {
        ACTIVITY, ITEM, ECONOMY, HYBRID
    }
}
