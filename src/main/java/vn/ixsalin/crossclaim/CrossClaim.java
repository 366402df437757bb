/*
 * Boots and tears down the CrossClaim plugin by building every service in dependency order and
 * wiring them together through constructors and setters. Startup loads config and messages, opens
 * the database, loads stored claims, then builds the UI, upkeep, migration and movement layers. It
 * attaches optional Vault, PlaceholderAPI, map and locator hooks, then registers listeners,
 * commands and the public API service. If the database fails to open or load, the plugin disables
 * itself partway through, so later fields can stay null. Shutdown cancels tasks, flushes pending
 * data, releases hooks and closes the database last.
 */
package vn.ixsalin.crossclaim;

import java.io.File;
import java.sql.SQLException;
import java.util.logging.Level;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import vn.ixsalin.crossclaim.api.CrossClaimAPI;
import vn.ixsalin.crossclaim.commands.AdminCommand;
import vn.ixsalin.crossclaim.commands.ClaimCommand;
import vn.ixsalin.crossclaim.hooks.CrossLocatorHook;
import vn.ixsalin.crossclaim.hooks.MapHook;
import vn.ixsalin.crossclaim.hooks.PlaceholderHook;
import vn.ixsalin.crossclaim.hooks.VaultGateway;
import vn.ixsalin.crossclaim.hooks.VaultHook;
import vn.ixsalin.crossclaim.libs.bstats.bukkit.Metrics;
import vn.ixsalin.crossclaim.model.ClaimPolicySnapshot;
import vn.ixsalin.crossclaim.protection.BlockProtectionListener;
import vn.ixsalin.crossclaim.protection.BorderTransferListener;
import vn.ixsalin.crossclaim.protection.ClaimMovementListener;
import vn.ixsalin.crossclaim.protection.EntityProtectionListener;
import vn.ixsalin.crossclaim.protection.ModernMechanicsListener;
import vn.ixsalin.crossclaim.service.AuditLogService;
import vn.ixsalin.crossclaim.service.ClaimService;
import vn.ixsalin.crossclaim.service.EventDispatcher;
import vn.ixsalin.crossclaim.service.MigrationService;
import vn.ixsalin.crossclaim.service.OnboardingService;
import vn.ixsalin.crossclaim.service.UpkeepService;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;
import vn.ixsalin.crossclaim.storage.ClaimRepository;
import vn.ixsalin.crossclaim.storage.DatabaseManager;
import vn.ixsalin.crossclaim.ui.ChatInputListener;
import vn.ixsalin.crossclaim.ui.ChunkRadarRenderer;
import vn.ixsalin.crossclaim.ui.ItemDepositInventory;
import vn.ixsalin.crossclaim.ui.PlatformDetector;
import vn.ixsalin.crossclaim.ui.SelectionSessionManager;
import vn.ixsalin.crossclaim.ui.UIRouter;
import vn.ixsalin.crossclaim.util.ConfigManager;
import vn.ixsalin.crossclaim.util.FoliaScheduler;
import vn.ixsalin.crossclaim.util.MessageManager;
import vn.ixsalin.crossclaim.util.PlayerNameCache;
import vn.ixsalin.crossclaim.util.VersionSafeRegistry;
import vn.ixsalin.crossclaim.visuals.BorderVisualizer;
import vn.ixsalin.crossclaim.visuals.ShieldPulseRenderer;

@Getter
public final class CrossClaim extends JavaPlugin {

    /**
     * Set at the start of onEnable and cleared at the end of onDisable, so getInstance returns
     * null before enable and after disable.
     */
    private static CrossClaim instance;

    private ConfigManager configManager;
    private MessageManager messageManager;
    private FoliaScheduler foliaScheduler;
    private PlayerNameCache playerNameCache;
    private VersionSafeRegistry versionSafeRegistry;

    private DatabaseManager databaseManager;
    private ClaimRepository claimRepository;
    private SpatialClaimIndex spatialIndex;
    private AuditLogService auditLogService;
    private ShieldPulseRenderer shieldPulseRenderer;
    private ClaimService claimService;

    private PlatformDetector platformDetector;
    private BorderVisualizer borderVisualizer;
    private ChunkRadarRenderer chunkRadarRenderer;
    private SelectionSessionManager selectionSessionManager;
    private ChatInputListener chatInputListener;
    private ItemDepositInventory itemDepositInventory;
    private OnboardingService onboardingService;
    private UIRouter uiRouter;

    private UpkeepService upkeepService;
    private MigrationService migrationService;

