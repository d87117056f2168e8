// Stand-in for the Spigot server API (Bukkit): the command handed to onCommand; the plug-ins read nothing from it.
package org.bukkit.command;

public class Command {
}
