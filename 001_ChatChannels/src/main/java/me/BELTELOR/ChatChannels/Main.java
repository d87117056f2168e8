/*
 * Runs a chat-channel plugin in which each online player is given a channel name in a shared map
 * when they join. onChat reads that name to decide where a message goes: the normal public
 * broadcast, players in the same custom channel, or everyone holding a built-in channel's
 * permission. onCommand changes channel assignments and the global flags. Custom channels live in
 * a name-to-password map that a minute timer prunes once nobody is assigned to them, while a
 * second timer pushes each player's channel to the action bar every second. onEnable must run
 * first, since it seeds the lock flag that onChat and onCommand read at index 0.
 */
package me.BELTELOR.ChatChannels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.ess3.api.IEssentials;
import net.minecraft.server.v1_16_R3.IChatBaseComponent;
import net.minecraft.server.v1_16_R3.PacketPlayOutTitle;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Acts as both the plugin and its event listener, and onEnable registers this same instance, so
 * the handlers and commands share the fields below.
 */
public class Main extends JavaPlugin implements Listener {

	/**
	 * Single-element list used as a mutable lock flag. Index 0 exists only after onEnable adds it,
	 * so reading it earlier throws IndexOutOfBoundsException. While true, chat in custom channels
	 * is refused and no spy copies are sent.
	 */
	private List<Boolean> locked = new ArrayList<Boolean>();

