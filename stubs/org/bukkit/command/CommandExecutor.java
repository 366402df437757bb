/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
