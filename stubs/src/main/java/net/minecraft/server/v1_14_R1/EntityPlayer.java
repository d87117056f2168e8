// Stand-in for the Minecraft server internals (NMS v1_14_R1): the server side of a player.
package net.minecraft.server.v1_14_R1;

import org.bukkit.craftbukkit.entity.StandInPlayer;

public class EntityPlayer {

	public final PlayerConnection playerConnection;

	public EntityPlayer(StandInPlayer player) {
		playerConnection = new PlayerConnection(player);
	}
}
