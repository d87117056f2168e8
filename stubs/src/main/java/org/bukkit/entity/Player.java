// Stand-in for the Spigot server API (Bukkit): an online player.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

	boolean hasPermission(String name);

	String getName();

	String getDisplayName();

	void chat(String message);

	boolean isOnline();
}
