/*
 * Splits server chat into named channels for a chat plugin. The shared map playerChannels holds
 * each player's channel, and a player with no entry is in public chat. onJoin and onQuit create
 * and drop each player's per-player flags. onCommand handles /pc: it moves players between
 * channels, toggles spy, hide and lock, and starts repeating action-bar tasks. onChat reads the
 * same state and either leaves a message to the normal broadcast or cancels it and sends formatted
 * copies to channel members, permission groups and spies.
 */
package me.BELTELOR.ChatChannels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.ess3.api.IEssentials;
import net.minecraft.server.v1_14_R1.IChatBaseComponent;
import net.minecraft.server.v1_14_R1.PacketPlayOutTitle;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Acts as both the plugin and its own listener, so the event handlers and onCommand read and write
 * the same fields on one instance.
 */
public class Main extends JavaPlugin implements Listener{

	/**
	 * One-element list used as a mutable lock flag. Index 0 always holds the state; onEnable adds
	 * the first entry, and the lock command sets it in place so the size stays one.
	 */
	private List<Boolean> locked = new ArrayList<Boolean>();

	@Override
	public void onEnable() {
		System.out.println("(!) ChatChannels has been enabled!");
		// Registers this instance for its @EventHandler methods; without it onJoin, onQuit and
		// onChat never run and channels would have no effect on chat.
		Bukkit.getServer().getPluginManager().registerEvents(this, this);
		// Must run before any chat or /pc lock, because both read index 0 and get(0) on an empty
		// ArrayList throws.
		locked.add(false);
	}

	@Override
	public void onDisable() {
		System.out.println("(!) ChatChannels has been disabled!");
	}

	/**
	 * Maps a player to the channel name they speak in, kept as typed. Channel matching in onChat
	 * and /pc info ignores case, so "Foo" and "foo" talk together.
	 */
	private ConcurrentHashMap<Player, String> playerChannels = new ConcurrentHashMap<>();
	/**
	 * Has an entry only for players who had the spy permission at join or who used /pc spy; the
	 * value says whether spying is on.
	 */
	private ConcurrentHashMap<Player, Boolean> spyMap = new ConcurrentHashMap<>();
	/**
	 * True once the player hides public chat with /pc toggle; onChat removes such players from the
	 * normal broadcast recipients.
	 */
	private ConcurrentHashMap<Player, Boolean> tChat = new ConcurrentHashMap<>();
	/**
	 * Along with builders and donors, holds only players who had that permission at join, always
	 * with the value true. onChat sends that group's channel messages to every key.
	 */
	private ConcurrentHashMap<Player, Boolean> staff = new ConcurrentHashMap<>();
	private ConcurrentHashMap<Player, Boolean> builders = new ConcurrentHashMap<>();
	private ConcurrentHashMap<Player, Boolean> donors = new ConcurrentHashMap<>();
	/**
	 * Along with the three maps below, tells whether a player's action-bar task should keep
	 * running; each task cancels itself once its flag reads false. onChat never uses these maps.
	 */
	private HashMap<Player, Boolean> inChannel = new HashMap<>();
	private HashMap<Player, Boolean> inStaffChannel = new HashMap<>();
	private HashMap<Player, Boolean> inBuildersChannel = new HashMap<>();
	private HashMap<Player, Boolean> inDonatorsChannel = new HashMap<>();

