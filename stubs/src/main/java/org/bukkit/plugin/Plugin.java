// Stand-in for the Spigot server API (Bukkit): a plug-in loaded by the server.
package org.bukkit.plugin;

public interface Plugin {
}
