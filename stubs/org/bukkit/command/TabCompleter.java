/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
