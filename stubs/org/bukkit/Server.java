/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.TickScheduler;

import java.io.File;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

/** What the host hands the static {@link Bukkit} facade. */
public interface Server {
    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(UUID id);

    World getWorld(UUID id);

    World getWorld(String name);

    File getPluginsFolder();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    TickScheduler getScheduler();
}
