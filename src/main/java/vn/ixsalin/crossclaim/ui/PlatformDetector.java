/*
 * Decides, per player, which UI surface a menu should use and whether the client can render
 * block_display entities. Server capabilities (Paper dialog classes, enabled Floodgate and
 * ViaVersion plugins) are checked once at construction. Per-player facts come from two probes: a
 * Bedrock predicate and a protocol lookup, which yield false or -1 when a plugin is absent or a
 * reflective call fails. detect consults a concurrent per-UUID override map first, then the
 * probes, and passes their results and two config preferences to the pure resolvePlatform rule.
 */
package vn.ixsalin.crossclaim.ui;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

import vn.ixsalin.crossclaim.util.ConfigManager;

public final class PlatformDetector {

    /** Protocol of Minecraft 1.19.4, the minimum for block_display entities. */
    public static final int PROTOCOL_1_19_4 = 762;

    /** Protocol of Minecraft 1.21.6, the minimum for the Paper Dialog UI. */
    public static final int PROTOCOL_1_21_6 = 771;

    private final ConfigManager config;
    /**
     * Fixed at construction; true only when the Paper Dialog class can be loaded.
     */
    private final boolean paperDialogSupported;
    private final boolean floodgatePresent;
    private final boolean viaVersionPresent;

    private final Predicate<UUID> bedrockProbe;
    private final ToIntFunction<UUID> protocolProbe;

    private final ConcurrentHashMap<UUID, PlatformKind> platformOverrides = new ConcurrentHashMap<>();

    public PlatformDetector(ConfigManager config) {
        this.config = config;

        this.paperDialogSupported = checkClass("io.papermc.paper.dialog.Dialog");
        // The plugin must be enabled and its API class loadable, so a jar that is present but
        // disabled still counts as absent.
        this.floodgatePresent = checkPlugin("floodgate")
                && checkClass("org.geysermc.floodgate.api.FloodgateApi");
        this.viaVersionPresent = checkPlugin("ViaVersion")
                && checkClass("com.viaversion.viaversion.api.Via");

        // The lambdas read the flags at call time, so a missing plugin short-circuits before any
        // reflection and yields false or -1.
        this.bedrockProbe = uuid -> floodgatePresent && isFloodgatePlayerSafe(uuid);
        this.protocolProbe = uuid -> viaVersionPresent ? getViaProtocolSafe(uuid) : -1;
    }

    /**
     * Takes the capability flag and both probes directly and marks Floodgate and ViaVersion as
     * present, so isFloodgatePresent returns true and UIRouter will try to build the Bedrock UI.
     */
    public PlatformDetector(
            ConfigManager config,
            boolean paperDialogSupported,
            Predicate<UUID> bedrockProbe,
            ToIntFunction<UUID> protocolProbe
    ) {
        this.config = config;
        this.paperDialogSupported = paperDialogSupported;
        this.floodgatePresent = true;
        this.viaVersionPresent = true;
        this.bedrockProbe = bedrockProbe;
        this.protocolProbe = protocolProbe;
    }

    public PlatformKind detect(@Nullable Player player) {
        if (player == null) return PlatformKind.FALLBACK_GUI;
        return detect(player.getUniqueId());
    }

    /**
     * An override wins outright and skips both probes; otherwise both probes run on every call,
     * and nothing is cached.
     */
    public PlatformKind detect(UUID playerId) {
        if (playerId == null) return PlatformKind.FALLBACK_GUI;
        PlatformKind override = platformOverrides.get(playerId);
        if (override != null) return override;

        boolean isBedrock = bedrockProbe.test(playerId);
        int viaProtocol = protocolProbe.applyAsInt(playerId);

        return resolvePlatform(
                isBedrock,
                config.isPreferBedrockForm(),
                paperDialogSupported,
                config.isPreferPaperDialog(),
                viaProtocol
        );
    }