	@Override
	public void onEnable() {
		System.out.println("(!) ChatChannels has been enabled!");
		// Registering this instance is what lets onJoin fill the maps that every chat, command and
		// timer lookup depends on.
		Bukkit.getServer().getPluginManager().registerEvents(this, this);
		
		loadConfig();
		
		// Channels start unlocked, and later code only flips this element with set(0, ...).
		locked.add(false);
		
		// Every minute, drop password channels that no player is in anymore
		new BukkitRunnable() {
			// Runs first after 20*60 = 1200 ticks and then every 1200 ticks, which is about one
			// minute at 20 ticks per second.
			@Override
			public void run() {
				// Keys are copied first because removing from passChannels while iterating its own
				// keySet would throw ConcurrentModificationException.
				HashMap<String, String> passChannelsCopy = new HashMap<String, String>();
				for(String s : passChannels.keySet()) {
					passChannelsCopy.put(s, passChannels.get(s));
				}
				for(String s : passChannelsCopy.keySet()) {
					// containsValue compares exact strings, so a channel survives only while some
					// player's assigned name matches it exactly. For example, channel 'Mine' with
					// nobody in it is removed on the next run and must be created again.
					if(!channels.containsValue(s)) {
						passChannels.remove(s);
					}
				}
			}
		}.runTaskTimer(this, 20*60, 20*60);
		
		// Every second, show the current channel in the action bar of players outside public chat
		new BukkitRunnable() {
			// Scheduled every 20 ticks, about once a second, on the main server thread, after a
			// one-second delay.
			@Override
			public void run() {
				for(Player player : Bukkit.getOnlinePlayers()) {
					// Assumes every online player has a channel entry, which onJoin puts in place.
					String channel = channels.get(player);
					PacketPlayOutTitle title;
					// Built-in names are fixed text, so they go into the JSON string as they are,
					// each with its own colour.
					if(channel.equalsIgnoreCase("staff")) {
						title = new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.ACTIONBAR, 
								IChatBaseComponent.ChatSerializer.a("{\"text\":\"§eCurrent Channel: " + ChatColor.GOLD + ChatColor.BOLD + channel + "\"}"));
					}
					else if(channel.equalsIgnoreCase("builders")) {
						title = new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.ACTIONBAR, 
								IChatBaseComponent.ChatSerializer.a("{\"text\":\"§eCurrent Channel: " + ChatColor.DARK_GREEN + ChatColor.BOLD + channel + "\"}"));
					}
					else if(channel.equalsIgnoreCase("donators")) {
						title = new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.ACTIONBAR, 
								IChatBaseComponent.ChatSerializer.a("{\"text\":\"§eCurrent Channel: " + ChatColor.DARK_PURPLE + ChatColor.BOLD + channel + "\"}"));
					}
					else {
						// Custom names come from player input, so they are escaped before being
						// placed inside the JSON string literal. Backslashes are doubled before
						// quotes are escaped, so the backslashes added for quotes are not doubled
						// again. A name containing a quote would otherwise end the string early.
						title = new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.ACTIONBAR, 
								IChatBaseComponent.ChatSerializer.a("{\"text\":\"§eCurrent Channel: " + ChatColor.DARK_AQUA + ChatColor.BOLD + channel.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}"));
					}
					// Players in public chat get no action bar. Everyone else receives the raw
					// title packet through the CraftBukkit connection.
					if(!channel.equalsIgnoreCase("Public")) {
						((CraftPlayer) player).getHandle().playerConnection.sendPacket(title);
					}
				}
			}
		}.runTaskTimer(this, 20, 20);
		
	}

	@Override
	public void onDisable() {
		System.out.println("(!) ChatChannels has been disabled!");
	}

	/**
	 * copyDefaults followed by saveConfig writes the plugin's default values into the saved config
	 * when they are missing, before muted-chat or the preset channel list are read.
	 */
	public void loadConfig() {
		getConfig().options().copyDefaults(true);
		saveConfig();
	}

	/**
	 * Current channel of each online player: "Public", one of Staff/Builders/Donators, a preset
	 * name from config, or a custom channel name. It is filled on join and cleared on quit, and
	 * onChat, which may run off the main thread, reads it while commands write it.
	 */
	private ConcurrentHashMap<Player, String> channels = new ConcurrentHashMap<Player, String>();
	/**
	 * Custom channel name mapped to its password. Lookups here are case-sensitive, unlike the
	 * checks on built-in channel names.
	 */
	private HashMap<String, String> passChannels = new HashMap<String, String>();

	/**
	 * True means the player has hidden public chat: their own public messages are refused, and
	 * they are removed as recipients of other players' public messages.
	 */
	private ConcurrentHashMap<Player, Boolean> toggleChat = new ConcurrentHashMap<Player, Boolean>();

	/**
	 * Holds only players who had the spy permission at join or who later used /pc spy. True means
	 * they receive copies of messages from custom and preset channels.
	 */
	private ConcurrentHashMap<Player, Boolean> spyMap = new ConcurrentHashMap<Player, Boolean>();

	@EventHandler
	public void onJoin(PlayerJoinEvent e) {
		Player player = e.getPlayer();
		player.sendMessage(ChatColor.GOLD + "You are now in public chat, use " + ChatColor.AQUA + "/pc help " + ChatColor.GOLD + "to change channels.");
		// The toggle entry must exist before the first chat, because onChat and /pc toggle unbox
		// toggleChat.get directly.
		toggleChat.put(player, false);
		if(player.hasPermission("ChatChannels.spy")) {
			spyMap.put(player, false);
		}
		// Every session starts in public chat; no channel carries over from an earlier session.
		channels.put(player, "Public");
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent e) {
		// Dropping the entries stops the timers, spy loop and channel loops from reaching players
		// who have left.
		Player player = e.getPlayer();
		if(channels.containsKey(player)) {
			channels.remove(player);
		}
		if(toggleChat.containsKey(player)) {
			toggleChat.remove(player);
		}
		if(spyMap.containsKey(player)) {
			spyMap.remove(player);
		}
	}

	/**
	 * Checks run in a fixed order, and each one cancels the message and returns: lock, public-chat
	 * toggle, Essentials mute, then global mute. After that, spies get copies, and the message
	 * either goes out as normal public chat or is cancelled and resent by hand to the channel's
	 * audience.
	 */
	@EventHandler
	public void onChat(AsyncPlayerChatEvent e) {
		Player player = e.getPlayer();
		String name = e.getPlayer().getDisplayName();
		String msg = e.getMessage();
		String channel = channels.get(player);

		// While locked, only public chat and the three built-in channels may speak. A player in
		// custom channel 'Mine' is refused, but staff chat still works.
		if(locked.get(0)) {
			if(!channel.equalsIgnoreCase("Staff") && !channel.equalsIgnoreCase("Builders") && !channel.equalsIgnoreCase("Donators") && !channel.equalsIgnoreCase("Public")) {
				e.setCancelled(true);
				player.sendMessage(ChatColor.RED + "All channels are locked. Please use public chat. /pc public");
				return;
			}
		}

		// A player who hid public chat cannot post to it either, but may still talk in any other
		// channel.
		if(toggleChat.get(player)) {
			if(channel.equalsIgnoreCase("public")) {
				e.setCancelled(true);
				player.sendMessage(ChatColor.RED + "You have muted the public chat. Unmute using: /pc toggle");
				return;
			}
		}
		
		// Essentials is optional; the cast and the mute lookup happen only when a plugin by that
		// name is loaded.
		if(getServer().getPluginManager().getPlugin("Essentials") != null) {
			IEssentials essentials = (IEssentials) Bukkit.getPluginManager().getPlugin("Essentials");
			if(essentials.getUser(player).isMuted()) {
				player.sendMessage(ChatColor.RED + "You are muted.");
				e.setCancelled(true);
				return;
			}
		}
		
		// The flag set by /mutechat is read from config on each message. Holders of the bypass
		// permission keep talking in every channel.
		if(getConfig().getBoolean("muted-chat")) {
			if (!player.hasPermission("chatchannels.mutechat.bypass")) {
				e.setCancelled(true);
				player.sendMessage(ChatColor.RED + "You cannot send messages. Chat is muted.");
				return;
			}
		}

		// Spies get copies only while unlocked, only from channels other than the three built-ins
		// and public, and not from the channel they are in themselves, since they already receive
		// those messages directly.
		if(!locked.get(0)) {
			for(Player p : spyMap.keySet()) {
				if(spyMap.get(p)) {
					if(!channel.equalsIgnoreCase("Staff") && !channel.equalsIgnoreCase("Builders") && !channel.equalsIgnoreCase("Donators") && !channel.equalsIgnoreCase("Public")) {
						if(!channels.get(p).equalsIgnoreCase(channel)) {
							p.sendMessage(ChatColor.DARK_GRAY + "" + ChatColor.BOLD + "[" + ChatColor.DARK_RED + ChatColor.BOLD + "SPY" + ChatColor.DARK_GRAY + ChatColor.BOLD + "]" + ChatColor.RESET + ChatColor.DARK_GRAY + "<" + 
									ChatColor.DARK_AQUA + ChatColor.BOLD + channel + ChatColor.RESET + ChatColor.DARK_GRAY + "> " 
									+ ChatColor.AQUA + name 
									+ ChatColor.DARK_GRAY + ": " + ChatColor.AQUA + msg);
						}
					}
				}
			}
		}

		// Public messages keep the server's own broadcast, minus recipients who hid public chat.
		// For example, with three players online and one of them toggled, two players receive the
		// message.
		if(channels.get(player).equalsIgnoreCase("public")) {
			e.getRecipients().removeIf(p -> toggleChat.get(p));
			return;
		}

		// Channel messages are logged to the console and the original event is cancelled, so the
		// server's broadcast never shows them outside the channel.
		System.out.println("<" + channel + "> " + player.getName() + ": " + msg);
		e.setCancelled(true);
		// Messages in a custom or preset channel reach players assigned the same name, ignoring
		// case. Messages in Staff, Builders or Donators reach every online player with the
		// matching permission, wherever they are assigned; for example, a Builders message reaches
		// a permitted player who is sitting in public chat.
		for(Player p : Bukkit.getOnlinePlayers()) {
			if(channels.get(p).equalsIgnoreCase(channel)) {
				// Built-in channels are left out here because the permission branches below send
				// them, so members are not sent the same message twice.
				if(!channel.equalsIgnoreCase("staff") && !channel.equalsIgnoreCase("builders") && !channel.equalsIgnoreCase("donators")) {
					p.sendMessage(ChatColor.DARK_GRAY + "<" + ChatColor.DARK_AQUA + ChatColor.BOLD + channel + ChatColor.DARK_GRAY + "> " 
							+ ChatColor.AQUA + name + ChatColor.GRAY + ChatColor.BOLD + " >> " + ChatColor.AQUA + msg);
				}
			}
			if(channel.equalsIgnoreCase("staff")) {
				if(p.hasPermission("chatchannels.staff")) {
					if(!channel.equalsIgnoreCase("builders") && !channel.equalsIgnoreCase("donators")) {
						p.sendMessage(ChatColor.DARK_GRAY + "<" + ChatColor.GOLD + ChatColor.BOLD + channel + ChatColor.RESET + ChatColor.DARK_GRAY + "> "  
								+ ChatColor.AQUA + name + ChatColor.GRAY + ChatColor.BOLD + " >> " + ChatColor.YELLOW + msg);
					}
				}
			}
			if(channel.equalsIgnoreCase("builders")) {
				if(p.hasPermission("chatchannels.builder")) {
					if(!channel.equalsIgnoreCase("staff") && !channel.equalsIgnoreCase("donators")) {
						p.sendMessage(ChatColor.DARK_GRAY + "<" + ChatColor.DARK_GREEN + ChatColor.BOLD + channel + ChatColor.RESET + ChatColor.DARK_GRAY + "> "
								+ ChatColor.AQUA + name + ChatColor.GRAY + ChatColor.BOLD + " >> " + ChatColor.DARK_AQUA + msg);
					}
				}
			}
			if(channel.equalsIgnoreCase("donators")) {
				if(p.hasPermission("chatchannels.donator")) {
					if(!channel.equalsIgnoreCase("staff") && !channel.equalsIgnoreCase("builders")) {
						p.sendMessage(ChatColor.DARK_GRAY + "<" + ChatColor.DARK_PURPLE + ChatColor.BOLD + channel + ChatColor.RESET + ChatColor.DARK_GRAY + "> "
								+ ChatColor.AQUA + name + ChatColor.GRAY + ChatColor.BOLD + " >> " + ChatColor.LIGHT_PURPLE + msg);
					}
				}
			}
		}
	}

	/**
	 * Dispatches on label, the alias the player actually typed, rather than on cmd's registered
	 * name. Only players may use these commands, because every branch reads or sends to the sender
	 * as a player.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if(!(sender instanceof Player)) {
			sender.sendMessage("Cannot use this command");
			return false;
		}
		Player player = (Player) sender;
		if(label.equalsIgnoreCase("clearchat")) {
			if (!player.hasPermission("ChatChannels.clearchat")) {
				player.sendMessage(ChatColor.RED + "You do not have access to this command.");
				return false;
			}
			for(Player p : Bukkit.getOnlinePlayers()) {
				// One hundred blank lines scroll earlier messages out of each client's visible
				// chat.
				for(int i =0; i < 100;i++) {
					p.sendMessage(" ");
				}
				p.sendMessage(ChatColor.DARK_RED + "" + ChatColor.BOLD + "(!) " + ChatColor.RED + "Chat was cleared by a staff member.");
			}
		}
		else if(label.equalsIgnoreCase("mutechat")) {
			if (!player.hasPermission("chatchannels.mutechat")) {
				player.sendMessage(ChatColor.RED + "You do not have access to this command.");
				return false;
			}
			// The flag flips on each call and is saved at once, so a mute also survives a restart.
			boolean mutechat = getConfig().getBoolean("muted-chat");
			if(!mutechat) {
				getConfig().set("muted-chat", true);
				saveConfig();
				player.sendMessage(ChatColor.RED + "Chat has been muted. Players can no longer chat.");
				for(Player p : Bukkit.getOnlinePlayers()) {
					p.sendMessage(ChatColor.DARK_RED + "" + ChatColor.BOLD + "(!) " + ChatColor.RED + "Chat has been muted by a staff member.");
				}
			}
			else if(mutechat) {
				getConfig().set("muted-chat", false);
				saveConfig();
				player.sendMessage(ChatColor.GREEN + "Chat has been unmuted. Players can now chat.");
				for(Player p : Bukkit.getOnlinePlayers()) {
					p.sendMessage(ChatColor.DARK_RED + "" + ChatColor.BOLD + "(!) " + ChatColor.GREEN + "Chat has been unmuted by a staff member.");
				}
			}
			// mutechat still holds the value from before the flip, so true here logs "unmuted".
			System.out.println("Chat has been " + (mutechat ? "unmuted" : "muted") + " by " + player.getName());
		}
		// This is a separate if, so after /clearchat or /mutechat control skips it and returns
		// true.
		if(label.equalsIgnoreCase("pc")) {
			if(args.length == 0) {
				player.sendMessage(ChatColor.RED + "Usage: /pc help");
				return false;
			}

			else if(args[0].equalsIgnoreCase("ver")) {
				player.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + "ChatChannels");
				player.sendMessage(ChatColor.GREEN + "  * " + ChatColor.AQUA + "Ver: 2.0");
				player.sendMessage(ChatColor.GREEN + "  * " + ChatColor.AQUA + "Made by: ExampleDev");
			}

			else if(args[0].equalsIgnoreCase("help")) {
				player.sendMessage(ChatColor.GREEN + "------------ " + ChatColor.BOLD + "ChatChannels Help" + ChatColor.RESET + ChatColor.GREEN + " ------------");
				player.sendMessage(ChatColor.AQUA + "/pc ver" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Shows plugin info.");
				player.sendMessage(ChatColor.AQUA + "/pc help" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "List of all commands.");
				if(player.hasPermission("ChatChannels.create")) {
					player.sendMessage(ChatColor.AQUA + "/pc create <channel> <password>" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Create a private channel.");
				}
				player.sendMessage(ChatColor.AQUA + "/pc <channel> [password]" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Join a channel.");
				player.sendMessage(ChatColor.AQUA + "/pc public or p" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Return to public chat.");
				player.sendMessage(ChatColor.AQUA + "/pc p <msg>" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Send msg to public chat if you are in a channel.");
				player.sendMessage(ChatColor.AQUA + "/pc list" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "List of all current channels.");
				player.sendMessage(ChatColor.AQUA + "/pc info" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Lists all players in the current channel.");
				player.sendMessage(ChatColor.AQUA + "/pc toggle" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Toggles public chat.");
				if(player.hasPermission("ChatChannels.builder")) {
					player.sendMessage(ChatColor.AQUA + "/pc builders or b" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Joins the builders chat.");
					player.sendMessage(ChatColor.AQUA + "/pc b <msg>" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Sends a msg to builders chat.");
				}
				if(player.hasPermission("ChatChannels.staff")) {
					player.sendMessage(ChatColor.AQUA + "/pc staff or s" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Joins the staff chat.");
					player.sendMessage(ChatColor.AQUA + "/pc s <msg>" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Sends a msg to staff chat.");
				}
				if(player.hasPermission("ChatChannels.donator")) {
					player.sendMessage(ChatColor.AQUA + "/pc donators or d" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Joins the donators chat.");
					player.sendMessage(ChatColor.AQUA + "/pc d <msg>" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Sends a msg to donators chat.");
				}
				if(player.hasPermission("ChatChannels.spy")) {
					player.sendMessage(ChatColor.AQUA + "/pc spy" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Shows messages from all channels.");
				}
				if(player.hasPermission("ChatChannels.lock")) {
					player.sendMessage(ChatColor.AQUA + "/pc lock" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Locks all channels.");
				}
				if(player.hasPermission("ChatChannels.clearchat")) {
					player.sendMessage(ChatColor.AQUA + "/clearchat" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Clears the chat for all players.");
				}
				if (player.hasPermission("ChatChannels.mutechat")) {
					player.sendMessage(ChatColor.AQUA + "/mutechat" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Mutes the chat for all players.");
				}
				player.sendMessage(ChatColor.GREEN + "------------ " + ChatColor.BOLD + "ChatChannels Help" + ChatColor.RESET + ChatColor.GREEN + " ------------");
				return false;
			}

			else if(args[0].equalsIgnoreCase("public") || args[0].equalsIgnoreCase("p")) {
				// With no message, or when the player is already in public chat, this is a plain
				// switch; for example, "/pc p hello" typed while in public chat just switches and
				// drops the words.
				if(channels.get(player).equalsIgnoreCase("public") || args.length == 1) {
					channels.replace(player, "Public");
					player.sendMessage(ChatColor.GREEN + "You are now in public chat.");
				}
				else {
					// "/pc p hello world" joins args[1..] into "hello world", sets the channel to
					// Public, sends the message through player.chat so onChat routes it as public,
					// and then restores the old channel. The restore depends on the chat event
					// being handled before player.chat returns.
					String channel = channels.get(player);
					StringBuilder msgB = new StringBuilder();
					for(int i = 1; i < args.length; i++) {
						msgB.append(args[i] + " ");
					}
					String msg = msgB.toString().trim();
					channels.replace(player, "Public");
					player.chat(msg);
					channels.replace(player, channel);
					return false;
				}
			}

			else if(args.length > 0) {
				if(args[0].equalsIgnoreCase("lock")) {
					if (player.hasPermission("ChatChannels.lock")) {
						// Flips the single shared flag, which affects every player's
						// custom-channel chat and all spy copies.
						if (locked.get(0)) {
							locked.set(0, false);
							player.sendMessage(ChatColor.GREEN + "All channels have been unlocked.");
						} else {
							locked.set(0, true);
							player.sendMessage(ChatColor.RED + "All channels have been locked.");
						}
					} else {
						player.sendMessage(ChatColor.RED + "You do not have access to this command.");
					}
				}
				else if(args[0].equalsIgnoreCase("spy")) {
					if (player.hasPermission("ChatChannels.spy")) {
						// getOrDefault and put also cover permitted players who had no entry at
						// join, such as those granted the spy permission mid-session.
						if (!spyMap.getOrDefault(player, false)) {
							spyMap.put(player, true);
							player.sendMessage(ChatColor.GREEN + "You can now spy on all channels.");
						} else {
							spyMap.replace(player, false);
							player.sendMessage(ChatColor.RED + "You have disabled spying.");
						}
					}
				}
				else if(args[0].equalsIgnoreCase("info")) {
					if(channels.get(player).equalsIgnoreCase("public")) {
						player.sendMessage(ChatColor.RED + "Cannot show info of public chat.");
						return false;
					}
					player.sendMessage(ChatColor.GREEN + "Players in this channel:");
					List<String> playersInChannel = new ArrayList<String>();
					for(Player p : Bukkit.getOnlinePlayers()) {
						// Matching ignores case. The names are sent as a list's toString, for
						// example "[Alice, Bob]".
						if(channels.get(p).equalsIgnoreCase(channels.get(player))) {
							playersInChannel.add(p.getDisplayName());
						}
					}
					player.sendMessage(playersInChannel.toString());
					return false;
				}
				else if(args[0].equalsIgnoreCase("list")) {
					// Built-in channels are added according to the player's permissions. Custom
					// channels are listed by name only; passwords are never shown here.
					List<String> presetChannels = getConfig().getStringList("preset channels");
					List<String> playerChannels = new ArrayList<String>();
					if(player.hasPermission("ChatChannels.staff")) {
						presetChannels.add("Staff");
					}
					if(player.hasPermission("ChatChannels.builder")) {
						presetChannels.add("Builders");
					}
					if(player.hasPermission("ChatChannels.donator")) {
						presetChannels.add("Donators");
					}
					for(String s : passChannels.keySet()) {
						if(!(playerChannels.contains(s))) {
							playerChannels.add(s);
						}
					}
					player.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + "Preset Channels: ");
					player.sendMessage(ChatColor.AQUA + presetChannels.toString());
					player.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + "Locked Player Channels: ");
					player.sendMessage(ChatColor.AQUA + playerChannels.toString());
					return false;
				}
				else if(args[0].equalsIgnoreCase("toggle")) {
					// Flips the per-player flag that onChat checks both when this player speaks in
					// public and when they are a public recipient.
					if(!toggleChat.get(player)) {
						toggleChat.replace(player, true);
						player.sendMessage(ChatColor.RED + "You will no longer see public chat.");
					}
					else if(toggleChat.get(player)) {
						toggleChat.replace(player, false);
						player.sendMessage(ChatColor.GREEN + "You can now see public chat.");
					}
				}
				else if(!(args[0].equalsIgnoreCase("staff") || args[0].equalsIgnoreCase("s"))) {
					if(!(args[0].equalsIgnoreCase("builders") || args[0].equalsIgnoreCase("b"))) {
						if(!(args[0].equalsIgnoreCase("donators") || args[0].equalsIgnoreCase("d"))) {
							if(args[0].equalsIgnoreCase("create")) {
								if(player.hasPermission("ChatChannels.create")) {
									// Needs both a name and a password; any words after the third
									// argument are ignored.
									if(args.length < 3) {
										player.sendMessage(ChatColor.RED + "Usage: /pc create <channel> <password>");
										return false;
									}
									// A name of 11 characters, for example, is refused.
									if(args[1].length() > 10) {
										player.sendMessage(ChatColor.RED + "Channel name is too long. Max chars: 10");
										return false;
									}
									String channelName = args[1];
									String channelPassword = args[2];
									List<String> presetChannels = getConfig().getStringList("preset channels");
									// Built-in names are rejected ignoring case, but preset and
									// existing custom names only on an exact match, so 'Mine' and
									// 'mine' can exist side by side.
									boolean builtInName = channelName.equalsIgnoreCase("staff") || channelName.equalsIgnoreCase("builders")
											|| channelName.equalsIgnoreCase("donators") || channelName.equalsIgnoreCase("public");
									if(!(builtInName || presetChannels.contains(channelName) || (passChannels.containsKey(channelName)))) {
										// The creator is moved into the new channel at once, which
										// keeps the minute cleanup from dropping it while they
										// stay.
										passChannels.put(channelName, channelPassword);
										channels.replace(player, channelName);
										player.sendMessage(ChatColor.GREEN + "Created channel '" + ChatColor.DARK_AQUA + channelName + ChatColor.GREEN + "' with password: " + ChatColor.RED + channelPassword);
									}
									else {
										player.sendMessage(ChatColor.RED + "A channel already has that name.");
										return false;
									}
								}
								else {
									player.sendMessage(ChatColor.RED + "You cannot create channels.");
								}
							}
							else {
								List<String> presetChannels = getConfig().getStringList("preset channels");
								// Preset channels from config need no password, and the name must
								// match exactly.
								if(presetChannels.contains(args[0])) {
									channels.replace(player, args[0]);
									player.sendMessage(ChatColor.GREEN + "You joined '" + args[0] + "' channel.");
									return false;
								}
								if(!passChannels.containsKey(args[0])) {
									player.sendMessage(ChatColor.RED + "Invalid channel name. Check available channels: /pc list");
									return false;
								}
								// Exactly two arguments are accepted: the channel name and a
								// password, which is compared case-sensitively.
								if(args.length < 2) {
									player.sendMessage(ChatColor.RED + "Please enter a password: /pc <channel> <password>");
									return false;
								}
								if(args.length > 2) {
									player.sendMessage(ChatColor.RED + "Please enter a password: /pc <channel> <password>");
									return false;
								}
								if(args.length == 2) {
									if(args[1].equals(passChannels.get(args[0]))) {
										channels.replace(player, args[0]);
										player.sendMessage(ChatColor.GREEN + "You joined '" + args[0] + "' channel.");
									}
									else {
										player.sendMessage(ChatColor.RED + "Access denied: wrong password.");
									}
									return false;
								}
							}
						}
						else {
							if(player.hasPermission("ChatChannels.donator")) {
								// Same shape as the public branch: switch when there are no words
								// or the player is already in Donators, otherwise send one message
								// through the channel and restore the previous one.
								if(channels.get(player).equalsIgnoreCase("donators") || args.length == 1) {
									channels.replace(player, "Donators");
									player.sendMessage(ChatColor.GREEN + "You are now in the donators chat.");
								}
								else {
									String channel = channels.get(player);
									StringBuilder msgB = new StringBuilder();
									for(int i = 1; i < args.length; i++) {
										msgB.append(args[i] + " ");
									}
									String msg = msgB.toString().trim();
									channels.replace(player, "Donators");
									player.chat(msg);
									channels.replace(player, channel);
									return false;
								}
							}
							else {
								player.sendMessage(ChatColor.RED + "Only donators can join this channel.");
							}
						}
					}
					else {
						if(player.hasPermission("ChatChannels.builder")) {
							// Same shape as the public branch, for Builders: switch, or send a
							// single message and go back to the previous channel.
							if(channels.get(player).equalsIgnoreCase("builders") || args.length == 1) {
								channels.replace(player, "Builders");
								player.sendMessage(ChatColor.GREEN + "You are now in the builders chat.");
							}
							else {
								String channel = channels.get(player);
								StringBuilder msgB = new StringBuilder();
								for(int i = 1; i < args.length; i++) {
									msgB.append(args[i] + " ");
								}
								String msg = msgB.toString().trim();
								channels.replace(player, "Builders");
								player.chat(msg);
								channels.replace(player, channel);
								return false;
							}
						}
						else {
							player.sendMessage(ChatColor.RED + "Only builders can join this channel.");
						}
					}
				}
				else {
					if(player.hasPermission("ChatChannels.staff")) {
						// Same shape as the public branch, for Staff. "/pc s hi" typed while
						// already in staff chat only switches and drops "hi".
						if(channels.get(player).equalsIgnoreCase("staff") || args.length == 1) {
							channels.replace(player, "Staff");
							player.sendMessage(ChatColor.GREEN + "You are now in staff chat.");
						}
						else {
							String channel = channels.get(player);
							StringBuilder msgB = new StringBuilder();
							for(int i = 1; i < args.length; i++) {
								msgB.append(args[i] + " ");
							}
							String msg = msgB.toString().trim();
							channels.replace(player, "Staff");
							player.chat(msg);
							channels.replace(player, channel);
							return false;
						}
					}
					else {
						player.sendMessage(ChatColor.RED + "Only staff members can join this channel.");
					}
				}
			}
		}
		// Reaching here returns true. The early returns of false above make Bukkit print the
		// command's usage text from the plugin description.
		return true;
	}
}