    private ClaimMovementListener claimMovementListener;

    /**
     * Starts as the unavailable gateway so constructors always receive a non-null gateway.
     * Consumers keep the reference they were given, so initVaultHook must run before UIRouter,
     * UpkeepService and ClaimCommand are built.
     */
    private VaultGateway vaultGateway = VaultGateway.unavailable();

    /**
     * Stays null when PlaceholderAPI is absent or its construction throws. onDisable checks it for
     * null before unregistering.
     */
    private PlaceholderHook placeholderHook;

    /**
     * Assigned whenever construction succeeds, even when no map is enabled, so reloadPlugin and
     * onDisable still call into it.
     */
    private MapHook mapHook;

    private CrossLocatorHook crossLocatorHook;

    public static CrossClaim getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        // Assigned before anything else so getInstance works during the rest of startup.
        instance = this;

        // Bundled files are copied only when absent, so files already in the data folder are kept.
        saveDefaultConfig();
        saveResourceIfMissing("messages/en.yml");
        saveResourceIfMissing("messages/vi.yml");

        configManager = new ConfigManager();
        // Config must load first because the message language and every later constructor read
        // from configManager.
        configManager.load(getConfig());

        messageManager = new MessageManager();
        messageManager.loadFromFolder(getDataFolder(), configManager.getLanguage());

        foliaScheduler = new FoliaScheduler(this);
        playerNameCache = new PlayerNameCache();
        versionSafeRegistry = new VersionSafeRegistry();

