/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.TickScheduler;

import java.io.File;
import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server newServer) {
        server = newServer;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return id == null ? null : server.getPlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static World getWorld(UUID id) {
        return server.getWorld(id);
    }

    public static File getPluginsFolder() {
        return server.getPluginsFolder();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    public static String getName() {
        return server.getClass().getSimpleName();
    }

    /**
     * A fixed string here; Bukkit gives the running server's version.
     */
    public static String getVersion() {
        return "stand-in";
    }

    /**
     * Always true here; Bukkit reports the server's online-mode setting.
     */
    public static boolean getOnlineMode() {
        return true;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    /**
     * Each Paper scheduler getter here returns the same TickScheduler; Paper has separate async,
     * global-region and region schedulers.
     */
    public static TickScheduler getAsyncScheduler() {
        return server.getScheduler();
    }

    public static TickScheduler getGlobalRegionScheduler() {
        return server.getScheduler();
    }

    public static TickScheduler getRegionScheduler() {
        return server.getScheduler();
    }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }
}
