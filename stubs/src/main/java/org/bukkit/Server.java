// Stand-in for the Spigot server: one plug-in, its players, their chat and commands, and the server's ticks.
package org.bukkit;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ess3.api.IEssentials;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Server {

	private final Constructor<?> craftPlayer;
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final List<BukkitRunnable> tasks = new ArrayList<>();
	private final Set<String> muted = new HashSet<>();
	private final JavaPlugin plugin;

	/** Starts a server of the given internals version (v1_16_R3, v1_14_R1) and enables the plug-in of that jar. */
	public Server(String version, Path jar, Path root) throws Exception {
		craftPlayer = Class.forName("org.bukkit.craftbukkit." + version + ".entity.CraftPlayer").getConstructor(String.class, Collection.class);
		Bukkit.setServer(this);
		// The Essentials stand-in: a plug-in that tells whether a player is muted.
		pluginManager.addPlugin("Essentials", (IEssentials) player -> () -> muted.contains(player.getName()));
		plugin = JavaPlugin.load(jar, root.resolve("plugins").toFile());
		pluginManager.addPlugin(plugin.getName(), plugin);
		System.out.println("[Server] Enabling " + plugin.getName() + " v" + plugin.getVersion());
		plugin.onEnable();
	}

	public void stop() {
		plugin.onDisable();
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public Collection<? extends Player> getOnlinePlayers() {
		return Collections.unmodifiableCollection(players.values());
	}

	public Player getPlayer(String name) {
		if (!players.containsKey(name)) {
			throw new IllegalArgumentException("No player " + name + " is online");
		}
		return players.get(name);
	}

	public void join(String name, Collection<String> permissions) throws ReflectiveOperationException {
		Player player = (Player) craftPlayer.newInstance(name, permissions);
		players.put(name, player);
		pluginManager.callEvent(new PlayerJoinEvent(player));
	}

	public void quit(String name) {
		pluginManager.callEvent(new PlayerQuitEvent(getPlayer(name)));
		players.remove(name);
	}

	/** A command typed without its '/' goes to the plug-in whose plugin.yml names it. */
	public void dispatch(CommandSender sender, String commandLine) {
		String[] words = commandLine.split(" ");
		String label = words[0].toLowerCase();
		if (plugin.getCommands().contains(label)) {
			plugin.onCommand(sender, new Command(), label, Arrays.copyOfRange(words, 1, words.length));
		} else {
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
		}
	}

	/** What a player types: a command, or chat that goes to the recipients the listeners leave, unless cancelled. */
	public void chat(Player player, String message) {
		if (message.startsWith("/")) {
			dispatch(player, message.substring(1));
			return;
		}
		AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message, new LinkedHashSet<>(players.values()));
		pluginManager.callEvent(event);
		if (!event.isCancelled()) {
			for (Player recipient : event.getRecipients()) {
				recipient.sendMessage("<" + player.getDisplayName() + "> " + message);
			}
		}
	}

	public void schedule(BukkitRunnable task) {
		tasks.add(task);
	}

	public void tick() {
		tasks.removeIf(task -> !task.tick());
	}

	/** Toggles the Essentials mute of a player; tells whether they are muted now. */
	public boolean toggleMute(String name) {
		return muted.add(name) || !muted.remove(name);
	}
}
