// Stand-in for the Spigot server API (Bukkit): a holder of @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
