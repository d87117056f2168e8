// Stand-in for the Spigot server's player (CraftBukkit): prints what the player gets on the console.
package org.bukkit.craftbukkit.entity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class StandInPlayer implements Player {

	private final String name;
	private final Set<String> permissions = new HashSet<>();

	/** Permissions are given at join, or later from the console, and compared ignoring case, as on the server. */
	public StandInPlayer(String name, Collection<String> permissions) {
		this.name = name;
		permissions.forEach(this::addPermission);
	}

	public void addPermission(String permission) {
		permissions.add(permission.toLowerCase(Locale.ROOT));
	}

	@Override
	public void sendMessage(String message) {
		if (isOnline()) {
			System.out.println("[" + name + "] " + message);
		}
	}

	/** Shows text in the player's action bar. */
	public void showActionBar(String text) {
		if (isOnline()) {
			System.out.println("[" + name + " action bar] " + text);
		}
	}

	@Override
	public boolean hasPermission(String permission) {
		return permissions.contains(permission.toLowerCase(Locale.ROOT));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDisplayName() {
		return name;
	}

	@Override
	public void chat(String message) {
		Bukkit.getServer().chat(this, message);
	}

	@Override
	public boolean isOnline() {
		return Bukkit.getOnlinePlayers().contains(this);
	}
}
