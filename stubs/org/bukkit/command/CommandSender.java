/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String permission);

    void sendMessage(Component message);
}