	@EventHandler
	public void onJoin(PlayerJoinEvent e) {
		Player player = e.getPlayer();
		player.sendMessage(ChatColor.GOLD + "You are now in public chat, use " + ChatColor.AQUA + "/pc help " + ChatColor.GOLD + "to change channels.");
		// Every flag starts false at join. Who gets staff, builders and donators chat is read only
		// here, so a change of those permissions takes effect for it at the next join.
		tChat.put(player, false);
		inChannel.put(player, false);
		// The group-channel flag maps get an entry only for permitted players, which is why later
		// code checks containsKey before replace.
		if(player.hasPermission("ChatChannel.staff")) {
			staff.put(player, true);
			inStaffChannel.put(player, false);
		}
		if(player.hasPermission("ChatChannel.builders")) {
			builders.put(player, true);
			inBuildersChannel.put(player, false);
		}
		if(player.hasPermission("ChatChannel.donator")) {
			donors.put(player, true);
			inDonatorsChannel.put(player, false);
		}
		// The entry only marks that the player may spy; spying stays off until /pc spy.
		if(player.hasPermission("ChatChannel.spy")) {
			spyMap.put(player, false);
		}
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent e) {
		// Drops the player from every map so no Player key outlives the session; any action-bar
		// task still running stops on its next run through its isOnline check.
		Player player = e.getPlayer();
		if(playerChannels.containsKey(player)) {
			playerChannels.remove(player);
		}
		if(spyMap.containsKey(player)) {
			spyMap.remove(player);
		}
		if(tChat.containsKey(player)) {
			tChat.remove(player);
		}
		if(staff.containsKey(player)) {
			staff.remove(player);
		}
		if(builders.containsKey(player)) {
			builders.remove(player);
		}
		if(donors.containsKey(player)) {
			donors.remove(player);
		}
		if(inChannel.containsKey(player)) {
			inChannel.remove(player);
		}
		inStaffChannel.remove(player);
		inBuildersChannel.remove(player);
		inDonatorsChannel.remove(player);
	}