        // On failure the plugin disables itself and returns, leaving every later field null.
        // Bukkit's disablePlugin invokes onDisable, which null-checks each service for this
        // reason.
        try {
            databaseManager = DatabaseManager.open(configManager, getDataFolder());
        } catch (SQLException ex) {
            getLogger().log(Level.SEVERE, "Failed to initialize database; disabling CrossClaim.", ex);
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        claimRepository = new ClaimRepository(databaseManager);

        spatialIndex = new SpatialClaimIndex();
        auditLogService = new AuditLogService(claimRepository, configManager, getLogger());
        shieldPulseRenderer = new ShieldPulseRenderer(configManager);
        claimService = new ClaimService(spatialIndex, claimRepository, configManager, playerNameCache, getLogger());
        // The audit log, pulse renderer and message manager are injected with setters before
        // claims are loaded.
        claimService.setAuditLogService(auditLogService);
        claimService.getProtectionEvaluator().setAuditLogService(auditLogService);
        claimService.getProtectionEvaluator().setShieldPulseRenderer(shieldPulseRenderer);
        claimService.getProtectionEvaluator().setMessageManager(messageManager);
        try {
            // databaseManager is already open here, so if loading fails, onDisable still closes
            // it.
            claimService.hydrateFromDatabase();
        } catch (SQLException ex) {
            getLogger().log(Level.SEVERE, "Failed to load claims from database; disabling CrossClaim.", ex);
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // Resolved at this point because vaultGateway is passed by reference into the constructors
        // below.
        initVaultHook();

        platformDetector = new PlatformDetector(configManager);
        borderVisualizer = new BorderVisualizer(spatialIndex, platformDetector, foliaScheduler, configManager);
        chunkRadarRenderer = new ChunkRadarRenderer(spatialIndex, playerNameCache);
        selectionSessionManager = new SelectionSessionManager(messageManager, borderVisualizer);
        chatInputListener = new ChatInputListener(foliaScheduler, messageManager);
        itemDepositInventory = new ItemDepositInventory(claimService, configManager, messageManager, foliaScheduler);
        onboardingService = new OnboardingService(configManager, messageManager, spatialIndex, claimService,
                platformDetector, borderVisualizer, foliaScheduler);
        uiRouter = new UIRouter(platformDetector, configManager, messageManager, foliaScheduler, spatialIndex,
                claimService, auditLogService, onboardingService, borderVisualizer,
                chunkRadarRenderer, selectionSessionManager, chatInputListener, itemDepositInventory, playerNameCache,
                vaultGateway);
        // UIRouter needs onboardingService at construction, so the confirm-prompt opener is
        // supplied afterwards to close the cycle.
        onboardingService.setConfirmPromptOpener(uiRouter::openOnboardingConfirm);

        upkeepService = new UpkeepService(spatialIndex, claimRepository, claimService, configManager, messageManager,
                foliaScheduler, vaultGateway, getLogger());
        upkeepService.setAuditLogService(auditLogService);
        migrationService = new MigrationService(spatialIndex, claimService, configManager, getLogger());

        claimMovementListener = new ClaimMovementListener(spatialIndex, claimService,
                claimService.getProtectionEvaluator(), versionSafeRegistry, messageManager, playerNameCache,
                EventDispatcher.bukkit());
        claimMovementListener.setOnboardingHook(onboardingService::onTriggerBlockPlaced);
        claimMovementListener.setHeartbeatHook(upkeepService::recordHeartbeat);
        // Claims the chunk the player walks into, then reports usage and flashes the claim border
        claimMovementListener.setAutoClaimHandler((player, chunk) ->
            claimService.claimChunk(player.getUniqueId(), chunk.getWorld().getUID(),
                    chunk.getX(), chunk.getZ(), null).thenAccept(res -> {
                // Nothing is shown when the claim fails or returns no claim. The message work is
                // sent to the player's scheduler because thenAccept runs on whichever thread
                // completes the future.
                if (res.isSuccess() && res.claim() != null) {
                    foliaScheduler.runPlayer(player, () -> {
                        // used counts every chunk the owner holds across claims, not just this
                        // claim.
                        int used = spatialIndex.getTotalChunksForOwner(res.claim().ownerId());
                        int limit = claimService.resolveChunkLimit(res.claim().ownerId());
                        // A claim with exactly one chunk was just created and gets
                        // "claims.created"; any larger count means a chunk was added and gets
                        // "claims.expanded". A limit of Integer.MAX_VALUE is shown as the infinity
                        // sign, so 4 used with no cap reads 4 of ∞.
                        messageManager.send(player,
                                res.claim().chunkCount() == 1 ? "claims.created" : "claims.expanded",
                                java.util.Map.of(
                                        "claim", res.claim().name(),
                                        "x", String.valueOf(chunk.getX()),
                                        "z", String.valueOf(chunk.getZ()),
                                        "used", String.valueOf(used),
                                        "limit", limit == Integer.MAX_VALUE ? "\u221e" : String.valueOf(limit)));
                        // The border flash is skipped when the index has no policy for the claim
                        // id.
                        ClaimPolicySnapshot pol = spatialIndex.getPolicy(res.claim().claimId());
                        if (pol != null) {
                            borderVisualizer.flashClaim(player, pol, configManager.getActionFlashSeconds());
                        }
                    });
                }
            }));

        // Runs after upkeepService exists, because PlaceholderHook is constructed with it.
        initOptionalHooks();
        
        claimMovementListener.setJoinSyncHook(player -> {
            // The field is read on each join rather than captured, so a hook that failed to build
            // is skipped.
            if (crossLocatorHook != null) {
                crossLocatorHook.syncPlayerOnJoin(player);
            }
        });

        // On a world change, border visuals and selection sessions for that player id are dropped.
        claimMovementListener.setWorldChangeCleanupHook(pid -> {
            borderVisualizer.clear(pid);
            selectionSessionManager.clear(pid);
        });

        // Quit cleanup also clears pulse effects and any platform override, releasing all
        // per-player state held by these services.
        claimMovementListener.setQuitCleanupHook(pid -> {
            shieldPulseRenderer.clearPlayer(pid);
            borderVisualizer.clear(pid);
            selectionSessionManager.clear(pid);
            platformDetector.clearOverride(pid);
        });

        PluginManager pm = Bukkit.getPluginManager();
        // The protection listeners share the claim service's single protection evaluator with the
        // movement listener.
        pm.registerEvents(new BlockProtectionListener(claimService.getProtectionEvaluator(), spatialIndex, versionSafeRegistry, configManager), this);
        pm.registerEvents(new EntityProtectionListener(claimService.getProtectionEvaluator(), spatialIndex, versionSafeRegistry), this);
        pm.registerEvents(new ModernMechanicsListener(claimService.getProtectionEvaluator(), spatialIndex, versionSafeRegistry, configManager), this);
        pm.registerEvents(new BorderTransferListener(claimService.getProtectionEvaluator(), spatialIndex), this);
        pm.registerEvents(claimMovementListener, this);
        pm.registerEvents(selectionSessionManager, this);
        pm.registerEvents(chatInputListener, this);
        pm.registerEvents(itemDepositInventory, this);
        pm.registerEvents(uiRouter.getFallbackUI(), this);

        ClaimCommand claimCommand = new ClaimCommand(configManager, messageManager, foliaScheduler, spatialIndex,
                claimService, onboardingService, borderVisualizer, selectionSessionManager, itemDepositInventory,
                claimMovementListener, uiRouter, playerNameCache, vaultGateway);
        AdminCommand adminCommand = new AdminCommand(this, configManager, messageManager, foliaScheduler,
                spatialIndex, claimService, platformDetector, migrationService, playerNameCache);
        // The same object serves as executor and tab completer.
        registerCommand("claim", claimCommand, claimCommand);
        registerCommand("cclaim", adminCommand, adminCommand);

        // Exposes claimService to other plugins as the CrossClaimAPI implementation.
        Bukkit.getServicesManager().register(CrossClaimAPI.class, claimService, this, ServicePriority.Normal);

        // Periodic timers start last, once every service they touch is built.
        auditLogService.startPeriodicFlush(foliaScheduler);
        upkeepService.startTimers(foliaScheduler);

        // Metrics are only started when a positive plugin id is configured.
        if (configManager.getBstatsPluginId() > 0) {
            new Metrics(this, configManager.getBstatsPluginId());
        }
    }

    /**
     * Catching Throwable also covers linkage errors such as NoClassDefFoundError thrown while
     * loading Vault classes. Any such error falls back to the unavailable gateway.
     */
    private void initVaultHook() {
        try {
            if (Bukkit.getPluginManager().isPluginEnabled("Vault")) {
                vaultGateway = new VaultHook();
            }
        } catch (Throwable ignored) {
            vaultGateway = VaultGateway.unavailable();
        }
    }

    /**
     * Each hook has its own try block, so one hook failing does not stop the others. The map hook
     * is added as a claim listener only when some map is enabled, and the locator hook only when
     * it reports itself available.
     */
    private void initOptionalHooks() {
        PluginManager pm = Bukkit.getPluginManager();

        if (pm.isPluginEnabled("PlaceholderAPI")) {
            try {
                placeholderHook = new PlaceholderHook(spatialIndex, claimService,
                        upkeepService, playerNameCache);
                placeholderHook.register();
            } catch (Throwable ignored) {
            }
        }

        try {
            mapHook = new MapHook(spatialIndex, configManager, foliaScheduler,
                    playerNameCache, getLogger());
            if (mapHook.isAnyMapEnabled()) {
                mapHook.initialize();
                claimService.addHookListener(mapHook);
            }
        } catch (Throwable ignored) {
        }

        try {
            crossLocatorHook = new CrossLocatorHook(spatialIndex, configManager, foliaScheduler);
            crossLocatorHook.initialize();
            if (crossLocatorHook.isAvailable()) {
                claimService.addHookListener(crossLocatorHook);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * getCommand returns null for a command not declared in the plugin descriptor. In that case
     * registration is skipped silently.
     */
    private void registerCommand(String name, CommandExecutor executor, TabCompleter completer) {
        PluginCommand cmd = getCommand(name);
        if (cmd != null) {
            cmd.setExecutor(executor);
            cmd.setTabCompleter(completer);
        }
    }

    /**
     * Reloads the config file and messages, then asks the map hook to redraw. Services are not
     * rebuilt, so they keep the configManager and messageManager instances they were given.
     */
    public void reloadPlugin() {
        reloadConfig();
        configManager.load(getConfig());
        messageManager.loadFromFolder(getDataFolder(), configManager.getLanguage());
        if (mapHook != null) {
            mapHook.refreshAllAsync();
        }
    }

    @Override
    public void onDisable() {
        // Scheduled tasks are cancelled first so none run during teardown. Buffered audit entries
        // and heartbeats are then flushed while the database is still open.
        if (foliaScheduler != null) foliaScheduler.cancelAll();
        if (auditLogService != null) auditLogService.flushNow();
        if (upkeepService != null) upkeepService.flushHeartbeatsNow();
        if (borderVisualizer != null) borderVisualizer.clearAll();
        if (mapHook != null) mapHook.shutdown();
        if (placeholderHook != null) {
            // Errors from unregistering are swallowed so the rest of shutdown still runs.
            try { placeholderHook.unregister(); } catch (Throwable ignored) {}
        }
        if (claimService != null) {
            try { Bukkit.getServicesManager().unregister(CrossClaimAPI.class, claimService); } catch (Throwable ignored) {}
            claimService.shutdown();
        }
        // Closed last, after the flushes and the claim service shutdown above.
        if (databaseManager != null) databaseManager.close();
        instance = null;
    }

    /**
     * Copies a bundled resource into the data folder only when no file exists at that relative
     * path.
     */
    private void saveResourceIfMissing(String resourcePath) {
        File target = new File(getDataFolder(), resourcePath);
        if (!target.exists()) {
            saveResource(resourcePath, false);
        }
    }
}
