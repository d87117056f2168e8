// Stand-in for the Spigot server API (Bukkit): a player or the console.
package org.bukkit.command;

public interface CommandSender {

	void sendMessage(String message);
}