	@EventHandler
	public void onChat(AsyncPlayerChatEvent e) {
		// Runs for normal chat and for player.chat calls from onCommand, which is how /pc 0, s, b
		// and d send a single message.
		Player player = e.getPlayer();
		String name = e.getPlayer().getDisplayName();
		String msg = e.getMessage();
		String channel = playerChannels.get(player);
		// While locked, players in a channel other than Staff or Builders (Donators included) are
		// refused. Public-chat players pass, and the && keeps channel from being read when it is
		// null.
		if(locked.get(0) && playerChannels.containsKey(player)) {
			if(!channel.equalsIgnoreCase("Staff") && !channel.equalsIgnoreCase("Builders")) {
				e.setCancelled(true);
				player.sendMessage(ChatColor.RED + "All channels have been locked. Please use public chat.");
				return;
			}
		}
		// Hidden-chat players are dropped from the normal recipients. This only affects public
		// messages, since channel messages are cancelled and sent one by one below.
		List<Player> mutedPlayers = new ArrayList<Player>();
		for(Player p : Bukkit.getOnlinePlayers()) {
			if(tChat.get(p) == true) {
				mutedPlayers.add(p);
			}
		}
		e.getRecipients().removeAll(mutedPlayers);
		// If Essentials is present and reports a player in a channel as muted, the channel message
		// is cancelled and nothing is delivered, not even to spies.
		if(playerChannels.containsKey(player) && getServer().getPluginManager().getPlugin("Essentials") != null) {
			IEssentials essentials = (IEssentials) Bukkit.getPluginManager().getPlugin("Essentials");
			if(essentials.getUser(player).isMuted()) {
				e.setCancelled(true);
				return;
			}
		}
		// Spy copies go out only while unlocked and only for custom channels. A spy in the
		// sender's channel is skipped because they get the normal copy. Example: sender in "mine";
		// a spy in "Mine" gets no spy line, while a spy in public chat or in "other" gets one.
		if(!locked.get(0)) {
			for(Player p : spyMap.keySet()) {
				if(spyMap.get(p)) {
					if(playerChannels.containsKey(player)) {
						if(!channel.equalsIgnoreCase("staff") && !channel.equalsIgnoreCase("builders") && !channel.equalsIgnoreCase("donators")) {
							if(playerChannels.containsKey(p)) {
								if(!playerChannels.get(p).equalsIgnoreCase(channel)) {
									p.sendMessage(ChatColor.DARK_GRAY + "" + ChatColor.BOLD + "[" + ChatColor.RED + "" + ChatColor.BOLD + "Spy" + ChatColor.DARK_GRAY + "" + ChatColor.BOLD + "] " + ChatColor.RESET + ChatColor.DARK_GRAY + "<" + ChatColor.DARK_AQUA + "" + ChatColor.BOLD + channel + ChatColor.DARK_GRAY + "> " + ChatColor.AQUA + name + ChatColor.DARK_GRAY + ": " + ChatColor.AQUA + msg);
								}
							}else {
								p.sendMessage(ChatColor.DARK_GRAY + "" + ChatColor.BOLD + "[" + ChatColor.RED + "" + ChatColor.BOLD + "Spy" + ChatColor.DARK_GRAY + "" + ChatColor.BOLD + "] " + ChatColor.RESET + ChatColor.DARK_GRAY + "<" + ChatColor.DARK_AQUA + "" + ChatColor.BOLD + channel + ChatColor.DARK_GRAY + "> " + ChatColor.AQUA + name + ChatColor.DARK_GRAY + ": " + ChatColor.AQUA + msg);
							}
						}
					}
				}
			}
		}
		// Public-chat messages stop here, and the server broadcasts them as usual.
		if(!playerChannels.containsKey(player)) {
			return;
		}else {
			// Cancelling stops the normal broadcast; each recipient below gets its own formatted
			// line instead.
			e.setCancelled(true);
			// Custom channel: every player whose channel equals the sender's, ignoring case, gets
			// the line, the sender included.
			for(Player p : playerChannels.keySet()) {
				if(playerChannels.get(p).equalsIgnoreCase(channel)) {
					if(!channel.equalsIgnoreCase("staff") && !channel.equalsIgnoreCase("builders") && !channel.equalsIgnoreCase("donators")) {
						p.sendMessage(ChatColor.DARK_GRAY + "<" + ChatColor.DARK_AQUA + "" + ChatColor.BOLD + channel + ChatColor.DARK_GRAY + "> " + ChatColor.AQUA + name + ChatColor.DARK_GRAY + ": " + ChatColor.AQUA + msg);
					}
				}
			}
			// Group channels go to every holder of that permission at join, not only to players
			// now in the channel. For example, a staff member in public chat still sees Staff
			// messages.
			for(Player p : staff.keySet()) {
				if(staff.get(p)) {
					if(channel.equalsIgnoreCase("staff")) {
						p.sendMessage(ChatColor.DARK_GRAY + "<" + ChatColor.GOLD + "" + ChatColor.BOLD + channel + ChatColor.RESET + ChatColor.DARK_GRAY + "> " + ChatColor.AQUA + name + ChatColor.DARK_GRAY + ": " + ChatColor.YELLOW + msg);
					}
				}
			}
			for(Player p : builders.keySet()) {
				if(builders.get(p)) {
					if(channel.equalsIgnoreCase("builders")) {
						p.sendMessage(ChatColor.DARK_GRAY + "<" + ChatColor.DARK_GREEN + "" + ChatColor.BOLD + channel + ChatColor.RESET + ChatColor.DARK_GRAY + "> " + ChatColor.AQUA + name + ChatColor.DARK_GRAY + ": " + ChatColor.GREEN + msg);
					}
				}
			}
			for(Player p : donors.keySet()) {
				if(donors.get(p)) {
					if(channel.equalsIgnoreCase("donators")) {
						p.sendMessage(ChatColor.DARK_GRAY + "<" + ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + channel + ChatColor.RESET + ChatColor.DARK_GRAY + "> " + ChatColor.AQUA + name + ChatColor.DARK_GRAY + ": " + ChatColor.LIGHT_PURPLE + msg);
					}
				}
			}
			// Writes a copy to standard output so channel talk still shows in the console after
			// the broadcast was cancelled.
			System.out.println("<" + channel + "> " + player.getName() + ": " + msg);
		}
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if(!(sender instanceof Player)) {
			sender.sendMessage("Cannot use this command");
			return false;
		}
		if(label.equalsIgnoreCase("pc")) {
			Player player = (Player) sender;
			if(args.length == 0) {
				player.sendMessage(ChatColor.RED + "Usage: " + ChatColor.AQUA + "/pc help");
			}else {
				if(args[0].equalsIgnoreCase("ver")) {
					player.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + "ChatChannels");
					player.sendMessage(ChatColor.GREEN + "  * " + ChatColor.AQUA + "Ver: " + "1.6");
					player.sendMessage(ChatColor.GREEN + "  * " + ChatColor.AQUA + "Made by: " + "ExampleAuthor");
				}else if(args[0].equalsIgnoreCase("help")) {
					player.sendMessage(ChatColor.GREEN + "------------ " + ChatColor.BOLD + "ChatChannels Help" + ChatColor.RESET + ChatColor.GREEN + " ------------");
					player.sendMessage(ChatColor.AQUA + "/pc ver" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Shows plugin info.");
					player.sendMessage(ChatColor.AQUA + "/pc help" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "List of all commands.");
					player.sendMessage(ChatColor.AQUA + "/pc <channel>" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Creates and changes the channel.");
					player.sendMessage(ChatColor.AQUA + "/pc 0" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Return to public chat.");
					player.sendMessage(ChatColor.AQUA + "/pc 0 <msg>" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Sends the msg to public chat if you are in a pc.");
					player.sendMessage(ChatColor.AQUA + "/pc list" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "List of all current open channels.");
					player.sendMessage(ChatColor.AQUA + "/pc info" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Lists all players in the current channel.");
					player.sendMessage(ChatColor.AQUA + "/pc toggle" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Toggles public chat.");
					if(player.hasPermission("ChatChannel.builders")) {
						player.sendMessage(ChatColor.AQUA + "/pc builders or b" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Joins the builders chat.");
						player.sendMessage(ChatColor.AQUA + "/pc b <msg>" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Sends a msg to builders chat.");
					}
					if(player.hasPermission("ChatChannel.staff")) {
						player.sendMessage(ChatColor.AQUA + "/pc staff or s" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Joins the staff chat.");
						player.sendMessage(ChatColor.AQUA + "/pc s <msg>" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Sends a msg to staff chat.");
					}
					if(player.hasPermission("ChatChannel.donator")) {
						player.sendMessage(ChatColor.AQUA + "/pc donators or d" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Joins the donators chat.");
						player.sendMessage(ChatColor.AQUA + "/pc d <msg>" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Sends a msg to donators chat.");
					}
					if(player.hasPermission("ChatChannel.spy")) {
						player.sendMessage(ChatColor.AQUA + "/pc spy" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Shows messages from all channels.");
					}
					if(player.hasPermission("ChatChannel.lock")) {
						player.sendMessage(ChatColor.AQUA + "/pc lock" + ChatColor.DARK_GRAY + ": " + ChatColor.GRAY + "Locks all channels.");
					}
					player.sendMessage(ChatColor.GREEN + "------------ " + ChatColor.BOLD + "ChatChannels Help" + ChatColor.RESET + ChatColor.GREEN + " ------------");
				}else if(args[0].equalsIgnoreCase("spy")) {
					// A spy entry is made at join for a player with the spy permission, or here
					// for a player given it later.
					if(player.hasPermission("ChatChannel.spy")) {
						// getOrDefault covers a permitted player with no entry yet: the first use
						// adds the entry set to on, and each later use flips it.
						if(spyMap.getOrDefault(player, false) == false) {
							spyMap.put(player, true);
							player.sendMessage(ChatColor.RED + "You can now spy on all channels.");
						}else if(spyMap.get(player) == true) {
							spyMap.replace(player, false);
							player.sendMessage(ChatColor.RED + "You have disabled your spying abilities.");
						}
					}else {
						player.sendMessage(ChatColor.RED + "No permission to use this command.");
					}
				}else if(args[0].equalsIgnoreCase("0")) {
					// /pc 0 with words sends them once to public chat; without words the player
					// leaves their channel for good.
					if(playerChannels.containsKey(player)) {
						if(args.length > 1) {
							String channel = playerChannels.get(player);
							StringBuilder msgB = new StringBuilder();
							// Joins args from index 1 with single spaces; ["0","hi","all"] gives
							// "hi all" after the trailing space is trimmed.
							for(int i = 1; i < args.length; i++) {
								msgB.append(args[i]).append(" ");
							}
							String msg = msgB.toString().trim();
							// Leave the channel briefly so the message goes to public chat
							playerChannels.remove(player);
							player.chat(msg);
							// Puts back the saved channel so the player stays in it after the
							// single public message.
							playerChannels.put(player, channel);
							return false;
						}
						// Clearing every in*Channel flag makes whichever action-bar task is
						// running cancel itself on its next run.
						playerChannels.remove(player);
						player.sendMessage(ChatColor.GREEN + "You are now in public chat.");
						inChannel.replace(player, false);
						if(inStaffChannel.containsKey(player)) {
							inStaffChannel.replace(player, false);
						}
						if(inBuildersChannel.containsKey(player)) {
							inBuildersChannel.replace(player, false);
						}
						if(inDonatorsChannel.containsKey(player)) {
							inDonatorsChannel.replace(player, false);	
						}
					}else {
						player.sendMessage(ChatColor.RED + "You are already in public chat.");
					}
				}else if(args[0].equalsIgnoreCase("info")) {
					// Lists everyone whose channel matches the player's, ignoring case; the names
					// print in List.toString form such as [A, B].
					if(!playerChannels.containsKey(player)) {
						player.sendMessage(ChatColor.RED + "You are in public chat.");
						return false;
					}
					player.sendMessage(ChatColor.GREEN + "Players in this channel:");
					List<String> players = new ArrayList<String>();
					for(Player p : playerChannels.keySet()) {
						if(playerChannels.get(p).equalsIgnoreCase(playerChannels.get(player))) {
							players.add(p.getDisplayName());
						}
					}
					player.sendMessage(players.toString());
				}else if(args[0].equalsIgnoreCase("list")) {
					// Collects distinct channel names, the group channels included; contains is
					// case-sensitive, so "Foo" and "foo" appear as two entries.
					List<String> channels = new ArrayList<String>();
					for(Player p : playerChannels.keySet()) {
						if(!channels.contains(playerChannels.get(p))) {
							channels.add(playerChannels.get(p));
						}
					}
					if(channels.size() == 0) {
						player.sendMessage(ChatColor.RED + "There are no open channels!");
						player.sendMessage(ChatColor.AQUA + "Use /pc <channel> to create one.");
						return false;
					}
					player.sendMessage(ChatColor.GREEN + "All open channels:");
					player.sendMessage(ChatColor.AQUA + channels.toString());
					player.sendMessage(ChatColor.AQUA + "Use /pc <channel> to join one");
				}else if(args[0].equalsIgnoreCase("toggle")) {
					// Flips the flag set at join; onChat reads it on every message to drop this
					// player from public broadcasts.
					if(tChat.get(player) == false) {
						tChat.replace(player, true);
						player.sendMessage(ChatColor.RED + "You will no longer see public chat.");
					}else if(tChat.get(player) == true) {
						tChat.replace(player, false);
						player.sendMessage(ChatColor.GREEN + "You can now see public chat.");
					}
				}else if(args[0].equalsIgnoreCase("staff") || args[0].equalsIgnoreCase("s")) {
					if(player.hasPermission("ChatChannel.staff")) {
						// With words, the player speaks in Staff for one chat call and is then
						// restored: removed if they had no channel, otherwise put back in the
						// saved one.
						if(args.length > 1) {
							String channel = playerChannels.get(player);
							StringBuilder msgB = new StringBuilder();
							for(int i = 1; i < args.length; i++) {
								msgB.append(args[i]).append(" ");
							}
							String msg = msgB.toString().trim();
							if(!playerChannels.containsKey(player)) {
								playerChannels.put(player, "Staff");
								player.chat(msg);
								playerChannels.remove(player);
								return false;
							}else {
								playerChannels.replace(player, "Staff");
								player.chat(msg);
								playerChannels.replace(player, channel);
								return false;
							}
						}
						// Without words, the player moves into Staff; setting inChannel false ends
						// a custom channel's action-bar task.
						playerChannels.put(player, "Staff");
						player.sendMessage(ChatColor.GREEN + "You are now in staff chat.");
						inChannel.replace(player, false);
						inStaffChannel.put(player, true);
						if(inBuildersChannel.containsKey(player)) {
							inBuildersChannel.replace(player, false);
						}
						if(inDonatorsChannel.containsKey(player)) {
							inDonatorsChannel.replace(player, false);
						}
						// Refreshes the action bar every 5 ticks, starting 5 ticks from now, which
						// is 0.25 s at 20 ticks per second.
						new BukkitRunnable() {
							@Override
							public void run() {
								// isOnline is checked first because after a quit the flag entry is
								// gone, and comparing its null value would throw.
								if(!player.isOnline()) {
									this.cancel();
									return;
								}else if(inStaffChannel.get(player) == false) {
									this.cancel();
									return;
								}
								// args[0] here is "staff" or "s". The task also keeps running
								// while the player is in any group channel, so only a custom
								// channel name ends it at this step.
								if(playerChannels.containsKey(player)) {
									if(!playerChannels.get(player).equalsIgnoreCase(args[0])) {
										if(!playerChannels.get(player).equalsIgnoreCase("staff") && !playerChannels.get(player).equalsIgnoreCase("builders") && !playerChannels.get(player).equalsIgnoreCase("donators")) {
											this.cancel();
											return;
										}
									}
								}
								// Sends the action-bar packet straight through the player's server
								// connection; the text is a JSON chat component carrying § colour
								// codes.
								PacketPlayOutTitle title = new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.ACTIONBAR, IChatBaseComponent.ChatSerializer.a("{\"text\":\"§aCurrent Channel: " + "§6§lStaff" + "\"}"));
								((CraftPlayer)player).getHandle().playerConnection.sendPacket(title);
							}
						}.runTaskTimer(this, 5, 5);
					}else {
						player.sendMessage(ChatColor.RED + "Only staff members can join this channel.");
					}
				}else if(args[0].equalsIgnoreCase("builders") || args[0].equalsIgnoreCase("b")) {
					if(player.hasPermission("ChatChannel.builders")) {
						// Same single-message flow as staff, using the Builders name; a player
						// without a channel is removed again afterwards.
						if(args.length > 1) {
							String channel = playerChannels.get(player);
							StringBuilder msgB = new StringBuilder();
							for(int i = 1; i < args.length; i++) {
								msgB.append(args[i]).append(" ");
							}
							String msg = msgB.toString().trim();
							if(!playerChannels.containsKey(player)) {
								playerChannels.put(player, "Builders");
								player.chat(msg);
								playerChannels.remove(player);
								return false;
							}else {
								playerChannels.replace(player, "Builders");
								player.chat(msg);
								playerChannels.replace(player, channel);
								return false;
							}
						}
						playerChannels.put(player, "Builders");
						player.sendMessage(ChatColor.GREEN + "You are now in the builders chat.");
						inChannel.replace(player, false);
						// Marks builders as the active group so its task keeps running, and clears
						// the staff and donators flags so their tasks stop.
						inBuildersChannel.put(player, true);
						if(inStaffChannel.containsKey(player)) {
							inStaffChannel.replace(player, false);
						}
						if(inDonatorsChannel.containsKey(player)) {
							inDonatorsChannel.replace(player, false);
						}
						new BukkitRunnable() {
							@Override
							public void run() {
								// The online check precedes the flag read for the same reason as
								// in the staff task.
								if(!player.isOnline()) {
									this.cancel();
									return;
								}else if(inBuildersChannel.get(player) == false) {
									this.cancel();
									return;
								}
								if(playerChannels.containsKey(player)) {
									if(!playerChannels.get(player).equalsIgnoreCase(args[0])) {
										if(!playerChannels.get(player).equalsIgnoreCase("staff") && !playerChannels.get(player).equalsIgnoreCase("builders") && !playerChannels.get(player).equalsIgnoreCase("donators")) {
											this.cancel();
											return;
										}
									}
								}
								PacketPlayOutTitle title = new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.ACTIONBAR, IChatBaseComponent.ChatSerializer.a("{\"text\":\"§aCurrent Channel: " + "§2§lBuilders" + "\"}"));
								((CraftPlayer)player).getHandle().playerConnection.sendPacket(title);
							}
						}.runTaskTimer(this, 5, 5);
					}else {
						player.sendMessage(ChatColor.RED + "Only builders can join this channel.");
					}
				}else if(args[0].equalsIgnoreCase("lock")) {
					if(player.hasPermission("ChatChannel.lock")) {
						// Flips index 0 in place so the list keeps one element; onChat reads the
						// new value on the next message.
						if(locked.get(0) == true) {
							locked.set(0, false);
							player.sendMessage(ChatColor.GREEN + "All channels have been unlocked.");
						}else {
							locked.set(0, true);
							player.sendMessage(ChatColor.RED + "All channels have been locked.");
						}
					}else {
						player.sendMessage(ChatColor.RED + "You cannot use this command.");
					}
				}else if(args[0].equalsIgnoreCase("donators") || args[0].equalsIgnoreCase("d")) {
					if(player.hasPermission("ChatChannel.donator")) {
						// Same single-message flow as staff and builders, using the Donators name.
						if(args.length > 1) {
							String channel = playerChannels.get(player);
							StringBuilder msgB = new StringBuilder();
							for(int i = 1; i < args.length; i++) {
								msgB.append(args[i]).append(" ");
							}
							String msg = msgB.toString().trim();
							if(!playerChannels.containsKey(player)) {
								playerChannels.put(player, "Donators");
								player.chat(msg);
								playerChannels.remove(player);
								return false;
							}else {
								playerChannels.replace(player, "Donators");
								player.chat(msg);
								playerChannels.replace(player, channel);
								return false;
							}
						}
						playerChannels.put(player, "Donators");
						player.sendMessage(ChatColor.GREEN + "You are now in the donators chat.");
						inChannel.replace(player, false);
						// Marks donators as the active group and clears the other two group flags
						// so their tasks stop.
						inDonatorsChannel.put(player, true);
						if(inStaffChannel.containsKey(player)) {
							inStaffChannel.replace(player, false);
						}
						if(inBuildersChannel.containsKey(player)) {
							inBuildersChannel.replace(player, false);
						}
						new BukkitRunnable() {
							@Override
							public void run() {
								if(!player.isOnline()) {
									this.cancel();
									return;
								}else if(inDonatorsChannel.get(player) == false) {
									this.cancel();
									return;
								}
								if(playerChannels.containsKey(player)) {
									if(!playerChannels.get(player).equalsIgnoreCase(args[0])) {
										if(!playerChannels.get(player).equalsIgnoreCase("staff") && !playerChannels.get(player).equalsIgnoreCase("builders") && !playerChannels.get(player).equalsIgnoreCase("donators")) {
											this.cancel();
											return;
										}
									}
								}
								PacketPlayOutTitle title = new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.ACTIONBAR, IChatBaseComponent.ChatSerializer.a("{\"text\":\"§aCurrent Channel: " + "§5§lDonators" + "\"}"));
								((CraftPlayer)player).getHandle().playerConnection.sendPacket(title);
							}
						}.runTaskTimer(this, 5, 5);
					}else {
						player.sendMessage(ChatColor.RED + "Only donators can join this channel.");
					}
				}else {
					// Names of at most 20 characters are accepted; a 21-character name is refused.
					if(args[0].length() < 21) {
						// The task is scheduled before the channel is stored below; its first run
						// is 5 ticks later, so by then the new name is in place.
						inChannel.replace(player, true);
						if(inStaffChannel.containsKey(player)) {
							inStaffChannel.replace(player, false);
						}
						if(inBuildersChannel.containsKey(player)) {
							inBuildersChannel.replace(player, false);
						}
						if(inDonatorsChannel.containsKey(player)) {
							inDonatorsChannel.replace(player, false);
						}
						// Shows the current channel in the action bar every few ticks
						new BukkitRunnable() {
							@Override
							public void run() {
								if(!player.isOnline()) {
									this.cancel();
									return;
								}else if(inChannel.get(player) == false) {
									this.cancel();
									return;
								}
								// When a player moves from one custom channel to another,
								// inChannel stays true, so this name check is what ends the older
								// channel's task.
								if(playerChannels.containsKey(player)) {
									if(!playerChannels.get(player).equalsIgnoreCase(args[0])) {
										if(!playerChannels.get(player).equalsIgnoreCase("staff") && !playerChannels.get(player).equalsIgnoreCase("builders") && !playerChannels.get(player).equalsIgnoreCase("donators")) {
											this.cancel();
											return;
										}
									}
								}
								// Backslashes are escaped before quotes so the typed name stays a
								// valid JSON string; for example a"b becomes a\"b.
								PacketPlayOutTitle title = new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.ACTIONBAR, IChatBaseComponent.ChatSerializer.a("{\"text\":\"§aCurrent Channel: " + ChatColor.DARK_AQUA + "" + ChatColor.BOLD + args[0].replace("\\", "\\\\").replace("\"", "\\\"") + "\"}"));
								((CraftPlayer)player).getHandle().playerConnection.sendPacket(title);
							}
						}.runTaskTimer(this, 5, 5);
						// Any non-reserved word, including a number other than 0, becomes a
						// channel; the first player to use a name creates it.
						playerChannels.put(player, args[0]);
						player.sendMessage(ChatColor.GREEN + "Channel changed to " + args[0]);
					}else {
						player.sendMessage(ChatColor.RED + "Channel name is too long.");
					}
				}
			}
		}
		// Reached by the handled paths that do not return early, and by labels other than "pc".
		return true;
	}
}
