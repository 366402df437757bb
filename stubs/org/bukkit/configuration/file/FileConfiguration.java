/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

public class FileConfiguration extends ConfigurationSection {
}