    /**
     * Pure decision rule with no server access. Bedrock players get a form only if it is
     * preferred, otherwise the chest GUI. Java players get the dialog only when the server
     * supports it, it is preferred, and the proxy-reported protocol is not known to be below 771.
     * Example: protocol 770 gives FALLBACK_GUI, while -1 (ViaVersion absent or lookup failed) or 0
     * gives JAVA_DIALOG.
     */
    public static PlatformKind resolvePlatform(
            boolean isBedrock,
            boolean preferBedrockForm,
            boolean paperDialogSupported,
            boolean preferPaperDialog,
            int viaProtocolVersion
    ) {
        if (isBedrock) {
            return preferBedrockForm ? PlatformKind.BEDROCK_FORM : PlatformKind.FALLBACK_GUI;
        }

        if (paperDialogSupported && preferPaperDialog) {
            if (viaProtocolVersion > 0 && viaProtocolVersion < PROTOCOL_1_21_6) {
                return PlatformKind.FALLBACK_GUI;
            }
            return PlatformKind.JAVA_DIALOG;
        }

        return PlatformKind.FALLBACK_GUI;
    }

    /**
     * Bedrock clients (Floodgate) never get block_display entities. Proxied clients
     * must be ≥ 1.19.4 (protocol 762); an unknown protocol counts as supported.
     */
    public boolean supportsBlockDisplays(Player player) {
        if (player == null) return false;
        // Overrides are not consulted here; only the live probes decide. Example: protocol 761
        // gives false, while 762 or -1 gives true.
        if (bedrockProbe.test(player.getUniqueId())) return false;

        int via = protocolProbe.applyAsInt(player.getUniqueId());
        return via <= 0 || via >= PROTOCOL_1_19_4;
    }

    /**
     * A null kind removes the override, the same as clearOverride; a null UUID is ignored.
     */
    public void setOverride(UUID playerId, @Nullable PlatformKind kind) {
        if (playerId == null) return;
        if (kind == null) {
            platformOverrides.remove(playerId);
        } else {
            platformOverrides.put(playerId, kind);
        }
    }

    @Nullable
    public PlatformKind getOverride(UUID playerId) {
        return playerId == null ? null : platformOverrides.get(playerId);
    }

    public void clearOverride(UUID playerId) {
        if (playerId != null) platformOverrides.remove(playerId);
    }

    public boolean isPaperDialogSupported() {
        return paperDialogSupported;
    }

    public boolean isFloodgatePresent() {
        return floodgatePresent;
    }

    /**
     * Calls FloodgateApi.getInstance().isFloodgatePlayer(uuid) reflectively; anything but
     * Boolean.TRUE, including any thrown error, counts as not Bedrock.
     */
    private static boolean isFloodgatePlayerSafe(UUID uuid) {
        try {
            Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            Object instance = apiClass.getMethod("getInstance").invoke(null);
            Object result = apiClass.getMethod("isFloodgatePlayer", UUID.class).invoke(instance, uuid);
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reflectively calls Via.getAPI().getPlayerVersion(uuid), resolving the method on the API
     * object's runtime class; a non-Integer result or any Throwable yields -1, which callers treat
     * as unknown.
     */
    private static int getViaProtocolSafe(UUID uuid) {
        try {
            Class<?> viaClass = Class.forName("com.viaversion.viaversion.api.Via");
            Object api = viaClass.getMethod("getAPI").invoke(null);
            Method getPlayerVersion = api.getClass().getMethod("getPlayerVersion", UUID.class);
            Object res = getPlayerVersion.invoke(api, uuid);

            if (!(res instanceof Integer v)) return -1;
            return v;
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Passing false loads the class without running its static initialisers; LinkageError is also
     * caught, so a class whose dependencies fail to link counts as absent.
     */
    private static boolean checkClass(String fqcn) {
        try {
            Class.forName(fqcn, false, PlatformDetector.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Returns false when no server is running or the plugin manager throws.
     */
    private static boolean checkPlugin(String name) {
        try {
            return Bukkit.getServer() != null && Bukkit.getPluginManager().isPluginEnabled(name);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
