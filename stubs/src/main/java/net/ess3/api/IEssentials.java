// Stand-in for the Essentials plug-in's API: the plug-in, which knows its users.
package net.ess3.api;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface IEssentials extends Plugin {

	IUser getUser(Player player);
}
